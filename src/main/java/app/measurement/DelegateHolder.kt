/*
 * Adapts one held object, target, to many callback, provider, layout, renderer and flow
 * interfaces. Each interface method casts target to the type it needs and forwards to it, so a
 * holder only supports the methods that match the object it was built with; any other call fails
 * its cast. The kind value picks the behaviour of get, collect and toString, and sets the default
 * target made by the Int constructor. The other constructors fix the kind for one target type: 8,
 * 11, 12, 14, 15 or 17. No state is shared between calls apart from target itself.
 */
package app.measurement

import api.ConnectionFailureHandler
import api.SourceFlow

import base.ComponentBase

import callbacks.OperationCallback

import cancellable.CancellableContinuation

import channel.MethodCall

import channels.BinaryMessageHandler
import channels.MessageDecoder
import channels.MethodCallHandler

import client.ConnectionFailedListener
import client.ServiceBindingCallbacks
import client.ServiceClient

import common.ValueHolder

import config.Settings

import connection.ConnectionResult

import continuation.ContinuationImpl
import continuation.SuspendLambda

import coroutines.Continuation

import events.LogEventTask

import flow.CollectContinuation
import flow.Flow
import flow.FlowCollector

import flowinternal.SafeCollector

import flowops.CollectorAdapter

import inject.InstanceProvider

import json.JsonEncoderConfig
import json.JsonObjectEncoder

import listeners.EventListener

import measurement.ConsentSource
import measurement.ConsentType
import measurement.EventSink
import measurement.LogChannel
import measurement.MeasurementComponent
import measurement.MeasurementHost
import measurement.MeasurementRuntime

import messaging.BinaryReply

import plugin.MethodResult

import recycler.BoundsCallback
import recycler.LayoutManager
import recycler.LayoutParams

import renderview.RenderSurface
import renderview.SurfaceHost

import tasks.CompletionListener
import tasks.SuccessListener
import tasks.Task
import tasks.TaskCompletionSource
import tasks.TaskImpl

import transport.SettingsHolder
import transport.TransportComponent
import transport.TransportComponentWrapper

import android.net.ConnectivityManager
import android.os.BadParcelableException
import android.os.Bundle
import android.os.NetworkOnMainThreadException
import android.os.RemoteException
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Log
import android.util.Pair
import android.util.SparseIntArray
import android.view.View

import com.google.android.gms.internal.measurement.EventListenerWrapper
import com.google.android.gms.internal.measurement.MeasurementClient
import com.google.android.gms.internal.measurement.RegisterListenerTask
import com.google.android.gms.internal.measurement.ResultKt

import io.flutter.embedding.engine.renderer.FlutterRenderer

import java.io.IOException
import java.io.Serializable
import java.io.StringWriter
import java.nio.ByteBuffer
import java.util.Collections
import java.util.EnumMap
import java.util.HashMap
import java.util.HashSet
import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean

import javax.inject.Provider

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Both fields are public and mutable (target is a var), so code elsewhere can swap the wrapped
 * object; every method reads target afresh on each call.
 */
class DelegateHolder(@JvmField val kind: Int, @JvmField var target: Any?) :
    Flow, ServiceBindingCallbacks, ConnectionFailedListener, Provider<Any?>, EventSink, OperationCallback, BoundsCallback, MethodCallHandler, CompletionListener, RenderSurface, SuccessListener,
    BinaryMessageHandler {

    override fun onConnectionFailed(result: ConnectionResult?) {
        (target as ConnectionFailureHandler).onConnectionFailed(result)
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either form of appId drops the event.
     */
    override fun onLogEvent(appId: String?, eventName: String?, bundle: Bundle?) {
        val host = target as MeasurementHost
        if (TextUtils.isEmpty(appId)) {
            val runtime = host.runtime
            // With no runtime the event is dropped silently, and nothing is logged either.
            if (runtime != null) {
                val logger = runtime.logger
                MeasurementRuntime.checkInitialized(logger)
                logger.error.logWithArg(eventName, "AppId not known when logging event")
            }
        } else {
            // Logging is deferred: the task is queued on the host's scheduler with this holder, so
            // the event is handled later on the scheduler, not on the caller's thread.
            host.scheduler().post(LogEventTask(this, appId, eventName, bundle))
        }
    }

    /**
     * The error code sent back is always "sqlite_error", whatever the message or details.
     */
    override fun error(message: String?, details: HashMap<*, *>?) {
        (target as MethodResult).error("sqlite_error", message, details)
    }

    override fun success(serializable: Serializable?) {
        (target as MethodResult).success(serializable)
    }

    /**
     * This is the only place the display listener is added; attachToRenderer only swaps renderers,
     * so call it first and then call this to listen on the new renderer.
     */
    override fun startListening() {
        val h = target as SurfaceHost
        val renderer = h.renderer
        if (renderer != null) {
            renderer.addIsDisplayingFlutterUiListener(h.displayListener)
        }
    }

    override fun onReportServiceBinding(result: ConnectionResult) {
        val client = target as ServiceClient
        // Status code 0 takes the success path: the remote service is requested with a null first
        // argument and the client's scopes.
        if (result.statusCode == 0) {
            client.getRemoteService(null, client.getScopes())
        } else {
            // Any other code goes to the failure listener; if none is set, the result is dropped.
            val listener = client.connectionFailedListener
            if (listener != null) {
                listener.onConnectionFailed(result)
            }
        }
    }

    /**
     * Each call builds a fresh wrapper for kinds 9 and 10; every other kind, such as 11 from of(),
     * returns target unchanged.
     */
    override fun get(): Any? {
        return when (kind) {
            9 -> {
                // Kind 9 needs a nested holder whose own target is the Settings.
                val settings = (target as DelegateHolder).target as Settings
                SettingsHolder(settings)
            }
            10 -> {
                val provider = target as InstanceProvider
                // Kind 10 asks the provider on every call, so the wrapped component is whatever
                // the provider returns at that moment.
                val component = provider.get() as TransportComponent
                TransportComponentWrapper(component)
            }
            else -> target
        }
    }

    /**
     * A null task throws here. The exception is checked first, so a failed task resumes with a
     * failure even if it is also marked canceled.
     */
    override fun onComplete(task: Task?) {
        val exception = task!!.getException()
        if (exception == null) {
            // A canceled task with no exception cancels the continuation with a null cause instead
            // of resuming it.
            if ((task as TaskImpl).canceled) {
                (target as CancellableContinuation).cancel(null)
            } else {
                (target as CancellableContinuation).resumeWith(task.getResult())
            }
        } else {
            (target as CancellableContinuation).resumeWith(ResultKt.createFailure(exception))
        }
    }

    override fun onMessage(buffer: ByteBuffer?, reply: BinaryReply?) {
        // The decoded value and the reply argument are not used.
        MessageDecoder.decode(buffer)
    }

    override fun getChildAt(i: Int): View? {
        return (target as LayoutManager).getChildAt(i)
    }

    /**
     * The end edge is the right edge minus the right padding; for example, width 300 with padding
     * 16 gives 284.
     */
    override fun getParentEnd(): Int {
        val manager = target as LayoutManager
        return manager.width - manager.getPaddingRight()
    }

    override fun getParentStart(): Int {
        return (target as LayoutManager).getPaddingLeft()
    }

    /**
     * Kind 3 forwards to a source flow. Every other kind treats target as a suspend lambda that
     * receives a SafeCollector and runs it as a two-state coroutine.
     */
    override fun collect(collector: FlowCollector?, continuation: Continuation?): Any? {
        if (kind == 3) {
            val adapter = CollectorAdapter(collector, 0)
            val result = (target as SourceFlow).collect(adapter, continuation)
            // A finished collection returns Unit, and a suspended one returns the suspension
            // marker so the caller suspends too.
            return if (result !== COROUTINE_SUSPENDED) Unit else result
        }
        // Resumes an earlier call when the continuation carries the resume flag
        val state: CollectContinuation
        if (continuation is CollectContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
            // Clearing the high bit restores the plain label (0 or 1) that the when below
            // dispatches on.
            continuation.label = continuation.label - Int.MIN_VALUE
            state = continuation
        } else {
            state = CollectContinuation(this, continuation)
        }
        val result = state.result
        val suspended = COROUTINE_SUSPENDED
        val safeCollector: ContinuationImpl
        when (state.label) {
            // Label 0 is the first entry; a failure already stored in result is thrown before any
            // collector is made.
            0 -> {
                ResultKt.throwOnFailure(result)
                val created = SafeCollector(collector, state.context)
                val invoked: Any?
                try {
                    state.safeCollector = created
                    // The label is set to 1 before the lambda runs, so a later resume lands in
                    // branch 1 and can reach the stored collector.
                    state.label = 1
                    invoked = (target as SuspendLambda as Function2<Any?, Any?, Any?>).invoke(created, state)
                } catch (e: Throwable) {
                    // If the lambda throws synchronously, the collector is released before the
                    // exception propagates.
                    created.releaseIntercepted()
                    throw e
                }
                // If the lambda suspends, the collector stays held until the resume reaches branch
                // 1.
                if (invoked === suspended) {
                    return suspended
                }
                safeCollector = created
            }
            1 -> {
                safeCollector = state.safeCollector
                try {
                    // A resume carrying a failure releases the collector and then rethrows the
                    // failure.
                    ResultKt.throwOnFailure(result)
                } catch (e: Throwable) {
                    safeCollector.releaseIntercepted()
                    throw e
                }
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // This is reached after a synchronous finish or a successful resume, so the collector is
        // released once on every path.
        safeCollector.releaseIntercepted()
        return Unit
    }

    override fun getChildEnd(view: View?): Int {
        val v = view!!
        val layoutParams = v.layoutParams as LayoutParams
        // The end adds the decor inset and margin to the view's right edge; for example, right
        // 100, inset 2 and margin 4 give 106.
        return v.right + layoutParams.decorInsets.right + layoutParams.rightMargin
    }

    override fun detachFromRenderer() {
        val h = target as SurfaceHost
        // The view is hidden before the renderer is let go.
        h.view.alpha = 0.0f
        val renderer = h.renderer
        if (renderer != null) {
            renderer.removeIsDisplayingFlutterUiListener(h.displayListener)
        }
        // Clearing the renderer means a later startListening does nothing until attachToRenderer
        // sets one again.
        h.renderer = null
    }

    override fun getChildStart(view: View?): Int {
        val v = view!!
        val layoutParams = v.layoutParams as LayoutParams
        // The start subtracts the inset and margin from the left edge; for example, left 10, inset
        // 2 and margin 4 give 4.
        return v.left - layoutParams.decorInsets.left - layoutParams.leftMargin
    }

    override fun onMethodCall(call: MethodCall?, result: MethodResult?) {
        // A null call throws here. Only the method name "check" is handled.
        if ("check" == call!!.method) {
            val connectivityManager = (target as ValueHolder).value as ConnectivityManager
            val network = connectivityManager.activeNetwork
            val caps = connectivityManager.getNetworkCapabilities(network)
            // The capabilities of the active network are turned into the reply value; the call is
            // answered with success, never with error.
            val connectionType = ValueHolder.describeCapabilities(caps)
            result!!.success(connectionType)
        } else {
            // Any other method name is reported as not implemented.
            result!!.notImplemented()
        }
    }

    override fun attachToRenderer(newRenderer: FlutterRenderer?) {
        val h = target as SurfaceHost
        val renderer = h.renderer
        // Only the old renderer loses the listener. The new one gets none until startListening
        // runs.
        if (renderer != null) {
            renderer.removeIsDisplayingFlutterUiListener(h.displayListener)
        }
        h.renderer = newRenderer
    }

    /**
     * Completes the task of the held completion source.
     */
    override fun onSuccess(obj: Any?) {
        // The success value obj is not used; only the held source's task is completed.
        val holder = target as ValueHolder
        val source = holder.value as TaskCompletionSource
        source.task.complete()
    }

    /**
     * Writes a message to the log channel picked by level and the two flags,
     * passing up to three params along.
     */
    fun logEvent(level: Int, eventName: String?, params: List<*>, monitored: Boolean, isAlwaysEnabled: Boolean) {
        // Levels map to channels by index: level 1 goes to verbose, 2 to an error channel, 4 to
        // debug, 5 to a warning channel, and 3 or any other value to info.
        val index = level - 1
        val component: ComponentBase = target as MeasurementComponent

        val targetLogger: LogChannel
        when (index) {
            0 -> {
                val logger = (component.owner as MeasurementRuntime).logger
                MeasurementRuntime.checkInitialized(logger)
                targetLogger = logger.verbose
            }
            1 -> {
                // For levels 2 and 5, monitored wins first; otherwise isAlwaysEnabled false picks
                // the secondary channel. For example, level 2 with both flags false logs to
                // secondaryError.
                if (monitored) {
                    val logger = (component.owner as MeasurementRuntime).logger
                    MeasurementRuntime.checkInitialized(logger)
                    targetLogger = logger.monitoredError
                } else if (!isAlwaysEnabled) {
                    val logger = (component.owner as MeasurementRuntime).logger
                    MeasurementRuntime.checkInitialized(logger)
                    targetLogger = logger.secondaryError
                } else {
                    val logger = (component.owner as MeasurementRuntime).logger
                    MeasurementRuntime.checkInitialized(logger)
                    targetLogger = logger.error
                }
            }
            3 -> {
                val logger = (component.owner as MeasurementRuntime).logger
                MeasurementRuntime.checkInitialized(logger)
                targetLogger = logger.debug
            }
            4 -> {
                if (monitored) {
                    val logger = (component.owner as MeasurementRuntime).logger
                    MeasurementRuntime.checkInitialized(logger)
                    targetLogger = logger.monitoredWarning
                } else if (!isAlwaysEnabled) {
                    val logger = (component.owner as MeasurementRuntime).logger
                    MeasurementRuntime.checkInitialized(logger)
                    targetLogger = logger.secondaryWarning
                } else {
                    val logger = (component.owner as MeasurementRuntime).logger
                    MeasurementRuntime.checkInitialized(logger)
                    targetLogger = logger.warning
                }
            }
            else -> {
                val logger = (component.owner as MeasurementRuntime).logger
                MeasurementRuntime.checkInitialized(logger)
                targetLogger = logger.info
            }
        }

        // The argument order differs by count: with one or two params the message comes last, with
        // three it comes first.
        val size = params.size
        when {
            size != 1 -> {
                if (size != 2) {
                    if (size != 3) {
                        // With zero params, or more than three, only the message is logged and all
                        // params are dropped.
                        targetLogger.log(eventName)
                    } else {
                        targetLogger.logWithThreeArgs(eventName, params[0], params[1], params[2])
                    }
                } else {
                    targetLogger.logWithTwoArgs(params[0], params[1], eventName)
                }
            }
            else -> {
                targetLogger.logWithArg(params[0], eventName)
            }
        }
    }

    /**
     * For kind 14: "1" followed by the code of each consent type's source.
     */
    override fun toString(): String {
        if (kind == 14) {
            val map = target as EnumMap<ConsentType, *>
            val sb = StringBuilder("1")
            // The codes follow the declaration order of ConsentType, with one code per type, so
            // the string length is fixed by the enum.
            for (k in ConsentType.values()) {
                var v = map[k]
                // A type missing from the map writes the code of UNSET, so a map with no entries
                // still gives one code per type after the leading "1".
                if (v == null) v = ConsentSource.UNSET
                sb.append((v as ConsentSource).code)
            }
            return sb.toString()
        }
        // Every kind except 14 uses the default Object string.
        return super.toString()
    }

    /**
     * Registers an event listener by adding it to the list and, if bound, to the service.
     */
    fun registerEventListener(listener: EventListener) {
        val client = target as MeasurementClient
        val list = client.listeners
        val wrapper: EventListenerWrapper
        // The duplicate check and the add both happen while the list's lock is held, so two
        // threads cannot both add the same listener. Duplicates are found by equality with each
        // pair's first element.
        synchronized(list) {
            for (index in 0 until list.size) {
                if (listener == (list[index] as Pair<*, *>).first) {
                    Log.w("FA", "OnEventListener already registered.")
                    return
                }
            }
            // The wrapper is created once and kept in the list; the same wrapper is later passed
            // to the service or to the queued task.
            wrapper = EventListenerWrapper(listener)
            list.add(Pair(listener, wrapper))
        }
        // Registering on the calling thread is tried only when the service handle is set. If that
        // call throws any of the caught exceptions, or the handle is null, registration is queued
        // through client.queue instead.
        if (client.service != null) {
            try {
                client.service.registerOnMeasurementEventListener(wrapper)
                return
            } catch (e: RemoteException) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
            } catch (e2: BadParcelableException) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
            } catch (e3: IllegalArgumentException) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
            } catch (e4: IllegalStateException) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
            } catch (e5: NetworkOnMainThreadException) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
            } catch (e6: NullPointerException) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
            } catch (e7: SecurityException) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
            } catch (e8: UnsupportedOperationException) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
            }
        }
        // This is reached when there is no service handle, or when the direct call threw one of
        // the caught exceptions.
        client.queue(RegisterListenerTask(client, wrapper))
    }

    /**
     * Sets the consent source for a consent type from its numeric code.
     */
    fun setConsentFromCode(type: ConsentType, code: Int) {
        val source = when (code) {
            // Both 0 and -20 map to API. Any code not listed, such as 10, maps to UNSET.
            0 -> ConsentSource.API
            -10 -> ConsentSource.MANIFEST
            30 -> ConsentSource.INITIALIZATION
            -20 -> ConsentSource.API
            -30 -> ConsentSource.TCF
            else -> ConsentSource.UNSET
        }
        (target as EnumMap<ConsentType, ConsentSource>).put(type, source)
    }

    /**
     * Stores a consent source in the EnumMap.
     */
    fun putConsent(type: ConsentType, source: ConsentSource) {
        (target as EnumMap<ConsentType, ConsentSource>)[type] = source
    }

    /**
     * Encodes an object to a JSON string with the configured encoders; write errors are ignored.
     */
    fun encodeToString(obj: Any?): String {
        val sw = StringWriter()
        try {
            val config = target as JsonEncoderConfig
            // The encoder takes the object encoders, value encoders, fallback encoder and
            // null-handling flag from the config held in target.
            val encoder = JsonObjectEncoder(sw, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues)
            encoder.encode(obj)
            // The encoder is closed before the writer is flushed. If an IOException occurs, the
            // method still returns whatever had reached the StringWriter.
            encoder.close()
            encoder.writer.flush()
        } catch (e: IOException) {
        }
        return sw.toString()
    }

    companion object {
        /**
         * Walks count items through rows of width slots and counts a wrap each time a row fills.
         * For example, count 5 and width 2 fill two rows, leaving next at 1, and return 2.
         */
        @JvmStatic
        fun countWraps(count: Int, width: Int): Int {
            var wraps = 0
            var next = 0
            for (i in 0 until count) {
                next++
                if (next == width) {
                    wraps++
                    next = 0
                } else if (next > width) {
                    // This branch runs only when width is below 1; each item then starts a new row
                    // and counts a wrap. For example, count 3 and width 0 return 4 once the final
                    // check is added.
                    wraps++
                    next = 1
                }
            }
            // The next item also counts as a wrap when it does not fit in what is left of the row.
            if (next + 1 > width) {
                // With width 1, next is 0 after the loop, so this adds nothing; count 3 then
                // returns 3.
                wraps++
            }
            return wraps
        }

        @Volatile
        @JvmField
        var cachedInstance: DelegateHolder? = null

        @JvmStatic
        fun of(target: Any?): DelegateHolder {
            // A null target is rejected with an exception here instead of failing later at a cast.
            if (target == null) {
                throw NullPointerException("instance cannot be null")
            }
            return DelegateHolder(11, target)
        }
    }

    /**
     * Each kind gets its own empty default target: 19, 23, 14 and 5 each get a dedicated type, and
     * every other kind gets a HashSet.
     */
    constructor(kind: Int) : this(
        kind,
        when (kind) {
            19 -> SparseIntArray()
            23 -> TaskImpl()
            14 -> EnumMap<ConsentType, ConsentSource>(ConsentType::class.java)
            // Kind 5 gets a map whose access is synchronized by the Collections wrapper.
            5 -> Collections.synchronizedMap(ArrayMap<Any, Any>(0))
            else -> HashSet<Any>()
        }
    )

    /**
     * The flag is ignored and target starts as null.
     */
    constructor(kind: Int, flag: Boolean) : this(kind, null)

    constructor(target: MeasurementComponent) : this(15, Objects.requireNonNull(target))

    constructor(target: MeasurementHost) : this(17, Objects.requireNonNull(target))

    /**
     * The given map is copied into a new EnumMap, so later changes to the argument do not reach
     * this holder.
     */
    constructor(map: EnumMap<ConsentType, ConsentSource>) : this(
        14,
        EnumMap<ConsentType, ConsentSource>(ConsentType::class.java).apply { putAll(map) }
    )

    constructor(boolValue: Boolean) : this(8, AtomicBoolean(boolValue))

    /**
     * The block must be a SuspendLambda, or the cast throws; collect later invokes it for kinds
     * other than 3.
     */
    constructor(block: Function2<Any?, Any?, Any?>) : this(12, block as SuspendLambda)
}
