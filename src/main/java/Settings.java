import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Collection of run-time size values and helper routines.
 */
public final class Settings {
	/** Size last passed to setBaseSize(). */
	public static int baseSize = 0x40;

	/** Negative half of the size last passed to setBaseSize(). */
	public static int negHalfBase = -88;

	/** Positive half of the size last passed to setBaseSize(). */
	public static int halfSize = 88;

	/** Size set by setBaseSize(). */
	public static int fullSize = 0xb0;

	/** Size last passed to setAltSize(). */
	public static int altSize = 0x40;

	public static int projectionShift = 7;

	public static int viewX = 0;
	public static int frameDelay = 0;
	/**
	 * Captured at class load, so later setBaseSize calls do not change it.
	 */
	private static final int initialFullSize = fullSize;
	/**
	 * altSize 0x40 gives -32 and 32 at load time.
	 */
	private static final int initialNegHalfAlt = -altSize / 2;
	private static final int initialHalfAlt = altSize / 2;

    public static int currentFullSize;

    public static int altNegHalf;

    public static int altHalf;

	public static int farLimit;
	static {
		currentFullSize = initialFullSize;
		altNegHalf = initialNegHalfAlt;
		altHalf = initialHalfAlt;
		farLimit = (2 * 1024) * 1024;
	}

	public static void setBaseSize(int newSize) {
		baseSize = newSize;
		fullSize = newSize;
		currentFullSize = fullSize;
		halfSize = newSize >> 1;
		// Unary minus binds first, so an odd size rounds down, e.g. 7 gives -4 and 3.
		negHalfBase = -newSize >> 1;
	}

	public static void setAltSize(int newSize) {
		altSize = newSize;
		altNegHalf = -newSize >> 1;
		altHalf = newSize >> 1;
	}

	/**
	 * Converts a 0xRRGGBB value into an ARGB4444 pixel with full alpha.
	 */
	public static final short toArgb4444(int rgb) {
		// Keeps the top 4 bits per channel, e.g. 0xFF8040 gives 0xFF84.
		return (short) ((rgb >> 4 & 0xF) | (rgb >> 8 & 0xF0) | (rgb >> 12 & 0xF00) | 0xF000);
	}

	/**
	 * Reads count ints from a resource; a count of -1 reads the count from
	 * the stream first.  On a read error the array read so far (or null) is
	 * returned.
	 */
	public static int[] loadIntResource(int count, String name) {
		InputStream in = null;
		DataInputStream data = null;
		int[] values = null;
		try {
			{
				in = Class.forName ("java.lang.Object").getResourceAsStream(name);
				data = new DataInputStream(in);
				if (count == -1) {
					// A count of -1 reads the length from the first int of the stream.
					count = data.readInt();
				}
				// Values is created before reading, so a short stream returns a partly zero array
				// of the full length.
				values = new int[count];
				int idx = 0;
				while (idx < count) {
					int value = data.readInt();
					values[idx] = value;
					++idx;
				}
			}
		} catch (Exception err) {
		} finally {
			try {
				if (data != null) {
					// Closing the DataInputStream also closes the underlying stream.
					data.close();
				} else if (in != null) {
					in.close();
				}
			} catch (Exception err2) {
			}
		}
		return values;
	}
}
