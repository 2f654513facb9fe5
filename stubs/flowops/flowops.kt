// Stands in for kotlinx.coroutines' collector adapter, which hands a source flow's values to a collector.
package flowops

import coroutines.Continuation
import flow.FlowCollector

class CollectorAdapter(private val collector: FlowCollector?, private val kind: Int) : FlowCollector {
    override fun emit(value: Any?, continuation: Continuation?): Any? = collector!!.emit(value, continuation)
}
