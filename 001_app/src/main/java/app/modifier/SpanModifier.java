package app.modifier;

import app.particle.Particle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Moves one value of a particle from fromValue to toValue while its age runs from fromTime to
 * toTime (seconds); a new particle starts at fromValue.
 */
public abstract class SpanModifier implements ParticleModifier {
    private final float fromTime;
    private final float toTime;
    private final float fromValue;
    private final float toValue;
    private final Set<Particle> finished = Collections.newSetFromMap(new WeakHashMap<Particle, Boolean>());

    protected SpanModifier(float fromTime, float toTime, float fromValue, float toValue) {
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.fromValue = fromValue;
        this.toValue = toValue;
    }

    @Override
    public void apply(Particle particle) {
        finished.remove(particle);
        setValue(particle, fromValue);
    }

    @Override
    public void update(Particle particle) {
        float age = particle.getElapsed();
        if (age > fromTime && age < toTime) {
            setValue(particle, fromValue + (toValue - fromValue) * (age - fromTime) / (toTime - fromTime));
        } else if (age >= toTime && finished.add(particle)) {
            setValue(particle, toValue);
        }
    }

    protected abstract void setValue(Particle particle, float value);
}
