package app.scene;

import org.andengine.engine.camera.Camera;
import org.andengine.opengl.util.GLState;

import java.util.ArrayList;

import render.Updatable;

/**
 * The scene graph's node (AndEngine's Entity, as the cover scenes use it): a position, children
 * and update handlers. Each update runs the handlers, then the node's own step, then the
 * children; drawing goes down the same way.
 */
public class Entity {
    private final ArrayList<Entity> children = new ArrayList<>();
    private final ArrayList<Updatable> handlers = new ArrayList<>();
    protected float x;
    protected float y;

    public Entity() {
        this(0, 0);
    }

    public Entity(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void attach(Entity child) {
        children.add(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public Entity getChild(int index) {
        return children.get(index);
    }

    public void registerUpdateHandler(Updatable handler) {
        handlers.add(handler);
    }

    public final void update(float secondsElapsed) {
        for (Updatable handler : handlers) {
            handler.update(secondsElapsed);
        }
        onManagedUpdate(secondsElapsed);
        for (Entity child : children) {
            child.update(secondsElapsed);
        }
    }

    public final void draw(GLState glState, Camera camera) {
        onManagedDraw(glState, camera);
        for (Entity child : children) {
            child.draw(glState, camera);
        }
    }

    protected void onManagedUpdate(float secondsElapsed) {
    }

    protected void onManagedDraw(GLState glState, Camera camera) {
    }

    public void reset() {
        for (Updatable handler : handlers) {
            handler.reset();
        }
        for (Entity child : children) {
            child.reset();
        }
    }
}
