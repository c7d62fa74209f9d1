/*
 * Builds a single GET or POST. The factories fix the method, the URL and an optional JSON body,
 * and the setters record headers, timeouts and a TLS socket factory. execute opens the connection,
 * applies these settings, writes the body and reads the reply. Any failure, even OutOfMemoryError,
 * becomes a response with status -1, so callers check the status.
 */
package com.minevel.aiqua.sdk.internal

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.security.cert.CertPathValidatorException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

/**
 * One HTTP request on [HttpURLConnection]. [execute] does not throw: a failure gives status -1 and
 * the failure's class name as the response text.
 */
internal class HttpRequest private constructor(
    private val method: String,
    private val url: String,
    private val body: JSONObject?
) {

    class Response(val statusCode: Int, val responseText: String)

    /**
     * Keeps insertion order, so headers reach the connection in the order given; setting a name
     * again replaces its value.
     */
    private val headers = LinkedHashMap<String, String>()
    /**
     * Null leaves the connection's own default timeout in place.
     */
    private var connectTimeout: Int? = null
    private var readTimeout: Int? = null
    private var sslSocketFactory: SSLSocketFactory? = null

    /**
     * A null value removes the header.
     */
    fun setHeader(name: String, value: String?): HttpRequest {
        if (value == null) headers.remove(name) else headers[name] = value
        return this
    }

    fun setConnectTimeout(ms: Int): HttpRequest {
        connectTimeout = ms
        return this
    }

    fun setReadTimeout(ms: Int): HttpRequest {
        readTimeout = ms
        return this
    }

    /**
     * Used when the connection is HTTPS.
     */
    fun setSslSocketFactory(factory: SSLSocketFactory): HttpRequest {
        sslSocketFactory = factory
        return this
    }

    fun execute(): Response {
        return try {
            connect()
        } catch (e: OutOfMemoryError) {
            Response(-1, "OutOfMemoryError")
        } catch (e: MalformedURLException) {
            Response(-1, "MalformedURLException")
        } catch (e: IOException) {
            // Walks the cause chain, so a certificate-path failure wrapped in another exception is
            // still reported by its name.
            val certError = generateSequence<Throwable>(e) { it.cause }.any { it is CertPathValidatorException }
            Response(-1, if (certError) "CertPathValidatorException" else "IOException")
        } catch (e: Exception) {
            // Catches the rest, such as the ClassCastException thrown when a URL opens a
            // connection that is not HTTP.
            Response(-1, e.javaClass.simpleName)
        }
    }

    private fun connect(): Response {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connectTimeout?.let { connection.connectTimeout = it }
            readTimeout?.let { connection.readTimeout = it }
            // The factory is applied only to HTTPS connections; plain HTTP ignores it.
            sslSocketFactory?.let { (connection as? HttpsURLConnection)?.sslSocketFactory = it }
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            body?.let { json ->
                connection.doOutput = true
                // doOutput must be set before the output stream is opened; the body is sent as
                // UTF-8 JSON text.
                connection.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Replies of 400 and above carry their body on the error stream, so a 500 still
            // returns its text.
            val stream = if (status < HttpURLConnection.HTTP_BAD_REQUEST) connection.inputStream else connection.errorStream
            // The error stream is null when the server sent no body, and the text is then empty.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return Response(status, text)
        } finally {
            // Disconnects on success and on failure alike.
            connection.disconnect()
        }
    }

    companion object {
        fun get(url: String): HttpRequest = HttpRequest("GET", url, null)

        fun post(url: String, body: JSONObject): HttpRequest = HttpRequest("POST", url, body)
    }
}
