/**
 * Key i: collecting it opens the gates of colour i.
 */
public class Switch extends Pickup {
	/** Colour of each key index, shared with the gates. */
	public static final int[] colours = new int[]{0xFF3030, 0x30FF30, 0xFF8000, 0xFF30FF, 0x30FFFF};

	private final Sprite[] faces;

	public Switch(int x, int y, int z, int index) {
		super(x, y, z);
		// index must be below five. The darker colour halves each channel, as Gate does.
		faces = Sprite.list(faceData, new int[]{colours[index], (colours[index] >> 1) & 0x7F7F7F});
	}

	public Sprite[] getPolygons() {
		return faces;
	}
}
