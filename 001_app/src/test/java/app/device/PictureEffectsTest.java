package app.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * PictureEffects sending its picture settings to the board's effect service as broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PictureEffectsTest {

    private List<int[]> sentEffects(Application app) {
        List<int[]> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertEquals("com.dorsazo.effect.transact", intent.getAction());
            sent.add(new int[]{intent.getIntExtra("type", -1), intent.getIntExtra("value", -1)});
        }
        return sent;
    }

    private PictureEffects effects() throws Exception {
        Application app = initApp(false);
        Field f = PictureEffects.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return PictureEffects.getInstance();
    }

    @Test
    public void presetGoesOutAsOneBroadcastPerSettingAndSwitchTurnsEffectsOnOff() throws Exception {
        PictureEffects effects = effects();
        Application app = RuntimeEnvironment.getApplication();
        effects.applyPreset(1);
        effects.setEffectEnabled(false);
        List<int[]> sent = sentEffects(app);
        // brightness, contrast, saturation, sharpness, hue, tint, then the switch
        int[][] expected = {{0x407, 40}, {0x408, 45}, {0x409, 52}, {0x40a, 0}, {0x40d, 52}, {0x40b, 25}, {0x406, 0}};
        assertEquals(expected.length, sent.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], sent.get(i)[0]);
            assertEquals(expected[i][1], sent.get(i)[1]);
        }
    }

    @Test
    public void tx3288ModelsUseTheirOwnTableAndUnknownPresetsSendNothing() throws Exception {
        ShadowBuild.setModel("st-tx3288-01");
        PictureEffects effects = effects();
        Application app = RuntimeEnvironment.getApplication();
        effects.applyPreset(7);
        assertEquals(0, sentEffects(app).size());
        effects.applyPreset(1);
        List<int[]> sent = sentEffects(app);
        assertEquals(6, sent.size());
        assertEquals(33, sent.get(0)[1]);
        assertEquals(71, sent.get(4)[1]);
    }
}
