package app.cast

import app.download.DownloadTask
import app.download.NetworkLoader
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Downloads a cast:// resource from the cast client that offers it: the path is turned into the
 * client's HTTP address (CastManager.convertCastUrl) and loaded as any network resource. A path
 * whose client is not connected is loaded as given, and fails.
 */
class CastDownloadTask(listener: DownloadTask.Listener) :
    NetworkLoader(listener, NetworkLoader.FACTORY.executor, client) {

    private fun convert(url: String): String = CastManager.getInstance().convertCastUrl(url) ?: url

    override fun doCheckResource(info: RequestInfo) {
        super.doCheckResource(RequestInfo(convert(info.url), info.etag, info.modifyTime, info.oldFileSize,
            info.resumeLoad, info.uris))
    }

    override fun doDownload(path: String, resumeFrom: Long, total: Long) {
        super.doDownload(convert(path), resumeFrom, total)
    }

    companion object {
        private val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
