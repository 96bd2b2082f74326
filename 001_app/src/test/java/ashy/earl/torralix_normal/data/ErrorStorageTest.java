package ashy.earl.torralix_normal.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.initApp;

import android.app.Application;

import com.dorsazo.player.base.app.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ashy.earl.common.task.Task;
import torralix.content.TorralixError;

/** The error database ("error_db") as the reporter and the debug commands use it, on the db thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorStorageTest {

    @Before
    public void setUp() {
        Application app = initApp(false);
    }

    private static <T> T onDbThread(Callable<T> work) throws Exception {
        final Object[] result = new Object[1];
        final Exception[] error = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        AppContext.dbThread().post(new Task() {
            @Override
            public void run() {
                try {
                    result[0] = work.call();
                } catch (Exception e) {
                    error[0] = e;
                }
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (error[0] != null) throw error[0];
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    private static TorralixError error(long taskId, String type) {
        return new TorralixError(7, taskId, 1000 * taskId, 500, 2000,
                Collections.singletonList(new TorralixError.ErrorInfo(3, type, "detail-" + taskId)));
    }

    private static ErrorStorage.ErrorInfo row(String type, TorralixError payload) {
        ErrorStorage.ErrorInfo info = new ErrorStorage.ErrorInfo(0, type, payload.getTime(), "");
        info.payload = payload;
        return info;
    }

    @Test
    public void errorsComeBackNewestFirstByTypeAndTrimKeepsTheNewestTenth() throws Exception {
        ErrorStorage storage = ErrorStorage.getInstance();
        List<Object> loaded = onDbThread(() -> {
            for (long id = 1; id <= 3; id++) {
                storage.insertWithSerializer(row("torralix_error", error(id, "device-offline")), TorralixError.Companion.serializer());
            }
            storage.insertWithSerializer(row("page_error", error(4, "not-ok-to-play")), TorralixError.Companion.serializer());
            return new ArrayList<>(storage.loadWithSerializer("torralix_error", 2, TorralixError.Companion.serializer()));
        });
        assertEquals(Arrays.asList(error(3, "device-offline"), error(2, "device-offline")), loaded);

        List<Object> kept = onDbThread(() -> {
            for (long id = 5; id <= 12; id++) {
                storage.insertWithSerializer(row("page_error", error(id, "player-in-background")), TorralixError.Companion.serializer());
            }
            // 9 page errors: below a limit of 10 nothing goes; at 9 the newest tenth (at least 5)
            // of the page errors stays, and the other types keep their rows.
            storage.trimToLimit("page_error", 10);
            assertEquals(9, storage.loadWithSerializer("page_error", 100, TorralixError.Companion.serializer()).size());
            storage.trimToLimit("page_error", 9);
            assertEquals(3, storage.loadWithSerializer("torralix_error", 100, TorralixError.Companion.serializer()).size());
            return new ArrayList<>(storage.loadWithSerializer("page_error", 100, TorralixError.Companion.serializer()));
        });
        assertEquals(5, kept.size());
        assertEquals(12L, ((TorralixError) kept.get(0)).getTaskId());
        assertEquals(8L, ((TorralixError) kept.get(4)).getTaskId());
    }

    @Test(expected = IllegalAccessException.class)
    public void accessOffTheDbThreadIsRefused() {
        ErrorStorage.getInstance().trimToLimit("page_error", 1);
    }
}
