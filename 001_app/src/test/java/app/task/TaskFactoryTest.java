package app.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.download.TaskFactory;
import ashy.earl.common.task.TaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskFactoryTest {

    /** A target whose methods the keys below call; records each call. */
    static class Player {
        final List<String> calls = new ArrayList<>();

        void play(String item, int times) {
            calls.add("play " + item + " x" + times);
        }

        void stop() {
            calls.add("stop");
        }

        void done(Object result, Object error) {
            calls.add("done " + result + " " + error);
        }

        String current() {
            return "intro";
        }
    }

    static final AsyncCallback playKey = new AsyncCallback(Player.class, "play") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            ErrorArgs a = (ErrorArgs) args;
            ((Player) target).play((String) a.first, EventUtils.toInt((Integer) a.second));
            return null;
        }
    };

    static final ActionKey<Player, EmptyEventArgs> stopKey = new ActionKey<Player, EmptyEventArgs>(Player.class, "stop") {
        @Override
        public Void dispatch(Player target, EmptyEventArgs args) {
            target.stop();
            return null;
        }
    };

    static final AsyncCallback doneKey = new AsyncCallback(Player.class, "done") {
        @Override
        public Object handle(Object target, EventArgs args) {
            ErrorArgs a = (ErrorArgs) args;
            ((Player) target).done(a.result, a.error);
            return null;
        }
    };

    static final FetchHandler currentKey = new FetchHandler(Player.class, "current") {
        @Override
        public Object fetch(Object target, EventArgs args) {
            return ((Player) target).current();
        }
    };

    private static void runMainLoop() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postedTaskCallsTargetWithArgs_cancelledOneDoesNot() {
        Player player = new Player();
        TaskExecutor executor = TaskExecutor.main();

        executor.post(TaskFactory.create(playKey, player, "intro", 2));
        Callback cancelled = TaskFactory.bind(stopKey, player).build();
        cancelled.cancel();
        executor.post(cancelled);
        executor.post(TaskFactory.withNoArgs(stopKey, player));
        runMainLoop();

        assertEquals(List.of("play intro x2", "stop"), player.calls);
    }

    @Test
    public void replyGetsResultLater_fetchedValueGoesToThen_missingValuesComeAsNull() {
        Player player = new Player();
        Callback reply = TaskFactory.callback(doneKey, player);
        reply.setResult("ok", null);
        TaskExecutor.main().post(reply);
        TaskExecutor.main().post(TaskFactory.createFetch(currentKey, player).then(doneKey, player));
        // one value bound to a two-value key: the second comes as null
        TaskExecutor.main().post(TaskFactory.bindFlag(doneKey, player, true));
        runMainLoop();

        // the fetched value's reply is posted once the fetch has run, after the tasks already queued
        assertEquals(List.of("done ok null", "done true null", "done intro null"), player.calls);
    }
}
