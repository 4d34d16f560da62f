/*
 * Tracks whether the device has a network that offers internet access and has passed validation,
 * and exposes that as a StateFlow of Boolean. The flow starts from a direct check at construction
 * time, and startMonitoring registers a callback that rewrites it on network gain, loss and
 * capability changes. stopMonitoring removes that callback and swallows any error from doing so.
 */
package com.elvodex.tv.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Network connectivity monitor for detecting connection changes
 * and providing connectivity status updates
 */
class NetworkMonitor(private val context: Context) {
    
    private val connectivityManager = 
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    
    /**
     * Property initializers run in order, so connectivityManager must stay above this line;
     * checkCurrentConnectivity reads it here during construction.
     */
    private val _isConnected = MutableStateFlow(checkCurrentConnectivity())
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()
    
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The callback is registered with a request needing INTERNET and VALIDATED, so only
            // networks that match are reported here.
            _isConnected.value = true
        }
        
        // Losing one network does not mean losing all of them, so the active network is checked
        // again.
        override fun onLost(network: Network) {
            // Check if we still have any network available
            _isConnected.value = checkCurrentConnectivity()
        }
        
        override fun onCapabilitiesChanged(
            network: Network, 
            networkCapabilities: NetworkCapabilities
        ) {
            val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val isValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // A network with INTERNET but not yet VALIDATED gives false.
            _isConnected.value = hasInternet && isValidated
        }
    }
    
    /**
     * Check current network connectivity status
     */
    private fun checkCurrentConnectivity(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    
    /**
     * Start monitoring network connectivity changes
     */
    fun startMonitoring() {
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        
        // Re-checking after registration picks up any change since construction.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        
        // Initial connectivity check
        _isConnected.value = checkCurrentConnectivity()
    }
    
    /**
     * Stop monitoring network connectivity changes
     */
    fun stopMonitoring() {
        try {
            // Unregistering a callback that was never registered throws IllegalArgumentException,
            // which is caught here.
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            // Callback might not be registered, ignore
        }
    }
}
