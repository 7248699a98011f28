/*
 * One Gson instance, built on first use and shared by all callers.
 */
package guru.core.analytics.utils

import com.google.gson.Gson

object GsonUtil {
    val gson: Gson by lazy { Gson() }
}
