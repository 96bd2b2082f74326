package app.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.dorsazo.launch.server.LaunchService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.OtherApps;

/** The launcher's client (com.dorsazo.launch, LaunchService) against its stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LaunchClientTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = initApp(false);
        LaunchService.reset();
        // a new client for each test, as in a new process
        Field instance = LaunchClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void registersReportsTheTopActivityAndPressesBackWhenTheLauncherAsks() throws Exception {
        OtherApps.install(app, OtherApps.LAUNCHER, 20006400, OtherApps.LAUNCH_SERVICE, LaunchService.class);
        LaunchClient client = LaunchClient.getInstance();
        client.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, client.getState());
        assertEquals(Integer.valueOf(2), LaunchService.clientFlags.values().iterator().next());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, LaunchService.topActivityChanges.size());
        assertTrue(LaunchService.topActivityChanges.get(0));

        JsMessage message = new JsMessage();
        message.setAction("onDelayTask");
        message.setData("{\"state\":1}");
        client.sendParams(message);
        Object[] sent = LaunchService.params.get(0);
        assertEquals("onDelayTask", sent[1]);
        assertEquals("{\"state\":1}", sent[2]);

        LaunchService.fireKeyBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void paramsFromTheLauncherReachTheListeners() throws Exception {
        OtherApps.install(app, OtherApps.LAUNCHER, 20006400, OtherApps.LAUNCH_SERVICE, LaunchService.class);
        LaunchClient client = LaunchClient.getInstance();
        client.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        List<JsMessage> received = new ArrayList<>();
        client.addParamsListener(received::add);

        // The launcher calls the client's onParamsReceived (code 1) with the message in a Bundle.
        JsMessage message = new JsMessage();
        message.setAction("onDelayTask");
        message.setData("{\"state\":1}");
        Bundle extras = new Bundle();
        extras.putParcelable("params", message);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.dorsazo.launch.ipc.ILaunchClient");
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        LaunchService.clients.values().iterator().next().transact(1, data, reply, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals("onDelayTask", received.get(0).getAction());
        assertEquals("{\"state\":1}", received.get(0).getData());
    }

    @Test
    public void anOlderLauncherGetsAPlainRegistrationAndNoActivityReports() {
        OtherApps.install(app, OtherApps.LAUNCHER, 150, OtherApps.LAUNCH_SERVICE, LaunchService.class);
        LaunchClient client = LaunchClient.getInstance();
        client.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, client.getState());
        assertEquals(Integer.valueOf(-1), LaunchService.clientFlags.values().iterator().next());

        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(LaunchService.topActivityChanges.isEmpty());
    }

    @Test(expected = IllegalAccessError.class)
    public void paramsCannotBeSentWithoutTheLauncher() {
        LaunchClient client = LaunchClient.getInstance();
        client.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, client.getState());
        client.sendParams(new JsMessage());
    }
}
