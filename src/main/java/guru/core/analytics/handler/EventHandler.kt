/*
 * Sends analytics codes to callbacks held by one lazily created shared instance. Each notify call
 * runs every registered callback synchronously on the caller's thread, passing the numeric code.
 * The copy-on-write set lets callbacks be added or removed during a dispatch without disturbing
 * it, and adding the same lambda instance twice keeps only one entry.
 */
package guru.core.analytics.handler

import guru.core.analytics.utils.GsonUtil

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Dispatches analytics codes and their data to the registered listeners
 */
class EventHandler private constructor() {

    private val listeners = CopyOnWriteArraySet<(code: Int, data: String?) -> Unit>()

    companion object {
        val INSTANCE by lazy { EventHandler() }
    }

    fun addEventHandler(callback: (code: Int, data: String?) -> Unit) {
        listeners.add(callback)
    }

    fun removeEventHandler(callback: (code: Int, data: String?) -> Unit) {
        listeners.remove(callback)
    }

    fun clearEventHandler() {
        listeners.clear()
    }

    fun hasListener(): Boolean {
        return listeners.isNotEmpty()
    }

    fun notifyEventHandler(code: AnalyticsCode, params: Map<String, Any?>?) {
        // When there are no listeners, the map is never serialized to JSON, and a null or empty
        // map is sent as null data.
        if (listeners.isEmpty()) return
        notifyEventHandler(
            code,
            if (params.isNullOrEmpty()) null else GsonUtil.gson.toJson(params)
        )
    }

    fun notifyEventHandler(code: AnalyticsCode, data: String? = null) {
        if (listeners.isEmpty()) return

        listeners.forEach {
            it(code.code, data)
        }
    }

}
