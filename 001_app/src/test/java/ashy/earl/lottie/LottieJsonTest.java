package ashy.earl.lottie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.cache2.ResourceSetParams;
import ashy.earl.player_normal.data.LottieTask;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stored form of the lottie tasks (F15/F17 data): round trip, defaults, and the cache set a content needs. */
@RunWith(RobolectricTestRunner.class)
public class LottieJsonTest {

    @Test
    public void taskRoundTripsThroughItsStoredJson() {
        LottieTask task = new LottieTask("etag-abc", Arrays.asList(
                new LottieTask.LottieContent("lottie", 7L, "v2", "http://cdn/a.json", Arrays.asList("http://cdn/i0.png", "http://cdn/i1.png")),
                new LottieTask.LottieContent("discount", 8L, "v1", "http://cdn/b.json")));
        JSONObject json = LottieJson.PARSER_LOTTIE_TASK.toJson(task);
        assertNotNull(json);
        assertEquals("etag-abc", json.optString("version"));
        assertEquals(2, json.optJSONArray("list").length());
        assertEquals(task, LottieJson.PARSER_LOTTIE_TASK.fromJson(json));
    }

    @Test
    public void missingListAndImagesBecomeEmpty() throws Exception {
        LottieTask task = (LottieTask) LottieJson.PARSER_LOTTIE_TASK.fromJson(new JSONObject("{\"version\":\"modify-x\"}"));
        assertEquals("modify-x", task.checkTag);
        assertTrue(task.contents.isEmpty());

        LottieTask.LottieContent c = (LottieTask.LottieContent) LottieJson.assetConverter.fromJson(
                new JSONObject("{\"type\":\"lottie\",\"id\":3,\"version\":\"v9\",\"url\":\"http://cdn/c.json\"}"));
        assertEquals(Collections.emptyList(), c.imgUrls);
        assertEquals("lottie", c.getName());
        assertEquals("lottie-v9", c.key);
    }

    @Test
    public void assetHoldsTheAnimationThenItsImages() {
        LottieTask.LottieContent c = new LottieTask.LottieContent("lottie", 7L, "v2", "http://cdn/a.json",
                Arrays.asList("http://cdn/i0.png", "http://cdn/i1.png"));
        ResourceSetParams params = LottieJson.toAsset(c);
        assertEquals("lottie", params.uri);
        assertEquals("v2", params.version);
        assertEquals(3, params.resourceList.size());
        assertTrue(params.resourceList.get(0).toString(), params.resourceList.get(0).toString().contains("a.json"));
        assertTrue(params.resourceList.get(2).toString(), params.resourceList.get(2).toString().contains("i1.png"));
    }
}
