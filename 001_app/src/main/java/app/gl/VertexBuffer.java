/*
 * Contract the buffer manager and renderers use: GL handle lifetime through isValid, invalidate
 * and unbind, binding with thread-local state, and drawing.
 */
package app.gl;

import org.andengine.opengl.util.GLState;
import org.andengine.util.IDisposable;
import app.util.ThreadLocalState;

public interface VertexBuffer extends IDisposable {

	public boolean isManaged();

	public boolean isValid();

	public void unbind(GLState canvas);

	public void draw(int type, int argument);

	public void invalidate();

	public void onBind(GLState canvas, ThreadLocalState localState);

	public void onUnbind(GLState canvas, ThreadLocalState localState);

}
