package app.screen2;

import android.os.ParcelFileDescriptor;
import app.screen2.IScreenCallback;

// The server's "screen" module (and the old server's screen service): the screen info the server
// fetched, its on/offs and configs as JSON, and the files of its resources.
interface IScreenModule {
    void registerCallback(IScreenCallback callback);
    String getScreenInfo();
    String getScreenString();
    String getOnOffs();
    String getFetchState();
    String getConfigInfo();
    ParcelFileDescriptor openFile(String resId);
}
