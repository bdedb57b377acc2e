package jsonencoding

import android.util.JsonWriter
import java.io.Writer

/** Writes [value] into [context]: inside an object of its own for an object encoder, bare for a value encoder. */
fun interface ObjectEncoder {
    fun encode(value: Any, context: JsonWriterContext)
}

class JsonEncoderConfig(
    @JvmField val objectEncoders: Map<Class<*>, ObjectEncoder>,
    @JvmField val valueEncoders: Map<Class<*>, ObjectEncoder>,
    @JvmField val fallbackEncoder: ObjectEncoder,
    @JvmField val ignoreNullValues: Boolean
)

/** Writes values as JSON to [writer]: plain values and lists as they are, other objects through their encoders. */
class JsonWriterContext(
    writer: Writer,
    private val objectEncoders: Map<Class<*>, ObjectEncoder>,
    private val valueEncoders: Map<Class<*>, ObjectEncoder>,
    private val fallbackEncoder: ObjectEncoder,
    @JvmField val ignoreNullValues: Boolean
) {
    @JvmField
    val jsonWriter = JsonWriter(writer)

    fun add(value: Any?): JsonWriterContext {
        // Checked in this order, so a String, Boolean or Number never reaches the encoder maps.
        when (value) {
            null -> jsonWriter.nullValue()
            is String -> jsonWriter.value(value)
            is Boolean -> jsonWriter.value(value)
            is Number -> jsonWriter.value(value)
            is Iterable<*> -> {
                // Any Iterable, a Set included, becomes an array; a Map isn't Iterable and goes to
                // the encoders.
                jsonWriter.beginArray()
                value.forEach { add(it) }
                jsonWriter.endArray()
            }
            else -> {
                // Exact class lookup: a subclass of a registered class finds no encoder.
                val valueEncoder = valueEncoders[value.javaClass]
                val objectEncoder = objectEncoders[value.javaClass]
                // A value encoder wins over an object encoder for the same class and writes
                // without braces.
                if (valueEncoder != null) {
                    valueEncoder.encode(value, this)
                } else if (objectEncoder != null) {
                    jsonWriter.beginObject()
                    objectEncoder.encode(value, this)
                    jsonWriter.endObject()
                } else {
                    // The fallback gets the value with no braces opened.
                    fallbackEncoder.encode(value, this)
                }
            }
        }
        return this
    }

    fun finish() {
        // Flushes without closing, so the underlying writer stays open.
        jsonWriter.flush()
    }
}
