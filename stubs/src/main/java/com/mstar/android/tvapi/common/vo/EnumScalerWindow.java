// Stand-in for the MStar TV API's scaler window enum (vendor SDK, not served).
package com.mstar.android.tvapi.common.vo;

public enum EnumScalerWindow {
    E_MAIN_WINDOW,
    E_SUB_WINDOW
}
