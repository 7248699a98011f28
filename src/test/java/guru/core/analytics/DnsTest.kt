/*
 * Checks the two resolvers under Robolectric. The CustomDns tests cover three names: one the
 * system resolves, one only the configured addresses can answer, and one nothing answers. They
 * follow the codes reported through Notices. The GoogleDns tests replace its API with one backed
 * by a MockWebServer, then check which answer records become addresses.
 */
package guru.core.analytics

import guru.core.analytics.data.api.dns.CustomDns
import guru.core.analytics.data.api.dns.GoogleDns
import guru.core.analytics.data.api.dns.GoogleDnsApi
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Names in the .invalid domain never resolve, by system DNS or over HTTPS. */
@RunWith(RobolectricTestRunner::class)
class DnsTest {

    private val notices = Notices()

    @Test
    fun systemResolverAnswersFirstAndIsCached() {
        val addresses = CustomDns(appContext(), listOf("127.0.0.9")).lookup("localhost")
        assertTrue(addresses.all { it.isLoopbackAddress } && addresses.none { it.hostAddress == "127.0.0.9" })
        // A lookup stores its result in hostAddressJson under the host name.
        assertTrue(PreferencesManager.getInstance(appContext()).hostAddressJson!!.contains("\"localhost\""))
        assertEquals(addresses.toString(), GuruAnalyticsAudit.serverIp)
        // The reported text is "[Custom]:" followed by the address list.
        assertEquals("[Custom]:$addresses", notices.await(AnalyticsCode.EVENT_LOOKUP))
    }

    @Test
    fun configuredAddressesServeANameThatDoesNotResolve() {
        val dns = CustomDns(appContext(), listOf("not-an-ip", "127.0.0.2"))
        // The request over HTTPS fails with an HTTP error, not with an unknown host.
        CustomDns::class.java.getDeclaredField("googleDnsApi").apply { isAccessible = true }
            .set(dns, googleDnsApi(MockResponse().setResponseCode(500)))
        // System DNS fails for the .invalid name and the stubbed HTTPS call fails with a 500, so
        // the configured address is what is returned.
        assertEquals(listOf(InetAddress.getByName("127.0.0.2")), dns.lookup("collector.invalid"))
    }

    @Test
    fun nothingToAnswerReportsErrorDnsThenThrows() {
        // With no usable address anywhere, lookup must throw UnknownHostException.
        assertThrows(UnknownHostException::class.java) {
            CustomDns(appContext(), listOf("not-an-ip")).lookup("nothing.invalid")
        }
        // There is exactly one ERROR_DNS and no EVENT_LOOKUP, so a failed lookup is reported once
        // and not as a success.
        assertEquals(1, notices.count(AnalyticsCode.ERROR_DNS))
        assertEquals(0, notices.count(AnalyticsCode.EVENT_LOOKUP))
    }

    /** GoogleDns with its API pointed at a local server that answers as DNS over HTTPS does. */
    private fun googleDnsApi(response: MockResponse): GoogleDnsApi {
        // The server serves the single queued response. The base URL "/" sends the API's requests
        // to it.
        val server = MockWebServer().apply { enqueue(response) }
        return GoogleDnsApi.Creator.newInstance(
            Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(GsonConverterFactory.create()).build()
        )
    }

    /**
     * "googleDnsApi$delegate" is the field Kotlin creates behind a by lazy property. lazyOf
     * supplies an already initialized Lazy, so the real API is never built.
     */
    private fun googleDns(answer: String): GoogleDns = GoogleDns().also { dns ->
        GoogleDns::class.java.getDeclaredField("googleDnsApi\$delegate").apply { isAccessible = true }
            .set(dns, lazyOf(googleDnsApi(MockResponse().setBody(answer))))
    }

    @Test
    fun googleDnsReturnsTheARecords() {
        // Only the type 1 record becomes an address; the record of another type is skipped.
        val dns = googleDns("""{"Answer":[{"type":5,"data":"alias.test."},{"type":1,"data":"127.0.0.3"}]}""")
        assertEquals(listOf(InetAddress.getByName("127.0.0.3")), dns.lookup("collector.test"))
    }

    @Test
    fun googleDnsWithoutUsableARecordsThrows() {
        // One record is not type 1 and the type 1 record holds no valid address, so no address
        // results and lookup throws.
        val dns = googleDns("""{"Answer":[{"type":28,"data":"::1"},{"type":1,"data":"not-an-ip"}]}""")
        assertThrows(UnknownHostException::class.java) { dns.lookup("collector.test") }
    }
}
