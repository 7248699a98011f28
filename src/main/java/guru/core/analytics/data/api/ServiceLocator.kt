/*
 * Builds the Retrofit clients the library needs: a GuruRepository that posts event batches, and a
 * GoogleDnsApi for DNS over HTTPS. provideGuruRepository reads dnsMode and uploadIpAddress at the
 * moment it is called. Those fields must therefore be set first, as GuruAnalyticsImpl.initialize
 * does. Each call builds a new OkHttpClient and Retrofit.
 */
package guru.core.analytics.data.api

import android.content.Context
import android.net.Uri
import guru.core.analytics.data.api.dns.CustomDns
import guru.core.analytics.data.api.dns.GoogleDns
import guru.core.analytics.data.api.dns.GoogleDnsApi
import guru.core.analytics.data.api.dns.loggingInterceptorInit
import guru.core.analytics.utils.GsonUtil
import okhttp3.Dns
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ServiceLocator {

    private const val DEFAULT_BASE_URL = "https://collect.example.com/"
    private const val GOOGLE_DNS_BASE_URL = "https://dns.google.com/"

    /** 0: the system's resolver, 1: CustomDns with uploadIpAddress, 2: GoogleDns. */
    @Volatile
    var dnsMode = 0

    /**
     * Read only when dnsMode is 1, where it is handed to CustomDns.
     */
    @Volatile
    var uploadIpAddress: List<String>? = null

    /**
     * A null baseUri falls back to DEFAULT_BASE_URL. No converter factory is added, because
     * GuruApi takes a RequestBody and returns a ResponseBody, which Retrofit handles without one.
     */
    fun provideGuruRepository(context: Context, baseUri: Uri? = null): GuruRepository {
        // Any other value, for example 5, gets the system resolver.
        val dns = when (dnsMode) {
            1 -> CustomDns(context, uploadIpAddress)
            2 -> GoogleDns()
            else -> Dns.SYSTEM
        }
        val client = OkHttpClient.Builder()
            .dns(dns)
            .addInterceptor(loggingInterceptorInit())
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUri?.toString() ?: DEFAULT_BASE_URL)
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .let { GuruRepository(it.create(GuruApi::class.java)) }
    }

    /**
     * This client sets no Dns, so dns.google.com itself is resolved by the system. The Gson
     * converter parses the JSON answers.
     */
    fun createGoogleDnsApi(context: Context): GoogleDnsApi =
        Retrofit.Builder()
            .baseUrl(GOOGLE_DNS_BASE_URL)
            .client(OkHttpClient.Builder().addInterceptor(loggingInterceptorInit()).build())
            .addConverterFactory(GsonConverterFactory.create(GsonUtil.gson))
            .build()
            .let { GoogleDnsApi.Creator.newInstance(it) }
}
