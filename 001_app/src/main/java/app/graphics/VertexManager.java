package app.graphics;

import java.util.ArrayList;
import java.util.List;

import app.bitmap.BitmapTexture;

/** Keeps the textures an engine has loaded (AndEngine's TextureManager). */
public class VertexManager {
    private final ArrayList<BitmapTexture> loaded = new ArrayList<>();

    public void load(BitmapTexture texture) {
        if (!loaded.contains(texture)) {
            loaded.add(texture);
        }
    }

    /** Loads every kept texture again (after the GL context was lost). */
    public void reloadAll() {
        for (BitmapTexture texture : loaded) {
            texture.load();
        }
    }

    public List<BitmapTexture> getLoaded() {
        return loaded;
    }
}
