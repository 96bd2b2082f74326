package app.modifier;

import app.particle.Particle;

/**
 * Moves one value of a particle from fromValue to toValue while its age runs from fromTime to
 * toTime (seconds); a new particle starts at fromValue.
 */
public abstract class SpanModifier implements ParticleModifier {
    private final float fromTime;
    private final float toTime;
    private final float fromValue;
    private final float toValue;

    protected SpanModifier(float fromTime, float toTime, float fromValue, float toValue) {
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.fromValue = fromValue;
        this.toValue = toValue;
    }

    @Override
    public void apply(Particle particle) {
        setValue(particle, fromValue);
    }

    @Override
    public void update(Particle particle) {
        float age = particle.getElapsed();
        if (age > fromTime && age < toTime) {
            setValue(particle, fromValue + (toValue - fromValue) * (age - fromTime) / (toTime - fromTime));
        }
    }

    protected abstract void setValue(Particle particle, float value);
}
