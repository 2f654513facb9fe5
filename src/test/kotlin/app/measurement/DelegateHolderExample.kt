/*
 * Builds DelegateHolders the way callers do, from a kind number, a target object or both. It
 * prints what four jobs return: a consent string, a JSON text, a connectivity answer read back
 * from the MethodResult, and the value a finished task hands to a waiting continuation.
 */
package app.measurement

import android.net.ConnectivityManager
import cancellable.CancellableContinuation
import channel.MethodCall
import common.ValueHolder
import json.JsonEncoderConfig
import measurement.ConsentType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plugin.MethodResult
import tasks.TaskImpl
import java.io.IOException

/** The example: creates DelegateHolders as a caller does and prints what a few jobs give back. */
@RunWith(RobolectricTestRunner::class)
class DelegateHolderExample {
    @Test
    fun run() {
        val consent = DelegateHolder(14)
        // Code 0 sets AD_STORAGE's source to API, so the print shows 1AUUU instead of 1UUUU.
        consent.setConsentFromCode(ConsentType.AD_STORAGE, 0)
        println("consent: $consent")

        // The fallback throws, but this map holds only strings and a number.
        val encoders = JsonEncoderConfig(emptyMap(), emptyMap(), { throw IOException("no encoder for $it") }, true)
        println("json: " + DelegateHolder(0, encoders).encodeToString(mapOf("event" to "purchase", "value" to 9.99)))

        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val reply = MethodResult()
        DelegateHolder(0, ValueHolder(manager)).onMethodCall(MethodCall("check"), reply)
        println("connectivity check: ${reply.reply}")

        val waiting = CancellableContinuation()
        DelegateHolder(0, waiting).onComplete(TaskImpl().apply { setResult("task result") })
        println("continuation resumed with: ${waiting.result}")
    }
}
