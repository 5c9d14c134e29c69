/**
 * Hazard square: the player may stand above it, and rusts at its surface.
 */
public class Spike extends QuadMesh {
	private static final Sprite[] faces = Sprite.list(new int[]{0, 3, 6, 4, 7, 8}, new int[]{0xE02020, 0xB01010});

	public Spike(int x, int y, int z) {
		super(x, y, z);
	}

	/** 0 above the surface, 2 (deadly) at it, 3 (not mine) below it. */
	public int sampleHeight(int x, int y, int z, int prevX, int prevZ) {
		// Negative y is up. Only the exact surface height is deadly; any greater y is under it.
		return y < transform.ty ? 0 : y == transform.ty ? 2 : 3;
	}

	public Sprite[] getPolygons() {
		return faces;
	}
}
