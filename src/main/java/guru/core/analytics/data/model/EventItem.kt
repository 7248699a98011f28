package guru.core.analytics.data.model

/**
 * An event as a caller asks for it: its name (tag), an optional action and its params.
 */
data class EventItem(
    val tag: String,
    val action: String? = null,
    val params: Map<String, Any?> = emptyMap()
)
