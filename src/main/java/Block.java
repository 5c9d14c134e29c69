/**
 * Metal block that slides back and forth between its cell and the cell (dx, dz) away; touching
 * it rusts the player.
 */
public class Block extends ScaledBox {
	/** Cube 3 units wide resting on the placed height: the top four corners, then the bottom four. */
	private static final int[] vertices = new int[]{
			-98304, -196608, -98304, 0,
			98304, -196608, -98304, 0,
			98304, -196608, 98304, 0,
			-98304, -196608, 98304, 0,
			-98304, 0, -98304, 0,
			98304, 0, -98304, 0,
			98304, 0, 98304, 0,
			-98304, 0, 98304, 0,
	};

	/**
	 * Index pairs into the eight corners above.
	 */
	private static final int[] edges = new int[]{0, 1, 1, 2, 2, 0, 2, 3, 3, 0, 4, 6, 6, 5, 5, 4, 4, 7, 7, 6, 0, 4, 5, 0, 5, 1, 6, 1, 6, 2, 7, 2, 7, 3, 4, 3};

	/**
	 * Twelve faces as edge-array positions, each with its own colour.
	 */
	private static final Sprite[] faces = Sprite.list(new int[]{
			0, 4, 2, 5, 8, 6, 10, 14, 12, 16, 11, 18, 20, 22, 15, 23, 1, 24,
			25, 26, 13, 27, 3, 28, 29, 30, 19, 31, 7, 32, 33, 34, 17, 35, 9, 21}, new int[]{
			0xB0B0C8, 0xB0B0C8, 0x505060, 0x505060, 0x8080A0, 0x8080A0, 0x686880, 0x686880,
			0x8080A0, 0x8080A0, 0x686880, 0x686880});

	/** How fast the block slides; a pass takes 4096 / offsetSpeed frames of 100 ms. */
	public int offsetSpeed = 32;

	private final int startX, startZ, dx, dz;

	/** Position along the path, 0 to 0x10000, and the direction it moves in. */
	private int progress, step = 1;

	public Block(int x, int y, int z, int dx, int dz) {
		super(x, y, z);
		// Kept from the placed position after super has set it, because update rewrites tx and tz
		// from these every frame.
		startX = transform.tx;
		startZ = transform.tz;
		this.dx = dx;
		this.dz = dz;
	}

	/** A block that stays in its cell. */
	public Block(int x, int y, int z) {
		this(x, y, z, 0, 0);
	}

	public void update(int time, int dt, Level level) {
		progress += step * ((dt * offsetSpeed) >> 12);
		// Clamp to the end reached and reverse, so progress never leaves 0 to 0x10000.
		if (progress >= 0x10000 || progress <= 0) {
			progress = progress <= 0 ? 0 : 0x10000;
			step = -step;
		}
		// progress >> 8 runs 0 to 256, so the far end is dx << 18, dx whole cells away. Halfway
		// (0x8000) with dx 3 gives 3 << 17.
		transform.tx = startX + (dx << 10) * (progress >> 8);
		transform.tz = startZ + (dz << 10) * (progress >> 8);
	}

	public int[] getVertexData() {
		return vertices;
	}

	public int[] getEdgeIndices() {
		return edges;
	}

	public Sprite[] getPolygons() {
		return faces;
	}
}
