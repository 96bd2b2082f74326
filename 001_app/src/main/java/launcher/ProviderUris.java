package launcher;

import android.net.Uri;

public abstract class ProviderUris {
    /**
     * Parsed once when the class loads, and the same immutable Uri is reused by every caller.
     */
    public static final Uri contentUri = Uri.parse("content://com.dorsazo.launch.MContentProvider.set");
}
