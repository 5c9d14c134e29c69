/**
 * Solid block standing in one map cell: a square top at its height and a point below the centre.
 * The player stands on it from a quarter of a unit below its highest point up, is blocked down to
 * its lowest point and may pass under it.
 */
public class Crate extends Mesh {
	/** Apex one unit below the centre, then the four top corners, as BoundedZone lays them out. */
	private static final int[] offsets = new int[]{
			0, 65536, 0, 0,
			-131072, 0, -131072, 0,
			131072, 0, -131072, 0,
			-131072, 0, 131072, 0,
			131072, 0, 131072, 0,
	};

	/** Edges as index pairs into the five points. */
	private static final int[] edges = new int[]{1, 2, 2, 4, 4, 1, 4, 3, 3, 1, 0, 1, 2, 0, 4, 0, 3, 0};

	/** The top as two faces, then the four sides. */
	private static final int[] faceData = new int[]{0, 4, 2, 5, 8, 6, 10, 12, 0, 13, 14, 2, 15, 16, 6, 17, 11, 8};

	/**
	 * Four colours cycle over six faces, so the last two sides repeat the top colour.
	 */
	private static final Sprite[] faces = Sprite.list(faceData, new int[]{0xC08040, 0xC08040, 0x805020, 0x604018});

	private static final Sprite[] lockedFaces = Sprite.list(faceData, new int[]{0x909090, 0x909090, 0x606060, 0x484848});

	/** Points of a sized crate; null for the shared layout. */
	private int[] points;

	/** Set for locked crates, which are drawn grey. */
	public boolean locked;

	public Crate(int x, int y, int z) {
		super(x, y, z);
	}

	public Crate(int x, int y, int z, boolean locked) {
		super(x, y, z);
		this.locked = locked;
	}

	/**
	 * A crate with its corners at +-width and +-depth and its apex at height (negative is up).
	 */
	public Crate(int x, int y, int z, int width, int height, int depth) {
		super(x, y, z);
		// Same layout as offsets: apex, then the four top corners. getOffsets returns these from
		// here on.
		points = new int[]{0, height, 0, 0, -width, 0, -depth, 0, width, 0, -depth, 0, -width, 0, depth, 0, width, 0, depth, 0};
		computeBounds();
	}

	public int[] getOffsets() {
		return points != null ? points : offsets;
	}

	public int[] getVertexData() {
		return getOffsets();
	}

	public int[] getEdgeIndices() {
		return edges;
	}

	public Sprite[] getPolygons() {
		return locked ? lockedFaces : faces;
	}

	/** The highest point of the crate. */
	public int getYOffset() {
		// Negative y is up, so the top is y 0 unless the apex is raised. A post with its apex 4
		// units up tops out at ty minus 4 units.
		return transform.ty + Math.min(0, getOffsets()[1]);
	}

	/**
	 * 0 from a quarter unit below the top up (the player is lifted onto it), 1 down to the lowest
	 * point, 3 (not mine) below it.
	 */
	public int sampleHeight(int x, int y, int z, int prevX, int prevZ) {
		// For a crate at -2 units, any y up to -1.75 units returns 0.
		if (y <= getYOffset() + 0x4000) {
			return 0;
		}
		// The lowest point is the apex when it hangs down, so the shared layout blocks to one unit
		// below ty.
		return y <= transform.ty + Math.max(0, getOffsets()[1]) ? 1 : 3;
	}

	public boolean canMove(int height, int prevX, int prevZ) {
		// Only the height is tested, and both 0 and 3 let the player move.
		return sampleHeight(0, height, 0, prevX, prevZ) != 1;
	}
}
