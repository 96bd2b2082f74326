package app.modifier;

import app.particle.Particle;

/** Scales a particle's sprite between two sizes over a span of its age. */
public class ScaleModifier extends SpanModifier {
    public ScaleModifier(float fromTime, float toTime, float fromScale, float toScale) {
        super(fromTime, toTime, fromScale, toScale);
    }

    @Override
    protected void setValue(Particle particle, float value) {
        particle.getSprite().setSize(value);
    }
}
