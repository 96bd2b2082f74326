package app.screen.net;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.net.RetryPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the backend the play state ("start" or "stop") the screen has taken after a control
 * message or a screen change. The answer is the state acknowledged.
 */
public class AckCommand extends ApiRequest<String> {
    private final String screenKey;
    private final String state;

    public AckCommand(String screenKey, String state) {
        super("ack_ds_screen_cmd");
        this.screenKey = screenKey;
        this.state = state;
    }

    @Override
    protected String requestApi(NetCore netCore) throws NetCoreException {
        JSONObject params = new JSONObject();
        try {
            params.put("screen_key", screenKey);
            params.put("cmd", state);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        netCore.callApi("GC", "/geo/api_digital_signage/json", getMethod(), params.toString(),
                respText -> respText, RetryPolicy.DEFAULT);
        return state;
    }
}
