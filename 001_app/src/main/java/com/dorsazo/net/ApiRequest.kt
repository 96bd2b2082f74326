package com.dorsazo.net

import app.net.ResultCallback
import ashy.earl.common.task.Task
import ashy.earl.common.task.TaskExecutor
import com.dorsazo.player.base.app.AppContext
import ipc.IpcResultSink

/**
 * One call of the backend api (its method named for logs and blocking): requestApi runs on the
 * api loop with the net core, failed calls are tried again as the policy says, and the result or
 * the error is handed to the callback on the executor given (by default the caller's). The task
 * returned cancels the call: a cancelled call gives no answer and is not tried again.
 */
abstract class ApiRequest<T>(val method: String) {

    @Throws(NetCoreException::class)
    protected abstract fun requestApi(netCore: NetCore): T

    @JvmOverloads
    fun makeRequest(
        callback: ResultCallback<in T, in NetCoreException>,
        executor: TaskExecutor = callerExecutor(),
        config: RequestPolicy = RequestPolicy.defaultPolicy()
    ): Task {
        return start(executor, config) { result, error -> callback.onResult(result, error) }
    }

    /** The answer set on the task (setResult(result, error)) and the task posted. */
    @JvmOverloads
    fun makeRequest(
        callback: Task,
        executor: TaskExecutor = callerExecutor(),
        config: RequestPolicy = RequestPolicy.defaultPolicy()
    ): Task {
        return start(executor, config) { result, error ->
            @Suppress("UNCHECKED_CAST")
            if (callback is IpcResultSink<*, *, *>) {
                (callback as IpcResultSink<Any?, Any?, *>).setResult(result, error)
            }
            callback.run()
        }
    }

    private fun start(executor: TaskExecutor, config: RequestPolicy,
                      deliver: (T?, NetCoreException?) -> Unit): Task {
        val call = Call(executor, config, deliver)
        AppContext.apiLoop().postTask(call)
        return call
    }

    private inner class Call(
        private val executor: TaskExecutor,
        private val config: RequestPolicy,
        private val deliver: (T?, NetCoreException?) -> Unit
    ) : Task() {
        private var attempt = 0

        override fun run() {
            val netCore = NetCore.getInstance()
            var result: T? = null
            var error: NetCoreException? = null
            netCore.setBlockHandler(config.blockHandler)
            try {
                result = requestApi(netCore)
            } catch (e: NetCoreException) {
                error = e
            } catch (e: Throwable) {
                error = NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.ERR_IMPL_BUG,
                        "$method: ${e.message}", e)
            } finally {
                netCore.setBlockHandler(null)
            }
            if (isCanceled) {
                return
            }
            if (error != null && config.shouldRetry(attempt, error)) {
                attempt++
                AppContext.apiLoop().postTaskDelayed(this, config.retryDelayMs)
                return
            }
            val answer = result
            val failure = error
            executor.postTask(object : Task() {
                override fun run() {
                    if (!this@Call.isCanceled) {
                        deliver(answer, failure)
                    }
                }
            })
        }

        override fun toString(): String = "ApiRequest[$method]"
    }

    companion object {
        @JvmStatic
        val NO_RETRY: RequestPolicy = RequestPolicy.noRetry()

        @JvmStatic
        val defaultPolicy: RequestPolicy = RequestPolicy.defaultPolicy()

        @JvmStatic
        fun directConfig(): RequestPolicy = RequestPolicy.direct()

        @JvmStatic
        fun <T> makeRequest(request: ApiRequest<T>, callback: ResultCallback<in T, in NetCoreException>): Task {
            return request.makeRequest(callback)
        }

        private fun callerExecutor(): TaskExecutor = TaskExecutor.current() ?: AppContext.mainExecutor()
    }
}

/** makeRequest with a Kotlin function as the callback. */
fun <T> ApiRequest<T>.makeRequest(
    callback: (T?, NetCoreException?) -> Unit,
    executor: TaskExecutor = TaskExecutor.current() ?: AppContext.mainExecutor(),
    config: RequestPolicy = RequestPolicy.defaultPolicy()
): Task {
    return makeRequest(ResultCallback<T, NetCoreException> { result, error -> callback(result, error) }, executor, config)
}
