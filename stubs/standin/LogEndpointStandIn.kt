// Stand-in for the log upload endpoint: a small HTTP server on 127.0.0.1 at an ephemeral port. It
// gunzips each request's JSON body and keeps it with the request headers, and answers with the
// status, headers and nextRequestWaitMillis that its caller sets; the reply is gzipped when the
// caller's headers say Content-Encoding: gzip.
package standin

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

class LogEndpointStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    var status = 200
    val replyHeaders = LinkedHashMap<String, String>()
    var nextRequestWaitMillis = 0L

    @Volatile
    var body: String? = null

    @Volatile
    var requestHeaders: Headers? = null

    val url: URL
        get() = URL("http://127.0.0.1:" + server.address.port + "/log")

    init {
        server.createContext("/") { exchange ->
            requestHeaders = exchange.requestHeaders
            body = GZIPInputStream(exchange.requestBody).readBytes().toString(Charsets.UTF_8)
            replyHeaders.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val reply = "{\"nextRequestWaitMillis\":$nextRequestWaitMillis}".toByteArray()
            val gzip = replyHeaders["Content-Encoding"] == "gzip"
            exchange.sendResponseHeaders(status, if (status == 200) 0 else -1)
            if (status == 200) {
                exchange.responseBody.use { out -> if (gzip) GZIPOutputStream(out).use { it.write(reply) } else out.write(reply) }
            }
            exchange.close()
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
