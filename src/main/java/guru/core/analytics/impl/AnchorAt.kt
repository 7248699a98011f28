package guru.core.analytics.impl

import guru.core.analytics.utils.DateTimeUtils
import java.util.concurrent.ConcurrentHashMap

/** Keeps the time (ms) of named moments of the library's life. */
internal object AnchorAt {
    private val anchors = ConcurrentHashMap<String, Long>()

    fun recordAt(name: String) {
        anchors[name] = DateTimeUtils.eventAt()
    }
}
