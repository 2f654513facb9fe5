// Stands in for Kotlin's two-argument function type, which the standard library serves.
package functions

typealias Function2 = kotlin.jvm.functions.Function2<Any?, Any?, Any?>
