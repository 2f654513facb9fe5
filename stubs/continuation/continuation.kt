// Stands in for the Kotlin coroutine machinery's continuation classes.
package continuation

/** A continuation whose intercepted use can be released. */
abstract class ContinuationImpl {
    open fun releaseIntercepted() {}
}

/** A suspending block; its Function2 is invoked with its receiver and the continuation of the call. */
abstract class SuspendLambda : ContinuationImpl()
