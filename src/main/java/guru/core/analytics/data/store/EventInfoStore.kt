package guru.core.analytics.data.store

import android.content.Context
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.GsonUtil

/**
 * The ids that go with each event, and the step from an EventItem to a stored EventEntity.
 */
object EventInfoStore {

    @Volatile
    private var preferences: PreferencesManager? = null

    fun initialize(context: Context) {
        preferences = PreferencesManager.getInstance(context)
    }

    /** "uid" and "firebaseId"; null for any other name or before initialize. */
    fun getId(name: String): String? = when (name) {
        "uid" -> preferences?.userId
        "firebaseId" -> preferences?.firebaseId
        else -> null
    }

    fun deriveEvent(item: EventItem, priority: Int): EventEntity {
        val at = DateTimeUtils.eventAt()
        val json = GsonUtil.gson.toJson(
            mapOf(
                "event" to item.tag,
                "action" to item.action,
                "params" to item.params,
                "at" to at,
                "uid" to getId("uid"),
                "fid" to getId("firebaseId")
            )
        )
        return EventEntity(event = item.tag, priority = priority, at = at, json = json)
    }
}
