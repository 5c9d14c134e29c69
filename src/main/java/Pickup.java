/**
 * Gem that turns where it floats until the player collects it.
 */
public class Pickup extends ScaledBox {
	/** Top, bottom, then four points round the middle, centred on the placed point. */
	private static final int[] vertices = new int[]{
			0, -49152, 0, 0,
			0, 49152, 0, 0,
			32768, 0, 0, 0,
			0, 0, 32768, 0,
			-32768, 0, 0, 0,
			0, 0, -32768, 0,
	};

	/** Edges and faces of the eight-sided shape, shared by the actors. */
	static final int[] edges = new int[]{0, 2, 2, 3, 3, 0, 1, 3, 2, 1, 3, 4, 4, 0, 1, 4, 4, 5, 5, 0, 1, 5, 5, 2};
	/**
	 * Also used by BodyModel, Boss and Switch. These are positions into edges, so changing either
	 * changes every gem-shaped model.
	 */
	static final int[] faceData = new int[]{0, 4, 2, 6, 8, 3, 5, 12, 10, 14, 7, 11, 13, 18, 16, 20, 15, 17, 19, 1, 22, 9, 21, 23};

	private static final Sprite[] faces = Sprite.list(faceData, new int[]{0xFFFF40, 0xC0C000});

	private int angle;

	public Pickup(int x, int y, int z) {
		super(x, y, z);
	}

	/** Turns about its centre, a full circle every 64 frames of 100 ms. */
	public void update(int time, int dt) {
		// angle is never wrapped; setRotation gets the running total.
		angle += dt << 2;
		setRotation(angle);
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
