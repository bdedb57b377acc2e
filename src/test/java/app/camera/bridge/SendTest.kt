package app.camera.bridge

import cct.CctBackend
import cct.DataEncoder
import cct.HttpResponse
import cctmodel.BatchedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LogEndpointStandIn
import transport.HttpRequest
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SendTest {
    private val backend = TaggedDelegate(CctBackend(5000, DataEncoder(BatchedRequest.ENCODER_CONFIG)), 0)

    @Test
    fun uploadsGzippedJsonAndReadsTheDelay() {
        LogEndpointStandIn().use { endpoint ->
            endpoint.replyHeaders["Content-Encoding"] = "gzip"
            // The server puts this value in its JSON reply, and it appears as the response's third
            // field.
            endpoint.nextRequestWaitMillis = 42
            val response = backend.send(HttpRequest(endpoint.url, BatchedRequest(listOf("a", 1)), "key"))
            assertEquals(HttpResponse(200, null, 42), response)
            // The server gunzips before storing, so this is the exact JSON the backend encoded.
            assertEquals("{\"logRequest\":[\"a\",1]}", endpoint.body)
            val headers = endpoint.requestHeaders!!
            assertEquals(listOf("gzip", "application/json", "key"), listOf("Content-Encoding", "Content-Type", "X-Goog-Api-Key").map { headers.getFirst(it) })
            backend.send(HttpRequest(endpoint.url, BatchedRequest(listOf()), null))
            // With a null key, no X-Goog-Api-Key header is sent.
            assertNull(endpoint.requestHeaders!!.getFirst("X-Goog-Api-Key"))
        }
    }

    @Test
    fun redirectsAndOtherCodesComeBackUnread() {
        LogEndpointStandIn().use { endpoint ->
            endpoint.status = 302
            endpoint.replyHeaders["Location"] = "http://127.0.0.1/elsewhere"
            val request = HttpRequest(endpoint.url, BatchedRequest(listOf()), null)
            // For the 302, the Location header becomes the response's URL, and the delay stays 0.
            assertEquals(HttpResponse(302, URL("http://127.0.0.1/elsewhere"), 0), backend.send(request))
            endpoint.status = 503
            // For any status other than 200, the server sends no body, and the response carries
            // only the code.
            assertEquals(HttpResponse(503, null, 0), backend.send(request))
        }
    }

    @Test
    fun refusedConnectionAndUnencodableBodyBecomeResponses() {
        val endpoint = LogEndpointStandIn()
        val url = endpoint.url
        // A plain Any() in the batch cannot be encoded; send returns 400 instead of throwing.
        assertEquals(HttpResponse(400, null, 0), backend.send(HttpRequest(url, BatchedRequest(listOf(Any())), null)))
        endpoint.close()
        // Once the server is stopped, the connection is refused, and send reports 500.
        assertEquals(HttpResponse(500, null, 0), backend.send(HttpRequest(url, BatchedRequest(listOf()), null)))
    }
}
