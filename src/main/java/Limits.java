/**
 * Shared limit read by {@link BoundedZone#inBounds(int, int, int)}.
 */
public class Limits {
	/** X position that bounded zones are measured from. */
	public static int base;
}
