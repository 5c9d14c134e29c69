/**
 * The player's visor, placed by Level through its matrix.
 */
public class OverlayModel extends Mesh {
	/**
	 * Corners of a panel 0.75 units wide and a quarter unit tall (negative y is up), half a unit
	 * along z.
	 */
	private static final int[] vertices = new int[]{
			-24576, 0, 32768, 0,
			24576, 0, 32768, 0,
			24576, -16384, 32768, 0,
			-24576, -16384, 32768, 0,
	};

	/**
	 * Both faces take the one colour.
	 */
	private static final Sprite[] faces = Sprite.list(Gate.panelFaces, new int[]{0x20C0FF});

	public int[] getVertexData() {
		return vertices;
	}

	public int[] getEdgeIndices() {
		return Gate.edges;
	}

	public Sprite[] getPolygons() {
		return faces;
	}
}
