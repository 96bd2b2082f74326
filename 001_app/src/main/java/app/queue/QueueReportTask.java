package app.queue;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import app.core.Logger2;

import u9.C_2;
import u9.G_2;
import u9.I_2;
import u9.J_2;

/**
 * Fetches the queue report by posting signed form fields built from the login info, and returns
 * the response body as text.
 */
public class QueueReportTask extends ApiRequest {

    private DataHelper loginInfo;

    public QueueReportTask(DataHelper loginInfo) {
        super( "QiXinTian");
        this.loginInfo = loginInfo;
    }

    private G_2 getRequest() {
        C_2.a_2 body = new C_2.a_2().d(C_2.j)
                .a("req", this.loginInfo.getReq())
                .a("appid", this.loginInfo.getAppId())
                .a("v", "2.0")
                .a("ts", String.valueOf(this.loginInfo.getTimestamp()))
                .a("sig", this.loginInfo.getSig())
                .a("fmt", "JSON");
        String temp = "https://api.acewill.net/queue/showqueuereport";
        G_2.a_2 builder = new G_2.a_2().j(temp).h(body.c());
        return builder.b();
    }

    @Override
    protected String requestApi(NetCore netCore) {
        try {
            // Uses a 30-second timeout. Any value of resp.j() other than 200 becomes a
            // NetCoreException with code 5 carrying the body.
            I_2 resp = NetCore.getInstance2().getOkHttpForTimeout(30 * 1000).t( getRequest() ).E();
            J_2 temp = resp.c();
            String respBody = temp == null ? "" : temp.V();
            if( resp.j() != 200 ) {
                throw new NetCoreException(5, resp.j(), respBody,null, respBody );
            }
            Logger2.debug("QixintianManager","[Qixintian CallNumber]  onResponse : " + respBody );
            return respBody;
        } catch (Throwable t) {
            // rethrow never returns; the throw is only there for the compiler.
            throw rethrow(t);
        }
    }

    // 不声明受检异常地原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
