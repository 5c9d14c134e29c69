/**
 * Positioned object with optional vertex, edge and polygon data.
 * Subclasses add movement checks and height queries.
 */
public class Mesh extends Rotation {
	/** Creates a mesh located at the origin. */
	public Mesh() {
	}

	/**
	 * Creates a mesh at grid cell (x, z): each cell is 2^18 units wide and
	 * the position is the cell's centre.  y is used as given.
	 */
	public Mesh(int x, int y, int z) {
		// Cell x lies at x times 262144 plus 131072, e.g. cell 2 gives 655360.
		transform.offsetX = (x << 18) + 131072;
		transform.offsetY = y;
		transform.offsetZ = (z << 18) + 131072;
	}

	/** Object-level validation hook.  Subclasses override as needed. */
	public boolean canMove(int i, int j, int k) {
		// The base mesh blocks all movement unless a subclass allows it.
		return false;
	}

	/** Variant of canMove that ignores its first argument. */
	public boolean canMove(int a, int i, int j, int k) {
		// The first argument is dropped and the three remaining ones are forwarded.
		return canMove(i, j, k);
	}

	/** Height query; always 0 here. */
	public int sampleHeight(int x, int y, int z, int i, int a) {
		return 0;
	}

	/** Hook for subclasses; does nothing here. */
	public void createLargePool() {
	}

	public Sprite[] getPolygons() {
		return null;
	}

	public int[] getVertexData() {
		return null;
	}

	public int getYOffset() {
		return this.transform.offsetY;
	}
	public int[] getEdgeIndices() {
		return null;
	}

}
