package app.audio

import ashy.earl.common.task.Task
import ashy.earl.common.task.TaskExecutor
import com.dorsazo.net.NetCore
import com.dorsazo.player.base.app.AppContext
import com.dorsazo.net.NetCoreException
import com.dorsazo.net.RequestPolicy
import com.dorsazo.net.makeRequest
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.IOException

/**
 * A call of a speaker's HTTP api: the method is POSTed to http://<speaker ip>/<method> with the
 * parameters as a JSON object, and the JSON answer is decoded. It runs on the api loop like the
 * backend's requests (com.dorsazo.net.ApiRequest), retried as the policy says, and the callback
 * gets the result or the error on the executor given.
 */
abstract class ApiRequest<T>(private val speaker: SpeakerConnection, private val method: String, private val failed: T) {

    @Throws(NetCoreException::class)
    protected abstract fun requestApi(engine: NetCore): T

    @Throws(NetCoreException::class)
    protected fun <R> call(client: OkHttpClient, params: Map<String, Any>, serializer: KSerializer<R>): R {
        val body = RequestBody.create(JSON, JSONObject(params).toString())
        val request = Request.Builder().url("http://${speaker.ip}/$method").post(body).build()
        val text = try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw NetCoreException(NetCoreException.TYPE_HTTP, response.code(), "$method: http ${response.code()}")
                }
                response.body()?.string() ?: ""
            }
        } catch (e: NetCoreException) {
            throw e
        } catch (e: IOException) {
            throw NetCoreException(NetCoreException.TYPE_NETWORK, 0, "$method: ${e.message}", e)
        }
        try {
            return json.decodeFromString(serializer, text)
        } catch (e: Exception) {
            throw NetCoreException(NetCoreException.TYPE_SERVER, 0, "$method: bad answer: $text", e)
        }
    }

    /** The callback's result is the method's answer, or the request's failed value with the error. */
    fun makeRequest(
        callback: (T, NetCoreException?) -> Unit,
        executor: TaskExecutor = TaskExecutor.current() ?: AppContext.mainExecutor(),
        config: RequestPolicy = RequestPolicy.defaultPolicy()
    ): Task {
        val request = object : com.dorsazo.net.ApiRequest<T>("speaker.$method") {
            override fun requestApi(netCore: NetCore): T = this@ApiRequest.requestApi(netCore)
        }
        return request.makeRequest({ result, error -> callback(result ?: failed, error) }, executor, config)
    }

    companion object {
        private val JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")
        private val json = Json { ignoreUnknownKeys = true }
    }
}
