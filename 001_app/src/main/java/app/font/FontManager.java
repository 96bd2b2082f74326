package app.font;

/** The engine's sounds, released when the scene's resources go (AndEngine's SoundManager). */
public class FontManager {
    public void clear() {
    }
}
