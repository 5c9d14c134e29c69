/**
 * The player's body: a ball-like shape that Level places and rolls through its matrix.
 */
public class BodyModel extends Mesh {
	private static final int[] vertices = new int[]{
			0, -40960, 0, 0,
			0, 40960, 0, 0,
			40960, 0, 0, 0,
			0, 0, 40960, 0,
			-40960, 0, 0, 0,
			0, 0, -40960, 0,
	};

	/**
	 * Borrows the gem's faces and edges, so these six points must keep Pickup's point order.
	 */
	private static final Sprite[] faces = Sprite.list(Pickup.faceData, new int[]{0xD0D0D0, 0x909090});

	public int[] getVertexData() {
		return vertices;
	}

	public int[] getEdgeIndices() {
		return Pickup.edges;
	}

	public Sprite[] getPolygons() {
		return faces;
	}
}
