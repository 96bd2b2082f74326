/*
 * Holds a named animation as an ordered list of Keyframe2 entries, each with an offset fraction
 * (0.5 for 50%), plus duration and delay in milliseconds. Scale and alpha default to 1.
 */
package app.css;

import java.util.ArrayList;
import java.util.List;

public class KeyframeAnimation {

    public String name;
    public List keyframes = new ArrayList(2);
    public int duration;
    public int delay;

    public static class Transform{
        public int translateX;
        public int translateY;
        public int rotateX;
        public int rotateY;
        public int rotateZ;
        public float scaleX = 1f;
        public float scaleY = 1f;
        public float alpha = 1f;

    }

    public static class Keyframe2 extends Transform{
        public float offset;
    }

}
