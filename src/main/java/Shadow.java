/**
 * Dark square on the floor; it decides nothing about standing or moving.
 */
public class Shadow extends QuadMesh {
	private static final Sprite[] faces = Sprite.list(new int[]{0, 3, 6, 4, 7, 8}, new int[]{0x303030});

	public Shadow(int x, int y, int z) {
		super(x, y, z);
	}

	public int sampleHeight(int x, int y, int z, int prevX, int prevZ) {
		// Always 3 (not mine), whatever the height.
		return 3;
	}

	public Sprite[] getPolygons() {
		return faces;
	}
}
