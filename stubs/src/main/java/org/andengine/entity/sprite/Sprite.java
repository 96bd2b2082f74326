package org.andengine.entity.sprite;

import org.andengine.entity.IEntity;

/**
 * Stand-in for AndEngine's Sprite (not served by a registry): an entity with a position, a
 * rotation in degrees and a size factor; how it is drawn is left to the subclass.
 */
public abstract class Sprite implements IEntity {
    private final float initialX;
    private final float initialY;
    private float x;
    private float y;
    private float rotation;
    private float size = 1f;
    private float alpha = 1f;

    protected Sprite(float x, float y) {
        this.initialX = x;
        this.initialY = y;
        this.x = x;
        this.y = y;
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    public float getRotation() {
        return rotation;
    }

    public float getSize() {
        return size;
    }

    @Override
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public void setSize(float size) {
        this.size = size;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public void onUpdate(float secondsElapsed) {
    }

    /** Back to where it was made, unrotated, at size 1. */
    @Override
    public void reset() {
        x = initialX;
        y = initialY;
        rotation = 0;
        size = 1f;
        alpha = 1f;
    }
}
