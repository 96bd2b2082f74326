package app.alpha

import api.ApiCallback
import api.ApiRequest
import api.BaseApi
import app.core.AnimationFrame
import app.core.Request
import app.core.ResourceManager
import ashy.earl.common.task.TaskExecutor
import com.dorsazo.player.base.app.AppContext
import com.dorsazo.data.GetRequest
import com.dorsazo.net.DataParser
import com.dorsazo.net.NetCore
import com.dorsazo.net.NetCoreException
import java.io.IOException
import java.net.HttpURLConnection
import json.JsonCodec
import u9.B_2
import u9.G_2
import u9.H_2

abstract class JsonRpcRequest(method: String) : BaseApi(method) {
    companion object {
        /**
         * This stays empty until setBaseUrl is called. Every callApi request posts to it.
         */
        private var baseUrl = ""

        fun setBaseUrl(url: String) {
            baseUrl = url
        }

        private val defaultPolicy = object : AnimationFrame() {
            override fun shouldRetry(request: Request?, t: NetCoreException?): Boolean {
                // Both arguments must be non-null here.
                return isRetryable(request!!, t!!)
            }

            protected fun isRetryable(retryable: Request, e: NetCoreException): Boolean {
                // Types 2 to 4 always retry. Type 5 retries only on HTTP 502 or 500, and type 6
                // only on code 475.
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
        }

        private fun ignoreResult(t: Any?, e: NetCoreException?) {
            // do nothing
        }
    }

    fun makeRequest(
        callback: ApiCallback? = null,
        apiLoop: TaskExecutor = AppContext.apiLoop(),
        policy: ResourceManager = defaultPolicy
    ): ApiRequest {
        // A null callback is swapped for one that discards the result, so ApiRequest always gets a
        // callback.
        val cb = if (callback == null) {
            ApiCallback { t, e ->
                ignoreResult(t, e)
            }
        } else {
            callback
        }
        return ApiRequest(NetCore.instance, this,
            cb,
            policy,
            apiLoop,
            TaskExecutor.current()!!,
            "netcore", "Api")
            .start()
    }

    override fun convertError(e: Throwable): NetCoreException {
        // Any other throwable is wrapped as type 1 with code 0.
        return when (e) {
            is NetCoreException -> e
            else -> NetCoreException(1, 0, "", e, null)
        }
    }

    protected fun callApi(method: String, params: String, parser: DataParser): Any? {
        // params is inserted inside the JSON array unescaped, so it must already be
        // comma-separated JSON values. The id is the current time in milliseconds.
        val requestBody = H_2.c(
            B_2.c("application/json"),
            """
            {"oauth2":{"client_id":"YOUR_CLIENT_ID", "client_secret":"YOUR_CLIENT_SECRET"}, "params":[$params], "id":${System.currentTimeMillis()}, "method":"$method"}""".trimIndent())

        val request = G_2.a_2()
            .j(baseUrl)
            .h(requestBody)
            .b()

        val client = NetCore.instance.httpClient()
        val response = try {
            client.t(request).E()
        } catch (t: IOException) {
            // 发起请求的时候出现输入输出异常（包括请求超时，网络连接出错等），这类异常NetCore库内部会统一转化为NetCoreException.
            // 因此在catch这里我们应当将所有的 IOException 转化为NetCoreException异常再抛
            throw NetCore.toNetCoreException(t)
        } catch (t: Throwable) {
            // 其他错误，例如程序bug等
            throw NetCoreException(1, 8, NetCoreException.codeName(8),
                t, null)
        }
        if (response.j() != 200) {
            // 请求的HTTP状态码不是成功
            val errorContent = response.c()?.V() ?: ""
            // For a non-200 status, the code is the HTTP status and the message is the body, or
            // empty.
            throw NetCoreException(5, response.j(), errorContent, null, errorContent)
        }
        // A null body skips the block and ends in the "Response is empty" error.
        val responseContent = response.c()?.V()

        responseContent?.apply {
            // Jsonrpc协议特征，即携带error字段的返回JSON则相当于异常
            val jsonRpcResponse = try {
                JsonCodec.of(h9.b_2.d).decode(GetRequest.serializer(), this)
            } catch (t: Throwable) {
                // A body that cannot be decoded becomes type 6 with code 0.
                throw NetCoreException(6, 0, t.message ?: "", t, this)
            }
            if (jsonRpcResponse.status == "error") {
                // A status of "error" carries the server's own code and message.
                throw NetCoreException(6, jsonRpcResponse.code, jsonRpcResponse.message, null, responseContent)
            }

            // 此时编解码器里面仍旧可能抛出任何异常，未知的异常。这里要小心处理。
            try {
                return parser.parse(this)
            } catch (t: Throwable) {
                throw NetCoreException(1, 8, t?.message ?: "", t, this)
            }
        }
        // 此时如果我们内部判断服务器没有报错，但是也没返回实际的内容，按服务器返回的jsonrpc格式语义，表面上错误
        // 业务代码调用层再把这个错误转化为自行可理解的错误语义
        throw NetCoreException(6, 0, "Response is empty")
    }
}
