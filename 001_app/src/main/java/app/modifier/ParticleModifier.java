package app.modifier;

import app.anim.Action;
import app.particle.Particle;

/** Sets a particle's value when it is made (apply) and changes it on every step (update). */
public interface ParticleModifier extends Action {
    void update(Particle particle);
}
