package guru.core.analytics

import android.content.Context
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.impl.EventEngine
import guru.core.analytics.impl.GuruAnalyticsImpl

/**
 * The library's entry: start it once with initialize, then log events.
 */
class GuruAnalytics private constructor() {

    private val impl = GuruAnalyticsImpl()

    companion object {
        val INSTANCE by lazy { GuruAnalytics() }
    }

    /**
     * Starts the library and a session; later calls do nothing. uploadEventBaseUrl, when given,
     * is where events go; otherwise uploadIpAddress serves dnsMode 1 (0: system DNS, 1: with
     * fallbacks, 2: DNS over HTTPS). Uploads begin delayInSeconds after the start.
     */
    fun initialize(
        context: Context,
        debug: Boolean = false,
        uploadEventBaseUrl: String? = null,
        uploadIpAddress: List<String>? = null,
        dnsMode: Int = 0,
        batchLimit: Int = EventEngine.DEFAULT_BATCH_LIMIT,
        uploadPeriodInSeconds: Long = EventEngine.DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
        eventExpiredInDays: Int = EventEngine.DEFAULT_EVENT_EXPIRED_IN_DAYS,
        delayInSeconds: Long? = null
    ) = impl.initialize(
        context, debug, uploadEventBaseUrl, uploadIpAddress, dnsMode,
        batchLimit, uploadPeriodInSeconds, eventExpiredInDays, delayInSeconds
    )

    fun isDebug(): Boolean = impl.debug

    fun logEvent(name: String, params: Map<String, Any?> = emptyMap()) = impl.logEvent(name, params)

    fun setEnableUpload(enable: Boolean) = impl.setEnableUpload(enable)

    /** null before initialize. */
    fun getEventsStatics(): EventStatistic? = impl.getEventsStatics()

    /** True when the engine runs in this process and an upload pass was signalled. */
    fun forceUpload(scene: String): Boolean = impl.forceUpload(scene)
}
