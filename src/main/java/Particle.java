/**
 * Fence piece one cell long on the edge of the map, placed through its matrix. Its top slopes,
 * and a mirrored piece slopes the other way.
 */
public class Particle extends Mesh {
	/**
	 * The top runs from half a unit up at +x to one and a half units up at -x.
	 */
	private static final int[] vertices = new int[]{
			-131072, 0, 0, 0,
			131072, 0, 0, 0,
			131072, -32768, 0, 0,
			-131072, -98304, 0, 0,
	};

	/**
	 * The same points with x negated, kept in order so the shared panel faces still fit.
	 */
	private static final int[] mirroredVertices = new int[]{
			131072, 0, 0, 0,
			-131072, 0, 0, 0,
			-131072, -32768, 0, 0,
			131072, -98304, 0, 0,
	};

	private static final Sprite[] faces = Sprite.list(Gate.panelFaces, new int[]{0x808080, 0x686868});

	public boolean mirrored;

	public int[] getVertexData() {
		return mirrored ? mirroredVertices : vertices;
	}

	public int[] getEdgeIndices() {
		return Gate.edges;
	}

	public Sprite[] getPolygons() {
		return faces;
	}
}
