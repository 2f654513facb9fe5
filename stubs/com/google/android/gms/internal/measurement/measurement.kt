// Stands in for the measurement client's internals (not rebuilt): results, the listener wrapper, its service and queued registration.
package com.google.android.gms.internal.measurement

import listeners.EventListener

/** Hands on to kotlin.Result: a failed result is one that wraps an exception. */
object D1_2 {
    @JvmStatic
    fun h(exception: Throwable): Any = Result.failure<Any?>(exception)

    /** Throws the exception of a failed result; does nothing with any other value. */
    @JvmStatic
    fun p(result: Any?) {
        if (result is Result<*>) result.getOrThrow()
    }
}

/** The wrapper of an app's listener that the service holds. */
class l0_2(val listener: EventListener)

/** The measurement service: keeps the wrappers registered with it. */
open class MeasurementService {
    val listeners = mutableListOf<l0_2>()

    open fun registerOnMeasurementEventListener(wrapper: l0_2) {
        listeners.add(wrapper)
    }
}

/** Queued work that registers the wrapper with the client's service. */
class b0_2(private val client: o0_2, private val wrapper: l0_2) : Runnable {
    override fun run() {
        client.f.registerOnMeasurementEventListener(wrapper)
    }
}
