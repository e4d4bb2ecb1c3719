package com.obdario.common.api

import java.net.URLEncoder

/**
 * Query parameters in the order they were put; a repeated key keeps its first place and takes the
 * new value.
 */
class RequestParams {
    private val params = LinkedHashMap<String, Any>()

    fun put(key: String, value: Any) {
        params[key] = value
    }

    /** URL-encoded "k=v&k2=v2", "" when empty. */
    val paramString: String
        get() = params.entries.joinToString("&") {
            // Values go through toString, and key and value are form-encoded in UTF-8, so a space
            // becomes "+".
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8")
        }
}
