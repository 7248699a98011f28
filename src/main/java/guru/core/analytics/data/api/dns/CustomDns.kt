/*
 * Resolves hostnames for OkHttp by trying four sources in turn: the system resolver, a Google
 * DNS-over-HTTPS query, the configured upload addresses plus previously cached ones, and finally a
 * remote-config step that always throws. Addresses from the first two sources go into a
 * hostname-to-addresses map that is persisted as JSON in preferences, so the cache fallback
 * survives restarts. The cache methods and the lazily built Google DNS API share the instance
 * lock.
 */
package guru.core.analytics.data.api.dns

import android.content.Context
import com.google.gson.reflect.TypeToken
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.GsonUtil
import java.io.EOFException
import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import okhttp3.Dns

class CustomDns(
    private val context: Context,
    private val uploadIpAddress: List<String>? = null
) : Dns {

    /**
     * Loaded once, on first use, from the stored JSON. Blank, unparsable or non-map JSON all yield
     * an empty map, so callers never see null.
     */
    @Suppress("UNCHECKED_CAST")
    private val cachedHostAddress: MutableMap<String, List<String>> by lazy {
        val hostAddressJson = PreferencesManager.getInstance(context).hostAddressJson
        runCatching {
            hostAddressJson.let {
                if (!it.isNullOrBlank()) {
                    val mapType = object : TypeToken<Map<String, List<String>>>() {}.type
                    GsonUtil.gson.fromJson<Any>(it, mapType) as? MutableMap<String, List<String>>
                } else {
                    null
                }
            }
        }.getOrNull() ?: mutableMapOf()
    }

    @Synchronized
    private fun cacheHostAddress(hostname: String, addresses: List<String?>) {
        val notNullAddresses = addresses.filterNotNull()
        if (notNullAddresses.isEmpty()) return
        try {
            // Lists are compared sorted, so the same addresses in a new order, such as [b, a]
            // after [a, b], cause no preferences write. On a real change, the whole map is
            // serialized again.
            if (cachedHostAddress[hostname]?.sorted() != notNullAddresses.sorted()) {
                cachedHostAddress[hostname] = notNullAddresses

                // save data
                PreferencesManager.getInstance(context).hostAddressJson = GsonUtil.gson.toJson(cachedHostAddress)
            }
        } catch (e: Exception) {
            // Failures are reported as an event and swallowed, so caching never breaks the lookup
            // that called it.
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DNS_CACHE, e.message)
        }
    }

    private fun convert(address: String): InetAddress? {
        return runCatching {
            InetAddress.getByAddress(address.split(".").map { it.toInt().toByte() }.toByteArray())
        }.getOrNull()
    }

    @Synchronized
    private fun lookupByCacheAndRemote(hostname: String): List<InetAddress> {
        // Configured addresses are listed before cached ones. Entries that fail convert are
        // dropped, and an empty result throws to reach the next fallback.
        val cacheDns = uploadIpAddress?.toMutableList() ?: mutableListOf()
        cachedHostAddress[hostname]?.let { if (it.isNotEmpty()) cacheDns.addAll(it) }
        if (cacheDns.isNotEmpty()) {
            val cacheAddresses = cacheDns.mapNotNull { address -> convert(address) }
            if (cacheAddresses.isNotEmpty()) {
                return cacheAddresses
            }
        }
        throw UnknownHostException("Broken cache dns lookup of $hostname")
    }

    @Volatile
    private var googleDnsApi: GoogleDnsApi? = null

    /**
     * The API is built at most once per instance, under the same monitor as the cache methods.
     */
    fun provideGoogleDnsApi(context: Context): GoogleDnsApi = synchronized(this) {
        val existing = googleDnsApi
        if (existing != null) existing else {
            val new = ServiceLocator.createGoogleDnsApi(context)
            googleDnsApi = new
            new
        }
    }

    private fun lookupByGoogleDns(hostname: String): List<InetAddress> {
        val dnsApi = provideGoogleDnsApi(context)
        val googleDns = runBlocking {
            // Only records of type 1 (A records) are kept, since convert handles only IPv4. A
            // failed request gives null, so the configured and cached addresses are tried next.
            runCatching { dnsApi.ip(hostname) }.getOrNull()?.answer?.filter { it.type == 1 }?.mapNotNull { it.data }
        }
        if (!googleDns.isNullOrEmpty()) {
            cacheHostAddress(hostname, googleDns)
            val cacheAddresses = googleDns.mapNotNull { address -> convert(address) }
            if (cacheAddresses.isNotEmpty()) {
                return cacheAddresses
            }
        }
        throw UnknownHostException("Broken Google dns lookup of $hostname")
    }

    private fun lookupByRemoteConfig(hostname: String): List<InetAddress> {
        throw UnknownHostException("Broken remote config lookup of $hostname")
    }

    @Throws(EOFException::class, UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        // Each fallback runs only when the previous source threw UnknownHostException. Because
        // lookupByRemoteConfig always throws, total failure leaves lookup right after the
        // ERROR_DNS event, so the audit and event lines below run only on success.
        val addresses = try {
            Dns.SYSTEM.lookup(hostname).apply {
                // IPv6 system results are cached too, but they later fail convert and are skipped.
                cacheHostAddress(hostname, map { it.hostAddress })
            }
        } catch (e1: UnknownHostException) {
            try {
                lookupByGoogleDns(hostname)
            } catch (e2: UnknownHostException) {
                try {
                    lookupByCacheAndRemote(hostname)
                } catch (e3: UnknownHostException) {
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DNS, e3.message)
                    lookupByRemoteConfig(hostname)
                }
            }
        }
        GuruAnalyticsAudit.serverIp = addresses.toString()
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_LOOKUP, "[Custom]:$addresses")
        return addresses
    }
}
