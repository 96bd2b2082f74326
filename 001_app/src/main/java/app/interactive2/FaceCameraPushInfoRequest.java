/*
 * Requests face-camera push recommendations from the "GC" service and turns the response into a
 * RecommendInfo. requestApi builds a JSON body from the constructor arguments and adds the state
 * and a fixed limit of 4. The anonymous parser decodes each response object through
 * stayInfoConverter, which reads the user through userInfoConverter and the products through a
 * shared codec. It then stamps the caller's gender and token onto the parsed user. Both converters
 * only decode, and their encode methods return null.
 */
package app.interactive2;

import android.text.TextUtils;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.DataParser.ArrayDataParser;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.RetryPolicy;

import app.json.JsonConverter;
import app.json.JsonUtils;

import app.recommend2.RecommendInfo;
import app.recommend2.RecommendInfo.UserInfo2;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class FaceCameraPushInfoRequest extends ApiRequest {
    private long screenId;
    private String userToken;
    private int gender;
    private String state;
    private int sex;
    private String ageRange;

    public FaceCameraPushInfoRequest(long screenId, String userToken, int gender, String state) {
        super("get_face_camera_push_info");
        this.screenId = screenId;
        this.userToken = userToken;
        this.state = state;
        this.gender = gender;
    }

    @Override
    @SneakyThrows
    protected RecommendInfo requestApi(NetCore netCore) {
        JSONObject params = new JSONObject();
        // A screen id of zero or less is treated as absent, so no screen_id key is sent.
        if (screenId > 0) {
            params.put("screen_id", screenId);
        }
        if (!TextUtils.isEmpty(userToken)) {
            params.put("usertoken", userToken);
        }
        if (sex > 0) {
            params.put("sex", sex);
        }
        if (!TextUtils.isEmpty(ageRange)) {
            params.put("age_range", ageRange);
        }
        params.put("state", this.state);
        // The limit is fixed at 4 and is not taken from the constructor.
        params.put("limit", 4);

        ArrayDataParser<RecommendInfo> dataParser = new ArrayDataParser<RecommendInfo>() {
            @Override
            protected RecommendInfo parse(JSONObject jsonObject) {
                RecommendInfo info = JsonUtils.fromJsonObject(jsonObject, stayInfoConverter);
                // When no user was decoded, for example because stay_user_info was missing, the
                // stamping is skipped. Otherwise the user's trackId receives the gender passed to
                // the constructor.
                if (info.user != null) {
                    info.user.trackId = gender;
                    info.user.userToken = userToken;
                }
                return info;
            }
        };
        RecommendInfo info = netCore.callApi("GC",
                "/dsadm/api/json",
                "get_face_camera_push_info",
                params.toString(),
                dataParser,
                RetryPolicy.DEFAULT);
        return info;
    }

    private static final JsonConverter<RecommendInfo> stayInfoConverter = new JsonConverter<RecommendInfo>() {
        @Override
        public JSONObject encode(RecommendInfo data) {
            return null;
        }

        @Override
        public RecommendInfo fromJson(JSONObject jsonData) {
            return new RecommendInfo(
                    JsonUtils.fromJsonObject(jsonData.optJSONObject("stay_user_info"), userInfoConverter),
                    JsonUtils.fromJsonArray(jsonData.optJSONArray("product_list"), ModelJsonCodecs.productInfoCodec)
            );
        }
    };

    private static final JsonConverter<UserInfo2> userInfoConverter = new JsonConverter<UserInfo2>() {
        @Override
        public JSONObject encode(UserInfo2 data) {
            return null;
        }

        @Override
        public UserInfo2 fromJson(JSONObject jsonData) {
            // An empty or missing name falls back to the generic greeting meaning "dear member".
            String name = jsonData.optString("name");
            if (TextUtils.isEmpty(name)) {
                name = "亲爱的会员";
            }
            // Only sex 2 maps to the female honorific "女士". Any other value, including a missing
            // key (optInt gives 0), maps to the male "男士".
            UserInfo2 userInfo = new UserInfo2(
                    null,
                    null,
                    jsonData.optString("icon_url"),
                    name,
                    jsonData.optInt("sex") == 2 ? "女士" : "男士",
                    0
            );
            return userInfo;
        }
    };
}
