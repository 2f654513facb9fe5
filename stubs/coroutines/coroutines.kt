// Stands in for Kotlin's Continuation: what a suspended call resumes with its result.
package coroutines

interface Continuation {
    val context: Any?

    fun resumeWith(result: Any?)
}
