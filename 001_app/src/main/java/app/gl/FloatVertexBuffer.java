/*
 * Keeps vertex floats in a Java array and copies them into the inherited direct byte buffer on
 * each upload, then sends the whole buffer to the bound array buffer.
 */
package app.gl;

import android.opengl.GLES20;

import app.platform.SdkVersions;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.andengine.opengl.util.BufferUtils;

import opengl.vertex.VertexAttributeArray;

public abstract class FloatVertexBuffer extends BaseVertexBuffer {

	protected final float[] data;

	protected final FloatBuffer floatBuffer;

	public FloatVertexBuffer(final VertexBufferManager pVertexBufferManager, final int pCapacity, final BufferUsage bufferUsage, final boolean pManaged, final VertexAttributeArray pVertexAttributeArray) {
		super(pVertexBufferManager, pCapacity, bufferUsage, pManaged, pVertexAttributeArray);
		data = new float[pCapacity];
		// The float view exists only when flagFour is set; otherwise it stays null and upload
		// takes the BufferUtils path.
		if (SdkVersions.flagFour) {
			// Float view over the byte buffer, used instead of BufferUtils copying
			floatBuffer = byteBuffer.asFloatBuffer();
		} else {
			floatBuffer = null;
		}
	}

	@Override
	protected void upload() {
		if (SdkVersions.flagFour) {
			((Buffer) floatBuffer).position(0);
			floatBuffer.put(data);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, byteBuffer.capacity(), byteBuffer, usage);
		} else {
			BufferUtils.put(byteBuffer, data, data.length, 0);
			// This path sends the byte buffer's limit rather than its capacity.
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, byteBuffer.limit(), byteBuffer, usage);
		}
	}

}
