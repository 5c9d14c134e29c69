/**
 * Level with fixed data tables, a boss and preset goals.
 */
public class GlyphSet extends Level {
	/**
	 * Nineteen values, six rows of three plus one trailing value; getLevelData() returns this
	 * static array itself, so a caller's change shows in every GlyphSet.
	 */
	private static final short[] levelData = {
			1024, 1056, 17552,
				768, 5280, 23552,
				512, 5282, 23552,
				512, 2119, 17536,
				512, 7239, 17536,
				258, 9225, 528,
				512,
			};
	private static final short[] pickupData = {5286, 2119, 8263,
			9417, 8193, 7172};
	/**
	 * Fifteen values in five rows of three, each row ending in 0.
	 */
	private static final short[] blockData = {9224, 646, 0,
			1030, 1418, 0,
			9, 1668, 0,
			7168, 1290, 0,
			8197, 774, 0
			};

	/**
	 * Together with getRows() this gives a 10 by 10 grid.
	 */
	public int getColumns() {
		return 10;
	}

	public int getRows() {
		return 10;
	}

	public int getObjectCount() {
		return 32;
	}

	public short[] getLevelData() {
		return levelData;
	}

	public short[] getPickupData() {
		return pickupData;
	}

	public short[] getBlockData() {
		return blockData;
	}

	/**
	 * Boss and goal fields are set only after the superclass constructor has run.
	 */
	public GlyphSet(int index) {
		super(index,true);
			boss = new Boss(3, 0, 3);
		gemTarget = 3;
		exitGoal = 5;
	}

}
