/*
 * Checks that network and activity lifecycle changes reach EventHandler listeners. Robolectric
 * shadows fire the callbacks that Connectivity.bind registers and drive two activities. Each test
 * has its own Notices, so counts start at zero.
 */
package guru.core.analytics

import android.app.Activity
import android.net.ConnectivityManager
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.impl.AppLifecycleMonitor
import guru.core.analytics.utils.Connectivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Network and lifecycle notices. */
@RunWith(RobolectricTestRunner::class)
class NoticesTest {

    private val notices = Notices()

    @Test
    fun networkChangesAreNotifiedWithTheState() {
        Connectivity.of(appContext()).bind()
        val callbacks = shadowOf(appContext().getSystemService(ConnectivityManager::class.java)).networkCallbacks
        val network = ShadowNetwork.newInstance(1)
        // Fires every callback registered on the shadow ConnectivityManager, then waits for the
        // notice carrying the network state as JSON.
        callbacks.forEach { it.onLost(network) }
        assertEquals("{\"networkAvailable\":false}", notices.await(AnalyticsCode.NETWORK_LOST))
        callbacks.forEach { it.onAvailable(network) }
        assertEquals("{\"networkAvailable\":true}", notices.await(AnalyticsCode.NETWORK_AVAILABLE))
    }

    @Test
    fun appComingToTheFrontAndLeavingIsNotified() {
        AppLifecycleMonitor(appContext()).initialize()
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        // Stopping one of two started activities leaves the app in front: LIFECYCLE_START has been
        // sent once and no pause yet. Stopping the second one sends LIFECYCLE_PAUSE.
        first.pause().stop()
        assertEquals(1, notices.count(AnalyticsCode.LIFECYCLE_START))
        assertEquals(0, notices.count(AnalyticsCode.LIFECYCLE_PAUSE))
        second.pause().stop()
        assertEquals(1, notices.count(AnalyticsCode.LIFECYCLE_PAUSE))
    }
}
