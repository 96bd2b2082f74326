package ashy.earl.player_normal.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.cover2.PlaySection;
import app.cover2.Section;
import app.cover2.Zone;
import app.schedule.ScheduleMode;
import app.schedule.TimeRange;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.TransitionPlayer;

/**
 * The play task's schedulers as PlayTaskManager makes them (one "ds_player" cache; ad gaps over
 * exclusive over time-range over full-day in the main player), each given the task's zones as
 * PlayTaskManager's task loader hands them over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimedSchedulersTest {
    private FrameLayout container;
    private final Map<WebView, Boolean> loaded = new IdentityHashMap<>();
    private AdGapScheduler gaps;
    private ExclusiveTimeScheduler exclusive;
    private TimerangeScheduler timerange;
    private FulldayScheduler fullday;
    private ItemPlayer main;

    @Before
    public void setUp() {
        Application app = initApp(false);
        container = fullHdLayout(app);
        CacheManager cache = CacheManager2.getInstance().getOwnerCache("ds_player");
        gaps = new AdGapScheduler(cache);
        exclusive = new ExclusiveTimeScheduler(cache);
        timerange = new TimerangeScheduler(cache);
        fullday = new FulldayScheduler(cache);
        main = new ItemPlayer("normal", container, gaps, exclusive, timerange, fullday);
        main.setSwitcher(new TransitionPlayer());
        main.start();
    }

    private static Section webSection(long id, float seconds) {
        Section.WebAttr attr = new Section.WebAttr(1L, 1L, "http://cdn.test/" + id + ".html", null, null,
                1920, 1080, 0, null);
        return new Section(1, attr, 7L, "e7", "web", id, "e" + id, 0L, null, null, seconds, 0,
                null, 0, 0, "tpl", false, 0, 0L, null, null, null);
    }

    /** Runs the clock a second at a time; every page a web view is loading finishes at once. */
    private void run(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            finishPages(container);
        }
    }

    private void finishPages(View v) {
        if (v instanceof WebView) {
            WebView w = (WebView) v;
            if (shadowOf(w).getLastLoadedUrl() != null && loaded.put(w, true) == null) {
                shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                finishPages(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private long playingSection() {
        return ((Section) main.getPlayingItem().item.getData()).sectionId;
    }

    private void update(PlaySection task) {
        gaps.updateSections(task);
        exclusive.updateTasks(task);
        timerange.updateTasks(task);
        fullday.updateTasks(task);
    }

    @Test
    public void aTimeRangeZoneInItsWindowPlaysOverTheFullDayItemsAndAppendsThem() {
        long now = System.currentTimeMillis();
        Zone allDay = new Zone(ScheduleMode.FULL_DAY, 1L, false, Collections.singletonList(webSection(1, 15f)),
                null, null);
        Zone window = new Zone(ScheduleMode.FULL_DAY, 2L, false, Collections.singletonList(webSection(2, 15f)),
                null, new TimeRange(now - 1_000L, now + 600_000L, false));
        update(new PlaySection(3L, Arrays.asList(allDay, window), null, null, ""));
        run(5);
        assertEquals(timerange, main.getPlayingItem().schedule);
        assertEquals(2, playingSection());

        // the full-day item follows in the time-range list
        run(15);
        assertEquals(timerange, main.getPlayingItem().schedule);
        assertEquals(1, playingSection());

        // a new task without the window hands the screen back to the full-day scheduler
        update(new PlaySection(4L, Collections.singletonList(allDay), null, null, ""));
        run(5);
        assertEquals(fullday, main.getPlayingItem().schedule);
        assertEquals(1, playingSection());
    }

    @Test
    public void anExclusiveZoneInItsWindowLeavesTheFullDayItemsOut() {
        long now = System.currentTimeMillis();
        Zone allDay = new Zone(ScheduleMode.FULL_DAY, 1L, false, Collections.singletonList(webSection(1, 15f)),
                null, null);
        Zone only = new Zone(ScheduleMode.FULL_DAY, 2L, true, Collections.singletonList(webSection(3, 10f)),
                null, new TimeRange(now - 1_000L, now + 600_000L, false));
        update(new PlaySection(4L, Arrays.asList(allDay, only), null, null, ""));
        run(5);
        assertEquals(exclusive, main.getPlayingItem().schedule);
        assertEquals(3, playingSection());
        assertNull(timerange.getPlayingInfo());

        // the exclusive list holds its one section only: it plays on past its duration
        run(30);
        assertEquals(exclusive, main.getPlayingItem().schedule);
        assertEquals(3, playingSection());
    }

    @Test
    public void aGapZonePlaysItsItemsAtTheGapStartThenTheFullDayItemPlays() {
        long now = System.currentTimeMillis();
        Zone allDay = new Zone(ScheduleMode.FULL_DAY, 1L, false, Collections.singletonList(webSection(1, 15f)),
                null, null);
        // every 10 minutes from a second ago: its 8 s item plays now, once
        Zone ad = new Zone(ScheduleMode.FULL_DAY, 5L, false, Collections.singletonList(webSection(5, 8f)),
                null, new TimeRange(now - 1_000L, now + 3_600_000L, false), 600_000L);
        update(new PlaySection(6L, Arrays.asList(allDay, ad), null, null, ""));
        run(4);
        assertEquals(gaps, main.getPlayingItem().schedule);
        assertEquals(5, playingSection());

        run(12);
        assertEquals(fullday, main.getPlayingItem().schedule);
        assertEquals(1, playingSection());
    }

    @Test
    public void aGapZoneWithoutAWindowPlaysAllDay() {
        Zone ad = new Zone(ScheduleMode.FULL_DAY, 5L, false, Collections.singletonList(webSection(5, 8f)),
                null, null, 600_000L);
        update(new PlaySection(6L, Collections.singletonList(ad), null, null, ""));
        run(4);
        assertEquals(gaps, main.getPlayingItem().schedule);
        assertEquals(5, playingSection());
    }

    @Test
    public void onTheMainScreenTheSectionsMeantForTheSecondScreenAreLeftOut() {
        // as PlayTaskManager sets its display schedulers
        fullday.setOnDisplay(2);
        Section.WebAttr attr = new Section.WebAttr(1L, 1L, "http://cdn.test/8.html", null, null, 1920, 1080, 0, null);
        Section second = new Section(1, attr, 7L, "e7", "web", 8L, "e8", 0L, null, null, 5f, 0,
                null, 0, 0, "tpl", false, 0, 0L, null, null, null, 1, 3, -1);
        Zone allDay = new Zone(ScheduleMode.FULL_DAY, 1L, false, Arrays.asList(second, webSection(1, 5f)),
                null, null);
        update(new PlaySection(7L, Collections.singletonList(allDay), null, null, ""));
        for (int i = 0; i < 4; i++) {
            run(3);
            assertEquals(1, playingSection());
        }
        assertEquals(1, fullday.getData().size());
    }
}
