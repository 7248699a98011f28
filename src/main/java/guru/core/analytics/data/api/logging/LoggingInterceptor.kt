/*
 * Logs each HTTP call's method, URL and status code at debug level. A call that throws is logged
 * at warning level.
 */
package guru.core.analytics.data.api.logging

import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

/** Logs each request and its answer through Timber. */
class LoggingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Timber.tag(TAG).d("--> ${request.method} ${request.url}")
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            Timber.tag(TAG).w("<-- failed ${request.url}: $e")
            // Rethrowing lets the caller, such as the Rx upload chain, still see the failure.
            throw e
        }
        Timber.tag(TAG).d("<-- ${response.code} ${request.url}")
        return response
    }

    companion object {
        private const val TAG = "Http"
    }
}
