/*
 * Builds one OkHttp client and sends asynchronous GET and POST calls through it, passing results
 * to a ResponseCallback. init must run before any request: it sets the lateinit client with a disk
 * cache when the cache directory is writable, an AuthInterceptor and an optional network
 * interceptor. Each request method runs its url through buildUrl and enqueues the call. Failures
 * while building or enqueueing, including a null url or a client not yet initialised, go straight
 * to handler.onFailure.
 */
package com.obdario.common.api

import android.content.Context
import android.text.TextUtils
import com.core.app.util.JournalChecker
import com.obdario.common.ui.DeviceUtil
import com.obdario.common.ui.Logger
import com.obdario.common.userprefs.UserPrefs
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class HttpClient {
    private lateinit var okHttpClient: OkHttpClient

    @JvmOverloads
    fun init(context: Context, interceptor: Interceptor? = null) {
        // Falls back to a "cache" folder under filesDir when cacheDir is null.
        val cacheDir = context.cacheDir ?: File(context.filesDir, "cache")

        val cache =
            if (JournalChecker.isWritable(cacheDir)) {
                // 10 * 1024 * 1024 * 2 gives a 20,971,520-byte (20 MiB) cache limit.
                Cache(cacheDir, (10 * 1024 * 1024 * 2).toLong())
            } else {
                null
            }

        val builder =
            OkHttpClient.Builder()
                .cache(cache)
                .addInterceptor(AuthInterceptor(context))
                .connectTimeout((20 * 1000).toLong(), TimeUnit.MILLISECONDS)

        // As a network interceptor it runs after the cache and only on calls that reach the
        // network, unlike AuthInterceptor.
        interceptor?.let { builder.addNetworkInterceptor(it) }

        okHttpClient = builder.build()
    }

    fun get(url: String, params: RequestParams?, handler: ResponseCallback) {
        try {
            val urlString = buildUrl(true, url, params)
            val request = Request.Builder().url(urlString!!).build()
            okHttpClient.newCall(request).enqueue(handler)
        } catch (e: Exception) {
            // A local failure is reported as 404 with no headers and an empty body.
            handler.onFailure(404, emptyArray<ApiHeader>(), ByteArray(0), RuntimeException(e.message))
        }
    }

    fun getWithCacheControl(url: String, params: RequestParams?, handler: ResponseCallback) {
        try {
            val urlString = buildUrl(true, url, params)
            // FORCE_NETWORK skips the cache, so the response always comes from the server.
            val request =
                Request.Builder().url(urlString!!).cacheControl(CacheControl.FORCE_NETWORK).build()
            okHttpClient.newCall(request).enqueue(handler)
        } catch (e: Exception) {
            handler.onFailure(404, emptyArray<ApiHeader>(), ByteArray(0), RuntimeException(e.message))
        }
    }

    fun post(url: String, params: RequestParams?, body: RequestBody, handler: ResponseCallback) {
        try {
            val urlString = buildUrl(true, url, params)
            val request = Request.Builder().url(urlString!!).post(body).build()
            okHttpClient.newCall(request).enqueue(handler)
        } catch (e: Exception) {
            // POST reports a local failure as 400, not 404.
            handler.onFailure(400, emptyArray<ApiHeader>(), ByteArray(0), RuntimeException(e.message))
        }
    }

    // Appends the trimmed query string to the url, using "&" if it already has a query.
    fun buildUrl(encode: Boolean, url: String?, params: RequestParams?): String? {
        if (url == null) return null
        var resultUrl = if (encode) url.replace(" ", "%20") else url

        if (params != null) {
            val paramString = params.paramString
            val paramsStr = paramString.trim { it <= ' ' }
            // Example: url "a b?x=1" with params " y=2 " gives "a%20b?x=1&y=2"; params that trim
            // to "" or "?" leave the url unchanged.
            if ("" != paramsStr && "?" != paramsStr) {
                resultUrl += (if (resultUrl.contains("?")) "&" else "?") + paramsStr
            }
        }
        return resultUrl
    }

    /**
     * header() replaces any value already on the request, so these headers overwrite the caller's.
     */
    private class AuthInterceptor(private val context: Context?) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val originRequest = chain.request()
            val builder = originRequest.newBuilder()
            builder
                .header("User-Agent", "Yome")
                .header("local-time", java.lang.Long.toString(System.currentTimeMillis()))

            val timezone = DeviceUtil.getTimeZone()
            if (!TextUtils.isEmpty(timezone)) {
                builder.header("timezone", timezone)
            }

            context?.let {
                val sid = UserPrefs.getServerToken(it)
                // X-Token is sent only when a context exists and the stored token is non-empty.
                if (!TextUtils.isEmpty(sid)) {
                    builder.header("X-Token", sid)
                }
            }

            val request = builder.build()
            val response = chain.proceed(request)
            if (response.code() == 200) {
                Logger.log("response...")
            }
            return response
        }
    }

    /**
     * The JVM creates shared once, on first use of the holder, but callers must still call init on
     * it.
     */
    private object SingletonHolder {
        private val shared = HttpClient()

        fun getInstance() = shared
    }

    companion object {
        fun getLazyInstance(): HttpClient = SingletonHolder.getInstance()
    }
}
