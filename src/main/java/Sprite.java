/**
 * One face of a model: three positions in the model's edge-index array, draw flags and a colour.
 */
public class Sprite {
	/**
	 * Positions in the edge-index array; a position's partner (index ^ 1) is the other end of the
	 * same edge. Faces that need no clipping are drawn A, C, B.
	 */
	public int vertexA, vertexB, vertexC;

	/** Bit 1 draws both sides; bits 2-3 and 16 select the draw mode. */
	public int flags;

	/** Colour of the face as 0xRRGGBB. */
	public int textureId;

	public Sprite(int vertexA, int vertexB, int vertexC, int flags, int textureId) {
		this.vertexA = vertexA;
		this.vertexB = vertexB;
		this.vertexC = vertexC;
		this.flags = flags;
		this.textureId = textureId;
	}

	/**
	 * Builds two-sided faces from (A, B, C) triples; face i takes colours[i % colours.length].
	 */
	public static Sprite[] list(int[] positions, int[] colours) {
		// Integer division drops a trailing part triple.
		Sprite[] faces = new Sprite[positions.length / 3];
		for (int i = 0; i < faces.length; i++) {
			// Flag 1 makes every face two-sided. An empty colours array throws on the modulo.
			faces[i] = new Sprite(positions[3 * i], positions[3 * i + 1], positions[3 * i + 2], 1, colours[i % colours.length]);
		}
		return faces;
	}
}
