package guru.core.analytics.impl

import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import timber.log.Timber

/**
 * Takes logged events into the database and signals forced uploads to EventEngine.
 */
internal object EventSink {

    /** Keeps the latest scene, so a subscriber that comes after start() still sees it. */
    private val forceProcessor = BehaviorProcessor.create<String>().toSerialized()

    fun getForceFlowable(): Flowable<String> = forceProcessor.onBackpressureLatest()

    fun start() {
        forceUpload("start")
    }

    fun forceUpload(scene: String) {
        forceProcessor.onNext(scene)
    }

    fun logEvent(entity: EventEntity) {
        GuruAnalyticsDatabase.getInstance().eventDao().addEvent(entity)
        Timber.d("logEvent: ${entity.event}")
    }
}
