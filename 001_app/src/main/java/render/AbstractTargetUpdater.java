package render;

import modifier.Modifier;

/**
 * Subclasses supply apply and reset; update is final and always passes the current target.
 */
public abstract class AbstractTargetUpdater implements Updatable {
    private Modifier target;

    @Override
    public final void update(float elapsedTimeS) {
        apply(elapsedTimeS, target);
    }

    protected abstract void apply(float elapsedTimeS, Modifier target);

    public void setTarget(Modifier target) {
        this.target = target;
    }

    public AbstractTargetUpdater(Modifier target) {
        this.target = target;
    }
}
