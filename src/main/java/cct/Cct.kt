package cct

import jsonencoding.JsonEncoderConfig
import java.net.URL

/** Holds the encoder configuration that request bodies are written with. */
class DataEncoder(@JvmField val encoder: JsonEncoderConfig)

class CctBackend(@JvmField val readTimeout: Int, @JvmField val dataEncoder: DataEncoder)

/**
 * A data class, so responses with equal code, URL and wait compare equal.
 */
data class HttpResponse(val code: Int, val redirectUrl: URL?, val nextRequestMillis: Long)
