/*
 * Checks EventHandler's listener list: delivery of each code with its data, and the hasListener
 * state through add, remove and clear.
 */
package guru.core.analytics

import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EventHandlerTest {

    @Test
    fun listenersGetEachCodeWithItsDataUntilRemoved() {
        // INSTANCE is shared across tests, so the test ends with its listener removed and the list
        // cleared.
        val handler = EventHandler.INSTANCE
        val seen = mutableListOf<Pair<Int, String?>>()
        val listener: (Int, String?) -> Unit = { code, data -> seen.add(code to data) }
        handler.addEventHandler(listener)
        assertTrue(handler.hasListener())

        handler.notifyEventHandler(AnalyticsCode.UPLOAD_SUCCESS, mapOf("count" to 2))
        handler.notifyEventHandler(AnalyticsCode.UPLOAD_FAIL, emptyMap())
        handler.notifyEventHandler(AnalyticsCode.ERROR_DNS, "no address")
        // A map arrives as its JSON text, an empty map as null, and a string unchanged.
        assertEquals(listOf(13 to "{\"count\":2}", 14 to null, 106 to "no address"), seen)

        handler.removeEventHandler(listener)
        assertFalse(handler.hasListener())
        handler.addEventHandler(listener)
        handler.clearEventHandler()
        handler.notifyEventHandler(AnalyticsCode.STATE_START_WORK)
        // After clearEventHandler no one receives STATE_START_WORK, so the list still holds three
        // entries.
        assertEquals(3, seen.size)
        assertFalse(handler.hasListener())
    }
}
