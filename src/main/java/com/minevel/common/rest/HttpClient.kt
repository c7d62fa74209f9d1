package com.minevel.common.rest

import org.json.JSONObject

/**
 * HttpStatusException's message joins the code and the response text: code 500 with text "oops"
 * gives "500 oops". In RestClient, a null timeout leaves the request's own default unchanged, and
 * the callbacks run on the given executor, if any.
 */
interface HttpClient {

    // ====================================================================
    // Exceptions
    // ====================================================================

    class HttpStatusException(code: Int, status: String): Exception("${code} ${status}")
    /**
     * Carries the raw response text when a failed request reports an error name that cannot be
     * mapped to a known exception.
     */
    class UnknownResponseException(message: String): Exception(message)

    // ====================================================================
    // REST methods
    // ====================================================================

    /**
     * Make a GET request.
     *
     * @param url               Url target.
     * @param params            Headers to be sent (optional).
     * @param onResponse        Response callback in json format.
     * @param onError           Error callback.
     * @param connectTimeout    Connect timeout.
     * @param readTimeout       Read timeout.
     */
    fun get(url: String,
            params: Map<String, String>?,
            onResponse: (JSONObject?) -> Unit,
            onError: (Throwable) -> Unit,
            connectTimeout: Int? = null,
            readTimeout: Int? = null)

    /**
     * Make a POST request.
     *
     * @param url               Url target.
     * @param params            Headers to be sent (optional).
     * @param body              Body JSON to be sent with the POST request.
     * @param onResponse        Response callback in json format.
     * @param onError           Error callback.
     * @param connectTimeout    Connect timeout.
     * @param readTimeout       Read timeout.
     */
    fun post(url: String,
             params: Map<String, String>?,
             body: JSONObject?,
             onResponse: (JSONObject?) -> Unit,
             onError: (Throwable) -> Unit,
             connectTimeout: Int? = null,
             readTimeout: Int? = null)
}
