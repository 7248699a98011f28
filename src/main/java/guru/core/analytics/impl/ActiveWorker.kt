/*
 * Uploads a single session_active event from a WorkManager job and reports the outcome to
 * EventHandler listeners. createWork plants the persistent log tree at most once per process
 * through the AtomicBoolean it shares with GuruAnalyticsImpl, and it initializes EventInfoStore.
 * It then builds the event from GuruAnalyticsAudit counters and the stored ids, and uploads it
 * through the repository that buildGuruRepository returns. That builder writes dnsMode, and
 * sometimes uploadIpAddress, into ServiceLocator, so each run also changes those global values.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.Uri

import androidx.work.RxWorker
import androidx.work.WorkerParameters

import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.ApiParamUtils

import io.reactivex.Single

import timber.log.Timber

class ActiveWorker(val context: Context, workerParams: WorkerParameters) : RxWorker(context.applicationContext, workerParams) {

    companion object {
        const val WORKER_TAG = "SessionActive"
        const val WORKER_NAME = "SessionActive"
    }

    private fun buildGuruRepository(): GuruRepository {
        // Settings are read again from preferences each time the worker builds its repository, so
        // a change saved by the app applies to the next execution.
        val config = PreferencesManager.getInstance(context)

        val dnsMode = config.dnsMode ?: 0
        ServiceLocator.dnsMode = dnsMode

        val baseUrl = config.uploadEventBaseUrl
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
        // This log line is reached only on the fallback path, because a usable base URL returns
        // earlier.
        Timber.tag("ActiveWorker").i("baseUrl: $baseUrl useCompositeDns: $dnsMode uploadIpAddress:${uploadIpAddress}")

        return ServiceLocator.provideGuruRepository(context)
    }

    //------------------------------------------------------------------------
    // upload active event
    //------------------------------------------------------------------------
    override fun createWork(): Single<Result> {
        //Plant timber-log to store log file
        if (GuruAnalyticsImpl.timberPlanted.compareAndSet(false, true)) {
            Timber.plant(PersistentTree(context, true))
        }
        Timber.d("Active OnWork...")

        // initialize the store before reading the ids and deriving the session event
        EventInfoStore.initialize(context)

        // Both ids fall back to an empty string when the store has none, and the method value
        // marks this event as sent by the worker.
        val params = mapOf<String, Any?>(
            "uploaded" to GuruAnalyticsAudit.uploaded,
            "total" to GuruAnalyticsAudit.total,
            "uid" to EventInfoStore.getId("uid").orEmpty(),
            "fid" to EventInfoStore.getId("firebaseId").orEmpty(),
            "method" to "worker",
            "server" to GuruAnalyticsAudit.serverIp

        )
        val eventItem = EventItem(
            tag = "session_active",
            action = "success",
            params = params
        )

        val event = EventInfoStore.deriveEvent(eventItem, 5)
        val param = ApiParamUtils.generateApiParam(listOf(event))

        return buildGuruRepository()
            .uploadEvents(param)
            .map { Result.success() }
            .doOnSuccess {
                // Listeners get the derived event's toString() as data, not a JSON map.
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_SESSION_ACTIVE, event.toString())
            }
            .onErrorReturn {
                // Upload errors never propagate. The Single ends with Result.retry() and listeners get
                // ERROR_SESSION_START_ERROR with the message, which may be null.
                Timber.w("active error! $it")

                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_SESSION_START_ERROR, it.message)
                Result.retry()
            }
    }
}
