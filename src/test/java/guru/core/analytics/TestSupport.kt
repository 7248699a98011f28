/*
 * Helpers shared by the Robolectric tests. Notices records every listener call from EventHandler,
 * collectionServer gives a MockWebServer that answers 200 by default, and initTestWorkManager
 * installs a test WorkManager with a SynchronousExecutor. Notices registers itself on
 * construction, so creating one before acting is what lets it see the notices.
 */
package guru.core.analytics

import android.content.Context
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.Assert.fail

/** Records what EventHandler tells its listeners. */
class Notices {
    /**
     * Listeners may run on library threads while the test thread polls, hence a copy-on-write
     * list.
     */
    val seen = CopyOnWriteArrayList<Pair<Int, String?>>()
    /**
     * Kept in a field so the same function instance is the one registered.
     */
    private val listener: (Int, String?) -> Unit = { code, data -> seen.add(code to data) }

    init {
        EventHandler.INSTANCE.addEventHandler(listener)
    }

    fun count(code: AnalyticsCode) = seen.count { it.first == code.code }

    /** Waits until code has been notified more than `after` times and returns the latest data. */
    fun await(code: AnalyticsCode, after: Int = 0, seconds: Long = 15): String? {
        // Polls every 20 ms until the deadline. fail throws, so the return null after it is not
        // reached.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            if (count(code) > after) return seen.last { it.first == code.code }.second
            Thread.sleep(20)
        }
        fail("$code not notified; saw $seen")
        return null
    }
}

/** A local collection server that answers 200 unless a test enqueues another answer. */
fun collectionServer() = MockWebServer().apply {
    (dispatcher as QueueDispatcher).setFailFast(MockResponse())
}

fun appContext(): Context = RuntimeEnvironment.getApplication()

/**
 * The synchronous executor runs work on the calling thread, so a released job runs inside the
 * driver or enqueue call.
 */
fun initTestWorkManager(context: Context = appContext()) {
    WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )
}
