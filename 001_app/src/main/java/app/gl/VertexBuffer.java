package app.gl;

import app.canvas.Canvas2;
import app.util.Disposable;
import app.util.ThreadLocalState;

/**
 * A vertex buffer that can be bound, drawn, invalidated and disposed.
 */
public interface VertexBuffer extends Disposable {

	public boolean isManaged();

	public boolean isValid();

	public void unbind(Canvas2 canvas);

	public void draw(int type, int argument);

	public void invalidate();

	public void onBind(Canvas2 canvas, ThreadLocalState localState);

	public void onUnbind(Canvas2 canvas, ThreadLocalState localState);

}
