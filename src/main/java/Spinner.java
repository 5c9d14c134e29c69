/**
 * Crate that turns about the vertical axis on every update.
 */
public class Spinner extends Crate {
	private final boolean clockwise;
	private int angle;

	public Spinner(int x, int y, int z, boolean clockwise) {
		super(x, y, z);
		this.clockwise = clockwise;
	}

	/** A full turn takes 64 frames of 100 ms. */
	public void update(int time, int dt) {
		// Same speed as a gem, signed by the turn direction.
		angle += clockwise ? dt << 2 : -(dt << 2);
		setYaw(angle);
	}
}
