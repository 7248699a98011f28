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

    private fun takeBody(): String? = server.takeRequest(10, TimeUnit.SECONDS)?.body?.readUtf8()

    /** The library starts once a process, so the tests share one start and one server. */
    companion object {
        val notices = Notices()
        val server = collectionServer()
        var sessionBody: String? = null

        fun start() {
            if (sessionBody != null) return
            initTestWorkManager()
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
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)

        GuruAnalytics.INSTANCE.initialize(appContext(), uploadEventBaseUrl = server.url("/").toString())
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
        assertEquals(1, notices.count(AnalyticsCode.PERIODIC_WORK_ENQUEUE))
        assertTrue(File(appContext().filesDir, "analytics/analytics.log").readText().contains("startWork"))
    }

    @Test
    fun loggedEventsUploadOnceAndLeaveTheStore() {
        start()
        val uploads = notices.count(AnalyticsCode.UPLOAD_SUCCESS)
        GuruAnalytics.INSTANCE.logEvent("level_start", mapOf("level" to 3))
        GuruAnalytics.INSTANCE.logEvent("level_end")
        assertTrue(GuruAnalytics.INSTANCE.forceUpload("test"))
        val body = takeBody()!!
        assertTrue(body, body.contains("\"event\":\"level_start\"") && body.contains("\"level\":3"))
        assertTrue(body.contains("\"event\":\"level_end\""))
        notices.await(AnalyticsCode.UPLOAD_SUCCESS, uploads)
        assertEquals(2, GuruAnalytics.INSTANCE.getEventsStatics()!!.all)
        assertEquals(2, GuruAnalytics.INSTANCE.getEventsStatics()!!.uploaded)

        GuruAnalytics.INSTANCE.forceUpload("again")
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }
}
