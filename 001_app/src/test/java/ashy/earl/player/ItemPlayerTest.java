package ashy.earl.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.fullHdLayout;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * ItemPlayer as PlayActivity runs it: schedulers by priority, a TransitionPlayer switching items in
 * the container, pause/resume/stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ItemPlayerTest {
    /** An item that shows one view and is prepared at once (or fails, when told to). */
    static class TestItem extends PlayItem {
        final List<String> calls = new ArrayList<>();
        private View view;
        private final boolean fail;

        TestItem(String name, boolean fail) {
            super(name, name);
            this.fail = fail;
        }

        @Override
        protected void doPrepare(FrameLayout viewGroup) {
            calls.add("prepare");
            if (fail) {
                reportError(PlayError.ofType(1).build());
                return;
            }
            view = new View(viewGroup.getContext());
            viewGroup.addView(view, new FrameLayout.LayoutParams(-1, -1));
            reportPrepared(0);
        }

        @Override
        protected void doStart() {
            calls.add("start");
        }

        @Override
        protected void doStop() {
            calls.add("stop");
        }

        @Override
        protected void doRelease() {
            calls.add("release");
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }

        @Override
        protected void onPause() {
            calls.add("pause");
        }

        @Override
        protected void onResume() {
            calls.add("resume");
        }

        @Override
        public View getView2() {
            return view;
        }
    }

    /** Schedules the items it is given, each to start right now and play until stopped. */
    static class TestScheduler extends PlayScheduler {
        private final List<PlayItem> initial = new ArrayList<>();
        final List<PlayItem> next = new ArrayList<>();

        TestScheduler(String tag, PlayItem... items) {
            super(tag);
            for (PlayItem i : items) {
                initial.add(i);
            }
        }

        void play(PlayItem item) {
            newSchedule(item).setState(2).setStopType(3).notifyPreparing("test");
        }

        @Override
        protected void onStart() {
            for (PlayItem i : initial) {
                play(i);
            }
        }

        @Override
        protected void onStop() {
        }

        @Override
        protected void onOkPlayChanged(boolean playable, ScheduleInfo info) {
        }

        /** An item that failed is followed by this scheduler's next item, as PlayList does. */
        @Override
        protected void onItemStateChanged(PlayItem item, int state, Object extra) {
            if (state == PlayItem.ERROR && !next.isEmpty()) {
                play(next.remove(0));
            }
        }

        @Override
        public void dumpPlayList(StringBuilder saveTo, String pre) {
            saveTo.append(pre).append(logTag).append('\n');
        }
    }

    private FrameLayout container;

    @Before
    public void setUp() {
        Application app = initApp(false);
        container = fullHdLayout(app);
    }

    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        }
    }

    @Test
    public void higherPrioritySchedulerTakesOverThePlayingItemAndPauseResumeStopReachTheItem() {
        TestItem low = new TestItem("low", false);
        TestItem high = new TestItem("high", false);
        TestScheduler first = new TestScheduler("first");
        TestScheduler fallback = new TestScheduler("fallback", low);
        ItemPlayer player = new ItemPlayer("normal", container, first, fallback);
        player.setSwitcher(new TransitionPlayer());

        player.start();
        idle();
        assertSame(low, player.getPlayingItem().item);
        assertEquals(PlayItem.STARTED, low.getState());
        assertSame(container, low.getView().getParent());

        first.play(high);
        idle();
        assertSame(high, player.getPlayingItem().item);
        assertTrue(low.calls.contains("release"));

        // PlayActivity's onPause/onResume pause the playing item and resume it.
        player.pauseItems();
        assertTrue(high.calls.contains("pause"));
        player.resumeItems();
        assertEquals(PlayItem.STARTED, high.getState());
        assertTrue(high.calls.contains("resume"));

        player.stop();
        idle();
        assertNull(player.getPlayingItem());
        assertTrue(high.calls.contains("release"));
    }

    @Test
    public void anItemPausedByAStopWhileSuspendedIsResumedByTheNextStart() {
        TestItem page = new TestItem("PageImageItem", false);
        TestItem item = new TestItem("item", false);
        TestScheduler first = new TestScheduler("first", page);
        ItemPlayer player = new ItemPlayer("normal", container, first);
        player.setSwitcher(new TransitionPlayer());
        player.start();
        idle();

        // Paused while a page item plays, then an ordinary item takes over before the stop.
        player.pauseItems();
        first.play(item);
        idle();
        player.stop();
        assertTrue(item.calls.contains("pause"));
        player.start();
        assertTrue(item.calls.contains("resume"));
    }

    @Test
    public void anItemThatFailsToPrepareIsReleasedAndTheItemItsSchedulerPicksNextPlays() {
        TestItem broken = new TestItem("broken", true);
        TestItem spare = new TestItem("spare", false);
        TestScheduler first = new TestScheduler("first", broken);
        first.next.add(spare);
        ItemPlayer player = new ItemPlayer("normal", container, first);
        player.setSwitcher(new TransitionPlayer());

        player.start();
        idle();

        assertSame(spare, player.getPlayingItem().item);
        assertEquals(PlayItem.RELEASED, broken.getState());
        assertTrue(!broken.calls.contains("start"));
        assertSame(container, spare.getView().getParent());
    }

    @Test
    public void removingTheStepThatHoldsTheSwitchFinishesItWhileAnotherStepIsAdded() {
        TestItem item = new TestItem("item", false);
        TestScheduler first = new TestScheduler("first", item);
        TransitionPlayer switcher = new TransitionPlayer();
        TransitionPlayer.Step held = quietStep(switcher, first);
        TransitionPlayer.Step other = quietStep(switcher, new TestScheduler("other"));
        switcher.addStep(held);
        switcher.addStep(other);
        ItemPlayer player = new ItemPlayer("normal", container, first);
        player.setSwitcher(switcher);

        player.start();
        idle();
        switcher.removeStep(held);
        idle();

        assertSame(item, player.getPlayingItem().item);
    }

    // A step that does nothing on entering or completing.
    private static TransitionPlayer.Step quietStep(TransitionPlayer switcher, PlayScheduler scheduler) {
        return new TransitionPlayer.Step(switcher, scheduler) {
            @Override
            protected void onEnter(ScheduleInfo newItem) {
            }

            @Override
            protected void onComplete() {
            }
        };
    }
}
