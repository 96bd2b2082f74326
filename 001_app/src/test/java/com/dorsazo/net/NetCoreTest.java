package com.dorsazo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.dorsazo.reportdata.ReportEventApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.List;

import com.dorsazo.data.TimeSyncInfo;

import standin.BackendStandIn;
import standin.ServerAppStandIn;

/**
 * N1: api calls through NetCore with the server app's "netcore" module (RemoteNetCore) giving the
 * client's identity, token and lookup, and the backend stand-in on loopback answering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetCoreTest {
    private static BackendStandIn backend;
    private static BackendStandIn backend2;
    private static ServerAppStandIn.NetcoreModule netcore;

    @Before
    public void setUp() throws Exception {
        Application app = initApp(true);
        if (backend == null) {
            backend = new BackendStandIn();
            backend2 = new BackendStandIn();
            netcore = new ServerAppStandIn.NetcoreModule(backend.baseUrl(), backend2.baseUrl());
        }
        ServerAppStandIn.modules.put("netcore", netcore);
        ServerAppStandIn.connect(app);
        NetCore.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the request as its callers do and waits for the answer on the main thread. */
    static Object[] run(ApiRequest<?> request) throws InterruptedException {
        Object[] answer = new Object[3];
        request.makeRequest((result, error) -> {
            answer[0] = result;
            answer[1] = error;
            answer[2] = Boolean.TRUE;
        });
        long end = System.currentTimeMillis() + 20000;
        while (answer[2] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return answer;
    }

    /** Runs the call on a worker thread, as the net core's callers do, idling the main thread. */
    static <T> T offMain(java.util.concurrent.Callable<T> call) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call);
        new Thread(task).start();
        long end = System.currentTimeMillis() + 20000;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    @Test
    public void apiCallCarriesClientInfoAndAuth() throws Exception {
        int before = backend.calls().size();
        Object[] answer = run(new ReportEventApi(42L, "{\"event\":\"report_data_status_menu\",\"status\":\"ok\"}"));

        assertNull(answer[1]);
        assertEquals(Boolean.TRUE, answer[0]);
        List<BackendStandIn.Call> calls = backend.calls();
        assertEquals(before + 1, calls.size());
        BackendStandIn.Call call = calls.get(before);
        assertEquals("/geo/api_digital_signage/json", call.path);
        assertTrue(call.body.startsWith("data="));
        JSONObject data = call.data();
        assertEquals("report_data_status_menu", data.getString("method"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                data.getJSONObject("client_info").getString("bundle_id"));
        JSONObject auth = data.getJSONObject("auth");
        assertEquals("did-1", auth.getString("auth_id"));
        assertEquals(netcore.token.getAuthToken(), auth.getString("auth_token"));
        assertEquals(42L, data.getJSONArray("params").getJSONObject(0).getLong("screen_id"));
    }

    @Test
    public void serverErrorMovesToTheNextNode() throws Exception {
        int before2 = backend2.calls().size();
        backend.queue(500, "busy");
        Object[] answer = run(new ReportEventApi(43L, "{\"event\":\"report_data_status_camera\"}"));

        assertNull(answer[1]);
        assertEquals(Boolean.TRUE, answer[0]);
        List<BackendStandIn.Call> calls = backend2.calls();
        assertEquals(before2 + 1, calls.size());
        assertEquals("report_data_status_camera", calls.get(before2).data().getString("method"));
    }

    @Test
    public void rejectedTokenIsRefreshedAndTheCallRetriedOnce() throws Exception {
        int refreshes = netcore.tokenRefreshes;
        int before = backend.calls().size();
        backend.queue(200, "{\"status\":\"error\",\"code\":415,\"message\":\"token expired\"}");
        Object[] answer = run(new ReportEventApi(44L, "{\"event\":\"report_data_status_call\"}"));

        assertNull(answer[1]);
        assertEquals(refreshes + 1, netcore.tokenRefreshes);
        List<BackendStandIn.Call> calls = backend.calls();
        assertEquals(before + 2, calls.size());
        String first = calls.get(before).data().getJSONObject("auth").getString("auth_token");
        String second = calls.get(before + 1).data().getJSONObject("auth").getString("auth_token");
        assertEquals(netcore.token.getAuthToken(), second);
        assertTrue(!first.equals(second));
    }

    @Test
    public void apiErrorsAndBlockedMethodsEndTheCall() throws Exception {
        backend.queue(200, "{\"status\":\"error\",\"code\":500,\"message\":\"bad params\"}");
        Object[] answer = run(new ReportEventApi(45L, "{\"event\":\"report_api_error\"}"));
        NetCoreException error = (NetCoreException) answer[1];
        assertEquals(NetCoreException.TYPE_API, error.type);
        assertEquals(500, error.code);

        netcore.blocked.add("report_event_blocked");
        int before = backend.calls().size();
        answer = run(new ReportEventApi(46L, "{\"event\":\"report_event_blocked\"}"));
        error = (NetCoreException) answer[1];
        assertEquals(NetCoreException.ERR_BLOCKED, error.code);
        assertEquals(before, backend.calls().size());
        netcore.blocked.clear();
    }

    @Test
    public void domainsResolveThroughTheServersDnsList() throws Exception {
        String ip = InetAddress.getLoopbackAddress().getHostAddress();
        backend.dnsRecords.put("api.example.test", ip);
        netcore.dnsServers = java.util.Collections.singletonList(
                "http://" + backend.baseUrl().substring("http://".length()));
        netcore.callback.onChanged(0x200);
        shadowOf(Looper.getMainLooper()).idle();

        List<InetAddress> found = offMain(() -> NetCore.getInstance().lookupDns("api.example.test", 5000L));
        assertEquals(ip, found.get(0).getHostAddress());
        // the answer is kept by the server for the next lookup
        assertEquals(ip, netcore.dnsCache.get("api.example.test").ips.get(0));
    }

    @Test
    public void domainsResolveOverUdpThroughADnsServerOfTheList() throws Exception {
        // A DNS server on this machine (port through "netcore.dns.port") answering one A record.
        try (java.net.DatagramSocket dns = new java.net.DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            System.setProperty("netcore.dns.port", String.valueOf(dns.getLocalPort()));
            String[] asked = new String[1];
            Thread server = new Thread(() -> {
                try {
                    java.net.DatagramPacket query = new java.net.DatagramPacket(new byte[512], 512);
                    dns.receive(query);
                    byte[] q = query.getData();
                    int end = 12;
                    StringBuilder name = new StringBuilder();
                    while (q[end] != 0) {
                        if (name.length() > 0) name.append('.');
                        name.append(new String(q, end + 1, q[end], java.nio.charset.StandardCharsets.US_ASCII));
                        end += q[end] + 1;
                    }
                    asked[0] = name.toString();
                    end += 5; // the name's end, type and class
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    out.write(q, 0, 2); // id
                    out.write(new byte[]{(byte) 0x81, (byte) 0x80, 0, 1, 0, 1, 0, 0, 0, 0});
                    out.write(q, 12, end - 12);
                    out.write(new byte[]{(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 1, 44, 0, 4, 127, 0, 0, 1});
                    byte[] answer = out.toByteArray();
                    dns.send(new java.net.DatagramPacket(answer, answer.length, query.getSocketAddress()));
                } catch (java.io.IOException e) {
                    asked[0] = e.toString();
                }
            });
            server.start();
            netcore.dnsServers = java.util.Collections.singletonList("dns://127.0.0.1");
            netcore.callback.onChanged(0x200);
            shadowOf(Looper.getMainLooper()).idle();

            List<InetAddress> found = offMain(() -> NetCore.getInstance().lookupDns("udp.example.test", 5000L));
            server.join(5000);
            assertEquals("udp.example.test", asked[0]);
            assertEquals("127.0.0.1", found.get(0).getHostAddress());
            assertEquals("dns://127.0.0.1", netcore.dnsCache.get("udp.example.test").source);
        }
    }

    @Test
    public void aLookupNodeGivenWithAnIpIsCalledAtThatIp() throws Exception {
        // the server app's lookup changes to one node whose host no DNS knows, given with its ip
        com.dorsazo.data.Lookup old = netcore.lookup;
        String port = backend.baseUrl().substring(backend.baseUrl().lastIndexOf(':'));
        netcore.lookup = new com.dorsazo.data.Lookup(java.util.Collections.singletonList(new com.dorsazo.data.Lookup.Node(
                "GC", "gc-1", InetAddress.getLoopbackAddress().getHostAddress(), 0, "http://gc.lookup.test" + port, "", "", 0)),
                new com.dorsazo.data.Lookup.Delay());
        netcore.dnsServers = java.util.Collections.singletonList("http://" + backend.baseUrl().substring("http://".length()));
        netcore.callback.onChanged(0x202);
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Object[] answer = run(new ReportEventApi(47L, "{\"event\":\"report_data_status_lookup\"}"));
            assertNull(answer[1]);
            assertEquals(Boolean.TRUE, answer[0]);
            assertEquals(1, support.TestSupport.callsWith(backend, "report_data_status_lookup"));
        } finally {
            netcore.lookup = old;
            netcore.callback.onChanged(0x02);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void timeComesFromTheServersDateHeader() throws Exception {
        TimeSyncInfo info = offMain(() -> NetCore.getInstance().fetchTimeFromServer(5000L, backend.baseUrl() + "/get_system_live_nodes"));
        assertTrue(Math.abs(info.now() - System.currentTimeMillis()) < 5000L);
    }

    @Test
    public void aServerPackageOfAnotherSignerIsNotLoadedAsTheSecurityProvider() {
        PackageInfo info = new PackageInfo();
        info.packageName = ServerAppStandIn.PKG;
        info.signatures = new Signature[]{new Signature("0102")};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = ServerAppStandIn.PKG;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        NetCore.NetCoreImpl impl = new RemoteNetCore(NetCore.getInstance());
        NetCoreException e = assertThrows(NetCoreException.class, impl::getSecurityProvider);
        assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SecurityException);
    }
}
