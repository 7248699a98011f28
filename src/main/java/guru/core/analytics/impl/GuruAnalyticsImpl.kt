/*
 * Carries out the public GuruAnalytics calls. initialize runs once: it plants the file logger,
 * opens the database and id store, and saves the network settings for the workers. It then builds
 * the upload repository, starts an EventEngine and schedules AnalyticsWorker. logEvent turns a
 * name and params into a stored entity through EventInfoStore and EventSink. It needs initialize
 * first, because the database's getInstance throws before that. The calls that use the engine do
 * nothing, or return null or false, until the engine exists.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.Uri
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

internal class GuruAnalyticsImpl {

    /**
     * compareAndSet makes any later or concurrent call return at once, even with different
     * arguments.
     */
    private val initialized = AtomicBoolean(false)

    @Volatile
    private var engine: EventEngine? = null

    @Volatile
    var debug = false
        private set

    fun initialize(
        context: Context,
        debug: Boolean,
        uploadEventBaseUrl: String?,
        uploadIpAddress: List<String>?,
        dnsMode: Int,
        batchLimit: Int,
        uploadPeriodInSeconds: Long,
        eventExpiredInDays: Int,
        delayInSeconds: Long?
    ) {
        if (!initialized.compareAndSet(false, true)) return
        this.debug = debug
        // Without this guard, a second PersistentTree would append each log line to the file
        // twice.
        if (timberPlanted.compareAndSet(false, true)) {
            Timber.plant(PersistentTree(context, debug))
        }
        GuruAnalyticsDatabase.initialize(context)
        EventInfoStore.initialize(context)

        // The workers read these settings back when they build their repository.
        val preferences = PreferencesManager.getInstance(context)
        // null is stored as an empty string. The empty string is also treated as absent below,
        // which gives the default base URL.
        preferences.uploadEventBaseUrl = uploadEventBaseUrl.orEmpty()
        preferences.uploadIpAddressList = uploadIpAddress?.joinToString("|").orEmpty()
        preferences.dnsMode = dnsMode

        // These must be set before provideGuruRepository, which reads them while building the
        // client.
        ServiceLocator.dnsMode = dnsMode
        ServiceLocator.uploadIpAddress = uploadIpAddress
        val repository = ServiceLocator.provideGuruRepository(
            context, uploadEventBaseUrl?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
        )
        // engine is assigned only after start has been called on it.
        engine = EventEngine(context, batchLimit, uploadPeriodInSeconds, eventExpiredInDays, repository)
            .also { it.start(delayInSeconds) }
        enqueueAnalyticsWorker(context)
    }

    private fun enqueueAnalyticsWorker(context: Context) {
        // 15 minutes is the shortest interval WorkManager allows for periodic work.
        val request = PeriodicWorkRequest.Builder(AnalyticsWorker::class.java, 15, TimeUnit.MINUTES)
            .addTag(AnalyticsWorker.WORKER_TAG)
            .build()
        try {
            // KEEP leaves an already scheduled worker with this name in place, so each initialize
            // does not restart its schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                AnalyticsWorker.WORKER_NAME, ExistingPeriodicWorkPolicy.KEEP, request
            )
            EventHandler.INSTANCE.notifyEventHandler(
                AnalyticsCode.PERIODIC_WORK_ENQUEUE, mapOf("name" to AnalyticsWorker.WORKER_NAME)
            )
        } catch (throwable: Throwable) {
            // A failure here, for example WorkManager not being initialized, is only logged; the
            // engine keeps running.
            Timber.tag("GuruAnalyticsImpl").i("enqueueAnalyticsWorker error: $throwable")
        }
    }

    fun logEvent(name: String, params: Map<String, Any?>) {
        EventSink.logEvent(EventInfoStore.deriveEvent(EventItem(tag = name, params = params), DEFAULT_PRIORITY))
    }

    fun setEnableUpload(enable: Boolean) {
        engine?.setEnableUpload(enable)
    }

    fun getEventsStatics(): EventStatistic? = engine?.getEventsStatics()

    fun forceUpload(scene: String): Boolean {
        // Returns false while there is no engine, or while its started flag is not yet true.
        if (engine?.started?.get() != true) return false
        EventSink.forceUpload(scene)
        return true
    }

    companion object {
        private const val DEFAULT_PRIORITY = 0

        /** Planted PersistentTree once per process, whichever of the library and the workers starts first. */
        val timberPlanted = AtomicBoolean(false)
    }
}
