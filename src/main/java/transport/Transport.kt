/*
 * A request to send a BatchedRequest body to a URL, with an API key that may be null.
 */
package transport

import cctmodel.BatchedRequest
import java.net.URL

class HttpRequest(@JvmField val url: URL, @JvmField val body: BatchedRequest, @JvmField val apiKey: String?)
