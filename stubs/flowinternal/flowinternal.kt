// Stands in for kotlinx.coroutines' SafeCollector: the collector that a flow's block emits into.
package flowinternal

import continuation.ContinuationImpl
import coroutines.Continuation
import flow.FlowCollector

/** Hands each value on to [collector] until its use is released. */
class SafeCollector(private val collector: FlowCollector?, val collectContext: Any?) : ContinuationImpl(), FlowCollector {
    private var released = false

    override fun emit(value: Any?, continuation: Continuation?): Any? {
        check(!released) { "Flow collector is released" }
        return collector!!.emit(value, continuation)
    }

    override fun releaseIntercepted() {
        released = true
    }
}
