package grid;

/**
 * Reads one coordinate of a vertex from an interleaved vertex array: vertex i's value at offset
 * lies at i * stride + offset.
 */
public final class Grid3 {
    private Grid3() {
    }

    public static float get(float[] vertices, int offset, int stride, int vertex) {
        return vertices[vertex * stride + offset];
    }
}
