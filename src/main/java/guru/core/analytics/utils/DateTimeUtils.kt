package guru.core.analytics.utils

object DateTimeUtils {
    /** An event's time in ms since the epoch. */
    fun eventAt(): Long = System.currentTimeMillis()
}
