/*
 * Drives the library's public API end to end under Robolectric, against a local MockWebServer. A
 * shared start initializes the library once. Each test then logs events, forces uploads and checks
 * two things: the request bodies the server receives and the codes recorded by the shared Notices.
 * The companion's notices collect across the tests, so each test reads a count before acting and
 * waits for a count above it.
 */
package guru.core.analytics

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.impl.AnalyticsWorker
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library as an app starts and uses it, against a local collection server. */
@RunWith(RobolectricTestRunner::class)
class GuruAnalyticsTest {

    /**
     * Waits up to ten seconds for the next request and returns its body, or null if none came;
     * callers use !! so a missing upload fails the test.
     */
    private fun takeBody(): String? = server.takeRequest(10, TimeUnit.SECONDS)?.body?.readUtf8()

    /** The library starts once a process, so the tests share one start and one server. */
    companion object {
        val notices = Notices()
        val server = collectionServer()
        var sessionBody: String? = null
        lateinit var logFile: File

        // Runs only once per process, guarded by sessionBody. It initializes with a zero delay and
        // a one-hour upload period, takes the first request as the session body, then waits for
        // STATE_START_WORK so the engine is running before any test goes on. If no request
        // arrives, sessionBody stays null and the next test repeats the whole start.
        fun start() {
            if (sessionBody != null) return
            initTestWorkManager()
            // Tests read this log to see which path a call took, checking it for startWork and
            // forceUpload:true.
            logFile = File(appContext().filesDir, "analytics/analytics.log")
            GuruAnalytics.INSTANCE.initialize(
                appContext(), debug = true, uploadEventBaseUrl = server.url("/").toString(),
                uploadPeriodInSeconds = 3600, delayInSeconds = 0
            )
            sessionBody = server.takeRequest(10, TimeUnit.SECONDS)?.body?.readUtf8()
            notices.await(AnalyticsCode.STATE_START_WORK)
        }
    }

    @Test
    fun startSendsSessionActiveAndSchedulesTheWork() {
        start()
        assertTrue(sessionBody!!.contains("\"event\":\"session_active\""))
        assertEquals(1, notices.count(AnalyticsCode.PERIODIC_WORK_ENQUEUE))
        val work = WorkManager.getInstance(appContext())
            .getWorkInfosForUniqueWork(AnalyticsWorker.WORKER_NAME).get()
        // single() also fails unless exactly one work exists under the worker's unique name.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)

        // A second initialize must do nothing: no request within a second, and the enqueue count
        // stays at 1.
        GuruAnalytics.INSTANCE.initialize(appContext(), uploadEventBaseUrl = server.url("/").toString())
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
        assertEquals(1, notices.count(AnalyticsCode.PERIODIC_WORK_ENQUEUE))
        assertTrue(logFile.readText().contains("startWork"))
    }

    @Test
    fun loggedEventsUploadOnceAndLeaveTheStore() {
        start()
        // The counts taken before acting let await tell this test's upload apart from earlier
        // ones.
        val uploads = notices.count(AnalyticsCode.UPLOAD_SUCCESS)
        val before = GuruAnalytics.INSTANCE.getEventsStatics()!!
        GuruAnalytics.INSTANCE.logEvent("level_start", mapOf("level" to 3))
        GuruAnalytics.INSTANCE.logEvent("level_end")
        assertTrue(GuruAnalytics.INSTANCE.forceUpload("test"))
        val body = takeBody()!!
        assertTrue(body, body.contains("\"event\":\"level_start\"") && body.contains("\"level\":3"))
        assertTrue(body.contains("\"event\":\"level_end\""))
        // Returns only once UPLOAD_SUCCESS has been seen more times than the count read above,
        // e.g. 2 before means a third success is needed.
        notices.await(AnalyticsCode.UPLOAD_SUCCESS, uploads)
        val after = GuruAnalytics.INSTANCE.getEventsStatics()!!
        // Both events are counted in the statistics and both are marked uploaded.
        assertEquals(before.all + 2, after.all)
        assertEquals(before.uploaded + 2, after.uploaded)

        // Uploaded events have left the store, so a second forced upload sends nothing within a
        // second.
        GuruAnalytics.INSTANCE.forceUpload("again")
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }

    @Test
    fun failedBatchStaysForTheNextPass() {
        start()
        val fails = notices.count(AnalyticsCode.UPLOAD_FAIL)
        val uploads = notices.count(AnalyticsCode.UPLOAD_SUCCESS)
        // The 500 answers only the next request; the retry below gets the server's default 200.
        server.enqueue(MockResponse().setResponseCode(500))
        GuruAnalytics.INSTANCE.logEvent("purchase")
        GuruAnalytics.INSTANCE.forceUpload("fail")
        assertTrue(takeBody()!!.contains("purchase"))
        notices.await(AnalyticsCode.UPLOAD_FAIL, fails)
        GuruAnalytics.INSTANCE.forceUpload("retry")
        // The same event goes out again, so the failed batch stayed stored.
        assertTrue(takeBody()!!.contains("purchase"))
        notices.await(AnalyticsCode.UPLOAD_SUCCESS, uploads)
    }

    @Test
    fun nothingUploadsWhileUploadIsOff() {
        start()
        val enables = notices.count(AnalyticsCode.ENABLE_UPLOAD)
        val uploads = notices.count(AnalyticsCode.UPLOAD_SUCCESS)
        GuruAnalytics.INSTANCE.setEnableUpload(false)
        // The ENABLE_UPLOAD notice carries the new flag as JSON.
        assertEquals("{\"enable\":false}", notices.await(AnalyticsCode.ENABLE_UPLOAD, enables))
        GuruAnalytics.INSTANCE.logEvent("tutorial")
        GuruAnalytics.INSTANCE.forceUpload("off")
        assertNull(server.takeRequest(2, TimeUnit.SECONDS))
        GuruAnalytics.INSTANCE.setEnableUpload(true)
        GuruAnalytics.INSTANCE.forceUpload("on")
        assertTrue(takeBody()!!.contains("tutorial"))
        notices.await(AnalyticsCode.UPLOAD_SUCCESS, uploads)
    }

    @Test
    fun periodicWorkerLeavesTheUploadToTheRunningEngine() {
        start()
        val uploads = notices.count(AnalyticsCode.UPLOAD_SUCCESS)
        GuruAnalytics.INSTANCE.logEvent("from_worker")
        val work = WorkManager.getInstance(appContext())
            .getWorkInfosForUniqueWork(AnalyticsWorker.WORKER_NAME).get().single()
        // Makes the periodic worker run now. The event must reach the server, and the log must
        // show forceUpload:true.
        WorkManagerTestInitHelper.getTestDriver(appContext())!!.setPeriodDelayMet(work.id)
        assertTrue(takeBody()!!.contains("from_worker"))
        notices.await(AnalyticsCode.UPLOAD_SUCCESS, uploads)
        assertTrue(logFile.readText().contains("forceUpload:true"))
    }
}
