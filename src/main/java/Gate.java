/**
 * Gate across a cell, one unit tall under its height. While closed it blocks the cell at every
 * height and lets the player near only with the key of its colour; once open it is gone.
 */
public class Gate extends Mesh {
	/** Bottom corners, then top corners, of a panel across the cell. */
	private static final int[] vertices = new int[]{
			-131072, 65536, 0, 0,
			131072, 65536, 0, 0,
			131072, 0, 0, 0,
			-131072, 0, 0, 0,
	};

	/** Edges and the two faces of a four-point panel, shared by the panel shapes. */
	static final int[] edges = new int[]{0, 1, 1, 2, 2, 0, 2, 3, 3, 0};
	static final int[] panelFaces = new int[]{0, 4, 2, 5, 8, 6};

	private static final Sprite[] none = new Sprite[0];

	/** Key index that opens the gate. */
	public final int colour;

	public boolean open;

	private final Sprite[] faces;

	public Gate(int x, int y, int z, int colour) {
		super(x, y, z);
		this.colour = colour;
		// colour indexes the key colours, and an index past the end throws.
		int rgb = Switch.colours[colour];
		// Darker side at half brightness. The mask drops bits shifted in from the next channel, so
		// 0xFF3030 becomes 0x7F1818.
		faces = Sprite.list(panelFaces, new int[]{rgb, (rgb >> 1) & 0x7F7F7F});
	}

	/** Opens the gate if the keys hold its colour; true only when it opened now. */
	public boolean tryOpen(int keys) {
		// keys is a bit set, with bit colour set for each key held.
		if (open || (keys & (1 << colour)) == 0) {
			return false;
		}
		open = true;
		return true;
	}

	/** 5 while closed, 3 (not mine) once open. */
	public int sampleHeight(int x, int y, int z, int prevX, int prevZ) {
		// The position is ignored, so a closed gate blocks at every height.
		return open ? 3 : 5;
	}

	public boolean canMove(int keys, int height, int prevX, int prevZ) {
		// A held key lets the player in without opening the gate.
		return open || (keys & (1 << colour)) != 0;
	}

	public int[] getVertexData() {
		return vertices;
	}

	public int[] getEdgeIndices() {
		return edges;
	}

	public Sprite[] getPolygons() {
		return open ? none : faces;
	}
}
