/*
 * Uploads stored analytics events from a WorkManager job, unless GuruAnalytics reports that it has
 * handled the upload itself. createWork plants the persistent log tree at most once per process
 * through the flag it shares with GuruAnalyticsImpl, and initializes the database and
 * EventInfoStore. It then runs EventEngine's validateEvents before its uploadEvents.
 * buildGuruRepository uses a stored base URL directly when that URL's scheme starts with http.
 * Otherwise it pushes the "|"-separated upload addresses into ServiceLocator and builds the
 * default repository.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.Uri

import androidx.work.RxWorker
import androidx.work.WorkerParameters

import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.log.PersistentTree

import io.reactivex.Single

import timber.log.Timber

class AnalyticsWorker(val context: Context, workerParams: WorkerParameters) : RxWorker(context.applicationContext, workerParams) {

    companion object {
        const val WORKER_TAG = "AnalyticsUploader"
        const val WORKER_NAME = "AnalyticsUploader"
    }

    private fun buildGuruRepository(context: Context): GuruRepository {
        val config = PreferencesManager.getInstance(context)

        val dnsMode = config.dnsMode ?: 0
        ServiceLocator.dnsMode = dnsMode

        val baseUrl = config.uploadEventBaseUrl
        // The log is written before the URL is checked, so it appears even when the URL is absent
        // or rejected.
        Timber.tag("AnalyticsWorker").i("baseUrl: $baseUrl useCompositeDns: $dnsMode")

        if (baseUrl != null) {
            try {
                val protocol = Uri.parse(baseUrl).scheme
                if (protocol != null && protocol.startsWith("http")) {
                    return ServiceLocator.provideGuruRepository(context, Uri.parse(baseUrl))
                }
            } catch (exception: Throwable) {
                Timber.w("[Worker] Invalid base url: $baseUrl")
            }
        }

        val uploadIpAddress = config.uploadIpAddressList?.split("|")
        if (!uploadIpAddress.isNullOrEmpty()) {
            ServiceLocator.uploadIpAddress = uploadIpAddress
        }

        return ServiceLocator.provideGuruRepository(context)
    }
    override fun createWork(): Single<Result> {
        //Plant timber-log to store log file
        if (GuruAnalyticsImpl.timberPlanted.compareAndSet(false, true)) {
            Timber.plant(PersistentTree(context, true))
        }
        // When this returns true, the worker uploads nothing itself and returns Result.success()
        // immediately without initializing any store.
        val forceUpload = GuruAnalytics.INSTANCE.forceUpload("AnalyticsWorker")

        Timber.d("OnWork..forceUpload:$forceUpload")
        return if (forceUpload) {
            Single.just(Result.success())
        } else {

            //Initialise storing database of events
            GuruAnalyticsDatabase.initialize(context)
            // The database and store are initialized only on the non-forced path, before the
            // repository and engine are created.
            EventInfoStore.initialize(context)
            Timber.d("OnWork..initialized")

            val eventEngine = EventEngine(context, guruRepository = buildGuruRepository(context))
            eventEngine
                .validateEvents()
                .doOnSuccess { Timber.d("OnWork..validated: $it") }
                .toFlowable()
                .flatMap {
                    // Each item the upload stream emits becomes true, and toList waits for the
                    // stream to complete. The worker therefore finishes only when the whole upload
                    // finishes, whatever the items contain.
                    eventEngine.uploadEvents(500)
                }
                .map { true }
                .toList()
                .map { Result.success() }
                .onErrorReturn {
                    // Errors also map to Result.success(), so every path through this worker ends with
                    // the same Result.
                    Result.success()
                }
        }

    }
}
