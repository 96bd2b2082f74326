package app.modifier;

import org.andengine.entity.sprite.Sprite;

import app.particle.Particle;

/** Fades a particle's sprite between two alphas over a span of its age. */
public class AlphaModifier extends SpanModifier {
    public AlphaModifier(float fromTime, float toTime, float fromAlpha, float toAlpha) {
        super(fromTime, toTime, fromAlpha, toAlpha);
    }

    @Override
    protected void setValue(Particle particle, float value) {
        ((Sprite) particle.getSprite()).setAlpha(value);
    }
}
