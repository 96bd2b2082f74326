package app.texture;

/** The engine's music, released when the scene's resources go (AndEngine's MusicManager). */
public class TextureManager {
    public void clear() {
    }
}
