package app.modifier;

import app.particle.Particle;

/** Turns a particle's sprite between two angles (degrees) over a span of its age. */
public class RotationModifier extends SpanModifier {
    public RotationModifier(float fromTime, float toTime, float fromRotation, float toRotation) {
        super(fromTime, toTime, fromRotation, toRotation);
    }

    @Override
    protected void setValue(Particle particle, float value) {
        particle.getSprite().setRotation(value);
    }
}
