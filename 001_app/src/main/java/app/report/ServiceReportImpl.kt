/*
 * Sends reports to older servers by binding to the server's report service through BaseService.
 * register stores the callback and binds, and unregister nulls it and unbinds. Status changes and
 * disconnects are passed to the callback. submit accepts only a JSON object and wraps it in a
 * one-element array for submitRecord.
 */
package app.report

import android.os.IBinder
import app.core.BaseService
import app.dorsazo.client.DorsazoServerClient
import com.dorsazo.player.base.app.AppContext
import org.json.JSONException
import org.json.JSONObject
import serveripc.IDorsazoService

class ServiceReportImpl : BaseService<IDorsazoService>("com.dorsazo.server",
    "com.dorsazo.report.ReportService", "screen", "ContentValues",
    DorsazoServerClient.SERVER_SIGNATURE), ReportManager.ReportImpl {
    override fun toService(binder: IBinder?): IDorsazoService {
        return IDorsazoService.Stub.asInterface(binder)
    }

    override fun onStatusChanged(oldStatus: Int) {
        // The callback gets true only when the status passed in equals 3, and false otherwise.
        callback?.onConnectionChanged(oldStatus == 3)
    }

    override fun onDisconnected() {
        // A disconnect always reports false, whatever the last status was.
        callback?.onConnectionChanged(false)
    }

    private var callback: ReportManager.ReportCallback? = null

    override fun register(callback: ReportManager.ReportCallback) {
        this.callback = callback
        bind(AppContext.appContext())
    }

    override fun unregister() {
        callback = null
        unbind()
    }

    override fun submit(key: String, content: String, policy: Int): Boolean {
        // The content must parse as a JSON object: "[1]" or plain text throws JSONException, which
        // is printed, and submit returns false. Valid "{...}" is sent as "[{...}]".
        try {
            // check is json
            JSONObject(content)
            // the old service takes a json array of records
            getService()?.submitRecord(key, "[$content]", 0)
            // When getService() returns null the call is skipped, yet true is still returned.
            return true
        } catch (t: JSONException) {
            t.printStackTrace()
        } catch (t: Throwable) {
        }
        return false
    }
}
