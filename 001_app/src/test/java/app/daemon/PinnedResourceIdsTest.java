package app.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The ids code holds as numbers in fields name packaged resources of the expected type
 * (res/values/public_p1.xml pins them), and the call-number overlay's layout inflates with the
 * views it looks up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedResourceIdsTest {
    private static void assertAllResolve(Class<?> holder, String type) throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int count = 0;
        for (Field f : holder.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
            int id = f.getInt(null);
            assertEquals(holder.getName() + "." + f.getName(), type, res.getResourceTypeName(id));
            count++;
        }
        assertTrue(count > 0);
    }

    @Test
    public void everyHeldIdNamesAResourceOfItsType() throws Exception {
        assertAllResolve(LayoutIds.class, "layout");
        assertAllResolve(ViewIds.class, "id");
        assertAllResolve(DrawableIds.class, "drawable");
        assertAllResolve(StringIds.class, "string");
        assertAllResolve(resourceids.LayoutIds.class, "layout");
        assertAllResolve(resourceids.ViewIds.class, "id");
        assertAllResolve(resourceids.DrawableIds.class, "drawable");
        assertAllResolve(resourceids.StringIds.class, "color");
        assertAllResolve(resourceids.StyleIds.class, "raw");
        assertAllResolve(res.ids.ViewIds.class, "id");
        assertAllResolve(R.ResIds7f0a.class, "id");
        assertAllResolve(R.ResIds7f0d.class, "layout");
        assertAllResolve(R.ResIds7f11.class, "string");
    }

    @Test
    public void theOverlayLayoutHasTheViewsItsCodeFinds() {
        Application app = RuntimeEnvironment.getApplication();
        android.view.View root = android.view.View.inflate(app, LayoutIds.layoutRes3, null);
        assertTrue(root.findViewById(ViewIds.viewRes0).getLayoutParams() instanceof android.widget.FrameLayout.LayoutParams);
        assertTrue(root.findViewById(ViewIds.viewRes10) instanceof android.widget.TextView);
        assertEquals("Downloading 2 of 5", app.getString(StringIds.stringRes5, 2, 5));
    }
}
