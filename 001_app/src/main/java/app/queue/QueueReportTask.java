/*
 * Sends one multipart form POST to the stored report url with the fields carried by a DataHelper
 * and returns the response text. QueueManager.requestLogin runs it through makeRequest and
 * receives the text or a NetCoreException in a ResultCallback.
 */
package app.queue;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import app.core.Logger2;
import com.dorsazo.player.base.app.AppContext;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class QueueReportTask extends ApiRequest {

    private DataHelper loginInfo;

    public QueueReportTask(DataHelper loginInfo) {
        super( "QiXinTian");
        this.loginInfo = loginInfo;
    }

    private Request getRequest() {
        // req, appid, ts and sig come from the DataHelper; v is fixed at "2.0" and fmt at "JSON".
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("req", this.loginInfo.getReq())
                .addFormDataPart("appid", this.loginInfo.getAppId())
                .addFormDataPart("v", "2.0")
                .addFormDataPart("ts", String.valueOf(this.loginInfo.getTimestamp()))
                .addFormDataPart("sig", this.loginInfo.getSig())
                .addFormDataPart("fmt", "JSON");
        Request.Builder builder = new Request.Builder().url(QueuePrefs.getReportUrl(AppContext.getContext())).post(body.build());
        return builder.build();
    }

    @Override
    protected String requestApi(NetCore netCore) {
        try {
            // Uses a 30-second timeout. Any value of resp.code() other than 200 becomes a
            // NetCoreException with code 5 carrying the body.
            Response resp = NetCore.getInstance().getOkHttpForTimeout(30 * 1000).newCall( getRequest() ).execute();
            ResponseBody body = resp.body();
            // A missing body is treated as "", so a 200 reply with no body returns "", which
            // requestLogin ignores.
            String respBody = body == null ? "" : body.string();
            if( resp.code() != 200 ) {
                throw new NetCoreException(5, resp.code(), respBody,null, respBody );
            }
            Logger2.debug("QixintianManager","[Qixintian CallNumber]  onResponse : " + respBody );
            return respBody;
        } catch (Throwable t) {
            // Passes any failure through unwrapped, including checked exceptions such as
            // IOException that requestApi does not declare; the RuntimeException return type only
            // lets "throw rethrow(t)" compile.
            throw rethrow(t);
        }
    }

    // 不声明受检异常地原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original Throwable is thrown
        // unchanged.
        throw (T) thrown;
    }

}
