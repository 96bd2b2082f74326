/*
 * Collects a fixed number of vertex attributes and gives each a byte offset equal to the sizes of
 * those added before it. The final offset becomes the stride of the built array.
 */
package opengl.vertex;

import android.opengl.GLES20;
import android.os.Build;

import app.platform.SdkVersions;
import org.andengine.util.exception.AndEngineRuntimeException;

public class VertexAttributeBuilder {
	private static final boolean useFixedAttributes = SdkVersions.isSdkAtMost(Build.VERSION_CODES.FROYO);
	private final VertexAttribute[] attributes;
	private int count;
	private int offset;
	public VertexAttributeBuilder(final int capacity) {
		this.attributes = new VertexAttribute[capacity];
	}

	public VertexAttributeBuilder add(final int index, final String name,
			final int size, final int pType, final boolean normalized) {
		VertexAttribute current;
		if (useFixedAttributes)
			this.attributes[this.count] = (current = new FixedVertexAttribute(index, name, size, pType, normalized, this.offset));
		else
			this.attributes[this.count] = (current = new VertexAttribute(index, name, size, pType, normalized, this.offset));

		// Floats add 4 bytes per component and unsigned bytes add 1. For example, 3 floats move
		// the offset from 0 to 12, then 4 unsigned bytes move it to 16. Any other type throws
		// after the attribute is stored but before count advances.
		switch(pType) {
			case GLES20.GL_FLOAT:
				this.offset += current.size * 4;
				break;
			case GLES20.GL_UNSIGNED_BYTE:
				this.offset += current.size;
				break;
			default:
				throw new IllegalArgumentException("Unexpected pType: '" + pType + "'.");
		}

		this.count++;
		return this;
	}

	public VertexAttributeArray build() {
		// Requires exactly capacity calls to add; one call too many fails earlier, at the array
		// store.
		if (this.count == this.attributes.length)
			return new VertexAttributeArray(this.offset, this.attributes);
		else
			throw new AndEngineRuntimeException("Not enough " + VertexAttribute.class.getSimpleName() + "s added to this " + this.getClass().getSimpleName() + ".");
	}
}
