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
		transform.tx = (x << 18) + 131072;
		transform.ty = y;
		transform.tz = (z << 18) + 131072;
	}

	/** Object-level validation hook.  Subclasses override as needed. */
	public boolean canMove(int height, int prevX, int prevZ) {
		// The base mesh blocks all movement unless a subclass allows it.
		return false;
	}

	/** Variant of canMove that ignores its first argument. */
	public boolean canMove(int keys, int height, int prevX, int prevZ) {
		// The first argument is dropped and the three remaining ones are forwarded.
		return canMove(height, prevX, prevZ);
	}

	/** Height query; always 0 here. */
	public int sampleHeight(int x, int y, int z, int prevX, int prevZ) {
		return 0;
	}

	/** Hook for subclasses; does nothing here. */
	public void createLargePool() {
	}

	/**
	 * Turns the model about the vertical axis; the angle is in SinTable units, so 0x400000 is a
	 * quarter turn. The translation is kept.
	 */
	public void setYaw(int angle) {
		transform.m00 = SinTable.cos(angle);
		transform.m02 = -SinTable.sin(angle);
		transform.m20 = SinTable.sin(angle);
		transform.m22 = SinTable.cos(angle);
	}

	/** Per-frame hook with the game time and the frame time; nothing moves here. */
	public void update(int time, int dt) {
	}

	/** Called when the player leaves this object; nothing reacts here. */
	public void release() {
	}

	public Sprite[] getPolygons() {
		return null;
	}

	public int[] getVertexData() {
		return null;
	}

	public int getYOffset() {
		return this.transform.ty;
	}
	public int[] getEdgeIndices() {
		return null;
	}

}
