package com.dorsazo.ark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.dorsazo.ark2.PriceMapping;
import com.dorsazo.ark2.RenderResources;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * An ark package (render-params, manifest, prices) loaded as RenderResources and laid out by
 * ArkView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArkRenderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, "package/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String rect(String id, int w, int h, int x, int y) {
        return "{\"type\":\"rect\",\"data\":{\"id\":\"" + id + "\"},\"width\":" + w + ",\"height\":" + h
                + ",\"fill\":{\"color\":\"#00ff00\"},\"transform\":{\"entries\":[{\"type\":\"matrix\",\"parameters\":[1,0,0,1,"
                + x + "," + y + "]}]}}";
    }

    @Test
    public void aPackageIsLaidOutScaledToTheViewAndReportsReady() throws Exception {
        File dir = tmp.newFolder("ark");
        write(dir, "render-params.json", "{\"width\":1920,\"height\":1080,\"entry\":{\"type\":\"region\",\"data\":{\"id\":\"root\"},"
                + "\"children\":[" + rect("bg", 1920, 1080, 0, 0) + "," + rect("box", 200, 100, 400, 200) + "]}}");
        RenderResources res = RenderResources.Loader.load(dir.getPath(), true);
        assertNotNull(res);

        final List<Layer> ready = new ArrayList<>();
        ArkView view = showAtHalfSize(res, ready);

        assertEquals(0.5f, view.getScale(), 0f);
        assertEquals(1, ready.size());
        View box = ((RegionLayer) ready.get(0)).findLayer("box").getView();
        assertEquals(200, box.getLeft());
        assertEquals(100, box.getTop());
        assertEquals(100, box.getWidth());
        assertEquals(50, box.getHeight());
    }

    @Test
    public void pricesFromTheJsonpFileFillTheMappedTexts() throws Exception {
        File dir = tmp.newFolder("ark");
        write(dir, "render-params.json", "{\"width\":100,\"height\":100,\"entry\":{\"type\":\"region\"}}");
        write(dir, "manifest.json", "{\"priceMappings\":[{\"linkId\":\"1\",\"currencyText\":{\"id\":\"c\"},\"integerText\":{\"id\":\"i\"},"
                + "\"dotText\":{\"id\":\"d\"},\"decimalsText\":{\"id\":\"m\"}},{\"linkId\":\"2\",\"integerText\":{\"id\":\"i2\"}}]}");
        write(dir, "product-price.jsonp", "__arkie_kfc_price_jsonp__({\"MenuItems\":{\"Item\":["
                + "{\"LinkId\":\"1\",\"MenuName\":\"Tea\",\"PriceString\":\"12.5\"},"
                + "{\"LinkId\":\"2\",\"MenuName\":\"Cake\",\"PriceString\":\"售罄\"}]}})");

        RenderResources res = RenderResources.Loader.load(dir.getPath(), true);

        PriceMapping tea = res.getPriceGroups().get("1").get(0);
        assertEquals("¥", tea.currencyText.originalText);
        assertEquals("12", tea.integerText.originalText);
        assertEquals(".", tea.dotText.originalText);
        assertEquals("5", tea.decimalsText.originalText);
        assertEquals(2, res.getPriceEntry("i").type);
        assertSame(tea, res.getPriceEntry("m").map);
        PriceMapping cake = res.getPriceGroups().get("2").get(0);
        assertEquals("售罄", cake.integerText.originalText);
        assertEquals("", cake.decimalsText.originalText);
    }

    @Test
    public void aPriceWhoseTenthsRoundUpToAWholeUnitShowsTheNextUnit() throws Exception {
        File dir = tmp.newFolder("ark");
        write(dir, "render-params.json", "{\"width\":100,\"height\":100,\"entry\":{\"type\":\"region\"}}");
        write(dir, "manifest.json", "{\"priceMappings\":[{\"linkId\":\"1\",\"integerText\":{\"id\":\"i\"}}]}");
        write(dir, "product-price.json", "{\"MenuItems\":{\"Item\":[{\"LinkId\":\"1\",\"PriceString\":\"12.96\"}]}}");

        RenderResources res = RenderResources.Loader.load(dir.getPath(), true);

        assertEquals("13", res.getPriceGroups().get("1").get(0).integerText.originalText);
    }

    @Test
    public void oneProductFillsTwoReplacementSlots() throws Exception {
        File dir = tmp.newFolder("ark");
        write(dir, "render-params.json", "{\"width\":1920,\"height\":1080,\"entry\":{\"type\":\"region\",\"data\":{\"id\":\"root\"},"
                + "\"children\":[" + rect("a", 200, 100, 0, 0) + "," + rect("b", 200, 100, 400, 0) + "]}}");
        String fade = "{\"kind\":\"fade\",\"duration\":5000,\"inDuration\":500,\"outDuration\":500}";
        write(dir, "animation.json", "[{\"kind\":\"replacement\",\"replacements\":[{\"id\":\"a\",\"effect\":" + fade
                + "},{\"id\":\"b\",\"effect\":" + fade + "}],\"products\":[{\"renderParams\":" + rect("p1", 200, 100, 0, 0) + "}]}]");
        RenderResources res = RenderResources.Loader.load(dir.getPath(), true);
        assertEquals(1, res.animation.size());

        ArkView view = showAtHalfSize(res, new ArrayList<>());

        // Both slots now show the one product.
        RegionLayer root = ReflectionHelpers.getField(view, "rootLayer");
        assertNull(root.findLayer("a"));
        assertNull(root.findLayer("b"));
        assertNotNull(root.findLayer("p1"));
        view.release();
    }

    @Test
    public void aPackageWithoutRenderParamsDoesNotLoad() throws Exception {
        File dir = tmp.newFolder("ark");
        write(dir, "manifest.json", "{}");
        assertNull(RenderResources.Loader.load(dir.getPath(), true));
    }

    /** Shows the package in a 960x540 view; ready events land in the list, errors fail the test. */
    private static ArkView showAtHalfSize(RenderResources res, List<Layer> ready) {
        ArkView view = new ArkView(RuntimeEnvironment.getApplication());
        view.setContent(res, new Layer.LayerListener() {
            @Override
            public void onError(Layer layer, Throwable error) {
                throw new AssertionError(error);
            }

            @Override
            public void onReady(Layer layer) {
                ready.add(layer);
            }
        });
        view.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 960, 540);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }
}
