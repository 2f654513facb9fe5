// Stands in for the Flutter engine's reply to the app's Dart side: it keeps the reply it was given.
package plugin

class MethodResult {
    var reply: List<Any?>? = null
        private set

    /**
     * A later call replaces the reply, whereas Flutter rejects a second one.
     */
    fun success(value: Any?) {
        reply = listOf("success", value)
    }

    fun error(code: String, message: String?, details: Any?) {
        reply = listOf("error", code, message, details)
    }

    fun notImplemented() {
        reply = listOf("notImplemented")
    }
}
