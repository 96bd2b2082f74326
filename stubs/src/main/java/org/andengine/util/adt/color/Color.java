package org.andengine.util.adt.color;

/**
 * Stand-in for AndEngine's Color (not served by a registry): a mutable RGBA colour, 0..1 each.
 */
public class Color {
    private float red;
    private float green;
    private float blue;
    private float alpha;

    public Color(float red, float green, float blue, float alpha) {
        set(red, green, blue, alpha);
    }

    public void set(Color other) {
        set(other.red, other.green, other.blue, other.alpha);
    }

    public void set(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public float getRed() {
        return red;
    }

    public float getGreen() {
        return green;
    }

    public float getBlue() {
        return blue;
    }

    public float getAlpha() {
        return alpha;
    }
}
