// Stands in for the measurement client's internals (not rebuilt): results, the listener wrapper, its service and queued registration.
package com.google.android.gms.internal.measurement

import listeners.EventListener

/** Stands in for kotlin.ResultKt, whose functions Kotlin code can't call: a failed result is a kotlin.Result that wraps an exception. */
object ResultKt {
    @JvmStatic
    fun createFailure(exception: Throwable): Any = Result.failure<Any?>(exception)

    /** Throws the exception of a failed result; does nothing with any other value. */
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is Result<*>) result.getOrThrow()
    }
}

/** The wrapper of an app's listener that the service holds. */
class EventListenerWrapper(val listener: EventListener)

/** The measurement service: keeps the wrappers registered with it. */
open class MeasurementService {
    val listeners = mutableListOf<EventListenerWrapper>()

    open fun registerOnMeasurementEventListener(wrapper: EventListenerWrapper) {
        listeners.add(wrapper)
    }
}

/** Queued work that registers the wrapper with the client's service. */
class RegisterListenerTask(private val client: MeasurementClient, private val wrapper: EventListenerWrapper) : Runnable {
    override fun run() {
        client.service.registerOnMeasurementEventListener(wrapper)
    }
}
