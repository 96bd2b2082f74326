// Stand-in for the MStar TV API's com.mstar.android.tv.TvCommonManager (vendor SDK, not served):
// keeps the input source that was selected.
package com.mstar.android.tv;

public class TvCommonManager {
    private static TvCommonManager instance;
    private int inputSource = -1;

    public static synchronized TvCommonManager getInstance() {
        if (instance == null) {
            instance = new TvCommonManager();
        }
        return instance;
    }

    public boolean setInputSource(int source) {
        inputSource = source;
        return true;
    }

    public int getCurrentTvInputSource() {
        return inputSource;
    }
}
