// Stand-in for the MStar TV API's com.mstar.android.tv.widget.AudioConfig (vendor SDK, not served).
package com.mstar.android.tv.widget;

public class AudioConfig {
    private boolean released;

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
