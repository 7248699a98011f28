package guru.core.analytics.data.db.model

/**
 * A stored event. status is STATUS_PENDING until a pass takes it, then STATUS_IN_FLIGHT.
 */
data class EventEntity(
    val id: Long = 0,
    val event: String,
    val priority: Int,
    val at: Long,
    val json: String,
    val status: Int = STATUS_PENDING
) {
    companion object {
        const val STATUS_PENDING = 0
        const val STATUS_IN_FLIGHT = 1
    }
}
