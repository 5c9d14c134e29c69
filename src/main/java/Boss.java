/**
 * The transporter: shown once enough gems are collected; entering it completes the level.
 */
public class Boss extends Pickup {
	/**
	 * Pickup's point order, taller and wider, so the inherited edges and faces still fit.
	 */
	private static final int[] vertices = new int[]{
			0, -131072, 0, 0,
			0, 131072, 0, 0,
			98304, 0, 0, 0,
			0, 0, 98304, 0,
			-98304, 0, 0, 0,
			0, 0, -98304, 0,
	};

	private static final Sprite[] faces = Sprite.list(faceData, new int[]{0x4060FF, 0x2030A0});

	public Boss(int x, int y, int z) {
		super(x, y, z);
	}

	public int[] getVertexData() {
		return vertices;
	}

	public Sprite[] getPolygons() {
		return faces;
	}
}
