/*
 * Runs RestClient against a local HttpServer on a free port. The server records each request as
 * method, URI, X-Token, Content-Type and body, and answers according to the path. The client's
 * executor counts dispatches and runs tasks inline. Results from both callbacks go into one queue,
 * read with a timeout. The tests cover headers and a JSON body, how each kind of reply or failure
 * is reported, and that requests go out in order.
 */
package com.minevel.common.rest

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.ServerSocket
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RestClientTest {

    private val requests = LinkedBlockingQueue<String>()
    private val results = LinkedBlockingQueue<Any>()
    /**
     * Port 0 asks the system for a free port, read back below to build the base URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            requests.put("${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("X-Token")} " +
                "${exchange.requestHeaders.getFirst("Content-Type")} $body")
            val (status, text) = when (exchange.requestURI.path) {
                "/empty" -> 200 to ""
                "/text" -> 200 to "not json"
                "/fail" -> 500 to "oops"
                else -> 200 to "{\"ok\":true}"
            }
            val bytes = text.toByteArray()
            // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"
    private val dispatched = AtomicInteger()
    private val client = RestClient(Executor { dispatched.incrementAndGet(); it.run() })

    @After
    fun stopServer() = server.stop(0)

    /**
     * A null success result is queued as the text "null", because the queue accepts no nulls.
     */
    private fun get(url: String) = client.get(url, null, { results.put(it ?: "null") }, { results.put(it) })

    private fun result(): Any = results.poll(10, TimeUnit.SECONDS)!!

    @Test
    fun getAndPostSendHeadersAndBodyAndAnswerOnExecutor() {
        client.get("$url/get", mapOf("X-Token" to "t1"), { results.put(it!!) }, { results.put(it) })
        assertEquals(true, (result() as JSONObject).getBoolean("ok"))
        // A GET sends no Content-Type, recorded as null, and an empty body.
        assertEquals("GET /get t1 null ", requests.poll(10, TimeUnit.SECONDS))

        client.post("$url/post", mapOf("X-Token" to "t2"), JSONObject().put("a", 1), { results.put(it!!) }, { results.put(it) }, 5000, 5000)
        assertEquals(true, (result() as JSONObject).getBoolean("ok"))
        // A POST sets Content-Type to application/json and sends the JSON text.
        assertEquals("POST /post t2 application/json {\"a\":1}", requests.poll(10, TimeUnit.SECONDS))
        // Each request passed through the executor once.
        assertEquals(2, dispatched.get())
    }

    @Test
    fun sendMapsEachOutcome() {
        get("$url/empty")
        // An empty 200 reply gives a null success.
        assertEquals("null", result())
        get("$url/text")
        // A body that is not JSON fails with JSONException.
        assertTrue(result() is JSONException)
        get("$url/fail")
        val status = result() as HttpClient.HttpStatusException
        // A 500 reply becomes HttpStatusException, with the status and body in its message.
        assertEquals("500 oops", status.message)
        get("not a url")
        assertTrue(result() is MalformedURLException)
        get("file:///")
        // A file URL cannot be cast to an HTTP connection, so the class name comes back in
        // UnknownResponseException.
        assertEquals("ClassCastException", (result() as HttpClient.UnknownResponseException).message)

        // The socket closes at once, so the port most likely has no listener and connecting fails
        // with a plain IOException.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        get("http://127.0.0.1:$closedPort/")
        assertEquals(IOException::class.java, result().javaClass)
    }

    @Test
    fun queuedRequestsRunInOrder() {
        get("$url/first")
        get("$url/second")
        result()
        result()
        assertTrue(requests.poll(10, TimeUnit.SECONDS)!!.startsWith("GET /first"))
        assertTrue(requests.poll(10, TimeUnit.SECONDS)!!.startsWith("GET /second"))
        assertNull(requests.poll())
    }
}
