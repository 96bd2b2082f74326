package ad.policy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;

import app.cover2.PlayItemCodec;
import app.cover2.Section;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ad play policies: normal play and ad periods alternate (3 min / 1 min for the long policy,
 * 1 min / 1 min for the short one), ad periods walk sectors 1 to 3, an empty sector is skipped,
 * pausing holds the clock and played ad time shortens the ad period.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdPlayPolicyTest {
    private final List<String> played = new ArrayList<>();
    private final PlaybackController.PlaybackListener listener = new PlaybackController.PlaybackListener() {
        @Override
        public void describe(StringBuilder builder, Section section) {
            builder.append(section.sectionId);
        }

        @Override
        public void notifyItem(List<Section> items, String text) {
            StringBuilder sb = new StringBuilder();
            for (Section s : items) sb.append(s.sectionId).append(' ');
            played.add(sb.toString().trim());
        }
    };

    @Before
    public void setUp() {
        Application app = initApp(true);
    }

    private static Section ad(long id, String sector) throws Exception {
        return (Section) PlayItemCodec.playItemSerializer.fromJson(new JSONObject()
                .put("sectionType", "img").put("sectionId", id).put("adSector", sector));
    }

    private static void minutes(double m) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (m * 60_000)));
    }

    @Test
    public void longPolicyAlternatesThreeMinutesOfNormalPlayWithAMinuteOfAdsPerSector() throws Exception {
        LongAdPlayPolicy policy = new LongAdPlayPolicy();
        policy.load(Arrays.asList(ad(11, "sector1"), ad(21, "sector2"), ad(12, "sector1")), listener);
        assertEquals(Arrays.asList(""), played);

        minutes(2.9);
        assertEquals(1, played.size());
        minutes(0.2);
        assertEquals("11 12", played.get(1));
        minutes(1);
        assertEquals("", played.get(2));
        minutes(3);
        assertEquals("21", played.get(3));
        minutes(1);
        // sector 3 has no ads: back to normal play at once
        minutes(3);
        assertEquals(Arrays.asList("", "11 12", "", "21", "", ""), played.subList(0, 6));
        // sector 1 again after the next three minutes
        minutes(3.05);
        assertEquals("11 12", played.get(played.size() - 1));

        // the same list again keeps the period running
        int before = played.size();
        policy.load(new ArrayList<>(Arrays.asList(ad(11, "sector1"), ad(21, "sector2"), ad(12, "sector1"))), listener);
        assertEquals(before, played.size());
    }

    @Test
    public void pauseHoldsTheNormalPeriodAndPlayedAdTimeShortensTheAdPeriod() throws Exception {
        ShortAdPlayPolicy policy = new ShortAdPlayPolicy();
        Section first = ad(31, "sector1");
        policy.load(Arrays.asList(first), listener);
        minutes(0.5);
        policy.pause();
        minutes(2);
        assertEquals(Arrays.asList(""), played);
        policy.resume();
        minutes(0.01);
        // the period started before the pause is already over
        assertEquals("31", played.get(played.size() - 1));

        // 45 s of the minute played: the ad period ends 15 s later
        policy.adPlayed(first, 45_000);
        minutes(0.2);
        assertEquals("31", played.get(played.size() - 1));
        minutes(0.1);
        assertEquals("", played.get(played.size() - 1));
    }
}
