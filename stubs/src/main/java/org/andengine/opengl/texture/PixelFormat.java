package org.andengine.opengl.texture;

import android.opengl.GLES20;

/**
 * Stand-in for AndEngine's PixelFormat (not served by a registry): how texture pixels are stored
 * for GL (internal format, format, type) and their size.
 */
public enum PixelFormat {
    RGBA_4444(GLES20.GL_RGBA, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_SHORT_4_4_4_4, 16),
    RGBA_8888(GLES20.GL_RGBA, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 32),
    RGB_565(GLES20.GL_RGB, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, 16),
    A_8(GLES20.GL_ALPHA, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, 8);

    private final int glInternalFormat;
    private final int glFormat;
    private final int glType;
    private final int bitsPerPixel;

    PixelFormat(int glInternalFormat, int glFormat, int glType, int bitsPerPixel) {
        this.glInternalFormat = glInternalFormat;
        this.glFormat = glFormat;
        this.glType = glType;
        this.bitsPerPixel = bitsPerPixel;
    }

    public int getGLInternalFormat() {
        return glInternalFormat;
    }

    public int getGLFormat() {
        return glFormat;
    }

    public int getGLType() {
        return glType;
    }

    public int getBitsPerPixel() {
        return bitsPerPixel;
    }
}
