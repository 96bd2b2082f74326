/*
 * Maps each usage hint to the GLES20 constant the vertex buffers pass to glBufferData.
 */
package app.gl;

import android.opengl.GLES20;

public enum BufferUsage {

	STATIC(GLES20.GL_STATIC_DRAW),
	DYNAMIC(GLES20.GL_DYNAMIC_DRAW),
	STREAM(GLES20.GL_STREAM_DRAW),;

	
	private final int value;
	
	BufferUsage(int pValue) {
		value = pValue;
	}

	public int getValue() {
		return value;
	}
}
