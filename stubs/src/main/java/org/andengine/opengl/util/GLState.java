package org.andengine.opengl.util;

import android.opengl.GLES20;

/**
 * Stand-in for AndEngine's GLState (not served by a registry): the GL context's state as the
 * engine tracks it, so that a buffer already bound is not bound again.
 */
public class GLState {
    private final int[] hardwareIds = new int[1];
    private int currentArrayBufferId = -1;

    public int generateBuffer() {
        GLES20.glGenBuffers(1, hardwareIds, 0);
        return hardwareIds[0];
    }

    public void bindArrayBuffer(int hardwareBufferId) {
        if (currentArrayBufferId != hardwareBufferId) {
            currentArrayBufferId = hardwareBufferId;
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, hardwareBufferId);
        }
    }

    public void deleteArrayBuffer(int hardwareBufferId) {
        if (currentArrayBufferId == hardwareBufferId) {
            currentArrayBufferId = -1;
        }
        hardwareIds[0] = hardwareBufferId;
        GLES20.glDeleteBuffers(1, hardwareIds, 0);
    }
}
