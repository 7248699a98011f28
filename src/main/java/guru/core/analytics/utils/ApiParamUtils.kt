package guru.core.analytics.utils

import guru.core.analytics.data.db.model.EventEntity

object ApiParamUtils {
    /** The body of one batch: {"events":[…]} with each entity's json as it was stored. */
    fun generateApiParam(entities: List<EventEntity>): String =
        entities.joinToString(",", prefix = "{\"events\":[", postfix = "]}") { it.json }
}
