package org.andengine.opengl.texture.atlas.bitmap.source;

/**
 * Stand-in for AndEngine's IBitmapTextureAtlasSource (not served by a registry): a bitmap to be
 * placed in a texture atlas.
 */
public interface IBitmapTextureAtlasSource {
}
