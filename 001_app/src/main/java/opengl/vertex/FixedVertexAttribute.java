/*
 * Vertex attribute whose pointer is set through GLES20Fix instead of GLES20; the builder picks it
 * on FROYO and older.
 */
package opengl.vertex;

import org.andengine.opengl.GLES20Fix;

public class FixedVertexAttribute extends VertexAttribute {
	public FixedVertexAttribute(int pIndex, String pName, int pSize, int pType, boolean pNormalized, int pOffset) {
		super(pIndex, pName, pSize, pType, pNormalized, pOffset);
	}

	@Override
	public void applyPointer(int stride) {
		GLES20Fix.glVertexAttribPointer(this.index, this.size, this.type, this.normalized, stride, this.offset);
	}
}
