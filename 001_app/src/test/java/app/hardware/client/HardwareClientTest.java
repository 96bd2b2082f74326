package app.hardware.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dorsazo.callnumserver.CallNumService;
import com.dorsazo.data.Caller;
import com.dorsazo.data.Status;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * HardwareClient bound to the call-number service stand-in as the hardware app's service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HardwareClientTest {
    private static final String PKG = "com.dorsazo.hardware";
    private static final String CLS = "com.dorsazo.callnumserver.CallNumService";

    @After
    public void reset() throws Exception {
        Field f = HardwareClient.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        CallNumService.listeners.clear();
        CallNumService.queries.clear();
    }

    private HardwareClient connect(int hardwareVersion) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionCode = hardwareVersion;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
        CallNumService service = Robolectric.setupService(CallNumService.class);
        Intent intent = new Intent().setClassName(PKG, CLS);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(PKG, CLS), service.onBind(intent));
        HardwareClient client = HardwareClient.getInstance();
        client.connectIfNeeded(app);
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    @Test
    public void gzipDataAndCallerNumbersReachTheListenersAndQueriesAskCompressed() throws Exception {
        HardwareClient client = connect(90);
        assertTrue(client.isConnected());
        final List<Object[]> received = new ArrayList<>();
        client.addDataListener(new HardwareClient.DataListener() {
            @Override
            public void onData(Caller caller, JSONArray data) {
                received.add(new Object[]{caller, data});
            }

            @Override
            public void onStatus(Caller caller, Status status) {
            }
        });

        CallNumService.sendData("meiwei", "bigsmall", 2, "[{\"table\":\"big\",\"values\":[\"A12\"],\"waitNum\":3}]");
        CallNumService.sendCallerNumber("zigbee", "bigsmall", 1, "[{\"state\":\"calling\"}]");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, received.size());
        Caller meiwei = (Caller) received.get(0)[0];
        assertEquals("meiwei", meiwei.name);
        assertEquals(2, meiwei.version);
        String script = HardwareClient.buildScript(meiwei, (JSONArray) received.get(0)[1]);
        assertTrue(script, script.startsWith("window.PushDataForCommon("));
        JSONObject pushed = new JSONObject(new JSONArray("[" + script.substring("window.PushDataForCommon(".length(), script.length() - 1) + "]").getString(0));
        assertEquals("A12", pushed.getString("bigTable"));
        assertEquals(3, pushed.getInt("bigWaitTable"));
        assertEquals("window.CallService(\"calling\")", HardwareClient.buildScript((Caller) received.get(1)[0], (JSONArray) received.get(1)[1]));
        assertEquals(2, client.getDataMap().size());

        CallNumService.calls.put("pos/calls?compress=true", Arrays.asList("r1", "r2"));
        assertEquals(Arrays.asList("r1", "r2"), client.queryPosData("pos/calls"));
        client.queryPosData("pos/calls?p=1");
        assertEquals(Arrays.asList("pos/calls?compress=true", "pos/calls?p=1&compress=true"), CallNumService.queries);
    }

    @Test
    public void oldHardwareAppIsNotQueried() {
        HardwareClient client = connect(80);
        assertTrue(client.isConnected());
        assertNull(client.queryPosData("pos/calls"));
        assertTrue(CallNumService.queries.isEmpty());
    }
}
