/**
 * Mesh without geometry that allows every movement.
 */
public class TileMesh extends Mesh {
	/**
	 * The constructor places the mesh at grid cell (x, z) with height y.
	 */
	public TileMesh(int x, int y, int z) {
		super(x, y, z);
	}

	/** Always reports a height of 0. */
	public int sampleHeight(int x, int y, int z, int prevX, int prevZ) {
		return 0;
	}

	/** Always allows the requested movement. */
	public boolean canMove(int height, int prevX, int prevZ) {
		// With no geometry, nothing blocks movement.
		return true;
	}

	public int[] getVertexData() {
		return null;
	}

	public int[] getEdgeIndices() {
		return null;
	}

	public Sprite[] getPolygons() {
		return null;
	}
}
