/*
 * Turns a Media3 PlaybackException into an ErrorInfo that holds a title, a message, suggested
 * action labels and technical details for display. mapError runs its checks in a fixed order: an
 * HTTP response-code exception in the cause chain, then a cause whose message names a network
 * problem, then a timeout, and finally a generic fallback. The first match wins, so an HTTP error
 * is reported as such even when a network-like message also appears in the chain. The helpers are
 * private and keep no state between calls.
 */
package com.elvodex.tv.ui.player

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource

/**
 * Maps playback errors to user-friendly error messages and actions.
 */
object PlaybackErrorMapper {
    private const val TAG = "PlaybackErrorMapper"
    
    /**
     * Result of every mapping path. suggestedActions are plain labels such as "Retry" or "Back".
     * Every path here fills technicalDetails, although the type allows null.
     */
    data class ErrorInfo(
        val title: String,
        val message: String,
        val suggestedActions: List<String>,
        val technicalDetails: String?
    )
    
    /**
     * Map a PlaybackException to a user-friendly ErrorInfo.
     */
    fun mapError(error: PlaybackException): ErrorInfo {
        // Extract HTTP error if present
        val httpError = findHttpError(error)
        /**
         * The HTTP status is checked first because it gives the most specific diagnosis. A 404
         * whose chain also holds a message mentioning "network" still yields Channel Not Found.
         */
        if (httpError != null) {
            return mapHttpError(httpError)
        }
        
        // Check for network-related errors
        val networkError = findNetworkError(error)
        /**
         * Only the cause chain is searched here, so a network keyword in the top-level exception's
         * own message does not count. The timeout check below is the one that reads the top-level
         * message.
         */
        if (networkError != null) {
            return mapNetworkError(networkError)
        }
        
        // Check for timeout errors
        if (isTimeoutError(error)) {
            return ErrorInfo(
                title = "Connection Timeout",
                message = "The stream took too long to respond. This could be due to slow internet or server issues.",
                suggestedActions = listOf("Retry", "Check Internet", "Back"),
                technicalDetails = "Timeout: ${error.message}"
            )
        }
        
        // Generic playback error
        return ErrorInfo(
            title = "Playback Error",
            message = "Unable to play this stream. Please try again or select a different channel.",
            suggestedActions = listOf("Retry", "Back"),
            technicalDetails = "Error: ${error.errorCode} - ${error.message}"
        )
    }
    
    /**
     * Find HTTP error in exception chain.
     */
    private fun findHttpError(error: PlaybackException): HttpDataSource.InvalidResponseCodeException? {
        // Starts at the wrapped cause, not at the PlaybackException itself. It follows each cause
        // link until the chain ends and returns the first InvalidResponseCodeException it meets,
        // which is the outermost one.
        var cause: Throwable? = error.cause
        while (cause != null) {
            if (cause is HttpDataSource.InvalidResponseCodeException) {
                return cause
            }
            cause = cause.cause
        }
        return null
    }
    
    /**
     * Find network-related errors.
     */
    private fun findNetworkError(error: PlaybackException): Throwable? {
        var cause: Throwable? = error.cause
        while (cause != null) {
            // A cause with no message becomes the empty string, which matches no keyword, so the
            // walk moves on to that cause's own cause.
            val message = cause.message?.lowercase() ?: ""
            // Matching is by lowercase substring. For example, "DNS lookup failed" matches "dns",
            // and any message containing "network" anywhere qualifies.
            if (message.contains("network") || 
                message.contains("unreachable") ||
                message.contains("no route to host") ||
                message.contains("connection refused") ||
                message.contains("name resolution") ||
                message.contains("dns")) {
                return cause
            }
            cause = cause.cause
        }
        return null
    }
    
    /**
     * Check if error is timeout-related.
     */
    private fun isTimeoutError(error: PlaybackException): Boolean {
        // Unlike the two searches above, this reads only the top-level message, plus the error
        // code Media3 assigns to connection timeouts. A timeout text buried in a cause is caught
        // only through that code.
        val message = error.message?.lowercase() ?: ""
        return message.contains("timeout") || 
               message.contains("timed out") ||
               error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
    }
    
    /**
     * Map HTTP error codes to user-friendly messages.
     */
    private fun mapHttpError(error: HttpDataSource.InvalidResponseCodeException): ErrorInfo {
        val code = error.responseCode
        // Falls back to the word "stream" when the request's URI is absent, so the details line
        // still has a target to show.
        val url = error.dataSpec?.uri?.toString() ?: "stream"
        
        // Branches are tried from top to bottom, so exact codes win over ranges. For example, 503
        // lands on the first Server Error, 429 on Request Error, 550 on the second Server Error,
        // and 302 or 600 on Stream Error.
        return when (code) {
            404 -> ErrorInfo(
                title = "Channel Not Found",
                message = "This channel is no longer available. The stream URL may have been removed or changed. " +
                         "Try selecting a different channel or refreshing your channel list.",
                suggestedActions = listOf("Change Channel", "Refresh Playlist", "Back"),
                technicalDetails = "HTTP 404: $url"
            )
            
            403 -> ErrorInfo(
                title = "Access Denied",
                message = "You don't have permission to access this channel. Your subscription may have expired or " +
                         "this channel may require a different plan. Please check your account or contact support.",
                suggestedActions = listOf("Back", "Check Account"),
                technicalDetails = "HTTP 403: $url"
            )
            
            401 -> ErrorInfo(
                title = "Authentication Failed",
                message = "Your login credentials are invalid or expired. Please log out and log back in to refresh your session.",
                suggestedActions = listOf("Re-login", "Back"),
                technicalDetails = "HTTP 401: $url"
            )
            
            500, 502, 503, 504 -> ErrorInfo(
                title = "Server Error",
                message = "The streaming server is experiencing issues (Error $code). This is usually temporary. " +
                         "Please wait a moment and try again.",
                suggestedActions = listOf("Retry", "Back"),
                technicalDetails = "HTTP $code: $url"
            )
            
            in 400..499 -> ErrorInfo(
                title = "Request Error",
                message = "The server rejected the request (Error $code). This channel may be temporarily unavailable " +
                         "or your request format may be incorrect.",
                suggestedActions = listOf("Retry", "Change Channel", "Back"),
                technicalDetails = "HTTP $code: $url"
            )
            
            in 500..599 -> ErrorInfo(
                title = "Server Error",
                message = "The streaming server encountered an error (Error $code). Please try again in a few moments.",
                suggestedActions = listOf("Retry", "Back"),
                technicalDetails = "HTTP $code: $url"
            )
            
            else -> ErrorInfo(
                title = "Stream Error",
                message = "Received an unexpected response from the server (Error $code). Please try again or select a different channel.",
                suggestedActions = listOf("Retry", "Change Channel", "Back"),
                technicalDetails = "HTTP $code: $url"
            )
        }
    }
    
    /**
     * Map network-related errors.
     */
    private fun mapNetworkError(error: Throwable): ErrorInfo {
        val message = error.message?.lowercase() ?: ""
        
        // The branches repeat the keywords findNetworkError used, in priority order. A message
        // with both "unreachable" and "dns" is reported as Network Unreachable, and one containing
        // only "network" falls to the generic else branch.
        return when {
            message.contains("unreachable") || message.contains("no route to host") -> 
                ErrorInfo(
                    title = "Network Unreachable",
                    message = "Cannot reach the streaming server. Please check your internet connection and try again.",
                    suggestedActions = listOf("Check Internet", "Retry", "Back"),
                    technicalDetails = "Network error: ${error.message}"
                )
            
            message.contains("connection refused") -> 
                ErrorInfo(
                    title = "Connection Refused",
                    message = "The streaming server refused the connection. The server may be down or overloaded. " +
                             "Please try again later.",
                    suggestedActions = listOf("Retry", "Back"),
                    technicalDetails = "Connection refused: ${error.message}"
                )
            
            message.contains("name resolution") || message.contains("dns") -> 
                ErrorInfo(
                    title = "DNS Error",
                    message = "Cannot resolve the server address. This is usually a network connectivity issue. " +
                             "Check your internet connection and DNS settings.",
                    suggestedActions = listOf("Check Internet", "Retry", "Back"),
                    technicalDetails = "DNS error: ${error.message}"
                )
            
            // The only caller passes causes already filtered by findNetworkError. This branch is
            // therefore reached only when the message also carries one of those keywords and no
            // earlier branch matched, for example "network ssl handshake failed".
            message.contains("ssl") || message.contains("certificate") -> 
                ErrorInfo(
                    title = "Security Error",
                    message = "There was a security certificate issue connecting to the stream. This may indicate a server configuration problem.",
                    suggestedActions = listOf("Retry", "Back"),
                    technicalDetails = "SSL error: ${error.message}"
                )
            
            else -> ErrorInfo(
                title = "Network Error",
                message = "A network error occurred while trying to play the stream. Please check your internet connection and try again.",
                suggestedActions = listOf("Check Internet", "Retry", "Back"),
                technicalDetails = "Network error: ${error.message}"
            )
        }
    }
}
