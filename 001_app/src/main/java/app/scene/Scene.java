package app.scene;

/** The root of what an engine shows (AndEngine's Scene): entities over a background colour. */
public class Scene extends Entity {
    private final Background background = new Background();

    public Background getBackground() {
        return background;
    }

    /** The colour drawn behind the entities, RGBA in 0..1. */
    public static class Background {
        private final float[] rgba = {0, 0, 0, 1};

        public void setColor(float red, float green, float blue, float alpha) {
            rgba[0] = red;
            rgba[1] = green;
            rgba[2] = blue;
            rgba[3] = alpha;
        }

        public float getAlpha() {
            return rgba[3];
        }
    }
}
