package ashy.earl.player_normal.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.fullHdLayout;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.cover2.Section;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayItem;
import ashy.earl.player.TransitionPlayer;

/**
 * A section list played by a CachePlayer (as the insert players of the demo managers are) in the
 * main ItemPlayer: each section is a MediaItem whose web block loads the section's page, plays
 * for the section's duration, and hands over to the next one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CachePlayerTest {
    private FrameLayout container;
    private final List<String> states = new ArrayList<>();

    private CachePlayer player;

    @Before
    public void setUp() {
        Application app = initApp(false);
        container = fullHdLayout(app);
        player = new CachePlayer("Demo-Insert") {
            @Override
            protected void onItemStateChanged(PlayItem item, int state, Object extra) {
                super.onItemStateChanged(item, state, extra);
                states.add(((Section) item.getData()).sectionId + ":" + PlayItem.stateName(state));
            }
        };
    }

    /** A web-page section, cached ahead (cache policy 0), playing for the given seconds. */
    private static Section webSection(long id, String url, float seconds) {
        Section.WebAttr attr = new Section.WebAttr(1L, 1L, url, null, null, 1920, 1080, 0, null);
        return new Section(1, attr, 7L, "e7", "web", id, "e" + id, 0L, null, null, seconds, 0,
                null, 0, 0, "tpl", false, 0, 0L, null, null, null);
    }

    private static void idle(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The web views in the container, the newest last. */
    private List<WebView> webViews(View v, List<WebView> out) {
        if (v instanceof WebView) {
            out.add((WebView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                webViews(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    private WebView pageLoading(String url) {
        for (WebView w : webViews(container, new ArrayList<>())) {
            if (url.equals(shadowOf(w).getLastLoadedUrl())) {
                return w;
            }
        }
        return null;
    }

    private static void finishLoading(WebView w) {
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
    }

    private ItemPlayer startPlayer() {
        ItemPlayer main = new ItemPlayer("normal", container, player);
        main.setSwitcher(new TransitionPlayer());
        main.start();
        return main;
    }

    @Test
    public void eachSectionPlaysItsPageForItsDurationThenTheNextOne() {
        ItemPlayer main = startPlayer();
        player.playSections(Arrays.asList(webSection(1, "http://cdn.test/one.html", 10f),
                webSection(2, "http://cdn.test/two.html", 10f)), null, "test");
        idle(1);
        WebView one = pageLoading("http://cdn.test/one.html");
        assertNotNull(one);
        finishLoading(one);
        idle(3);
        assertTrue(main.getPlayingItem().item instanceof MediaItem);
        assertEquals(1, ((Section) main.getPlayingItem().item.getData()).sectionId);

        // 5 s before the end the next section is prepared; at the end it takes over
        idle(6);
        WebView two = pageLoading("http://cdn.test/two.html");
        assertNotNull(two);
        finishLoading(two);
        idle(5);
        assertEquals(2, ((Section) main.getPlayingItem().item.getData()).sectionId);
        assertTrue(states.toString(), states.contains("1:released"));
    }

    @Test
    public void aSectionWithoutAPageUrlFailsAndIsSkippedForTheNextSection() {
        ItemPlayer main = startPlayer();
        player.playSections(Arrays.asList(webSection(1, "", 10f),
                webSection(2, "http://cdn.test/two.html", 10f)), null, "test");
        idle(1);
        WebView two = pageLoading("http://cdn.test/two.html");
        assertNotNull(states.toString(), two);
        finishLoading(two);
        idle(3);
        assertEquals(2, ((Section) main.getPlayingItem().item.getData()).sectionId);
        assertTrue(states.toString(), states.contains("1:error"));

        // the failed section stays out of the rotation: after 2 the list comes back to 2
        idle(10);
        for (WebView w : webViews(container, new ArrayList<>())) {
            finishLoading(w);
        }
        idle(3);
        assertEquals(2, ((Section) main.getPlayingItem().item.getData()).sectionId);
    }
}
