package guru.core.analytics.data.api

import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class GuruRepository(private val guruApi: GuruApi) {

    /** Succeeds with true on a 2xx answer and signals an error otherwise. */
    fun uploadEvents(param: String): Single<Boolean> =
        guruApi.uploadEvents(param.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .map { it.close(); true }
}
