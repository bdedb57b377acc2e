package cctmodel

import android.util.JsonReader
import encoding.EncodingException
import jsonencoding.JsonEncoderConfig
import jsonencoding.ObjectEncoder
import java.io.Reader

/** The upload body: the log requests, written as {"logRequest": [...]}. */
class BatchedRequest(@JvmField val logRequest: List<Any?>) {
    companion object {
        /** Encodes a BatchedRequest; a value of a type that it has no encoder for can't be encoded. */
        @JvmField
        val ENCODER_CONFIG = JsonEncoderConfig(
            mapOf(BatchedRequest::class.java to ObjectEncoder { value, context ->
                context.jsonWriter.name("logRequest")
                // Writes the list as a JSON array; the surrounding braces come from the
                // object-encoder path.
                context.add((value as BatchedRequest).logRequest)
            }),
            emptyMap(),
            ObjectEncoder { value, _ -> throw EncodingException("Couldn't find encoder for type " + value.javaClass.name) },
            false
        )
    }
}

class LogResponse(@JvmField val nextRequestMillis: Long) {
    companion object {
        /** Reads the reply's nextRequestWaitMillis; other fields are skipped, a missing one is 0. */
        @JvmStatic
        fun fromJson(reader: Reader): LogResponse {
            val json = JsonReader(reader)
            // Stays 0 when the reply lacks the field: {} gives 0.
            var nextRequestMillis = 0L
            json.beginObject()
            while (json.hasNext()) {
                // Exact name match; any other field, even a nested object, is skipped whole.
                if (json.nextName() == "nextRequestWaitMillis") {
                    nextRequestMillis = json.nextLong()
                } else {
                    json.skipValue()
                }
            }
            json.endObject()
            return LogResponse(nextRequestMillis)
        }
    }
}
