// Stands in for the Flutter engine's channel handlers and its message decoder.
package channels

import channel.MethodCall
import messaging.BinaryReply
import plugin.MethodResult
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall?, result: MethodResult?)
}

interface BinaryMessageHandler {
    fun onMessage(buffer: ByteBuffer?, reply: BinaryReply?)
}

object MessageDecoder {
    /** Reads the buffer to its end as UTF-8 text; null for null. */
    @JvmStatic
    fun decode(buffer: ByteBuffer?): String? = buffer?.let { StandardCharsets.UTF_8.decode(it).toString() }
}
