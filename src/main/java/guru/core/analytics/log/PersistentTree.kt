package guru.core.analytics.log

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * A Timber tree that appends each line to files/analytics/analytics.log of the app. Debug and
 * verbose lines are written only when debug is true.
 */
class PersistentTree(context: Context, private val debug: Boolean) : Timber.Tree() {

    private val file = File(context.applicationContext.filesDir, "analytics/analytics.log")
    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun isLoggable(tag: String?, priority: Int): Boolean = debug || priority >= Log.INFO

    @Synchronized
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        try {
            file.parentFile?.mkdirs()
            file.appendText("${formatter.format(Date())} $priority/${tag ?: "-"}: $message\n")
        } catch (_: Exception) {
            // A log line that can't be written is dropped.
        }
    }
}
