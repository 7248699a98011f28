package guru.core.analytics.example

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's part, played in Robolectric against the stand-in collection server (stubs/collector.py):
 * mvn -B -q test -Dtest=AnalyticsExample -Dexample.url=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // An app has WorkManager from its merged manifest; here the test helper stands in for it.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        val uploaded = CountDownLatch(1)
        EventHandler.INSTANCE.addEventHandler { code, data ->
            println("notice $code $data")
            if (code == AnalyticsCode.UPLOAD_SUCCESS.code) uploaded.countDown()
        }
        GuruAnalytics.INSTANCE.initialize(
            context, uploadEventBaseUrl = System.getProperty("example.url", "http://127.0.0.1:8080/"), delayInSeconds = 0
        )
        GuruAnalytics.INSTANCE.logEvent("level_start", mapOf("level" to 1))
        GuruAnalytics.INSTANCE.logEvent("level_end", mapOf("level" to 1, "score" to 120))
        println("forceUpload: ${GuruAnalytics.INSTANCE.forceUpload("example")}")
        // The first pass comes with the engine's first tick, 5 s after the start.
        println("uploaded: ${uploaded.await(20, TimeUnit.SECONDS)}")
        println("statistics: ${GuruAnalytics.INSTANCE.getEventsStatics()}")
    }
}
