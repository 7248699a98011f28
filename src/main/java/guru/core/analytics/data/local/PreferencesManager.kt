/*
 * Keeps the analytics SDK's settings, ids and counters in the "guru_analytics" preferences file,
 * mostly through PreferenceHolder's bind delegates, each with a key and a default. getInstance
 * hands out one shared instance built from the application context. The foreground-duration total
 * can be read and written in two ways: through direct Long calls, or through a bound property on
 * the same key.
 */
package guru.core.analytics.data.local

import android.content.Context

class PreferencesManager private constructor(context: Context) : PreferenceHolder(context, NAME) {

    var isFirstOpen by bind(name = "is_first_open") { true }

    var eventCountAll by bind(name = "event_count_all") { 0 }

    var eventCountDeleted by bind(name = "event_count_deleted") { 0 }

    var eventCountUploaded by bind(name = "event_count_uploaded") { 0 }

    // 이벤트 서버 URL.
    var uploadEventBaseUrl by bind(name = "update_event_base_url") { "" }

    // Foreground 상태로 세션을 지속한 총 시간.
    var totalDurationFgEvent: Long
        get() = try {
            // If reading fails, for example because the key holds a non-Long value, the getter
            // returns 0 instead of throwing.
            getLongDirectly(KEY_TOTAL_DURATION_FG_EVENT, 0)
        }
        catch (_: Throwable) { 0 }
        set(v) {
            setLongDirectly(KEY_TOTAL_DURATION_FG_EVENT, v)
        }

    // Foreground 상태로 세션을 지속한 총 시간.
    var totalDurationFgEventBoxed by bind(name = KEY_TOTAL_DURATION_FG_EVENT) { 0L }

    // host 주소 정보 문자열.
    var hostAddressJson by bind(name = "host_address") { "" }

    // 업로드 IP 주소 목록 문자열.
    var uploadIpAddressList by bind(name = "upload_ip_address") { "" }

    // Composite DNS 사용 여부.
    var useCompositeDns by bind(name = "use_composite_dns") { false }

    // DNS 모드.
    var dnsMode by bind(name = "dns_mode") { 0 }

    var firebaseId by bind(name = "firebase_id") { "" }

    var userId by bind(name = "user_id") { "" }

    //  adjust sdk id.
    var adjustId by bind(name = "adjust_id") { "" }

    //  appsflyer sdk id.
    var appsflyerId by bind(name = "appsflyer_id") { "" }

    var deviceId by bind(name = "device_id") { "" }

    //  광고 id.
    var adId by bind(name = "ad_id") { "" }

    // session.
    var sessionDate by bind(name = "session_date") { "" }

    var sessionCount by bind(name = "session_count") { 0 }

    var guruSdkVersion by bind(name = "guru_sdk_version") { "" }

    private fun getLongDirectly(key: String, defaultVal: Long = 0): Long {
        return getSharedPreferencesDirectly().getLong(key, defaultVal)
    }

    private fun setLongDirectly(key: String, v: Long) {
        // commit() writes to disk synchronously before returning, so a read right after sees the
        // new value.
        getSharedPreferencesDirectly().edit().putLong(key, v).commit()
    }

    companion object {
        private const val NAME = "guru_analytics"

        @Volatile
        private var instance: PreferencesManager? = null

        /**
         * Double-checked locking: the first read skips the lock, and the second read under the
         * lock makes sure only one instance is created.
         */
        fun getInstance(context: Context): PreferencesManager =
            instance ?: synchronized(this) {
                instance ?: PreferencesManager(context.applicationContext).also { instance = it }
            }

        /**
         * Both foreground-duration properties use this key, so they share one stored entry.
         */
        const val KEY_TOTAL_DURATION_FG_EVENT = "total_duration_fg_event"
    }
}
