/**
 * Mesh with a fixed set of vertices and edges shared by all instances.
 */
public abstract class QuadMesh extends Mesh {
    /** Vertex data returned by {@link #getVertexData()}. */
    private static int[] vertices = new int[]{-131072, 0, -131072, 0, 131072, 0, -131072, 7936, 131072, 0, 131072, 7967, -131072, 0, 131072, 31};

    /** Edge list as index pairs into the vertices above. */
    private static final int[] edges = new int[]{0, 1, 0, 3, 1, 2, 1, 3, 2, 3};

    public QuadMesh(int x, int y, int z) {
        super(x, y, z);
    }

    public boolean canMove(int height, int prevX, int prevZ) {
        return true;
    }

    public int[] getVertexData() {
        // The same array is returned to every instance, so writing into it changes all QuadMeshes.
        return vertices;
    }

    public int[] getEdgeIndices() {
        // Five edges as index pairs: 0-1, 0-3, 1-2, 1-3, 2-3.
        return edges;
    }
}
