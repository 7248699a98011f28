/*
 * Runs the upload side of the analytics pipeline. On start it purges expired events from the
 * database and sends a session_active event, or queues a WorkManager worker when offline. After an
 * optional delay it starts EventSink and a poll that combines a timer with EventSink's force
 * flowable. Each poll signal that passes the upload and network check reads stored events, splits
 * them into batches of batchLimit, uploads each batch and deletes the batches that succeeded.
 * Cumulative counters in PreferencesManager and GuruAnalyticsAudit track deleted and uploaded
 * events, and database work is serialized on dbScheduler.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.ApiParamUtils
import guru.core.analytics.utils.Connectivity
import guru.core.analytics.utils.DateTimeUtils

import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.ceil
import kotlin.math.min

import timber.log.Timber

/**
 * batchLimit is the largest number of events sent in one upload request, uploadPeriodInSeconds is
 * the poll interval, and eventExpiredInDays is the age beyond which stored events are purged.
 */
internal class EventEngine(
    private val context: Context,
    private val batchLimit: Int = DEFAULT_BATCH_LIMIT,
    private val uploadPeriodInSeconds: Long = DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
    private val eventExpiredInDays: Int = DEFAULT_EVENT_EXPIRED_IN_DAYS,
    private val guruRepository: GuruRepository
) {

    private val preferencesManager: PreferencesManager by lazy {
        PreferencesManager.getInstance(context)
    }
    private val connectivity: Connectivity by lazy {
        Connectivity.of(context)
    }
    private val lifecycleMonitor = AppLifecycleMonitor(context)

    private var compositeDisposable = CompositeDisposable()
    /**
     * Lets only the first start call do setup; compareAndSet keeps that true even if start is
     * called from several threads.
     */
    internal val started = AtomicBoolean(false)

    /**
     * Set to elapsedRealtime after each successful batch upload, so it counts time since boot
     * rather than wall-clock time.
     */
    private var latestValidActionTs: Long = 0L

    /**
     * When false, poll signals evaluate to false and are filtered out, so events stay stored until
     * uploading is enabled again.
     */
    private var enableUpload: Boolean = true

    fun setEnableUpload(enableUpload: Boolean) {
        this.enableUpload = enableUpload
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ENABLE_UPLOAD, mapOf("enable" to enableUpload))
    }

    private fun dispatchActiveWorker() {
        Timber.i("dispatchActiveWorker...")

        // The worker runs only with a connected network, starts after 5 seconds and retries with
        // linear backoff from 1 minute; KEEP means a repeat dispatch while one is pending adds no
        // second worker.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequest.Builder(ActiveWorker::class.java)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
            .addTag(ActiveWorker.WORKER_TAG)
            .setConstraints(constraints)
            .setInitialDelay(5, TimeUnit.SECONDS)
            .build()
        // WorkManager failures are logged and swallowed so that start and the session error
        // handler carry on.
        try {
            WorkManager.getInstance(context)
                .enqueueUniqueWork(ActiveWorker.WORKER_NAME, ExistingWorkPolicy.KEEP, request)
        } catch (throwable: Throwable) {
            Timber.tag("EventEngine").i("dispatchActiveWorker error: $throwable")
        }
    }

    /**
     * Sends one session_active event straight to the repository, bypassing the database; a missing
     * uid or firebaseId is sent as an empty string.
     */
    private fun logSessionActive() {
        val params = mapOf(
            "uploaded" to GuruAnalyticsAudit.uploaded,
            "total" to GuruAnalyticsAudit.total,
            "uid" to (EventInfoStore.getId("uid") ?: ""),
            "fid" to (EventInfoStore.getId("firebaseId") ?: ""),
            "method" to "start",
            "server" to GuruAnalyticsAudit.serverIp
        )
        val entity = EventInfoStore.deriveEvent(
            EventItem(
                tag = "session_active",
                action = "success",
                params = params
            ), 5
        )
        val param = ApiParamUtils.generateApiParam(listOf(entity))
        // A success sets sessionActivated, so a later failure does not queue the worker again;
        // onErrorReturn turns a failure into false, so the subscription never receives an error.
        guruRepository.uploadEvents(param)
            .doOnSuccess {
                GuruAnalyticsAudit.preloadUploaded++
                sessionActivated = true
                Timber.i("active success!!")
            }
            .onErrorReturn { error ->
                Timber.w("active error! $error")
                EventHandler.INSTANCE.notifyEventHandler(
                    AnalyticsCode.ERROR_SESSION_START_ERROR,
                    error.message
                )
                if (!sessionActivated) {
                    dispatchActiveWorker()
                }
                false
            }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    /**
     * Runs the expired-event purge once per start and only logs the result.
     */
    private fun prepare() {
        compositeDisposable.add(
            validateEvents().subscribe({
                logDebug("validateEvents: $it")
            }, {
                logDebug("validateEvents error: $it")
            })
        )
    }

    /**
     * The cutoff is now minus whole days in milliseconds; with 7 days that is 604_800_000 ms
     * earlier. The Long literal keeps the product in Long. On a database error it notifies
     * ERROR_DELETE_EXPIRED and emits -1 to -1 instead of failing.
     */
    internal fun validateEvents(): Single<Pair<Int, Int>> {
        return Single.create<Pair<Int, Int>> { emitter ->
            val now = DateTimeUtils.eventAt()
            val expiredAt = now - eventExpiredInDays * 86_400_000L
            Timber.d("validateEvents $now $expiredAt $eventExpiredInDays")
            val pair = GuruAnalyticsDatabase.getInstance()
                .eventDao().deleteExpiredEvents(expiredAt)
            // Only when rows were deleted does the persisted total grow, and the audit and
            // DELETE_EXPIRED notification follow; pair.first is added to both totals.
            if (pair.first > 0) {
                val deleted = (preferencesManager.eventCountDeleted ?: 0) + pair.first
                preferencesManager.eventCountDeleted = deleted

                GuruAnalyticsAudit.deleted = deleted
                GuruAnalyticsAudit.sessionDeleted += pair.first
                val info = mapOf(
                    "expiredCount" to pair.first,
                    "allDeleteCount" to preferencesManager.eventCountDeleted
                )

                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.DELETE_EXPIRED, info)
            }
            emitter.onSuccess(pair)
        }
            .subscribeOn(dbScheduler)
            .onErrorReturn {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DELETE_EXPIRED, it.message)
                -1 to -1
            }
    }

    private fun startWork() {

        Timber.d("startWork")
        pollEvents()
        Timber.d("UploadEventDaemon started!!")
    }

    private fun pollEvents() {
        logDebug("pollEvents()!! $uploadPeriodInSeconds $batchLimit")
        // With the default 45-second period, ticks arrive at 5 s, 50 s, 95 s and so on;
        // onBackpressureDrop discards ticks that arrive while downstream is not ready.
        val initialDelay = 5L
        val timeFlow = Flowable.interval(initialDelay, uploadPeriodInSeconds, TimeUnit.SECONDS)
            .onBackpressureDrop()

        // Force signals are mapped to Unit because only their timing matters to combineLatest.
        val forceFlow = EventSink.getForceFlowable().map { }
        // combineLatest emits only after both the timer and EventSink's force flowable have
        // emitted at least once, so nothing is uploaded until the force flowable emits. After
        // that, every tick or force signal triggers another upload pass while uploading is
        // enabled and the network is available.
        val flowable = Flowable.combineLatest(
            timeFlow,
            forceFlow,
            { _, _ ->
                val networkAvailable = try {
                    // If the check throws, the last recorded network state is reused.
                    connectivity.isNetworkAvailable()
                } catch (e: Throwable) {
                    logInfo("networkAvailable error: $e")
                    GuruAnalyticsAudit.networkAvailable
                }
                GuruAnalyticsAudit.networkAvailable = networkAvailable
                // progress and ignoreAvailable are only logged and do not affect the result. If
                // sessionTotal is 0, progress is NaN or Infinity, so ignoreAvailable is false.
                val success = GuruAnalyticsAudit.sessionUploaded.toFloat()
                val total = GuruAnalyticsAudit.sessionTotal
                val progress = success / total
                val ignoreAvailable = !GuruAnalyticsAudit.uploadReady && progress < 0.6
                logDebug("enableUpload:" + enableUpload + " && (network:" + networkAvailable + " || ignoreAvailable: (" + ignoreAvailable + ")[uploaded(" + GuruAnalyticsAudit.uploaded + ") / total(" + GuruAnalyticsAudit.total + ") = $progress])")

                enableUpload && networkAvailable
            }
        )

        // Each true signal starts a pass that calls eventDao.getEvents with 256; false signals do
        // nothing.
        compositeDisposable.add(
            flowable
                .filter { it }
                .flatMap { uploadEvents(256) }
                .subscribe()
        )
    }

    /**
     * Example: 60 entities with batchLimit 25 give ceil(2.4) = 3 sublists covering ranges 0–25,
     * 25–50 and 50–60. An empty list gives a count of 0 and an empty Flowable. The sublists are
     * views of the input list.
     */
    private fun splitEntities(entities: List<EventEntity>): Flowable<List<EventEntity>> {
        val size = entities.size
        val count = ceil(size.toDouble() / batchLimit).toInt()
        val splitEntitiesList: MutableList<List<EventEntity>> = ArrayList(count)
        for (i in 0 until count) {
            val start = i * batchLimit
            val end = (i + 1) * batchLimit
            splitEntitiesList.add(entities.subList(start, min(size, end)))
        }
        return Flowable.fromIterable(splitEntitiesList)
    }

    /**
     * A read error becomes an empty list, and empty reads stop here without an upload. Reading
     * runs on dbScheduler, splitting runs on scheduler, and batches that fail come back empty and
     * are dropped. Successful batches are deleted from the database and emitted; the delete runs
     * on dbScheduler because uploadEventsInternal switches to it.
     */
    internal fun uploadEvents(batchCount: Int): Flowable<List<EventEntity>> {
        val eventDao = GuruAnalyticsDatabase.getInstance().eventDao()
        GuruAnalyticsAudit.uploadReady = true
        logDebug("uploadEvents: $batchCount")
        return Flowable.just(batchCount)
            .map { eventDao.getEvents(it) }
            .onErrorReturn { emptyList() }
            .filter { it.isNotEmpty() }
            .subscribeOn(dbScheduler)
            .observeOn(scheduler)
            .concatMap { splitEntities(it) }
            .flatMapSingle { uploadEventsInternal(it) }
            .filter { it.isNotEmpty() }
            .doOnNext { eventDao.deleteEvents(it) }
    }

    /**
     * Never errors: it emits the batch on success or an empty list on failure. On success the
     * persisted uploaded total grows by the batch size, for example 100 + 25 = 125. On failure the
     * batch is passed to updateEventDefault and UPLOAD_FAIL is notified.
     */
    private fun uploadEventsInternal(entities: List<EventEntity>): Single<List<EventEntity>> {
        val param = ApiParamUtils.generateApiParam(entities)
        return guruRepository.uploadEvents(param)
            .map { true }
            .observeOn(dbScheduler)
            .doOnSuccess {
                val uploaded = (preferencesManager.eventCountUploaded ?: 0) + entities.size
                preferencesManager.eventCountUploaded = uploaded
                GuruAnalyticsAudit.uploaded = uploaded
                GuruAnalyticsAudit.sessionUploaded += entities.size
                val info = mapOf(
                    "count" to entities.size,
                    "eventNames" to entities.joinToString(
                        ",",
                        transform = { event -> "[${event.status}] ${event.event}" }),
                    "allUploadedCount" to preferencesManager.eventCountUploaded
                )
                logDebug("uploadEvents success: $info")
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_SUCCESS, info)
                latestValidActionTs = SystemClock.elapsedRealtime()
            }
            .onErrorReturn {
                GuruAnalyticsDatabase.getInstance()
                    .eventDao().updateEventDefault(entities)
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_FAIL, it.message)
                false
            }
            .map { if (it) entities else emptyList() }
    }

    /*****************/
    /****** API ******/
    /*****************/
    fun getEventsStatics(): EventStatistic {
        // Returns the three cumulative counters, each treated as 0 when absent.
        val all = preferencesManager.eventCountAll ?: 0
        val deleted = preferencesManager.eventCountDeleted ?: 0
        val uploaded = preferencesManager.eventCountUploaded ?: 0
        return EventStatistic(all, deleted, uploaded)
    }

    /**
     * Setup order is: anchor the session, purge expired events, bind connectivity, initialize the
     * lifecycle monitor, then send the session event or queue the worker. Polling is scheduled on
     * scheduler after delayInSeconds (null means 0). engineInitialized is set at once, before that
     * delayed work runs.
     */
    fun start(delayInSeconds: Long?) {
        if (started.compareAndSet(false, true)) {
            AnchorAt.recordAt("SESSION_START")
            prepare()
            connectivity.bind()
            lifecycleMonitor.initialize()

            try {
                if (connectivity.isNetworkAvailable()) {
                    logSessionActive()
                    logDebug("[1] session started!")
                } else {
                    dispatchActiveWorker()
                    logDebug("dispatchActiveWorker!")
                }
            } catch (e: Throwable) {
                logDebug("session started error!")
            }

            scheduler.scheduleDirect(
                {
                    // EventSink is started before polling because the poll combines EventSink's
                    // force flowable.
                    EventSink.start()
                    startWork()
                    EventHandler.INSTANCE.notifyEventHandler(
                        AnalyticsCode.STATE_START_WORK,
                        mapOf("startUploadDelayInSecond" to delayInSeconds)
                    )
                },
                delayInSeconds ?: 0L, TimeUnit.SECONDS
            )

            GuruAnalyticsAudit.engineInitialized = true
        }
    }

    companion object {

        /**
         * 15 minutes expressed in milliseconds, 900_000.
         */
        const val SESSION_ACTIVE_INTERVAL = 1000 * 60 * 15
        const val DEFAULT_BATCH_LIMIT = 25

        const val DEFAULT_UPLOAD_PERIOD_IN_SECONDS: Long = 45
        const val DEFAULT_EVENT_EXPIRED_IN_DAYS = 7
        private const val TAG = "UploadEvents"

        @Volatile
        var sessionActivated = false

        /**
         * logDebug and logInfo write only when GuruAnalytics is in debug mode.
         */
        fun logDebug(message: String, vararg args: Any) {
            if (GuruAnalytics.INSTANCE.isDebug()) {
                Timber.tag(TAG).d(message, args)
            }
        }

        fun logInfo(message: String, vararg args: Any) {
            if (GuruAnalytics.INSTANCE.isDebug()) {
                Timber.tag(TAG).i(message, args)
            }
        }

        /**
         * Formats entity.at as a local date and time for logEvent.
         */
        private val dateTimeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        fun logEvent(entity: EventEntity) {
            Timber.log(10000, "[${dateTimeFormatter.format(entity.at)}] ${entity.event} ${entity.json}")
        }

        /**
         * scheduler is a single thread that runs the delayed start and batch uploads; dbScheduler
         * is a second single thread, so the purge, reads, deletes and counter updates never run at
         * the same time.
         */
        private val scheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
        private val dbScheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
    }
}
