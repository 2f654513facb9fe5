/*
 * Checks, under Robolectric, what a DelegateHolder does with each kind of target: binding
 * callbacks, plugin replies, a render surface, connectivity, provided objects, task outcomes, flow
 * collection, event logging, consent strings, listener registration, layout bounds, JSON and row
 * counts. Each test wraps a stub target, calls one entry point, then reads back what the stub or
 * ShadowLog recorded. Work posted to the main looper counts only after
 * shadowOf(mainLooper).idle(), so several tests check once before idling and once after.
 */
package app.measurement

import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.os.RemoteException
import android.util.SparseIntArray
import android.view.View
import android.view.ViewGroup
import cancellable.CancellableContinuation
import channel.MethodCall
import client.ConnectionFailedListener
import client.ServiceClient
import com.google.android.gms.internal.measurement.EventListenerWrapper
import com.google.android.gms.internal.measurement.MeasurementClient
import com.google.android.gms.internal.measurement.MeasurementService
import com.google.android.gms.internal.measurement.ResultKt
import common.ValueHolder
import config.Settings
import connection.ConnectionResult
import continuation.SuspendLambda
import coroutines.Continuation
import flow.FlowCollector
import inject.InstanceProvider
import io.flutter.embedding.engine.renderer.FlutterRenderer
import json.JsonEncoderConfig
import listeners.EventListener
import measurement.ConsentSource
import measurement.ConsentType
import measurement.MeasurementComponent
import measurement.MeasurementHost
import measurement.MeasurementRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import plugin.MethodResult
import recycler.LayoutManager
import recycler.LayoutParams
import renderview.SurfaceHost
import tasks.TaskCompletionSource
import tasks.TaskImpl
import transport.SettingsHolder
import transport.TransportComponent
import transport.TransportComponentWrapper
import java.io.IOException
import java.nio.ByteBuffer
import java.util.EnumMap
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

@RunWith(RobolectricTestRunner::class)
class DelegateHolderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val mainLooper = Looper.getMainLooper()

    /**
     * Serves as failure listener, continuation and flow collector; every callback appends its
     * argument to values in call order.
     */
    private class Recorder : ConnectionFailedListener, Continuation, FlowCollector {
        val values = mutableListOf<Any?>()
        override val context: Any? = "collect context"
        override fun onConnectionFailed(result: ConnectionResult?) { values.add(result) }
        override fun resumeWith(result: Any?) { values.add(result) }
        override fun emit(value: Any?, continuation: Continuation?): Any? = Unit.also { values.add(value) }
    }

    /** A flow's block; it keeps the collector and the continuation it was invoked with. */
    private class Block(val body: (FlowCollector) -> Any?) : SuspendLambda(), Function2<Any?, Any?, Any?> {
        var collector: FlowCollector? = null
        var state: Continuation? = null
        /**
         * Keeping the collector and continuation that the holder invokes the block with lets a
         * test emit after collect returns, or resume a suspended collect later.
         */
        override fun invoke(p1: Any?, p2: Any?): Any? {
            collector = p1 as FlowCollector
            state = p2 as Continuation
            return body(p1)
        }
    }

    @Test
    fun connectionFailureAndServiceBinding() {
        val failures = Recorder()
        val failed = ConnectionResult(8)
        DelegateHolder(0, failures).onConnectionFailed(failed)
        assertEquals(listOf(failed), failures.values)

        val client = ServiceClient(setOf("email"), failures)
        // Status 0 requests the remote service with a null account accessor and the client's own
        // scopes; the failing status 8 below goes to the failure listener instead and requests
        // nothing.
        DelegateHolder(0, client).onReportServiceBinding(ConnectionResult(0))
        assertEquals(listOf(Pair(null, setOf("email"))), client.requests)
        DelegateHolder(0, client).onReportServiceBinding(failed)
        assertEquals(listOf(failed, failed), failures.values)
        assertEquals(1, client.requests.size)
        val alone = ServiceClient(emptySet(), null)
        DelegateHolder(0, alone).onReportServiceBinding(failed)
        assertTrue(alone.requests.isEmpty())
    }

    @Test
    fun sqliteResultsAnswerTheMethodResult() {
        val failed = MethodResult()
        val details = hashMapOf("sql" to "SELECT")
        // The reply holds the fixed code sqlite_error, then the message and the details, in that
        // order.
        DelegateHolder(0, failed).error("no such table", details)
        assertEquals(listOf("error", "sqlite_error", "no such table", details), failed.reply)
        val done = MethodResult()
        DelegateHolder(0, done).success(42)
        assertEquals(listOf("success", 42), done.reply)
    }

    @Test
    fun renderSurfaceMovesTheDisplayListener() {
        val host = SurfaceHost(View(context), "listener")
        val holder = DelegateHolder(0, host)
        holder.startListening()
        val first = FlutterRenderer()
        // Attaching alone registers nothing; only the startListening after it adds the listener,
        // and re-attaching moves it off the old renderer.
        holder.attachToRenderer(first)
        assertTrue(first.displayListeners.isEmpty())
        holder.startListening()
        assertEquals(setOf("listener"), first.displayListeners)
        val second = FlutterRenderer()
        holder.attachToRenderer(second)
        assertTrue(first.displayListeners.isEmpty())
        assertSame(second, host.renderer)
        holder.startListening()
        // Detaching sets the view's alpha to 0, removes the listener and clears host.renderer; the
        // second detach, with no renderer left, must not throw.
        holder.detachFromRenderer()
        assertEquals(0f, host.view.alpha)
        assertTrue(second.displayListeners.isEmpty())
        assertNull(host.renderer)
        holder.detachFromRenderer()
    }

    @Test
    fun messageIsReadToItsEnd() {
        val buffer = ByteBuffer.wrap("hello".toByteArray())
        // The holder reads the message to its end: all five bytes of hello are consumed.
        DelegateHolder(0, null).onMessage(buffer, null)
        assertEquals(0, buffer.remaining())
        DelegateHolder(0, null).onMessage(null, null)
    }

    @Test
    fun connectivityCheckNamesTheConnection() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val holder = DelegateHolder(0, ValueHolder(manager))
        fun call(method: String) = MethodResult().also { holder.onMethodCall(MethodCall(method), it) }.reply
        // The answer names the active network's transport: Robolectric starts with a mobile
        // network, and with no active network the answer is none.
        assertEquals(listOf("success", "mobile"), call("check"))
        shadowOf(manager).setActiveNetworkInfo(null)
        assertEquals(listOf("success", "none"), call("check"))
        assertEquals(listOf("notImplemented"), call("listen"))
    }

    @Test
    fun getGivesTheTargetByKind() {
        val settings = Settings()
        // Kind 9 takes another holder as target and wraps that inner holder's Settings, the very
        // same object.
        assertSame(settings, (DelegateHolder(9, DelegateHolder(0, settings)).get() as SettingsHolder).settings)
        val component = TransportComponent()
        val transport = DelegateHolder(10, InstanceProvider(component))
        val wrapper = transport.get() as TransportComponentWrapper
        assertSame(component, wrapper.component)
        // Kind 10 builds a new wrapper on each get, so a second call gives another object.
        assertNotSame(wrapper, transport.get())
        assertTrue(DelegateHolder(19).get() is SparseIntArray)
    }

    @Test
    fun completedTaskResumesOrCancelsTheContinuation() {
        val resumed = CancellableContinuation()
        DelegateHolder(0, resumed).onComplete(TaskImpl().apply { setResult("done") })
        assertEquals("done", resumed.result)
        val failure = IOException("lost")
        val failed = CancellableContinuation()
        // A failed task resumes with a failed Result holding its exception, so throwOnFailure
        // rethrows that same IOException; a canceled task cancels the continuation.
        DelegateHolder(0, failed).onComplete(TaskImpl().apply { setException(failure) })
        assertSame(failure, assertThrows(IOException::class.java) { ResultKt.throwOnFailure(failed.result) })
        val canceled = CancellableContinuation()
        DelegateHolder(0, canceled).onComplete(TaskImpl().apply { cancel() })
        assertTrue(canceled.isCancelled)
    }

    @Test
    fun successCompletesTheSourceTask() {
        val source = TaskCompletionSource()
        DelegateHolder(0, ValueHolder(source)).onSuccess("value")
        assertTrue(source.task.isComplete)
    }

    @Test
    fun collectRunsTheBlockOnASafeCollectorAndReleasesIt() {
        val collector = Recorder()
        val block = Block { it.emit(1, null); it.emit(2, null) }
        assertSame(Unit, DelegateHolder(block).collect(collector, Recorder()))
        assertEquals(listOf(1, 2), collector.values)
        // The block did not get the Recorder itself: after collect returns, emitting into what it
        // got throws IllegalStateException, so the holder released it.
        assertThrows(IllegalStateException::class.java) { block.collector!!.emit(3, null) }

        val throwing = Block { throw IOException("block") }
        // The release happens even when the block throws and its IOException escapes collect.
        assertThrows(IOException::class.java) { DelegateHolder(throwing).collect(collector, Recorder()) }
        assertThrows(IllegalStateException::class.java) { throwing.collector!!.emit(3, null) }

        val source = DelegateHolder(Block { it.emit("a", null) })
        // Kind 3 collects the holder it wraps into this collector, so a follows 1 and 2; a
        // suspended source makes it return COROUTINE_SUSPENDED.
        assertSame(Unit, DelegateHolder(3, source).collect(collector, Recorder()))
        assertEquals(listOf(1, 2, "a"), collector.values)
        assertSame(COROUTINE_SUSPENDED, DelegateHolder(3, DelegateHolder(Block { COROUTINE_SUSPENDED })).collect(collector, Recorder()))
    }

    @Test
    fun suspendedCollectFinishesWhenResumed() {
        val collector = Recorder()
        val block = Block { COROUTINE_SUSPENDED }
        val holder = DelegateHolder(block)
        val completion = Recorder()
        assertSame(COROUTINE_SUSPENDED, holder.collect(collector, completion))
        // A suspended collect leaves the collector live; resuming the block's continuation then
        // re-enters collect, which finishes, hands Unit to completion and releases the collector.
        block.collector!!.emit("later", null)
        block.state!!.resumeWith(Unit)
        assertEquals(listOf("later"), collector.values)
        assertEquals(listOf(Unit), completion.values)
        assertThrows(IllegalStateException::class.java) { block.collector!!.emit(3, null) }

        val failure = IOException("resumed")
        val failed = Recorder()
        // Collecting again invokes the block anew and replaces block.state; resuming that with a
        // failed Result gives the new completion a failed Result with the same exception.
        holder.collect(collector, failed)
        block.state!!.resumeWith(ResultKt.createFailure(failure))
        assertSame(failure, assertThrows(IOException::class.java) { ResultKt.throwOnFailure(failed.values.single()) })
        assertThrows(IllegalStateException::class.java) { block.collector!!.emit(3, null) }
    }

    @Test
    fun ofHoldsANonNullInstance() {
        val instance = Any()
        val holder = DelegateHolder.of(instance)
        // of gives kind 11 with the very instance as target, and refuses null with a
        // NullPointerException carrying this message.
        assertEquals(11, holder.kind)
        assertSame(instance, holder.target)
        assertEquals("instance cannot be null", assertThrows(NullPointerException::class.java) { DelegateHolder.of(null) }.message)
    }

    @Test
    fun logEventIsScheduledOnlyWithAnAppId() {
        val host = MeasurementHost(mainLooper)
        val holder = DelegateHolder(host)
        val params = Bundle()
        // The event is queued on the main looper, so host.events stays empty until the looper
        // idles.
        holder.onLogEvent("app", "purchase", params)
        assertTrue(host.events.isEmpty())
        shadowOf(mainLooper).idle()
        assertEquals(listOf(Triple("app", "purchase", params)), host.events)
        // With no runtime on the host, a null appId is dropped and no error line is written.
        holder.onLogEvent(null, "unlogged", null)
        host.runtime = MeasurementRuntime().apply { initialize() }
        // With an initialized runtime, an empty appId is not scheduled either; it is logged on the
        // error channel as the message, a colon and the event name, giving the line checked below.
        holder.onLogEvent("", "lost", null)
        shadowOf(mainLooper).idle()
        assertEquals(1, host.events.size)
        assertEquals(listOf("AppId not known when logging event: lost"), ShadowLog.getLogsForTag("error").map { it.msg })
    }

    @Test
    fun logEventPicksTheChannelAndPassesTheParams() {
        val holder = DelegateHolder(MeasurementComponent(MeasurementRuntime().apply { initialize() }))
        // Resets ShadowLog so single() sees only this call's line, returned as the channel's name,
        // which is the tag, and the message.
        fun log(level: Int, params: List<Any>, monitored: Boolean = false, alwaysEnabled: Boolean = false): String {
            ShadowLog.reset()
            holder.logEvent(level, "event", params, monitored, alwaysEnabled)
            return ShadowLog.getLogs().single().let { "${it.tag} ${it.msg}" }
        }
        assertEquals("verbose event", log(1, emptyList()))
        // At level 2, monitored picks monitoredError even with alwaysEnabled set; otherwise
        // alwaysEnabled picks error, and neither flag picks secondaryError. Level 5 makes the same
        // choice among the warning channels.
        assertEquals("monitoredError event", log(2, emptyList(), monitored = true, alwaysEnabled = true))
        assertEquals("secondaryError event", log(2, emptyList()))
        assertEquals("error event", log(2, emptyList(), alwaysEnabled = true))
        assertEquals("debug event", log(4, emptyList()))
        assertEquals("monitoredWarning event", log(5, emptyList(), monitored = true))
        assertEquals("secondaryWarning event", log(5, emptyList()))
        assertEquals("warning event", log(5, emptyList(), alwaysEnabled = true))
        // Up to three params follow the message after a colon, joined by commas; four params drop
        // every arg and leave the message alone.
        assertEquals("info event: 1", log(3, listOf(1)))
        assertEquals("info event: 1, 2", log(7, listOf(1, 2)))
        assertEquals("info event: 1, 2, 3", log(3, listOf(1, 2, 3)))
        assertEquals("info event", log(3, listOf(1, 2, 3, 4)))
    }

    @Test
    fun consentStringAndCodes() {
        // A fresh kind 14 holder prints 1, then one source code per ConsentType in enum order; all
        // four start as U.
        assertEquals("1UUUU", DelegateHolder(14).toString())
        val holder = DelegateHolder(14)
        // The map keeps this order, so AD_STORAGE ends as UNSET and only the TCF set below on
        // AD_USER_DATA shows.
        val sources = mapOf(0 to ConsentSource.API, -20 to ConsentSource.API, -10 to ConsentSource.MANIFEST,
            30 to ConsentSource.INITIALIZATION, -30 to ConsentSource.TCF, 20 to ConsentSource.UNSET)
        for ((code, source) in sources) {
            holder.setConsentFromCode(ConsentType.AD_STORAGE, code)
            assertEquals(source, (holder.target as EnumMap<*, *>)[ConsentType.AD_STORAGE])
        }
        holder.putConsent(ConsentType.AD_USER_DATA, ConsentSource.TCF)
        assertEquals("1UUTU", holder.toString())
        val given = EnumMap<ConsentType, ConsentSource>(ConsentType::class.java)
        given[ConsentType.ANALYTICS_STORAGE] = ConsentSource.API
        // The holder must not see later changes to the map it was given: the TCF set afterwards
        // stays out, and ANALYTICS_STORAGE still reads A.
        val copy = DelegateHolder(given)
        given[ConsentType.ANALYTICS_STORAGE] = ConsentSource.TCF
        assertEquals("1UAUU", copy.toString())
    }

    @Test
    fun eventListenerIsRegisteredOnceOrQueued() {
        val listener = object : EventListener {}
        val client = MeasurementClient(mainLooper).apply { service = MeasurementService() }
        DelegateHolder(0, client).registerEventListener(listener)
        // Registering the same listener twice leaves one wrapper and one client entry, and logs
        // OnEventListener already registered under FA.
        DelegateHolder(0, client).registerEventListener(listener)
        assertEquals(listOf(listener), client.service.listeners.map { it.listener })
        assertEquals(1, client.listeners.size)
        assertEquals(listOf("OnEventListener already registered."), ShadowLog.getLogsForTag("FA").map { it.msg })

        val waiting = MeasurementClient(mainLooper)
        // With no service yet, registration waits on the main looper and reaches whatever service
        // is set when it runs.
        DelegateHolder(0, waiting).registerEventListener(listener)
        waiting.service = MeasurementService()
        shadowOf(mainLooper).idle()
        assertEquals(listOf(listener), waiting.service.listeners.map { it.listener })

        val refusing = MeasurementClient(mainLooper)
        refusing.service = object : MeasurementService() {
            override fun registerOnMeasurementEventListener(wrapper: EventListenerWrapper) {
                refusing.service = MeasurementService()
                throw RemoteException("dead object")
            }
        }
        // This service replaces itself, then throws RemoteException; the holder logs the failure,
        // and the listener reaches the replacement only after idling.
        DelegateHolder(0, refusing).registerEventListener(listener)
        assertTrue(ShadowLog.getLogsForTag("FA").last().msg.startsWith("Failed to register event listener"))
        shadowOf(mainLooper).idle()
        assertEquals(listOf(listener), refusing.service.listeners.map { it.listener })
    }

    @Test
    fun boundsComeFromTheGroupAndTheChildsInsets() {
        val group = object : ViewGroup(context) {
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
        }
        group.setPadding(5, 0, 7, 0)
        val child = View(context)
        group.addView(child, LayoutParams(20, 10).apply { leftMargin = 2; rightMargin = 3; decorInsets.set(4, 0, 6, 0) })
        group.layout(0, 0, 100, 50)
        child.layout(30, 0, 50, 10)
        val holder = DelegateHolder(0, LayoutManager(group))
        assertSame(child, holder.getChildAt(0))
        // Parent start is the left padding, 5; parent end is the width less the right padding, 100
        // - 7 = 93.
        assertEquals(5, holder.getParentStart())
        assertEquals(93, holder.getParentEnd())
        // Child start goes back past the left inset and margin, 30 - 4 - 2 = 24; child end goes on
        // past the right ones, 50 + 6 + 3 = 59.
        assertEquals(24, holder.getChildStart(child))
        assertEquals(59, holder.getChildEnd(child))
    }

    private class Point(val x: Int, val label: String?)

    @Test
    fun encodeToStringWritesJson() {
        /**
         * Point has an object encoder giving x and label; any other class hits the fallback, which
         * throws IOException.
         */
        fun config(ignoreNullValues: Boolean) = JsonEncoderConfig(
            mapOf(Point::class.java to { p: Any -> mapOf("x" to (p as Point).x, "label" to p.label) }),
            emptyMap(), { throw IOException("no encoder") }, ignoreNullValues)
        val holder = DelegateHolder(0, config(true))
        val map = linkedMapOf("list" to listOf(1, "say \"hi\""), "n" to 2.5, "ok" to true, "none" to null)
        /**
         * Quotes inside strings are escaped, and a null map value is still written, while with
         * ignoreNullValues the null label is dropped.
         */
        assertEquals("""{"list":[1,"say \"hi\""],"n":2.5,"ok":true,"none":null}""", holder.encodeToString(map))
        assertEquals("""{"x":1}""", holder.encodeToString(Point(1, null)))
        assertEquals("""{"x":1,"label":null}""", DelegateHolder(0, config(false)).encodeToString(Point(1, null)))
        /**
         * The fallback throws on the second element; the holder returns what was written before
         * that, [1, without throwing.
         */
        assertEquals("[1", holder.encodeToString(listOf(1, Any())))
    }

    @Test
    fun countWrapsGivesTheRowOfTheItem() {
        // Each case is the first number divided by the second, rounded down: 5/2 = 2, 4/3 = 1, 0/4
        // = 0.
        assertEquals(2, DelegateHolder.countWraps(5, 2))
        assertEquals(1, DelegateHolder.countWraps(4, 3))
        assertEquals(3, DelegateHolder.countWraps(3, 1))
        assertEquals(0, DelegateHolder.countWraps(0, 4))
    }
}
