/*
 * Exercises the event store, the settings and EventEngine's passes against a real SQLite file
 * under Robolectric. Uploads go to the shared collectionServer. openStore initializes the database
 * and id store, then claims and deletes every pending row, so each test starts without pending
 * events. Counters in preferences and GuruAnalyticsAudit carry over between tests, so tests
 * compare against values read before they act.
 */
package guru.core.analytics

import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.impl.EventEngine
import guru.core.analytics.impl.EventSink
import guru.core.analytics.utils.DateTimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store, the settings and the engine's passes over them. */
@RunWith(RobolectricTestRunner::class)
class EventStoreTest {

    private val preferences = PreferencesManager.getInstance(appContext())
    /**
     * A getter, so each use goes through getInstance after openStore has initialized the database.
     */
    private val dao get() = GuruAnalyticsDatabase.getInstance().eventDao()

    @Before
    fun openStore() {
        GuruAnalyticsDatabase.initialize(appContext())
        EventInfoStore.initialize(appContext())
        dao.deleteEvents(dao.getEvents(Int.MAX_VALUE))
    }

    /**
     * The repository points at the mock server, so the engine's uploads are recorded there.
     */
    private fun engine(batchLimit: Int = EventEngine.DEFAULT_BATCH_LIMIT) = EventEngine(
        appContext(), batchLimit = batchLimit,
        guruRepository = ServiceLocator.provideGuruRepository(appContext(), android.net.Uri.parse(server.url("/").toString()))
    )

    @Test
    fun loggedEventIsStoredAndCounted() {
        preferences.userId = "user-7"
        val all = preferences.eventCountAll!!
        val sessionTotal = GuruAnalyticsAudit.sessionTotal
        // Priority 2 and the params travel through deriveEvent into both the columns and the json.
        EventSink.logEvent(EventInfoStore.deriveEvent(EventItem("level_up", params = mapOf("level" to 4)), 2))

        val stored = dao.getEvents(10).single()
        assertEquals("level_up", stored.event)
        assertEquals(2, stored.priority)
        // at comes from the clock inside deriveEvent, so it must be less than a minute old.
        assertTrue(DateTimeUtils.eventAt() - stored.at < 60_000)
        assertTrue(stored.json, stored.json.contains("\"params\":{\"level\":4}") && stored.json.contains("\"uid\":\"user-7\""))
        assertEquals(all + 1, preferences.eventCountAll)
        assertEquals(all + 1, GuruAnalyticsAudit.total)
        assertEquals(sessionTotal + 1, GuruAnalyticsAudit.sessionTotal)
    }

    @Test
    fun eventsInFlightAreHandedOutOnceAndFailedOnesComeBack() {
        repeat(3) { dao.addEvent(EventInfoStore.deriveEvent(EventItem("e$it"), 0)) }
        // e0 and e1 are now in flight, so the next call can only see e2, and the one after that
        // sees nothing.
        val taken = dao.getEvents(2)
        assertEquals(listOf("e0", "e1"), taken.map { it.event })
        assertEquals(listOf("e2"), dao.getEvents(10).map { it.event })
        assertTrue(dao.getEvents(10).isEmpty())
        dao.updateEventDefault(taken)
        // After updateEventDefault, the two rows are pending again and come back in id order.
        assertEquals(listOf("e0", "e1"), dao.getEvents(10).map { it.event })
    }

    @Test
    fun uploadSendsBatchesOfAtMostBatchLimit() {
        repeat(5) { dao.addEvent(EventInfoStore.deriveEvent(EventItem("b$it"), 0)) }
        // Five events with batchLimit 2 give batches of 2, 2 and 1.
        val batches = engine(batchLimit = 2).uploadEvents(256).toList().blockingGet()
        assertEquals(listOf(2, 2, 1), batches.map { it.size })
        // The three posts are taken from the server; since they were accepted, their rows were
        // deleted.
        repeat(3) { server.takeRequest() }
        assertTrue(dao.getEvents(10).isEmpty())
    }

    @Test
    fun expiredEventsAreDeletedAndCounted() {
        val notices = Notices()
        val deleted = preferences.eventCountDeleted!!
        // 86_400_000 ms is one day, so this row is 8 days old; the test expects that to lie past
        // the engine's default expiry.
        val old = DateTimeUtils.eventAt() - 8 * 86_400_000L
        dao.addEvent(EventEntity(event = "old", priority = 0, at = old, json = "{}"))
        dao.addEvent(EventInfoStore.deriveEvent(EventItem("new"), 0))

        val engine = engine()
        // 1 to 1 means one row deleted and one left in the store.
        assertEquals(1 to 1, engine.validateEvents().blockingGet())
        assertEquals(deleted + 1, engine.getEventsStatics().deleted)
        assertTrue(notices.await(AnalyticsCode.DELETE_EXPIRED)!!.contains("\"expiredCount\":1"))
        assertEquals(listOf("new"), dao.getEvents(10).map { it.event })
    }

    @Test
    fun failedExpiryGivesMinusOnesAndAnError() {
        val notices = Notices()
        val db = GuruAnalyticsDatabase.getInstance()
        // Dropping the table makes the delete fail. validateEvents then yields -1 to -1 and
        // reports ERROR_DELETE_EXPIRED.
        db.writableDatabase.execSQL("DROP TABLE events")
        try {
            assertEquals(-1 to -1, engine().validateEvents().blockingGet())
            notices.await(AnalyticsCode.ERROR_DELETE_EXPIRED)
        } finally {
            // Recreating the table keeps the later tests working.
            db.onCreate(db.writableDatabase)
        }
    }

    @Test
    fun settingsKeepTheirKeysAndDefaults() {
        val stored = preferences.getSharedPreferencesDirectly()
        // commit clears synchronously, so the reads below see the defaults.
        stored.edit().clear().commit()
        assertEquals(true, preferences.isFirstOpen)
        assertEquals("", preferences.uploadIpAddressList)
        preferences.dnsMode = 2
        preferences.uploadEventBaseUrl = "https://collector.test/"
        // The settings live under the keys "dns_mode" and "update_event_base_url".
        assertEquals(2, stored.getInt("dns_mode", 0))
        assertEquals("https://collector.test/", stored.getString("update_event_base_url", null))

        preferences.totalDurationFgEvent = 42L
        assertEquals(42L, preferences.totalDurationFgEventBoxed)
        stored.edit().putString(PreferencesManager.KEY_TOTAL_DURATION_FG_EVENT, "x").commit()
        // A String stored under the Long key reads as 0L instead of throwing.
        assertEquals(0L, preferences.totalDurationFgEvent)
    }

    companion object {
        /**
         * One server for the whole class, which the engine's repository and takeRequest both use.
         */
        val server = collectionServer()
    }
}
