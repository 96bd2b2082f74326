/*
 * Lazily created singleton that binds to KfcService in the kfcdisplay package when it is
 * constructed and forwards content strings with a version to it.
 */
package app.kfc2

import android.os.IBinder
import app.core.BaseService
import com.dorsazo.player.base.app.AppContext

class KfcClient private constructor(): BaseService<KfcAidl>(
    "com.dorsazo.kfcdisplay",
    "com.dorsazo.kfcdisplay.KfcService",
    "kfc",
) {
    init {
        connect(AppContext.instance)
    }

    override fun wrapBinder(binder: IBinder?): KfcAidl {
        return KfcAidl.Stub.asInterface(binder)
    }

    override fun onConnected() {
    }
    
    override fun onStateChanged(state: Int) {
    }

    fun sendContentInfo(contentInfo: String, version: Long): Boolean {
        // Returns true even when not connected, because the null-safe call is then skipped; only a
        // sendContent that throws yields false.
        return try {
            service?.let { it.sendContent(contentInfo, version) }
            true
        } catch (e: Throwable) {
            false
        }
    }

    companion object {
        private val instance = lazy { KfcClient() }
        fun getInstance(): KfcClient {
            return instance.value
        }
    }
}
