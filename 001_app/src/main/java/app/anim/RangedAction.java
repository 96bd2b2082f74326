/*
 * Base for actions that apply one value to each particle, picked from [min, max] on every apply
 * call.
 */
package app.anim;

import app.math.MathUtils;
import app.particle.Particle;

public abstract class RangedAction implements Action {

    protected float min;
    protected float max;

    public RangedAction(float minValue, float maxValue) {
        this.min = minValue;
        this.max = maxValue;
    }

    protected float randomX() {
        // Equal bounds skip the random draw, e.g. min = max = 2 always yields 2.
        if (min == max) {
            return max;
        } else {
            return MathUtils.randomInRange(min, max);
        }
    }

    @Override
    public final void apply(Particle parti) {
        float randomX = randomX();
        applyValue(parti, randomX);
    }

    protected abstract void applyValue(Particle parti, float value);
}
