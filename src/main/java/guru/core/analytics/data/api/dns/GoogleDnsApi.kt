/*
 * Retrofit declaration of the resolve endpoint, queried by hostname, with a factory that builds
 * it.
 */
package guru.core.analytics.data.api.dns

import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

interface GoogleDnsApi {

    @GET("resolve")
    suspend fun ip(@Query("name") name: String): IpResponse

    object Creator {
        fun newInstance(retrofit: Retrofit): GoogleDnsApi = retrofit.create(GoogleDnsApi::class.java)
    }

}
