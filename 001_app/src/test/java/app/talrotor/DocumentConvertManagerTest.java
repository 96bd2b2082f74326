package app.talrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.cache2.CacheManager2;
import app.dorsazo.client.HistoryStore;

import com.dorsazo.data.EnvInfo;
import com.dorsazo.net.NetCore;
import com.dorsazo.player.base.app.GrantPermissionModule;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.BackendStandIn;
import standin.ServerAppStandIn;

/**
 * DocumentConvertManager started after the cache, as DorsazoApp starts it: its cache folder
 * doc_convert_cache is checked against the used-info records kept in the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentConvertManagerTest {

    private static void write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    @Test
    public void onlyRecordedUsedFilesOfTheRecordedSizeStayInTheCacheAndTheRecordsFollow() throws Exception {
        Application app = initApp(true);
        File dir = new File(app.getFilesDir(), "doc_convert_cache");
        write(new File(dir, "menu.png"), 5);          // recorded, used, size fits: kept
        write(new File(dir, "menu-tmp"), 5);          // an unfinished conversion
        write(new File(dir, "stray.png"), 5);         // no record
        write(new File(dir, "unused.png"), 5);        // recorded but never used
        write(new File(dir, "cut.png"), 3);           // recorded with another size
        HistoryStore store = HistoryStore.getInstance();
        store.putString("doc_convert_used_infos", "["
                + "{\"name\":\"menu.png\",\"uri\":\"http://shop/menu.pdf\",\"size\":5,\"usedMark\":4},"
                + "{\"name\":\"menu-tmp\",\"uri\":\"http://shop/menu.pdf\",\"size\":5,\"usedMark\":5},"
                + "{\"name\":\"unused.png\",\"uri\":\"http://shop/unused.pdf\",\"size\":5},"
                + "{\"name\":\"cut.png\",\"uri\":\"http://shop/cut.pdf\",\"size\":5,\"usedMark\":2}]");
        store.putString("doc_convert_used_mark", "5");

        // The cache as the app brings it up: net core, permissions, then the cache.
        BackendStandIn backend = new BackendStandIn();
        ServerAppStandIn.modules.put("netcore", new ServerAppStandIn.NetcoreModule(backend.baseUrl()));
        ((ServerAppStandIn.NetcoreModule) ServerAppStandIn.modules.get("netcore")).envInfo = new EnvInfo(
                Collections.singletonList(new EnvInfo.Env("public", "public", Collections.emptyList(), Collections.emptyList())),
                Collections.emptyList());
        ServerAppStandIn.install(app);
        NetCore.getInstance();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        GrantPermissionModule.getInstance().start();
        CacheManager2.getInstance().start();

        DocumentConvertManager manager = DocumentConvertManager.getInstance();
        manager.start();
        assertTrue(idleUntil(manager::isInited));

        List<String> left = new ArrayList<>(Arrays.asList(dir.list()));
        assertEquals(Collections.singletonList("menu.png"), left);
        JSONArray kept = new JSONArray(store.getString("doc_convert_used_infos"));
        assertEquals(1, kept.length());
        assertEquals("menu.png", kept.getJSONObject(0).getString("name"));
        assertEquals(4, kept.getJSONObject(0).getLong("usedMark"));
        backend.close();
    }
}
