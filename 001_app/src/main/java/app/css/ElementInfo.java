/*
 * Holds one parsed element: its name, a type code set by the parser (1 image, 4 GIF, 5 text), size
 * and offsets in source pixels, an optional animation, a static transform and type-specific
 * content.
 */
package app.css;

import android.graphics.Color;
import android.view.Gravity;

import app.css.KeyframeAnimation.Transform;

public class ElementInfo {

    public String name;
    public int type;
    public int left;
    public int top;
    public int width;
    public int height;
    public KeyframeAnimation animation;
    public Transform transform;
    public Content content;
    public abstract static class Content {

    }

    public static class ImageContent extends Content{
        public String path;
    }

    public static class GifContent extends ImageContent{
    }

    public static class TextContent extends Content{
        public int gravity = Gravity.CENTER;
        public float textSize;
        public int color = Color.BLACK;
    }

}
