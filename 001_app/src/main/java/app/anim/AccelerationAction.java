/*
 * Sets a particle's trail acceleration from an x value and a y value, each drawn by TwoAxisAction
 * from its own range.
 */
package app.anim;

import app.particle.Particle;

public class AccelerationAction extends TwoAxisAction {

    public AccelerationAction(float minAccX, float maxAccX, float minAccY, float maxAccY) {
        super(minAccX, maxAccX, minAccY, maxAccY);
    }
    @Override
    public void applyValues(Particle parti, float valueX, float valueY) {
        parti.getTrail().setAcceleration(valueX, valueY);
    }
}
