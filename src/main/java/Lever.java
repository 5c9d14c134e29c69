/**
 * Sized crate, such as a post.
 */
public class Lever extends Crate {
	public Lever(int x, int y, int z, int width, int height, int depth) {
		// The corners sit at y 0 and the apex at height, so a negative height raises it.
		super(x, y, z, width, height, depth);
	}
}
