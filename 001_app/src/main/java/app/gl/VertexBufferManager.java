/*
 * Keeps two synchronized lists: buffers that fetched a handle, and disposed ones waiting to have
 * their GL buffers deleted with a GLState. invalidateAll and destroyAll both make every active
 * buffer forget its handle without deleting GL objects, then empty the active list, so each buffer
 * registers again on its next bind.
 */
package app.gl;

import org.andengine.opengl.util.GLState;

import java.util.ArrayList;

/**
 * Tracks buffers that hold handles; disposed ones wait in inactiveBuffers until unbindInactive
 * runs with a GLState.
 */
public class VertexBufferManager {

	private final ArrayList activeBuffers = new ArrayList();
	private final ArrayList inactiveBuffers = new ArrayList();

	public void onCreate() {
	}

	public synchronized void invalidateAll() {
		final ArrayList buffers = activeBuffers;
		for (int i = buffers.size() - 1; i >= 0; i--) {
			VertexBuffer bufferObject = (VertexBuffer) buffers.get(i);
			bufferObject.invalidate();
		}
		buffers.clear();
	}

	public synchronized void destroyAll() {
		final ArrayList buffers = activeBuffers;
		for (int i = buffers.size() - 1; i >= 0; i--) {
			VertexBuffer bufferObject = (VertexBuffer) buffers.get(i);
			bufferObject.invalidate();
		}
		buffers.clear();
	}

	public synchronized void moveToInactive(final VertexBuffer pBufferObject) {
		// Only registered buffers move; one never bound, or invalidated since, is dropped and
		// never reaches unbindInactive.
		if (activeBuffers.remove(pBufferObject)) {
			inactiveBuffers.add(pBufferObject);
		}
	}
	
	public synchronized void register(final VertexBuffer pBufferObject) {
		activeBuffers.add(pBufferObject);
	}

	public synchronized void unbindInactive(final GLState gl) {
		final ArrayList buffers = activeBuffers;
		final ArrayList inactive = inactiveBuffers;

		for (int i = inactive.size() - 1; i >= 0; i--) {
			VertexBuffer bufferObject = (VertexBuffer) inactive.remove(i);
			// Deletes the GL buffer only if the buffer still holds a handle, then makes sure it is
			// off the active list too.
			if (bufferObject.isValid()) {
				bufferObject.unbind(gl);
			}
			buffers.remove(bufferObject);
		}
	}
}
