/*
 * Holds vertex data in a native-order direct byte buffer and creates its GL buffer object only
 * when needed. bind generates a handle when none is held, registers with the manager, binds it and
 * uploads only when dirty. invalidate forgets the handle without deleting it, so the next bind
 * recreates and re-uploads it; unbind deletes the GL buffer. dispose frees the byte buffer and
 * hands the object to the manager's inactive list, whose unbindInactive deletes the GL buffer
 * later. Subclasses supply upload, which fills the bound array buffer.
 */
package app.gl;

import android.opengl.GLES20;

import org.andengine.opengl.util.GLState;
import app.util.ThreadLocalState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.andengine.opengl.util.BufferUtils;

import opengl.vertex.VertexAttributeArray;

public abstract class BaseVertexBuffer implements VertexBuffer {

	protected final VertexBufferManager vertexBufferManager;

	/**
	 * -1 means no GL buffer object is held; isValid and bind both test for it.
	 */
	protected int handle = -1;
	protected final boolean managed;
	protected final VertexAttributeArray vertexAttributes;

	protected final ByteBuffer byteBuffer;

	protected final int capacity;
	protected final int usage;

	protected boolean disposed;

	/**
	 * Starts true so the first bind uploads; set again whenever a new handle is fetched or the
	 * handle is invalidated.
	 */
	protected boolean dirty = true;

	public BaseVertexBuffer(final VertexBufferManager pVertexBufferManager, final int pCapacity, final BufferUsage pUsage, final boolean pManaged, final VertexAttributeArray pVertexAttributes) {
		vertexBufferManager = pVertexBufferManager;
		capacity = pCapacity;
		usage = pUsage.getValue();
		managed = pManaged;
		vertexAttributes = pVertexAttributes;

		// 4 bytes per float
		byteBuffer = BufferUtils.allocateDirectByteBuffer(capacity * 4);
		// Native order so GL reads the float bytes as the device lays them out.
		byteBuffer.order(ByteOrder.nativeOrder());
	}

	private void fetchHandle(final GLState pCanvasContext) {
		handle = pCanvasContext.generateBuffer();
		dirty = true;
	}

	@Override
	public void dispose() {
		if (disposed) {
			// A second dispose throws, so the byte buffer is never freed twice.
			throw new AlreadyDisposedException();
		} else {
			disposed = true;
		}

		if (vertexBufferManager != null) {
			// The GL buffer is not deleted here; that waits for the manager's unbindInactive with
			// a GLState.
			vertexBufferManager.moveToInactive(this);
		}
		BufferUtils.freeDirectByteBuffer(byteBuffer);
	}

	@Override
	public boolean isValid() {
		return handle != -1;
	}

	@Override
	public void unbind(final GLState pCanvasContext) {
		pCanvasContext.deleteArrayBuffer(handle);
		handle = -1;
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

	@Override
	public void invalidate() {
		// The old GL object is not deleted, only forgotten, and the data is uploaded again on the
		// next bind.
		handle = -1;
		dirty = true;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Disposes if the owner never did, so the byte buffer is freed and the manager still hears
		// of the object.
		if (!disposed) {
			dispose();
		}
	}

	public void bind(final GLState pCanvasContext) {
		if (handle == -1) {
			fetchHandle(pCanvasContext);
			if (vertexBufferManager != null) {
				// Registered on every new handle, since invalidateAll empties the active list.
				vertexBufferManager.register(this);
			}
		}
		pCanvasContext.bindArrayBuffer(handle);
		if (dirty) {
			// Upload comes after binding because it writes to the bound GL_ARRAY_BUFFER target.
			upload();
			dirty = false;
		}
	}

	@Override
	public boolean isManaged() {
		return managed;
	}

	@Override
	public void draw(final int pDrawType, final int pCount) {
		// Drawing always starts at vertex 0 of the bound buffer.
		GLES20.glDrawArrays(pDrawType, 0, pCount);
	}

	public void markDirty() {
		dirty = true;
	}

	@Override
	public void onUnbind(final GLState pGLState, final ThreadLocalState threadLocalState) {
		threadLocalState.unbind(pGLState);
	}

	@Override
	public void onBind(final GLState pCanvasContext, final ThreadLocalState threadLocalState) {
		bind(pCanvasContext);
		threadLocalState.bind(pCanvasContext, vertexAttributes);
	}

	protected abstract void upload();
}
