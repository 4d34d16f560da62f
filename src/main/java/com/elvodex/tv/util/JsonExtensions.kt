package com.elvodex.tv.util

import com.google.gson.JsonObject

/**
 * JSON parsing extension functions
 */

/**
 * Safely extract string value from JsonObject
 */
fun JsonObject?.getString(key: String): String? = 
    this?.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

/**
 * Safely extract boolean or integer value from JsonObject
 */
fun JsonObject?.getBooleanOrInt(key: String): Int? {
    // A null receiver, a missing key and a JSON null all give null.
    val jsonElement = this?.get(key) ?: return null
    
    return when {
        jsonElement.isJsonNull -> null
        jsonElement.isJsonPrimitive && jsonElement.asJsonPrimitive.isNumber -> jsonElement.asInt
        jsonElement.isJsonPrimitive && jsonElement.asJsonPrimitive.isBoolean -> if (jsonElement.asBoolean) 1 else 0
        jsonElement.isJsonPrimitive && jsonElement.asJsonPrimitive.isString -> {
            // Matching ignores case, so "TRUE" gives 1; text such as "yes" or " 1" fails
            // toIntOrNull and gives null.
            val lowered = jsonElement.asString.lowercase()
            when (lowered) {
                "true", "1" -> 1
                "false", "0" -> 0
                else -> lowered.toIntOrNull()
            }
        }
        else -> null
    }
}

/**
 * Safely extract JsonObject from JsonObject
 */
fun JsonObject?.getJsonObject(key: String): JsonObject? =
    this?.get(key)?.takeIf { it.isJsonObject }?.asJsonObject

/**
 * Safely extract JsonArray from JsonObject and convert to List<String>
 */
fun JsonObject?.getStringArray(key: String): List<String>? =
    this?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { 
        // Non-string entries are dropped, so ["a", 1, null] becomes ["a"].
        if (it.isJsonPrimitive && it.asJsonPrimitive.isString) it.asString else null 
    }
