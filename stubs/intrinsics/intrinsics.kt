// Stands in for Kotlin's coroutine marker of a suspended call.
package intrinsics

enum class CoroutineSingletons { COROUTINE_SUSPENDED }
