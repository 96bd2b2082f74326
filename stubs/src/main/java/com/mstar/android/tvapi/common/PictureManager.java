// Stand-in for the MStar TV API's PictureManager (vendor SDK, not served): keeps the selected
// scaler window and its display rectangle; scaleWindow applies the rectangle to that window.
package com.mstar.android.tvapi.common;

import com.mstar.android.tvapi.common.vo.EnumScalerWindow;
import com.mstar.android.tvapi.common.vo.VideoWindowType;

import java.util.EnumMap;
import java.util.Map;

public class PictureManager {
    private EnumScalerWindow window = EnumScalerWindow.E_MAIN_WINDOW;
    private VideoWindowType pending;
    private final Map<EnumScalerWindow, VideoWindowType> applied = new EnumMap<>(EnumScalerWindow.class);

    public void selectWindow(EnumScalerWindow window) {
        this.window = window;
    }

    public void setDisplayWindow(VideoWindowType type) {
        pending = type;
    }

    public boolean scaleWindow() {
        if (pending == null) {
            return false;
        }
        applied.put(window, pending);
        return true;
    }

    public VideoWindowType getDisplayWindow(EnumScalerWindow window) {
        return applied.get(window);
    }
}
