/*
 * Keeps cached JSON snapshots of screen, shop, config, network, device and layout information and
 * serves them through queryData. ScreenClient and NetworkMonitor callbacks, plus
 * updateTorralixInfo, rebuild a snapshot. Under the instance lock, each rebuild compares the new
 * snapshot with the cached one using objectEquals. Only when it differs does the rebuild replace
 * the cache and call notifyChanged with {"items":[name]}. Because queryData reads the same fields
 * under that lock, a reader never sees a snapshot while it is being swapped.
 */
package app.data;

import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import app.core.Logger2;
import app.core.NetworkMonitor;

import app.util2.NetworkUtils;

import app.screen2.ConfigObserver;
import app.screen2.ScreenClient;
import app.screen2.ScreenInfoSourceListener;

import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.ResponseStatus;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.player.base.app.AppContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenDataSource extends DataSource {
    /**
     * The ScreenClient singleton. It supplies the fetch state, ScreenInfo and ConfigInfo read
     * below.
     */
    private final ScreenClient infoManager;
    /**
     * The cached snapshots. Each stays null until its first successful update, and queryData
     * leaves a null one out of its response.
     */
    private JSONObject configInfoJson;
    private JSONObject deviceInfoJson;
    private JSONObject torralixInfoJson;
    private JSONObject locationInfoJson;
    private JSONObject networkInfoJson;
    private JSONObject screenInfoJson, shopInfoJson;

    public ScreenDataSource() {
        super("screen");
        infoManager = ScreenClient.getInstance();
        // The listeners are registered before the first fills. The base listener is still null
        // during construction, so these initial updates change the cache but notify no one.
        infoManager.addScreenListener(new ScreenInfoSourceListener() {
            @Override
            public void onFetchStateChanged(ResponseStatus state) {
                refreshScreen(ScreenDataSource.this);
            }

            @Override
            public void onOnOffsChanged(List onOffs) {
            }

            @Override
            public void onScreenInfoChanged(ScreenInfo screenInfo, String oldSchedule) {
                // The old schedule is not used, and any screen change rebuilds both the screen and
                // shop snapshots.
                refreshScreen(ScreenDataSource.this);
            }
        });
        infoManager.addConfigListener(new ConfigObserver() {
            @Override
            public void onConfigChanged(ConfigInfo config) {
                // Screen info is rebuilt as well, because the shop snapshot takes its storeCode
                // from the config's "shop_info" entry.
                refreshConfig(ScreenDataSource.this);
                refreshScreen(ScreenDataSource.this);
            }

            @Override
            public void onConfigExtraInfo(String key, String json) {
            }
        });
        NetworkMonitor.getInstance().addListener((connected, type, ip) -> {
            onNetworkChanged(connected, type, ip);
        });
        updateScreenInfo();
        updateConfigInfo();
        updateNetworkInfo();
        updateDeviceInfo();
    }

    static void refreshConfig(ScreenDataSource screen) {
        screen.updateConfigInfo();
    }

    static void refreshScreen(ScreenDataSource screen) {
        screen.updateScreenInfo();
    }

    /**
     * Copies every config key/value into a new object and does nothing when no config exists yet.
     * Notification happens after the lock is released.
     */
    private void updateConfigInfo() {
        ConfigInfo config = this.infoManager.getConfigInfo();
        if (config == null) {
            return;
        }
        JSONObject config2 = new JSONObject();
        try {
            for (String key : config.configs.keySet()) {
                config2.put(key, config.configs.get(key));
            }
        } catch (JSONException ignored) {
        }
        JSONArray items = new JSONArray();
        synchronized (this) {
            // The swap and the item name are recorded under the lock, but notifyChanged runs
            // outside it.
            if (!objectEquals(config2, this.configInfoJson)) {
                this.configInfoJson = config2;
                items.put("configInfo");
            }
        }
        if (items.length() > 0) {
            try {
                notifyChanged(new JSONObject().put("items", items));
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Reads the default display size, build fields and the persist.sys.hasbattery property, with a
     * default of 0. Unlike the config and network updates, this one notifies while still holding
     * the lock.
     */
    private void updateDeviceInfo() {
        JSONObject device = new JSONObject();
        try {
            Display window = ((WindowManager) AppContext.getContext().getSystemService("window")).getDefaultDisplay();
            device.put("model", Build.MODEL);
            device.put("screenWidth", window.getWidth());
            device.put("screenHeight", window.getHeight());
            device.put("playerVersion", AppContext.getAppKey());
            device.put("system", "Android/" + Build.VERSION.RELEASE);
            device.put("romVersion", Build.VERSION.INCREMENTAL);
            device.put("hasBattery", SystemProperties.getInt("persist.sys.hasbattery", 0));
            synchronized (this) {
                if (!objectEquals(device, this.deviceInfoJson)) {
                    this.deviceInfoJson = device;
                    notifyChanged(new JSONObject().put("items", new JSONArray().put("deviceInfo")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when there is no config, when "shop_info" is empty, or when it isn't valid JSON.
     * Otherwise it returns the "storecode" field, or "" if that field is missing.
     */
    private String getStoreCode() {
        try {
            ConfigInfo config = this.infoManager.getConfigInfo();
            if (config == null) {
                return "";
            }
            String info = config.configs.get("shop_info");
            if (TextUtils.isEmpty(info)) {
                return "";
            }
            JSONObject obj = new JSONObject(info);
            String storeCode = obj.optString("storecode", "");
            Logger2.debug("TAG", "getStoreCode = " + storeCode);
            return storeCode;
        } catch (JSONException ignored) {
            return "";
        }
    }

    /**
     * The callback's arguments are ignored, and the link info is read again from NetworkUtils.
     */
    private void onNetworkChanged(boolean hasNet, String netType, String ip) {
        updateNetworkInfo();
    }

    /**
     * The snapshot holds only "type" and "ip", so a change to either one triggers a notification.
     */
    private void updateNetworkInfo() {
        NetworkUtils.LinkInfo networkInfo = NetworkUtils.currentLinkInfo(AppContext.getContext());
        JSONObject network = new JSONObject();
        try {
            network.put("type", networkInfo.getNetworkType()).put("ip", networkInfo.getIp());
        } catch (JSONException ignored) {
        }
        JSONArray items = new JSONArray();
        synchronized (this) {
            if (!objectEquals(network, this.networkInfoJson)) {
                this.networkInfoJson = network;
                items.put("networkInfo");
            }
        }
        if (items.length() > 0) {
            try {
                notifyChanged(new JSONObject().put("items", items));
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Does nothing unless the fetch status is "ok" and a ScreenInfo exists, so the cached screen
     * and shop data keep their last good values.
     */
    private void updateScreenInfo() {
        if (!"ok".equals(this.infoManager.getFetchState().status)) {
            return;
        }
        ScreenInfo screenInfo = this.infoManager.getScreenInfo();
        if (screenInfo == null) {
            return;
        }
        JSONObject screen = new JSONObject();
        JSONObject shop = new JSONObject();
        try {
            String env = screenInfo.envToken;
            // Keeps only the part before the first '-', so an envToken of "prod-abc" becomes
            // "prod".
            if (env.contains("-")) {
                env = env.split("-")[0];
            }
            screen.put("id", screenInfo.id).put("key", screenInfo.key).put("name", screenInfo.name).put("uid", screenInfo.uid).put("did", screenInfo.did).put("supportRotate", screenInfo.supportRotate).put("orientation", ScreenInfo.orientationToString(screenInfo.orientation)).put("bindUid", screenInfo.bindUid).put("env", env);
            shop.put("shopId", screenInfo.shopId).put("shopName", screenInfo.shopName).put("storeCode", getStoreCode());
            JSONArray items = new JSONArray();
            // Screen and shop are compared separately, so one notification can list one or both
            // names.
            synchronized (this) {
                if (!objectEquals(screen, this.screenInfoJson)) {
                    this.screenInfoJson = screen;
                    items.put("screenInfo");
                }
                if (!objectEquals(shop, this.shopInfoJson)) {
                    this.shopInfoJson = shop;
                    items.put("shopInfo");
                }
            }
            if (items.length() > 0) {
                notifyChanged(new JSONObject().put("items", items));
            }
        } catch (JSONException ignored) {
        }
    }

    @Override // app.data.DataSource
    protected JSONArray queryState(Uri path) {
        return null;
    }

    @Override // app.data.DataSource
    protected JSONArray queryData(Uri path) {
        List itemNames = Collections.emptyList();
        // An opaque URI, or one with no "item" query parameter or an empty one, returns every
        // snapshot.
        boolean all = path.isOpaque();
        if (!all) {
            String items = path.getQueryParameter("item");
            if (items == null || items.isEmpty()) {
                all = true;
            } else {
                // Names are split on ',' only, so with ?item=screenInfo,configInfo the returned
                // snapshots are those two. A space after the comma would leave " configInfo",
                // which matches nothing.
                itemNames = Arrays.asList(items.split(","));
            }
        }
        JSONObject resp = new JSONObject();
        try {
            resp.put("version", 1);
            // Reading under the instance lock gives a consistent view of all the snapshots in one
            // response.
            synchronized (this) {
            if (all || itemNames.contains("screenInfo")) {
                resp.put("screenInfo", this.screenInfoJson);
            }
            if (all || itemNames.contains("shopInfo")) {
                resp.put("shopInfo", this.shopInfoJson);
            }
            if (all || itemNames.contains("networkInfo")) {
                resp.put("networkInfo", this.networkInfoJson);
            }
            if (all || itemNames.contains("locationInfo")) {
                resp.put("locationInfo", this.locationInfoJson);
            }
            if (all || itemNames.contains("deviceInfo")) {
                resp.put("deviceInfo", this.deviceInfoJson);
            }
            if (all || itemNames.contains("configInfo")) {
                resp.put("configInfo", this.configInfoJson);
            }
            if (all || itemNames.contains("torralixInfo")) {
                resp.put("torralixInfo", this.torralixInfoJson);
            }
            }
            // The single response object, marked version 1, is wrapped in a one-element array to
            // fit the base class's JSONArray contract.
            return new JSONArray().put(resp);
        } catch (JSONException e) {
            return null;
        }
    }
    
    /**
     * The array is stored under "layouts". Since objectEquals compares arrays in depth, passing
     * the same content again sends no notification.
     */
    public void updateTorralixInfo(JSONArray torralix) {
        JSONObject torralixInfo = new JSONObject();
        try {
            torralixInfo.put("layouts", torralix);
            synchronized (this) {
                if (!objectEquals(torralixInfo, this.torralixInfoJson)) {
                    this.torralixInfoJson = torralixInfo;
                    notifyChanged(new JSONObject().put("items", new JSONArray().put("torralixInfo")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
