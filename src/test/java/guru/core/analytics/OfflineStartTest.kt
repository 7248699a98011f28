/*
 * Starts the library with no active network. It checks that session_active is then left to a
 * one-time WorkManager job named SessionActive instead of being sent directly. The test driver
 * releases that job, which must post to the local server with "method":"worker" in the body.
 */
package guru.core.analytics

import android.net.ConnectivityManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineStartTest {

    @Test
    fun offlineStartLeavesSessionActiveToTheWorker() {
        val server = collectionServer()
        initTestWorkManager()
        // A null active network makes the library see itself as offline at start.
        shadowOf(appContext().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        GuruAnalytics.INSTANCE.initialize(appContext(), uploadEventBaseUrl = server.url("/").toString())

        val work = WorkManager.getInstance(appContext()).getWorkInfosForUniqueWork("SessionActive").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        val driver = WorkManagerTestInitHelper.getTestDriver(appContext())!!
        // Both the initial delay and the constraints must be marked met before the synchronous
        // WorkManager runs the job.
        driver.setInitialDelayMet(work.id)
        driver.setAllConstraintsMet(work.id)
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8().contains("\"method\":\"worker\""))
    }
}
