package guru.core.analytics.data.model

/**
 * Counters and states of the running library, read by the engine, the workers and the resolver.
 */
object GuruAnalyticsAudit {
    @Volatile var serverIp: String? = null
    @Volatile var uploaded = 0
    @Volatile var total = 0
    @Volatile var preloadUploaded = 0
    @Volatile var deleted = 0
    @Volatile var sessionDeleted = 0
    @Volatile var networkAvailable = false
    @Volatile var sessionUploaded = 0
    @Volatile var sessionTotal = 0
    @Volatile var uploadReady = false
    @Volatile var engineInitialized = false
}
