package app.scene;

import org.andengine.entity.IEntity;

/** Makes the entity a particle system places at (x, y) (AndEngine's IEntityFactory). */
public interface EntityFactory {
    IEntity create(float x, float y);
}
