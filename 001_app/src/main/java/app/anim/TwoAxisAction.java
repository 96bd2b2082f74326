/*
 * Extends the single ranged value to an x/y pair: RangedAction supplies x from [min, max], and
 * this class draws y from [minY, maxY] before passing both to applyValues.
 */
package app.anim;

import app.math.MathUtils;
import app.particle.Particle;

public abstract class TwoAxisAction extends RangedAction {

    protected float minY;
    protected float maxY;

    public TwoAxisAction(float minX, float maxX, float minY, float maxY) {
        super(minX, maxX);
        this.minY = minY;
        this.maxY = maxY;
    }

    protected float randomY() {
        if (minY == maxY) {
            return maxY;
        } else {
            return MathUtils.randomInRange(minY, maxY);
        }
    }

    @Override
    protected final void applyValue(Particle parti, float value) {
        applyValues(parti, value, randomY());
    }

    protected abstract void applyValues(Particle parti, float valueX, float valueY);
}
