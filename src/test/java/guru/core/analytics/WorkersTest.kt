/*
 * Runs ActiveWorker and AnalyticsWorker as one-time WorkManager jobs with no engine started in the
 * test. Each test sets the stored preferences the workers read before running, then checks what
 * reaches the shared server, the final WorkInfo and the notices. run enqueues one request and
 * polls until it leaves RUNNING.
 */
package guru.core.analytics

import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.impl.ActiveWorker
import guru.core.analytics.impl.AnalyticsWorker
import guru.core.analytics.impl.EventSink
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The workers as WorkManager runs them, with no engine in this process. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {

    private val notices = Notices()
    private val preferences = PreferencesManager.getInstance(appContext())

    /**
     * Reinitializes the test WorkManager on each call. Polls up to 200 times, 50 ms apart (about
     * ten seconds), idling the main looper each time so anything posted there runs. Any state
     * other than RUNNING ends the loop.
     */
    private fun run(worker: Class<out ListenableWorker>): WorkInfo {
        initTestWorkManager()
        val request = OneTimeWorkRequest.Builder(worker).build()
        WorkManager.getInstance(appContext()).enqueue(request)
        // The worker's Single ends on the library's own threads; WorkManager then settles it.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = WorkManager.getInstance(appContext()).getWorkInfoById(request.id).get()!!
            if (info.state != WorkInfo.State.RUNNING) return info
            Thread.sleep(50)
        }
        throw AssertionError("$worker still running")
    }

    private fun takeBody() = server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8()

    @Test
    fun activeWorkerRetriesAFailedUpload() {
        // As in a fresh process, where nothing has initialized the event store yet.
        EventInfoStore::class.java.getDeclaredField("preferences").apply { isAccessible = true }.set(null, null)
        // The user id and base URL are stored in preferences, the only source the worker has here.
        preferences.userId = "user-1"
        preferences.uploadEventBaseUrl = server.url("/").toString()
        server.enqueue(MockResponse().setResponseCode(503))
        val info = run(ActiveWorker::class.java)
        // The 503 makes the worker ask for a retry, so the job goes back to ENQUEUED after one
        // attempt and ERROR_SESSION_START_ERROR is sent once.
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
        val body = takeBody()
        // The body must carry session_active with a non-empty uid, taken from the preferences set
        // above.
        assertTrue(body.contains("session_active") && !body.contains("\"uid\":\"\""))
        assertEquals(1, notices.count(AnalyticsCode.ERROR_SESSION_START_ERROR))
    }

    @Test
    fun analyticsWorkerUploadsStoredEventsItself() {
        // forceUpload returns false with no engine running, so the worker must send the stored
        // events by itself.
        assertFalse(GuruAnalytics.INSTANCE.forceUpload("test"))
        GuruAnalyticsDatabase.initialize(appContext())
        // Writes the event straight into the database initialized above, skipping the engine.
        EventSink.logEvent(EventInfoStore.deriveEvent(EventItem("stored"), 0))
        preferences.uploadEventBaseUrl = server.url("/").toString()
        assertEquals(WorkInfo.State.SUCCEEDED, run(AnalyticsWorker::class.java).state)
        assertTrue(takeBody().contains("\"event\":\"stored\""))
        // After a successful upload the event table is empty.
        assertTrue(GuruAnalyticsDatabase.getInstance().eventDao().getEvents(10).isEmpty())
    }

    @Test
    fun storedIpListAndDnsModeServeWithoutABaseUrl() {
        // With an empty base URL, the upload has to go by the stored IP list; the EVENT_LOOKUP
        // notice must name that address.
        preferences.uploadEventBaseUrl = ""
        preferences.uploadIpAddressList = "127.0.0.1"
        preferences.dnsMode = 1
        run(ActiveWorker::class.java)
        assertTrue(notices.await(AnalyticsCode.EVENT_LOOKUP)!!.contains("127.0.0.1"))
    }

    companion object {
        /**
         * One server for every test in the class; each test takes the request it caused.
         */
        val server = collectionServer()
    }
}
