/*
 * Builds the menu status for one template URL. handleResult keeps the pushed menu JSON, and the
 * getProdList() script result arrives through resultCallback. getMenuStatus checks these in order:
 * screen name, stored key, stored data, script result. It then compares the dish list from the
 * script result against the foodName entries in the pushed data, and returns a code with a
 * message.
 */
package app.alrilix;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import app.core.Logger2;

import app.screen2.ScreenClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compares the dishes reported by the template's getProdList() with the pushed menu data.
 */
public class HulalaMenuSource extends CheckSource {
    public HulalaMenuSource() {
        // This URL is the key in CheckManager.sources, so responses must carry exactly this URL to
        // reach this source.
        super("hualalamenu", "https://call/query?style=waitready&caller=hualala", "");
    }

    private final String tag = "HulalaCheckData";
    /**
     * menuKey and menuData are written by handleResult. callbackValue is written only by the
     * script callback.
     */
    private String menuKey = null;
    private String menuData = null;
    private String callbackValue = null;

    /**
     * Receives the JSON text returned by getProdList() and stores it for the next getMenuStatus
     * call.
     */
    ValueCallback resultCallback = (ValueCallback<String>) value -> {
        onJsResult(value);
    };

    /**
     * data is the pushed menu JSON and caller is the script result, a JSON array of dish names.
     * For example, caller ["A","B"] with data {"data":[{"list":[{"menu":[{"foodName":"A"}]}]}]}
     * leaves "B" missing and gives code 1005. A null caller gives 1003. A missing or empty data
     * array or list gives 1002.
     */
    private JSONObject checkMenuStatus(String data, String caller) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        if (caller == null) {
            jsonObject.put("code", 1003);
            jsonObject.put("message", "此模板不支持查询菜品显示的状态");
            return jsonObject;
        }

        JSONObject resultJSONObject = new JSONObject(data);
        JSONArray initialJSONResult = new JSONArray(caller);
        JSONArray arr = resultJSONObject.optJSONArray("data");
        if (arr != null) {
            if (arr.length() == 0) {
                jsonObject.put("code", 1002);
                jsonObject.put("message", "数据异常，推送到模板的菜品数据是空的");
                return jsonObject;
            }
            JSONObject data1 = arr.getJSONObject(0);
            JSONArray arrList = data1.optJSONArray("list");
            if (arrList == null || arrList.length() == 0) {
                jsonObject.put("code", 1002);
                jsonObject.put("message", "数据异常，推送到模板的菜品数据是空的");
                return jsonObject;
            }

            // Only the first list entry is read, and only from the first data element.
            JSONArray menu = arrList.optJSONObject(0).optJSONArray("menu");
            List<String> hulalaMenuList = new ArrayList<>();
            List<String> systemMenuList = new ArrayList<>();
            for (int i = 0; menu != null && i < menu.length(); i++) {
                JSONObject tempObj = menu.getJSONObject(i);
                if (tempObj != null) {
                    hulalaMenuList.add(tempObj.optString("foodName"));
                }
            }
            for (int i = 0; i < initialJSONResult.length(); i++) {
                systemMenuList.add(initialJSONResult.optString(i));
            }
            Log.d("HulalaCheckData", "checkMenu() " + systemMenuList.toString());
            Log.d("HulalaCheckData", "checkMenu() " + hulalaMenuList.toString());

            JSONArray lackData = new JSONArray();

            // Missing names keep the order of the script result. A repeated name is listed once
            // for each time it appears.
            for (String system : systemMenuList) {
                if (!hulalaMenuList.contains(system)) {
                    lackData.put(system);
                }
            }
            if (lackData.length() > 0) {
                jsonObject.put("code", 1005);
                jsonObject.put("message", "此模板目前菜单价格显示有缺失,缺失菜品为:" + lackData.toString());
            } else {
                jsonObject.put("code", 1004);
                jsonObject.put("message", "此模板目前显示正常");
            }
        } else {
            // 数据异常,推送到模板的菜品数据是空的
            jsonObject.put("code", 1002);
            jsonObject.put("message", "数据异常，推送到模板的菜品数据是空的");
        }
        return jsonObject;
    }

    private void onJsResult(String value) {
        Logger2.debug(tag,"[WebViewJsCallBack] value " + value);
        callbackValue = value;
    }

    /**
     * Returns the first failing check as a code and message: 1000, then 1001, 1002 and 1003.
     * Otherwise it returns the comparison result. A JSONException returns null.
     */
    @Override
    public JSONObject getMenuStatus() {
        try {
            JSONObject jsonObject = new JSONObject();
            // When no screen info is available, the screen-name check is skipped.
            if (ScreenClient.getInstance().getScreenInfo() != null && !ScreenClient.getInstance().getScreenInfo().name.contains("menu")) {
                jsonObject.put("code", 1000);
                jsonObject.put("message", "此屏幕没有作为菜单屏，或者屏幕名称中没有关键词:menu");
                return jsonObject;
            }
            if(TextUtils.isEmpty(menuKey)) {
                jsonObject.put("code", 1001);
                jsonObject.put("message", "此模板不是动态菜单模板,可能是静态模板");
                return jsonObject;
            }
            if (TextUtils.isEmpty(menuData)) {
                jsonObject.put("code", 1002);
                jsonObject.put("message", "数据异常，推送到模板的菜品数据是空的");
                return jsonObject;
            }
            // A script result that is the literal text null counts as the template not supporting
            // the query.
            if (TextUtils.isEmpty(callbackValue) || callbackValue == null || TextUtils.equals(callbackValue, "null")) {
                jsonObject.put("code", 1003);
                jsonObject.put("message", "此模板不支持查询菜品显示的状态");
                return jsonObject;
            }
            if (!TextUtils.isEmpty(callbackValue) && callbackValue.length() > 0) {
                JSONObject code = checkMenuStatus(menuData, callbackValue);
                jsonObject = code;
            } else {
                jsonObject.put("code", 1006);
                jsonObject.put("message", "未检测出的异常！");
                return jsonObject;
            }
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ValueCallback getCallback() {
        return resultCallback;
    }

    @Override
    public String getScript() {
        return "javascript:getProdList()";
    }

    /**
     * Stores the URL as menuKey, which getMenuStatus only tests for emptiness.
     */
    @Override
    public void handleResult(String url, String data) {
        menuKey = url;
        menuData = data;
    }


}
