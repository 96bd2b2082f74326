/*
 * Sets each particle sprite's size to a value picked between the given minimum and maximum.
 */
package app.anim;

import app.particle.Particle;

public class SizeAction extends RangedAction {

    public SizeAction(float minSize, float maxSize) {
        super(minSize, maxSize);
    }
    @Override
    protected void applyValue(Particle parti, float value) {
        parti.getSprite().setSize(value);
    }
}
