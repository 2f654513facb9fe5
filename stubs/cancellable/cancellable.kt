// Stands in for kotlinx.coroutines' CancellableContinuation: the waiting side of a task, which takes one outcome and keeps it.
package cancellable

import java.util.concurrent.CancellationException

class CancellableContinuation {
    var isCompleted = false
        private set
    var isCancelled = false
        private set
    var result: Any? = null
        private set

    fun resumeWith(result: Any?) {
        // Repeat resumes ignored; kotlinx throws instead.
        if (isCompleted) return
        isCompleted = true
        this.result = result
    }

    fun cancel(cause: Throwable?) {
        if (isCompleted) return
        isCancelled = true
        resumeWith(Result.failure<Any?>(cause ?: CancellationException("Continuation cancelled")))
    }
}
