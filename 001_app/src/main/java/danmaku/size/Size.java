package danmaku.size;

/**
 * The measured size of an item.
 */
public interface Size {

    float getWidth();

    float getHeight();
}
