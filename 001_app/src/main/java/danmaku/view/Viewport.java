package danmaku.view;

/**
 * The area that bounds are measured against.
 */
public interface Viewport {

    float getWidth();

    float getHeight();
}
