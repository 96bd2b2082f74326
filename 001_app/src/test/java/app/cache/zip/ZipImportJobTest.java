package app.cache.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.idleUntil;

import android.app.Application;

import app.cache2.CacheManager2Test;
import app.util3.SystemUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.PlayerScreen;
import zipcache.ZipCacheManager;

/**
 * C8: an offline package (a zip of a screen's sections, their resource lists and files, with a
 * signature list) imported into the cache by ZipCacheManager, then taken over by the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZipImportJobTest {
    static final String PIC = "http://zip.test/pic.png";
    static final byte[] PIC_BYTES = "png bytes of the package".getBytes(StandardCharsets.UTF_8);
    static final String SECTION = "{\"player_style\":\"animation_by_js\",\"cs_id\":55,\"etag\":\"v1\","
            + "\"cache_policy\":10,\"tpl_origin_pic\":\"" + PIC + "\"}";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CacheManager2Test.startCache();
        new PlayerScreen(7, "{\"id\":7,\"name\":\"s7\",\"key\":\"k7\",\"bind\":true,\"envToken\":\"public-1\","
                + "\"shopId\":3}", null).ready(app);
        ZipCacheManager.getInstance().start();
        idleUntil(() -> ZipCacheManager.getInstance().isInited());
    }

    static String md5(byte[] data) throws Exception {
        return SystemUtils.toHexString(MessageDigest.getInstance("MD5").digest(data));
    }

    /** Writes a package: every entry, then the signature list of the given names (md5 of each). */
    static File writePackage(Map<String, byte[]> entries, List<String> signed) throws Exception {
        JSONArray sign = new JSONArray();
        for (String name : signed) {
            sign.put(new JSONObject().put("file_path", name).put("sign_code", md5(entries.get(name))));
        }
        File zip = File.createTempFile("offline", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
                out.closeEntry();
            }
            out.putNextEntry(new ZipEntry("sign_txt/sign.json"));
            out.write(sign.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("sign_txt/sign.json.asc"));
            out.write("signature".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip;
    }

    /** A package for this screen (id 7, env "public") with one section and its picture. */
    static Map<String, byte[]> entries(String env, int screenId) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("env_params/env_params.json", new JSONObject().put("min_player_ver_code", 0)
                .put("env", env).put("screen_list", new JSONArray().put(screenId)).toString().getBytes(StandardCharsets.UTF_8));
        entries.put("task_def/ds_player_dc_schedule.json", ("{\"sections\":[" + SECTION + "]}").getBytes(StandardCharsets.UTF_8));
        entries.put("content/res_def/normal_55.json", new JSONArray().put(PIC).toString().getBytes(StandardCharsets.UTF_8));
        entries.put(PIC, PIC_BYTES);
        entries.put(PIC + ".json", new JSONObject().put("url", PIC).put("etag", "e1").put("file_path", PIC)
                .put("size", PIC_BYTES.length).put("mimeType", "image/png").put("md5", md5(PIC_BYTES))
                .toString().getBytes(StandardCharsets.UTF_8));
        return entries;
    }

    @Test
    public void importIsStartedAndStopsAtTheMissingKeyAsset() throws Exception {
        Map<String, byte[]> entries = entries("pubds", 7);
        File zip = writePackage(entries, new ArrayList<>(entries.keySet()));
        List<String> states = new ArrayList<>();
        ZipCacheManager.getInstance().addListener(status -> states.add(PlayerCacheManager.stateName(status.getState())));

        PlayerCacheManager status = ZipCacheManager.getInstance().importZip(zip);
        assertNull(ZipCacheManager.getInstance().importZip(zip));
        idleUntil(() -> status.getState() == PlayerCacheManager.STATE_FAILED);
        // the signature list is checked with the maker's public key, an asset the app does not
        // carry in this tree: every package stops here
        assertEquals(1, status.getError().code);
        assertTrue(status.getError().getMessage(), status.getError().getMessage().contains("exported_pub.asc"));
        assertTrue(states.toString(), states.contains("parsing") && states.contains("failed"));
        assertNull(ZipCacheManager.getInstance().getCacheManager().getCache("normal_55", "v1"));
        // the next package may start
        PlayerCacheManager again = ZipCacheManager.getInstance().importZip(zip);
        assertNotNull(again);
        idleUntil(() -> again.getState() == PlayerCacheManager.STATE_FAILED);
    }

    @Test
    public void brokenPackagesAreRefused() throws Exception {
        File notZip = File.createTempFile("broken", ".zip");
        Files.write(notZip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        PlayerCacheManager broken = ZipCacheManager.getInstance().importZip(notZip);
        idleUntil(() -> broken.getState() == PlayerCacheManager.STATE_FAILED);
        assertEquals(8, broken.getError().code);

        File unsigned = File.createTempFile("unsigned", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(unsigned))) {
            out.putNextEntry(new ZipEntry("env_params/env_params.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        PlayerCacheManager refused = ZipCacheManager.getInstance().importZip(unsigned);
        idleUntil(() -> refused.getState() == PlayerCacheManager.STATE_FAILED);
        assertEquals(1, refused.getError().code);
        assertTrue(refused.getError().getMessage(), refused.getError().getMessage().contains("sign-info-asc-not-exist"));
    }
}
