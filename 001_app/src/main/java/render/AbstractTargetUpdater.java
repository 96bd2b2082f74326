/*
 * Updatable that passes each frame's elapsed time, together with the current IModifier target, to
 * apply. setTarget can swap that target. Subclasses must supply both apply and reset.
 */
package render;

import org.andengine.util.modifier.IModifier;

public abstract class AbstractTargetUpdater implements Updatable {
    private IModifier target;

    @Override
    public final void update(float elapsedTimeS) {
        apply(elapsedTimeS, target);
    }

    protected abstract void apply(float elapsedTimeS, IModifier target);

    public void setTarget(IModifier target) {
        this.target = target;
    }

    public AbstractTargetUpdater(IModifier target) {
        this.target = target;
    }
}
