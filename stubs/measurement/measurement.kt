// Stands in for Google's analytics service (not rebuilt): its host, runtime, logger, components and consent types.
package measurement

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import base.ComponentBase

interface EventSink {
    fun onLogEvent(appId: String?, eventName: String?, bundle: Bundle?)
}

/** Runs posted work on [looper] and keeps the events that reach it. */
class MeasurementHost(looper: Looper) {
    var runtime: MeasurementRuntime? = null
    val events = mutableListOf<Triple<String?, String?, Bundle?>>()
    private val handler = Handler(looper)

    fun scheduler(): Handler = handler
}

open class MeasurementComponent(owner: MeasurementRuntime) : ComponentBase(owner) {
    internal var initialized = false
}

class MeasurementRuntime {
    val logger = MeasurementLogger(this)

    fun initialize() {
        logger.initialized = true
    }

    companion object {
        @JvmStatic
        fun checkInitialized(component: MeasurementComponent?) {
            check(component?.initialized == true) { "Component not initialized" }
        }
    }
}

class MeasurementLogger(owner: MeasurementRuntime) : MeasurementComponent(owner) {
    val verbose = LogChannel("verbose", Log.VERBOSE)
    val debug = LogChannel("debug", Log.DEBUG)
    val info = LogChannel("info", Log.INFO)
    val warning = LogChannel("warning", Log.WARN)
    val monitoredWarning = LogChannel("monitoredWarning", Log.WARN)
    val secondaryWarning = LogChannel("secondaryWarning", Log.WARN)
    val error = LogChannel("error", Log.ERROR)
    val monitoredError = LogChannel("monitoredError", Log.ERROR)
    val secondaryError = LogChannel("secondaryError", Log.ERROR)
}

/** Writes one line to android.util.Log, tagged with the channel's name: the message, then its args. */
class LogChannel(private val name: String, private val priority: Int) {
    fun log(message: String?) = write(message)

    fun logWithArg(arg: Any?, message: String?) = write(message, arg)

    fun logWithTwoArgs(arg1: Any?, arg2: Any?, message: String?) = write(message, arg1, arg2)

    fun logWithThreeArgs(message: String?, arg1: Any?, arg2: Any?, arg3: Any?) = write(message, arg1, arg2, arg3)

    private fun write(message: String?, vararg args: Any?) {
        Log.println(priority, name, if (args.isEmpty()) "$message" else "$message: ${args.joinToString(", ")}")
    }
}

enum class ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

enum class ConsentSource(val code: Char) {
    UNSET('U'),
    API('A'),
    MANIFEST('M'),
    INITIALIZATION('I'),
    TCF('T'),
}
