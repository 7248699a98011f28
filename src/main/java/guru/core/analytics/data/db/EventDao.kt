/*
 * Reads and writes the events table for the upload cycle. addEvent stores each logged event as
 * pending and bumps the counters. getEvents claims a batch by marking it in flight. Afterwards the
 * caller either calls deleteEvents once the upload succeeds, or updateEventDefault to return the
 * rows to pending. The public and internal methods are @Synchronized on this instance, and steps
 * that span several rows run in one transaction. Without that, two passes could claim the same
 * rows.
 */
package guru.core.analytics.data.db

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.EventEntity.Companion.STATUS_IN_FLIGHT
import guru.core.analytics.data.db.model.EventEntity.Companion.STATUS_PENDING
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.GuruAnalyticsAudit

class EventDao internal constructor(private val context: Context, private val helper: GuruAnalyticsDatabase) {

    /** Stores a logged event and counts it in eventCountAll and the audit's totals. */
    @Synchronized
    fun addEvent(entity: EventEntity): Long {
        val values = ContentValues().apply {
            put("event", entity.event)
            put("priority", entity.priority)
            put("at", entity.at)
            put("json", entity.json)
            put("status", STATUS_PENDING)
        }
        // insertOrThrow throws on failure, so the counters below change only once the row is
        // stored.
        val id = helper.writableDatabase.insertOrThrow(TABLE, null, values)
        val preferences = PreferencesManager.getInstance(context)
        // A missing count is taken as 0, so the first event makes it 1. The stored count survives
        // restarts, while sessionTotal counts only this process.
        val all = (preferences.eventCountAll ?: 0) + 1
        preferences.eventCountAll = all
        GuruAnalyticsAudit.total = all
        GuruAnalyticsAudit.sessionTotal++
        return id
    }

    /** Up to count pending events, oldest first, marked in flight so no other pass takes them. */
    @Synchronized
    fun getEvents(count: Int): List<EventEntity> = inTransaction { db ->
        val events = db.query(
            TABLE, null, "status = ?", arrayOf(STATUS_PENDING.toString()),
            null, null, "id", count.toString()
        ).use { cursor ->
            generateSequence {
                // The sequence ends at the first null, when the cursor runs out. Rows come ordered
                // by id and limited to count: with ids 1, 2 and 3 pending and count 2, rows 1 and
                // 2 are returned.
                if (!cursor.moveToNext()) null else EventEntity(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    event = cursor.getString(cursor.getColumnIndexOrThrow("event")),
                    priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority")),
                    at = cursor.getLong(cursor.getColumnIndexOrThrow("at")),
                    json = cursor.getString(cursor.getColumnIndexOrThrow("json")),
                    status = STATUS_IN_FLIGHT
                )
            }.toList()
        }
        // Marking the rows in the same transaction as the query keeps another pass from reading
        // them as pending between the two steps.
        setStatus(db, events, STATUS_IN_FLIGHT)
        events
    }

    /** Puts the events back to pending for a later pass. */
    @Synchronized
    fun updateEventDefault(entities: List<EventEntity>) {
        // Used for batches whose upload failed, so those rows can be claimed again.
        inTransaction { db -> setStatus(db, entities, STATUS_PENDING) }
    }

    /** Removes events that were uploaded. */
    @Synchronized
    fun deleteEvents(entities: List<EventEntity>) {
        // One delete per id, in a single transaction so that either all are removed or none.
        inTransaction { db ->
            entities.forEach { db.delete(TABLE, "id = ?", arrayOf(it.id.toString())) }
        }
    }

    /** Deletes events older than expiredAt: (deleted, left in the store). */
    @Synchronized
    fun deleteExpiredEvents(expiredAt: Long): Pair<Int, Int> {
        // No transaction here. The count is taken after the delete and includes rows still in
        // flight. For example, a row at now minus 8 days goes when expiredAt is now minus 7 days.
        val db = helper.writableDatabase
        val deleted = db.delete(TABLE, "at < ?", arrayOf(expiredAt.toString()))
        return deleted to DatabaseUtils.queryNumEntries(db, TABLE).toInt()
    }

    @Synchronized
    internal fun resetInFlight() {
        // Called by GuruAnalyticsDatabase.initialize, so rows left in flight by a process that
        // died can be claimed again.
        val values = ContentValues().apply { put("status", STATUS_PENDING) }
        helper.writableDatabase.update(TABLE, values, "status = ?", arrayOf(STATUS_IN_FLIGHT.toString()))
    }

    private fun setStatus(db: SQLiteDatabase, entities: List<EventEntity>, status: Int) {
        val values = ContentValues().apply { put("status", status) }
        entities.forEach { db.update(TABLE, values, "id = ?", arrayOf(it.id.toString())) }
    }

    /**
     * If block throws, setTransactionSuccessful is skipped, endTransaction rolls everything back
     * and the exception propagates.
     */
    private fun <T> inTransaction(block: (SQLiteDatabase) -> T): T {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            return block(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        private const val TABLE = "events"
    }
}
