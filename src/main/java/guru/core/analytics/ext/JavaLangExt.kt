package guru.core.analytics.ext

import java.io.Closeable
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset

import timber.log.Timber

/**
 * A null receiver does nothing, and any Exception thrown by close is caught and passed to Timber.e
 * rather than propagated.
 */
inline fun Closeable?.closeQuietly() {
    try {
        this?.close()
    } catch (e: Exception) {
        Timber.e(e)
    }
}

inline fun String?.containsCaseInsensitive(str: String?): Boolean {
    return when {
        // Two nulls count as a match, but a single null never matches.
        this == null && str == null -> true
        this != null && str != null -> this.lowercase().contains(str.lowercase())
        else -> false
    }
}

// URL-encodes the string, falling back to the platform default encoding when UTF-8 is unavailable
@Throws(UnsupportedEncodingException::class)
fun String?.getUrlEncoded(): String {
    return if (Charset.isSupported("UTF-8")) {
        // A null receiver is encoded as an empty string.
        URLEncoder.encode(this ?: "", "UTF-8")
    } else {
        URLEncoder.encode(this ?: "")
    }
}
