package app.screen2

import android.os.IBinder
import android.os.ParcelFileDescriptor
import app.dorsazo.client.DorsazoServerClient
import app.dorsazo.client.ServiceModule
import app.dorsazo.ipc.IDorsazoService

/**
 * The screen data of the server app's "screen" module (servers with modules).
 */
class IpcScreenImpl : ServiceModule<IScreenModule>("screen"), ScreenClient.ScreenImpl {
    private var adapter: ScreenModuleAdapter? = null

    override fun asInterface(binder: IBinder): IScreenModule {
        return IScreenModule.Stub.asInterface(binder)
    }

    override fun onModuleBound(module: IScreenModule) {
        adapter?.attach(module)
    }

    override fun onServiceChanged(service: IDorsazoService?) {
    }

    override fun setListener(implListener: ScreenClient.ScreenListener) {
        adapter = ScreenModuleAdapter(implListener)
        DorsazoServerClient.getInstance().registerModule(this)
    }

    override fun openFile(resId: String): ParcelFileDescriptor? {
        return module?.openFile(resId)
    }

    override fun release() {
        adapter = null
        DorsazoServerClient.getInstance().unregisterModule(this)
    }
}
