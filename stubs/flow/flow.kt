// Stands in for kotlinx.coroutines' Flow, its collector, and the state machine of one collect call.
package flow

import app.measurement.DelegateHolder
import continuation.ContinuationImpl
import coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

interface Flow {
    fun collect(collector: FlowCollector?, continuation: Continuation?): Any?
}

interface FlowCollector {
    fun emit(value: Any?, continuation: Continuation?): Any?
}

/** The state of one collect call; resuming it calls collect again and resumes [completion] with its outcome. */
class CollectContinuation(private val holder: DelegateHolder, private val completion: Continuation?) : Continuation {
    var label = 0
    var result: Any? = null
    lateinit var safeCollector: ContinuationImpl

    override val context: Any?
        get() = completion?.context

    override fun resumeWith(result: Any?) {
        this.result = result
        label = label or Int.MIN_VALUE
        val outcome = try {
            holder.collect(null, this)
        } catch (e: Throwable) {
            Result.failure<Any?>(e)
        }
        if (outcome !== COROUTINE_SUSPENDED) {
            completion?.resumeWith(outcome)
        }
    }
}
