package app.ntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * N9: peer time sync - NtpSyncer against the group server's TimeSyncService (UDP 2333, here a free
 * port through its setting) on loopback: the clock of a peer on the same machine gets an offset
 * near zero and the token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NtpSyncerTest {

    @Test
    public void syncsWithTheGroupServersClock() throws Exception {
        Application app = initApp(true);
        try (DatagramSocket free = new DatagramSocket(0)) {
            System.setProperty("torralix.time_sync.port", String.valueOf(free.getLocalPort()));
        }
        int[] started = new int[1];
        TimeSyncService service = new TimeSyncService();
        service.start((ret, errorCode) -> started[0] = ret);
        long end = System.currentTimeMillis() + 15000;
        while (started[0] == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(TimeSyncService.RET_STARTED, started[0]);

        long[] result = new long[3];
        SyncClock clock = new SyncClock();
        NtpSyncer syncer = new NtpSyncer(InetAddress.getLoopbackAddress().getHostAddress(), 20, 5000, 7,
                new NtpSyncer.SyncListener() {
                    @Override
                    public void onSuccess(int accuracy, long clockOffset) {
                        result[0] = 1;
                        result[1] = accuracy;
                        result[2] = clockOffset;
                    }

                    @Override
                    public void onFailure(int reason) {
                        result[0] = -reason;
                    }
                });
        syncer.start(clock);
        end = System.currentTimeMillis() + 10000;
        while (result[0] == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        syncer.release();
        service.stop();

        assertEquals(1, result[0]);
        assertTrue(result[1] <= 20);
        assertTrue("offset " + result[2], Math.abs(result[2]) <= 20);
        assertEquals(result[2], clock.getOffset());
        assertEquals(7, syncer.getToken());
    }
}
