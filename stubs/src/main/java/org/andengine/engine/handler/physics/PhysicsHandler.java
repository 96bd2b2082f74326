package org.andengine.engine.handler.physics;

import org.andengine.entity.IEntity;

/**
 * Stand-in for AndEngine's PhysicsHandler (not served by a registry): moves an entity each update
 * by its velocity, which its acceleration changes, both in units per second.
 */
public class PhysicsHandler {
    private IEntity entity;
    private float velocityX;
    private float velocityY;
    private float accelerationX;
    private float accelerationY;

    public PhysicsHandler(IEntity entity) {
        this.entity = entity;
    }

    public void setEntity(IEntity entity) {
        this.entity = entity;
    }

    public void setVelocity(float x, float y) {
        velocityX = x;
        velocityY = y;
    }

    public void setAcceleration(float x, float y) {
        accelerationX = x;
        accelerationY = y;
    }

    public void onUpdate(float secondsElapsed) {
        velocityX += accelerationX * secondsElapsed;
        velocityY += accelerationY * secondsElapsed;
        if (entity != null && (velocityX != 0 || velocityY != 0)) {
            entity.setPosition(entity.getX() + velocityX * secondsElapsed,
                    entity.getY() + velocityY * secondsElapsed);
        }
    }

    public void reset() {
        velocityX = 0;
        velocityY = 0;
        accelerationX = 0;
        accelerationY = 0;
    }
}
