// Stands in for the encoders library's JSON encoder; android.util.JsonWriter does the writing.
package json

import android.util.JsonWriter
import java.io.Writer

/** Gives the fields of an object, by name. */
typealias ObjectEncoder = (Any) -> Map<String, Any?>

/** Gives the value that stands for an object. */
typealias ValueEncoder = (Any) -> Any?

class JsonEncoderConfig(
    val objectEncoders: Map<Class<*>, ObjectEncoder>,
    val valueEncoders: Map<Class<*>, ValueEncoder>,
    val fallbackEncoder: ObjectEncoder,
    val ignoreNullValues: Boolean,
)

class JsonObjectEncoder(
    out: Writer,
    private val objectEncoders: Map<Class<*>, ObjectEncoder>,
    private val valueEncoders: Map<Class<*>, ValueEncoder>,
    private val fallbackEncoder: ObjectEncoder,
    private val ignoreNullValues: Boolean,
) {
    val writer = JsonWriter(out).apply { isLenient = true }

    fun encode(value: Any?) {
        when (value) {
            null -> writer.nullValue()
            is String -> writer.value(value)
            is Boolean -> writer.value(value)
            is Number -> writer.value(value)
            is Map<*, *> -> {
                writer.beginObject()
                for ((name, field) in value) {
                    writer.name(name.toString())
                    encode(field)
                }
                writer.endObject()
            }
            is Collection<*> -> encodeArray(value)
            is Array<*> -> encodeArray(value.asList())
            else -> {
                val valueEncoder = valueEncoders[value.javaClass]
                if (valueEncoder != null) {
                    encode(valueEncoder(value))
                } else {
                    encodeFields((objectEncoders[value.javaClass] ?: fallbackEncoder)(value))
                }
            }
        }
    }

    fun close() {
        writer.close()
    }

    private fun encodeArray(values: Collection<*>) {
        writer.beginArray()
        values.forEach(::encode)
        writer.endArray()
    }

    private fun encodeFields(fields: Map<String, Any?>) {
        writer.beginObject()
        for ((name, field) in fields) {
            if (field != null || !ignoreNullValues) {
                writer.name(name)
                encode(field)
            }
        }
        writer.endObject()
    }
}
