/*
 * Resolves hostnames for OkHttp using only Google's DNS-over-HTTPS resolve endpoint, keeping IPv4
 * A-record answers. The HTTP client and Retrofit API are built lazily on first lookup and reused
 * by this instance. Unlike CustomDns, errors from the HTTP call itself propagate out of lookup.
 */
package guru.core.analytics.data.api.dns

import guru.core.analytics.data.api.logging.LoggingInterceptor
import guru.core.analytics.utils.GsonUtil
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GoogleDns : Dns {

    private val loggingInterceptor: LoggingInterceptor by lazy { loggingInterceptorInit() }

    /**
     * Each timeout allows up to 90 seconds, and this client is separate from any client that uses
     * this resolver.
     */
    private val googleDnsOkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .build()
    }

    private val googleDnsApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Retrofit.Builder()
            .baseUrl("https://dns.google.com/")
            .client(googleDnsOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create(GsonUtil.gson))
            .build().let {
                GoogleDnsApi.Creator.newInstance(it)
            }
    }

    /**
     * Same parsing as in CustomDns: text that is not four-part dotted decimal yields null.
     */
    private fun convert(address: String): InetAddress? {
        return runCatching {
            InetAddress.getByAddress(address.split(".").map { it.toInt().toByte() }.toByteArray())
        }.getOrNull()
    }

    override fun lookup(hostname: String): List<InetAddress> {

        val googleDns = runBlocking {
            // runBlocking blocks the OkHttp calling thread until the request completes and
            // rethrows any failure. Only records of type 1 are kept, and a missing Answer list
            // gives null, which ends in UnknownHostException.
            googleDnsApi.ip(hostname).answer?.filter { it.type == 1 }?.mapNotNull { it.data }
        }
        if (!googleDns.isNullOrEmpty()) {
            val addresses = googleDns.mapNotNull { address -> convert(address) }
            if (addresses.isNotEmpty()) {
                return addresses
            }
        }
        throw UnknownHostException("Broken Google dns lookup of $hostname")
    }

}
