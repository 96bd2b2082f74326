package app.screen2

import android.os.IBinder
import android.os.ParcelFileDescriptor
import app.core.BaseService
import app.dorsazo.client.DorsazoServerClient
import com.dorsazo.player.base.app.AppContext

/**
 * The screen data of the old server app's screen service (servers before modules).
 */
class ServiceScreenImpl : BaseService<IScreenModule>(
    "com.dorsazo.server",
    "com.dorsazo.server.screen.ScreenService",
    "screen",
    "OldScreenImpl",
    DorsazoServerClient.SERVER_SIGNATURE,
), ScreenClient.ScreenImpl {
    private var adapter: ScreenModuleAdapter? = null

    override fun toService(binder: IBinder): IScreenModule {
        val service = IScreenModule.Stub.asInterface(binder)
        adapter?.attach(service)
        return service
    }

    override fun setListener(implListener: ScreenClient.ScreenListener) {
        adapter = ScreenModuleAdapter(implListener)
        connect(AppContext.context())
    }

    override fun openFile(resId: String): ParcelFileDescriptor? {
        return service?.openFile(resId)
    }

    override fun release() {
        adapter = null
        disconnect()
    }
}
