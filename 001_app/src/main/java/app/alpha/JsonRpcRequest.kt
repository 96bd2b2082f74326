/*
 * Base for JSON-RPC API calls: subclasses call callApi to POST a JSON-RPC envelope to a shared
 * base URL and parse the reply, and makeRequest runs the request through the ApiRequest machinery
 * under a retry rule. Every failure inside callApi is raised as a NetCoreException. Its type
 * separates I/O errors, HTTP status errors, JSON-RPC or decode errors and local failures, and the
 * companion's retry rule uses that type and code to decide whether to try again. setBaseUrl has to
 * run before any request, because the URL is empty until then.
 */
package app.alpha

import app.json.JsonCodec
import app.net.ResultCallback
import ashy.earl.common.task.Task
import ashy.earl.common.task.TaskExecutor
import com.dorsazo.data.ApiResponse
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.DataParser
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import com.dorsazo.net.RequestPolicy
import com.dorsazo.net.RetryPolicy
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

abstract class JsonRpcRequest<T>(method: String) : ApiRequest<T>(method) {
    companion object {
        /**
         * Shared by every subclass and every request; it stays empty until setBaseUrl runs.
         */
        private var baseUrl = ""

        fun setBaseUrl(url: String) {
            baseUrl = url
        }

        /**
         * Types 5 and 6 match what callApi throws for non-200 HTTP responses and for JSON-RPC or
         * decode errors. Of those, only HTTP 502 or 500 and JSON-RPC code 475 are retried. Types
         * 2, 3 and 4 are always retried, and any other type, including 1, never is.
         */
        private val defaultPolicy = RequestPolicy.withRetryRule(object : RetryPolicy {
            override fun shouldRetry(t: NetCoreException): Boolean {
                return isRetryable(t)
            }

            fun isRetryable(e: NetCoreException): Boolean {
                return when (e.type) {
                    2,
                    3,
                    4 -> true
                    5 -> when (e.code) {
                        HttpURLConnection.HTTP_BAD_GATEWAY,
                        HttpURLConnection.HTTP_INTERNAL_ERROR -> true
                        else -> false
                    }
                    6 -> when (e.code) {
                        475 -> true
                        else -> false
                    }

                    else -> false
                }
            }
        })

        private fun ignoreResult(t: Any?, e: NetCoreException?) {
            // do nothing
        }

        /** The request run on the api loop under this class's retry rule; the answer comes back on the caller's loop. */
        @JvmStatic
        fun <T> makeRequestDefaults(request: JsonRpcRequest<T>, callback: (T?, NetCoreException?) -> Unit): Task {
            return request.makeRequest(callback)
        }
    }

    fun makeRequest(
        callback: ((T?, NetCoreException?) -> Unit)? = null,
        policy: RequestPolicy = defaultPolicy
    ): Task {
        // A null callback is replaced with a no-op, so the inner call always gets a callback.
        val cb = callback ?: { t, e -> ignoreResult(t, e) }
        // TaskExecutor.current() must be non-null, so this has to be called from a thread that has
        // a current executor, or the !! throws.
        return makeRequest(ResultCallback<T, NetCoreException> { t, e -> cb(t, e) },
            TaskExecutor.current()!!,
            policy)
    }

    /**
     * Any error that is not already a NetCoreException is wrapped as type 1 with code 0, with the
     * original kept as the cause.
     */
    fun convertError(e: Throwable): NetCoreException {
        return when (e) {
            is NetCoreException -> e
            else -> NetCoreException(1, 0, "", e, null)
        }
    }

    /**
     * params is spliced raw between the array brackets, so it must already be JSON text; for
     * example, 1, "a" becomes [1, "a"]. The id is the current time in milliseconds.
     */
    protected fun callApi(method: String, params: String, parser: DataParser<*>): Any? {
        val requestBody = RequestBody.create(
            MediaType.parse("application/json"),
            """
            {"oauth2":{"client_id":"YOUR_CLIENT_ID", "client_secret":"YOUR_CLIENT_SECRET"}, "params":[$params], "id":${System.currentTimeMillis()}, "method":"$method"}""".trimIndent())

        val request = Request.Builder()
            .url(baseUrl)
            .post(requestBody)
            .build()

        val client = NetCore.instance.getOkHttpForTimeout()
        val response = try {
            client.newCall(request).execute()
        } catch (t: IOException) {
            // 发起请求的时候出现输入输出异常（包括请求超时，网络连接出错等），这类异常NetCore库内部会统一转化为NetCoreException.
            // 因此在catch这里我们应当将所有的 IOException 转化为NetCoreException异常再抛
            throw NetCore.toNetError(t)
        } catch (t: Throwable) {
            // 其他错误，例如程序bug等
            throw NetCoreException(1, 8, NetCoreException.codeName(8),
                t, null)
        }
        // A non-200 status becomes type 5 carrying the status code, which the retry rule checks
        // for 502 and 500.
        if (response.code() != 200) {
            // 请求的HTTP状态码不是成功
            val errorContent = response.body()?.string() ?: ""
            throw NetCoreException(5, response.code(), errorContent, null, errorContent)
        }
        val responseContent = response.body()?.string()

        // A null body skips this block and falls through to the type 6 "Response is empty" error
        // below.
        responseContent?.apply {
            // Jsonrpc协议特征，即携带error字段的返回JSON则相当于异常
            val jsonRpcResponse = try {
                // Unknown keys are ignored, so extra fields in the reply do not make decoding
                // fail.
                JsonCodec.create(Json { ignoreUnknownKeys = true }).decode(ApiResponse.serializer(), this)
            } catch (t: Throwable) {
                throw NetCoreException(6, 0, t.message ?: "", t, this)
            }
            if (jsonRpcResponse.status == "error") {
                throw NetCoreException(6, jsonRpcResponse.code, jsonRpcResponse.message, null, responseContent)
            }

            // 此时编解码器里面仍旧可能抛出任何异常，未知的异常。这里要小心处理。
            try {
                // Only a reply whose status is not "error" reaches the subclass's parser, and a
                // parser failure is raised as type 1 with code 8.
                return parser.parse(this)
            } catch (t: Throwable) {
                throw NetCoreException(1, 8, t.message ?: "", t, this)
            }
        }
        // 此时如果我们内部判断服务器没有报错，但是也没返回实际的内容，按服务器返回的jsonrpc格式语义，表面上错误
        // 业务代码调用层再把这个错误转化为自行可理解的错误语义
        throw NetCoreException(6, 0, "Response is empty")
    }
}
