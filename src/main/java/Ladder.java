/**
 * Fling pad: reaching its surface throws the player upwards.
 */
public class Ladder extends QuadMesh {
	/** Level checks the object stood on against this class. */
	public static Class ladderType = Ladder.class;

	private static final Sprite[] faces = Sprite.list(new int[]{0, 3, 6, 4, 7, 8}, new int[]{0x20E020, 0x10B010});

	/** The flag marks a pad on top of a block; it looks and acts the same. */
	public Ladder(int x, int y, int z, boolean raised) {
		// raised is not kept.
		super(x, y, z);
	}

	/** 0 above the surface, 8 (fling) at it, 3 (not mine) below it. */
	public int sampleHeight(int x, int y, int z, int prevX, int prevZ) {
		// Negative y is up. Only the exact surface height flings; any greater y is under it.
		return y < transform.ty ? 0 : y == transform.ty ? 8 : 3;
	}

	public Sprite[] getPolygons() {
		return faces;
	}
}
