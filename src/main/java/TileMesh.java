/**
 * Mesh without geometry that allows every movement.
 */
public class TileMesh extends Mesh {
	/**
	 * The constructor places the mesh at grid cell (tile, mode) with height eye.
	 */
	public TileMesh(int tile, int eye, int mode) {
		super(tile, eye, mode);
	}

	/** Always reports a height of 0. */
	public int sampleHeight(int height, int x, int z, int limit, int type) {
		return 0;
	}

	/** Always allows the requested movement. */
	public boolean canMove(int x, int y, int mode) {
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
