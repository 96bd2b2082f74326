package opengl.vertex;

/**
 * A fixed set of vertex attributes applied with a common stride.
 */
public class VertexAttributeArray {
	private final VertexAttribute[] attributes;
	private final int stride;

	/**
	 * @param stride Stride in bytes.
	 * @param attributes Vertex attributes.
	 */
	public VertexAttributeArray(final int stride, VertexAttribute... attributes) {
		this.attributes = attributes;
		this.stride = stride;
	}

	/**
	 * Every attribute gets the same stride, the byte size of one whole vertex.
	 */
	public void applyAll() {
		for(VertexAttribute attribute : this.attributes) {
			attribute.applyPointer(this.stride);
		}
	}
}
