/*
 * Queues GET and POST requests and runs them one at a time, in order, on a single background
 * thread that starts when the client is constructed. Each request becomes a PendingRequest, which
 * the worker takes from a blocking queue. Its send method builds an HttpRequest, executes it, and
 * maps the status code and response text to either onResponse or onError. Callbacks pass through
 * dispatch, which hands them to the executor when one was supplied and otherwise runs them on the
 * worker thread, holding back the next request until they return. On Android 7.1 and earlier, a
 * certificate path failure triggers one retry using a socket factory from SslHelper.
 */
package com.minevel.common.rest

import android.os.Build
import android.util.Log
import com.minevel.aiqua.sdk.internal.HttpRequest
import com.minevel.common.ssl.SslHelper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.security.cert.CertPathValidatorException
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONException
import org.json.JSONObject

/**
 * A REST client.
 */
internal class RestClient(private val executor: Executor? = null): HttpClient {
    /**
     * Used both as the log tag and as the worker thread's name.
     */
    private val tag = "RESTClient"
    /**
     * Default capacity is Integer.MAX_VALUE, so offer in get and post does not turn requests away
     * in practice.
     */
    private val queue = LinkedBlockingQueue<PendingRequest>()
    /**
     * The thread loops forever and nothing in this class stops it, so each client instance keeps
     * its own worker alive.
     */
    private val worker = Thread {
        processRequests()
    }.apply {
        name = tag
        start()
    }

    /**
     * Returns at once; the outcome arrives later through exactly one of the callbacks, and params
     * are sent as headers.
     */
    override fun get(
        url: String,
        params: Map<String, String>?,
        onResponse: (JSONObject?) -> Unit,
        onError: (Throwable) -> Unit,
        connectTimeout: Int?,
        readTimeout: Int?
    ) {
        queue.offer(
            PendingRequest(
                "GET",
                url,
                params,
                null,
                onResponse,
                onError,
                connectTimeout,
                readTimeout
            )
        )
    }

    override fun post(
        url: String, params: Map<String, String>?,
        body: JSONObject?,
        onResponse: (JSONObject?) -> Unit,
        onError: (Throwable) -> Unit,
        connectTimeout: Int?,
        readTimeout: Int?
    ) {
        queue.offer(
            PendingRequest(
                "POST",
                url,
                params,
                body,
                onResponse,
                onError,
                connectTimeout,
                readTimeout
            )
        )
    }

    /**
     * Exceptions from execute, or from the callback when it runs inline, are logged and swallowed,
     * so a throwing callback cannot end the worker loop.
     */
    private fun dispatch(callback: () -> Unit) {
        try {
            executor?.also {
                // Use callback.
                it.execute { callback() }
            } ?: run {
                // execute callback in current thread and just keep queuing requests
                callback()
            }
        } catch (e: Throwable) {
            Log.e(tag, "Failed to dispatch result.", e)
        }

    }

    /**
     * Being the only consumer of the queue, this loop gives FIFO order with one request in flight
     * at a time.
     */
    private fun processRequests() {
        while (true) {
            val session = queue.take() ?: break  // take() blocks until a request is queued.
            try {
                Log.d(tag, "Making request: ${session.method} ${session.url}")
                session.send()
            } catch (e: Throwable) {
                Log.e(tag, "Failed to request: ${session.method} ${session.url}", e)
                // Anything thrown while building or executing the request is routed to onError, so
                // the loop moves on to the next session.
                dispatch { session.onError(e) }
            }
            Log.d(tag, "Taking next session...")
        }

    }

    /**
     * The method field is used only in log lines here; send picks POST or GET according to whether
     * body is null.
     */
    private inner class PendingRequest(
        val method: String,
        val url: String,
        private val params: Map<String, String>?,
        private val body: JSONObject?,
        val onResponse: (JSONObject?) -> Unit,
        val onError: (Throwable) -> Unit,
        private val connectTimeout: Int?,
        private val readTimeout: Int?
    ) {
        /**
         * Set before the retry, so a second certificate failure on the same request goes to
         * onError.
         */
        private var retried = false

        /**
         * Only these four simple names are recognised; any other text yields null, which the
         * caller reports as UnknownResponseException. The instances carry no message or cause.
         */
        private fun createException(name: String?): Throwable? {
            return when(name) {
                "OutOfMemoryError" -> OutOfMemoryError()
                "MalformedURLException" -> MalformedURLException()
                "CertPathValidatorException" -> CertPathValidatorException()
                "IOException" -> IOException()
                else -> null
            }
        }

        private fun retryOnCertError(e: Throwable, request: HttpRequest): Boolean {
            // N_MR1 is API level 25; the retry applies only to CertPathValidatorException and only
            // once per request.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && e is CertPathValidatorException && !retried) {
                // Try to retry with our trusted certificate.
                retried = true
                request.setSslSocketFactory(SslHelper.getSslSocketFactory())
                // The same HttpRequest is reused, so send skips building it and reapplies timeouts
                // and headers. That nested call dispatches its own result, and returning true
                // keeps the first error from being reported.
                send(request)
                return true
            }
            return false
        }

        /**
         * A request is passed in only on the certificate retry path.
         */
        fun send(request: HttpRequest? = null) {
            val r = request ?:
                body?.let { HttpRequest.post(url, it).setHeader("Content-Type", "application/json") } ?:
                HttpRequest.get(url)

            // Null timeouts leave the HttpRequest defaults in place.
            connectTimeout?.let { r.setConnectTimeout(it) }
            readTimeout?.let { r.setReadTimeout(it) }
            // Assign headers (if present).
            params?.also { parameters ->
                parameters.keys.forEach { key ->
                    r.setHeader(key, parameters[key])
                }
            }
            val res = r.execute()
            when (res.statusCode) {
                -1 -> {
                    // This contains thrown error message.
                    createException(res.responseText)?.also { error ->
                        if (!retryOnCertError(error, r)) {
                            dispatch { onError(error) }
                        }
                    } ?: run {
                        Log.e(tag, "Unknown error: ${res.responseText}")
                        // The raw text becomes the exception message, so it stays visible to the
                        // caller.
                        dispatch { onError(HttpClient.UnknownResponseException(res.responseText)) }
                    }
                }
                HttpURLConnection.HTTP_OK -> {
                    // Response has valid result OR we need to post an empty result.
                    val response = res.responseText
                    // An empty or whitespace-only body, such as "  ", is delivered as
                    // onResponse(null).
                    if (response == null || response.isBlank()) {
                        dispatch { onResponse(null) }
                        return
                    } else {
                        // This response contains a message thrown by HTTP status. We should translate it.
                        createException(response)?.also {
                            // A 200 body consisting of a recognised name, for example
                            // "IOException", is delivered as onError(IOException()).
                            dispatch { onError(it) }
                            return
                        }
                    }
                    // Try to parse response as JSON.
                    try {
                        // JSONObject requires a top-level object, so a body like "[1]" throws
                        // JSONException and goes to onError.
                        val json = JSONObject(response)
                        dispatch { onResponse(json) }
                    } catch (e: JSONException) {
                        Log.e(tag, "Invalid JSON response: ${res.responseText}")
                        dispatch { onError(e) }
                    }
                }
                else -> {
                    Log.e(tag, "Unexpected HTTP status: ${res.statusCode} ${res.responseText}")
                    // A 404 with text "Not Found" yields HttpStatusException with message "404 Not
                    // Found"; a null text shows as "null".
                    dispatch { onError(HttpClient.HttpStatusException(res.statusCode, res.responseText)) }
                }
            }
        }
    }
}
