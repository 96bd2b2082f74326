package app.util;

import android.opengl.GLES20;

import org.andengine.opengl.util.GLState;

import gl.GlUtil;
import opengl.vertex.VertexAttributeArray;

/**
 * A GL shader program that vertex buffers draw with: compiled and linked the first time it is
 * bound (on the GL thread), made current on bind, with the bound buffer's attributes pointed at.
 */
public class ThreadLocalState {
    private final String vertexSource;
    private final String fragmentSource;
    private int programId;

    public ThreadLocalState(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    public void bind(GLState state, VertexAttributeArray attributes) {
        if (programId == 0) {
            programId = GlUtil.createProgram(vertexSource, fragmentSource);
            if (programId == 0) {
                throw new IllegalStateException("shader program failed to link");
            }
        }
        GLES20.glUseProgram(programId);
        attributes.applyAll();
    }

    public void unbind(GLState state) {
        GLES20.glUseProgram(0);
    }
}
