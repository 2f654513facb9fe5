// Stands in for Kotlin's Unit as a call's plain result.
package types

enum class UnitResult { INSTANCE }
