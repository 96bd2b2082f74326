/*
 * Sets each particle trail's velocity from an x range and a y range.
 */
package app.anim;

import app.particle.Particle;

public class VelocityAction extends TwoAxisAction {

    public VelocityAction(float velX, float velY) {
        // Each range collapses to one value, so there is no random draw, e.g. (0, 5) always sets
        // velocity (0, 5).
        this(velX, velX, velY, velY);
    }

    public VelocityAction(float minVelX, float maxVelX, float minVelY, float maxVelY) {
        super(minVelX, maxVelX, minVelY, maxVelY);
    }

    @Override
    public void applyValues(Particle parti, float valueX, float valueY) {
        parti.getTrail().setVelocity(valueX,valueY);
    }
}
