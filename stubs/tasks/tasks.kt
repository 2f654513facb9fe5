// Stands in for the tasks library: a small working task and the listeners that it completes.
package tasks

interface Task {
    fun getException(): Exception?

    fun getResult(): Any?
}

interface CompletionListener {
    fun onComplete(task: Task?)
}

interface SuccessListener {
    fun onSuccess(obj: Any?)
}

/** Completes with a result, with an exception, or canceled. */
class TaskImpl : Task {
    var isComplete = false
        private set
    var canceled = false
        private set
    private var result: Any? = null
    private var exception: Exception? = null

    override fun getException(): Exception? = exception

    /**
     * This never throws, whereas a real Task throws unless it succeeded.
     */
    override fun getResult(): Any? = result

    fun setResult(result: Any?) {
        this.result = result
        isComplete = true
    }

    fun setException(exception: Exception) {
        this.exception = exception
        isComplete = true
    }

    fun cancel() {
        canceled = true
        isComplete = true
    }

    fun complete() = setResult(null)
}

class TaskCompletionSource {
    val task = TaskImpl()
}
