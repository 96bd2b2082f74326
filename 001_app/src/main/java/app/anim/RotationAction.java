/*
 * Sets each particle sprite's rotation to a value picked between the given minimum and maximum
 * rotation.
 */
package app.anim;

import app.particle.Particle;

public class RotationAction extends RangedAction {

    public RotationAction(float minRotation, float maxRotation) {
        super(minRotation, maxRotation);
    }
    @Override
    public void applyValue(Particle parti, float value) {
        parti.getSprite().setRotation(value);
    }
}
