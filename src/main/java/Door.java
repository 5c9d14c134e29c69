/**
 * Crate placed as a door; the flag marks it locked.
 */
public class Door extends Crate {
	public Door(int x, int y, int z, boolean locked) {
		// The flag only picks the grey faces; standing and blocking stay Crate's.
		super(x, y, z, locked);
	}
}
