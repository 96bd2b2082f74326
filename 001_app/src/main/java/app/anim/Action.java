/*
 * Contract for an operation that is applied to one particle at a time.
 */
package app.anim;

import app.particle.Particle;

public interface Action {
    void apply(Particle parti);
}
