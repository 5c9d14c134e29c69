/**
 * Hazard tile on the floor; it rusts the player like a spike.
 */
public class Turret extends Spike {
	public Turret(int x, int y, int z) {
		// Surface test and faces are Spike's unchanged.
		super(x, y, z);
	}
}
