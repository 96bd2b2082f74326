// Stand-in for the MStar TV API's video window value object (vendor SDK, not served).
package com.mstar.android.tvapi.common.vo;

public class VideoWindowType {
    public int x;
    public int y;
    public int width;
    public int height;
}
