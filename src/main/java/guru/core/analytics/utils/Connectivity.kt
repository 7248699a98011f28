/*
 * Reads and follows network state through ConnectivityManager. isNetworkAvailable asks once about
 * the active network. bind registers a callback for the default network that keeps
 * GuruAnalyticsAudit.networkAvailable current and reports each change to EventHandler.
 */
package guru.core.analytics.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler

class Connectivity private constructor(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    /** Follows the default network and keeps GuruAnalyticsAudit.networkAvailable. */
    fun bind() {
        // The callback runs on a ConnectivityManager thread, not the caller's; the audit field it
        // writes is volatile.
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = notify(true, AnalyticsCode.NETWORK_AVAILABLE)

            override fun onLost(network: Network) = notify(false, AnalyticsCode.NETWORK_LOST)
        })
    }

    private fun notify(available: Boolean, code: AnalyticsCode) {
        GuruAnalyticsAudit.networkAvailable = available
        // The map reads back the value just written, so the notice matches the new state.
        EventHandler.INSTANCE.notifyEventHandler(code, mapOf("networkAvailable" to GuruAnalyticsAudit.networkAvailable))
    }

    companion object {
        /**
         * Each call builds a new instance around the application context, so no Activity is held.
         */
        fun of(context: Context): Connectivity = Connectivity(context.applicationContext)
    }
}
