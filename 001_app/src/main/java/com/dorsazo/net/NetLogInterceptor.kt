package com.dorsazo.net

import android.util.Log
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import java.io.IOException

/**
 * Logs the api calls under the tag "netcore": the request and response lines (BASIC), their
 * headers too (HEADERS), and text bodies too (BODY). Multipart parts marked through withLogging(part,
 * false) (file uploads) keep their body out of the log.
 */
class NetLogInterceptor : Interceptor {
    enum class Level { NONE, BASIC, HEADERS, BODY }

    @Volatile
    private var level = Level.NONE

    fun setLevel(level: Level) {
        this.level = level
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val level = this.level
        val request = chain.request()
        if (level == Level.NONE) {
            return chain.proceed(request)
        }
        val body = request.body()
        log("--> ${request.method()} ${request.url()}")
        if (level >= Level.HEADERS) {
            log(request.headers().toString())
        }
        if (level == Level.BODY && body != null && isLoggable(body)) {
            val buffer = Buffer()
            body.writeTo(buffer)
            log(buffer.readUtf8())
        }
        val start = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            log("<-- HTTP FAILED: $e")
            throw e
        }
        val tookMs = (System.nanoTime() - start) / 1000000
        log("<-- ${response.code()} ${response.message()} ${response.request().url()} (${tookMs}ms)")
        if (level >= Level.HEADERS) {
            log(response.headers().toString())
        }
        if (level == Level.BODY) {
            val text = response.peekBody(MAX_BODY_LOG).string()
            log(text)
        }
        return response
    }

    private fun isLoggable(body: RequestBody): Boolean {
        if (body is NoLogBody) {
            return false
        }
        if (body is MultipartBody) {
            return body.parts().none { it.body() is NoLogBody }
        }
        return true
    }

    private fun log(msg: String) {
        Log.d("netcore", msg)
    }

    /** A request body whose content stays out of the log. */
    private class NoLogBody(private val body: RequestBody) : RequestBody() {
        override fun contentType(): MediaType? = body.contentType()
        override fun contentLength(): Long = body.contentLength()
        override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
    }

    companion object {
        private const val MAX_BODY_LOG = 64 * 1024L

        /** The part itself when logging is on, else the same part whose body is kept out of the log. */
        @JvmStatic
        fun withLogging(part: MultipartBody.Part, logging: Boolean): MultipartBody.Part {
            if (logging) {
                return part
            }
            return MultipartBody.Part.create(part.headers(), NoLogBody(part.body()))
        }
    }
}
