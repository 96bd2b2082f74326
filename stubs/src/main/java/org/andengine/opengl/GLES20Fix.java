package org.andengine.opengl;

import android.opengl.GLES20;

/**
 * Stand-in for AndEngine's GLES20Fix (not served by a registry): on Froyo GLES20 lacked the
 * offset form of glVertexAttribPointer, which AndEngine supplied natively; later systems have it,
 * and this calls it.
 */
public final class GLES20Fix {
    private GLES20Fix() {
    }

    public static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) {
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset);
    }
}
