package trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** F5: TriggerManager.dispatch(name, value) reaches the triggers listening to that name. */
@RunWith(RobolectricTestRunner.class)
public class TriggerManagerTest {
    private final List<Trigger> started = new ArrayList<>();

    private <T extends Trigger> T start(T trigger, List<Trigger> fired) {
        trigger.setListener(fired::add);
        trigger.start();
        started.add(trigger);
        return trigger;
    }

    @After
    public void stopAll() {
        for (Trigger t : started) t.stop();
    }

    @Test
    public void dispatchReachesOnlyTriggersOfThatName() throws Exception {
        List<Trigger> fired = new ArrayList<>();
        GenderTrigger gender = start(new GenderTrigger("male", "k", "v", 1, 0), fired);
        AgeTrigger age = start(new AgeTrigger("18-30", "k", "v", 1, 0), fired);
        LabelTrigger label = start(new LabelTrigger("cat", "k", "v", 0, 1, 0), fired);

        TriggerManager.getInstance().dispatch("gender", "male");
        assertEquals(1, fired.size());
        assertTrue(fired.get(0) == gender);
        assertTrue(gender.isMatched());
        assertFalse(age.isMatched());

        TriggerManager.getInstance().dispatch("age_ranger", 25);
        assertEquals(2, fired.size());
        assertTrue(fired.get(1) == age);
        assertTrue(age.isMatched());

        TriggerManager.getInstance().dispatch("label_id", new JSONObject().put("label", "cats").put("screen_id", 7));
        assertEquals(3, fired.size());
        assertTrue(fired.get(2) == label);

        // once stopped, a trigger hears nothing more
        gender.stop();
        TriggerManager.getInstance().dispatch("gender", "female");
        assertEquals(3, fired.size());
        assertTrue(gender.isMatched());
    }

    @Test
    public void ageBoundsAreExclusiveAndZeroBoundMatchesAll() {
        AgeTrigger age = new AgeTrigger("18-30", "k", "v", 1, 0);
        List<Trigger> fired = new ArrayList<>();
        start(age, fired);
        TriggerManager.getInstance().dispatch("age_ranger", 18);
        assertFalse(age.isMatched());
        TriggerManager.getInstance().dispatch("age_ranger", 0); // dropped, keeps 18
        assertFalse(age.isMatched());
        TriggerManager.getInstance().dispatch("age_ranger", 29);
        assertTrue(age.isMatched());
        TriggerManager.getInstance().dispatch("age_ranger", 30);
        assertFalse(age.isMatched());

        AgeTrigger any = start(new AgeTrigger("0-30", "k", "v", 1, 0), fired);
        assertFalse(any.isMatched()); // no age yet
        TriggerManager.getInstance().dispatch("age_ranger", 77);
        assertTrue(any.isMatched());
    }

    @Test
    public void labelScreenAndIgnoreMode() throws Exception {
        List<Trigger> fired = new ArrayList<>();
        LabelTrigger sameScreen = start(new LabelTrigger("cat", "k", "v", 0, 1, 5), fired);
        LabelTrigger ignore = start(new LabelTrigger("cat", "k", "v", 1, 1, 0), fired);
        TriggerManager.getInstance().dispatch("label_id", new JSONObject().put("label", "cat").put("screen_id", 6));
        assertFalse(sameScreen.isMatched()); // other screen
        assertFalse(ignore.isMatched());      // exact label is ignored
        assertTrue(fired.isEmpty());          // only matches notify
        TriggerManager.getInstance().dispatch("label_id", new JSONObject().put("label", "cats").put("screen_id", 5));
        assertTrue(sameScreen.isMatched());
        assertFalse(ignore.isMatched());
        assertEquals(1, fired.size());
    }

    @Test
    public void imCmdTriggerFiresOnlyForItsCommand() throws Exception {
        List<Trigger> fired = new ArrayList<>();
        ImCmdTrigger im = start(new ImCmdTrigger("open", "", "k", "v", 1, 0), fired);
        TriggerManager.getInstance().dispatch("im_cmd", new JSONObject().put("cmd", "close"));
        assertFalse(im.isMatched());
        assertTrue(fired.isEmpty());
        TriggerManager.getInstance().dispatch("im_cmd", new JSONObject().put("cmd", "open"));
        assertTrue(im.isMatched());
        assertEquals(1, fired.size());
    }

    @Test
    public void andTriggerNotifiesWhenAllChildrenMatch() {
        List<Trigger> fired = new ArrayList<>();
        GenderTrigger g = new GenderTrigger("female", "k", "v", 1, 0);
        AgeTrigger a = new AgeTrigger("20-40", "k", "v", 1, 0);
        AndTrigger and = start(new AndTrigger(g, a), fired);
        TriggerManager.getInstance().dispatch("gender", "female");
        assertTrue(fired.isEmpty());
        TriggerManager.getInstance().dispatch("age_ranger", 30);
        assertEquals(1, fired.size());
        assertTrue(fired.get(0) == and);
        TriggerManager.getInstance().dispatch("gender", "male");
        assertEquals(1, fired.size());
    }
}
