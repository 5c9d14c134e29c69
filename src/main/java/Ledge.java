/**
 * Crate the player slides on: Level treats standing on a ledge as being in the air.
 */
public class Ledge extends Crate {
	public Ledge(int x, int y, int z) {
		// Shape and rules are Crate's; Level reads only the type.
		super(x, y, z);
	}
}
