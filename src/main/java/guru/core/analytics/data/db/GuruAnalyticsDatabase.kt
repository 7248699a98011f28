/*
 * Opens the SQLite file that holds the events table and exposes its single EventDao. The instance
 * is built once, with double-checked locking on a volatile field and the application context.
 * getInstance throws IllegalStateException until initialize has run.
 */
package guru.core.analytics.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The event store on SQLite. initialize opens it once per process; getInstance needs that first.
 */
class GuruAnalyticsDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, NAME, null, VERSION) {

    private val eventDao = EventDao(context, this)

    fun eventDao(): EventDao = eventDao

    /**
     * The status column defaults to 0, the value of STATUS_PENDING.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT NOT NULL, " +
                "priority INTEGER NOT NULL, at INTEGER NOT NULL, json TEXT NOT NULL, " +
                "status INTEGER NOT NULL DEFAULT 0)"
        )
    }

    /**
     * Nothing happens on upgrade; at VERSION 1 there is no older schema to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        private const val NAME = "guru_analytics.db"
        private const val VERSION = 1

        @Volatile
        private var instance: GuruAnalyticsDatabase? = null

        fun initialize(context: Context) {
            // This fast path skips the lock once the instance exists.
            if (instance != null) return
            synchronized(this) {
                if (instance == null) {
                    // Events left in flight by an earlier process go back to pending.
                    instance = GuruAnalyticsDatabase(context.applicationContext)
                        .also { it.eventDao.resetInFlight() }
                }
            }
        }

        fun getInstance(): GuruAnalyticsDatabase =
            instance ?: throw IllegalStateException("GuruAnalyticsDatabase is not initialized")
    }
}
