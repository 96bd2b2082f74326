package org.andengine.entity;

import org.andengine.engine.camera.Camera;
import org.andengine.opengl.util.GLState;

/**
 * Stand-in for AndEngine's IEntity (not served by a registry): something placed in a scene, drawn
 * and updated once per frame.
 */
public interface IEntity {
    float getX();

    float getY();

    void setPosition(float x, float y);

    void setRotation(float rotation);

    void setSize(float size);

    void onDraw(GLState glState, Camera camera);

    void onUpdate(float secondsElapsed);

    void reset();
}
