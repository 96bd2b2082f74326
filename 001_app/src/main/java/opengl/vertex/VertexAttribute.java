/*
 * Holds one vertex attribute's location, component count, GL type, normalization and byte offset,
 * and sets its pointer using the stride shared by the whole vertex.
 */
package opengl.vertex;

import android.opengl.GLES20;

public class VertexAttribute {
	final int index;

	final String name;
	final int size;
	final int type;
	final boolean normalized;
	final int offset;

	public VertexAttribute(final int pIndex, final String pName, final int pSize, final int pType,
			final boolean pNormalized, final int pOffset) {
		this.index = pIndex;
		this.name = pName;
		this.size = pSize;
		this.type = pType;
		this.normalized = pNormalized;
		this.offset = pOffset;
	}

	public void applyPointer(int stride) {
		GLES20.glVertexAttribPointer(this.index, this.size, this.type, this.normalized, stride, this.offset);
	}
}
