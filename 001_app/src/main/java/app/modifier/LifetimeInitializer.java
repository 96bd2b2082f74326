package app.modifier;

import app.anim.Action;
import app.particle.Particle;

/** Gives each new particle a fixed lifetime in seconds, after which it is gone. */
public class LifetimeInitializer implements Action {
    private final float lifetime;

    public LifetimeInitializer(float lifetime) {
        this.lifetime = lifetime;
    }

    @Override
    public void apply(Particle particle) {
        particle.setMaxAge(lifetime);
    }
}
