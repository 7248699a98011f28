package guru.core.analytics.data.api

import io.reactivex.Single
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST

interface GuruApi {

    /**
     * Posts one batch. The Single signals an HttpException for an answer outside 2xx.
     */
    @POST("event")
    fun uploadEvents(@Body body: RequestBody): Single<ResponseBody>
}
