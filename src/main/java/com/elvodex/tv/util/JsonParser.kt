package com.elvodex.tv.util

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Centralized JSON parsing utility
 */
object JsonParser {
    
    /**
     * Not private because the public inline withJsonParsing is copied into callers and reads it
     * there.
     */
    const val TAG = "JsonParser"
    private val gson = Gson()
    
    /**
     * Safely parse a JSON string to JsonObject with error handling
     */
    fun parseJsonObject(jsonString: String): JsonObject? {
        return try {
            gson.fromJson(jsonString, JsonObject::class.java)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse JSON string", e)
            null
        }
    }
    
    /**
     * Safely parse a JSON string and execute an operation with null safety
     */
    inline fun <T> withJsonParsing(jsonString: String, operation: (JsonObject) -> T?): T? {
        return try {
            // Malformed JSON already yields null here; this catch handles exceptions thrown by
            // operation itself.
            parseJsonObject(jsonString)?.let(operation)
        } catch (e: Exception) {
            Log.w(TAG, "JSON parsing operation failed", e)
            null
        }
    }
}
