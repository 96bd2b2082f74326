/*
 * Moves each particle's sprite to one fixed position given at construction.
 */
package app.anim;

import org.andengine.entity.sprite.Sprite;
import app.particle.Particle;

public class PositionAction implements Action {

    protected int positionX;
    protected int positionY;

    public PositionAction(int posX, int posY) {
        this.positionX = posX;
        this.positionY = posY;
    }

    @Override
    public void apply(Particle parti) {
        // The cast requires getSprite to return a Sprite at runtime.
        Sprite sprite = (Sprite)parti.getSprite();
        sprite.setPosition(positionX, positionY);
    }
}
