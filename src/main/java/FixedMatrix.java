/**
 * Fixed point 3x3 transformation matrix with translation.
 */
public class FixedMatrix {
	/**
	 * Fields hold fixed-point values where 65536 stands for 1.0, as reset shows; m00 to m22 form
	 * the 3x3 part and tx, ty, tz the translation.
	 */
	public int m00;
	public int m01;
	public int m02;
	public int m10;
	public int m11;
	public int m12;
	public int m20;
	public int m21;
	public int m22;
	public int tx;
	public int ty;
	public int tz;

	/**
	 * Resets the matrix.
	 */
	public final void reset() {
		// The result is the identity matrix with zero translation.
		m22 = 65536;
		m00 = 65536;
		m11 = 65536;
		m20 = 0;
		m01 = 0;
		m21 = 0;
		m02 = 0;
		m12 = 0;
		m10 = 0;
		tx = 0;
		ty = 0;
		tz = 0;
	}

	/**
	 * Multiply this matrix by another and store the result in a third matrix.
	 */
	public final void multiplyInto(final FixedMatrix result, final FixedMatrix other) {
		// shift to prevent overflow
		int small00 = other.m00 >> 8, small01 = other.m01 >> 8, small02 = other.m02 >> 8;
		// Every entry of other is copied here before anything is written, so result may be the
		// same object as other.
		int small10 = other.m10 >> 8, small11 = other.m11 >> 8, small12 = other.m12 >> 8;
		int small20 = other.m20 >> 8, small21 = other.m21 >> 8, small22 = other.m22 >> 8;
		
		// upper left 3x3, each row is read before it is written
		int own00 = m00 >> 8, own01 = m01 >> 8, own02 = m02 >> 8;
		// Each entry is a row of this times a column of other, with both factors shifted down 8
		// bits first. Caching each row of this before writing it lets result be this.
		result.m00 = ((own00 * small00) + (own01 * small10) + (own02 * small20)) >> 8;
		result.m01 = ((own00 * small01) + (own01 * small11) + (own02 * small21)) >> 8;
		result.m02 = ((own00 * small02) + (own01 * small12) + (own02 * small22)) >> 8;
		int own10 = m10 >> 8, own11 = m11 >> 8, own12 = m12 >> 8;
		result.m10 = ((own10 * small00) + (own11 * small10) + (own12 * small20)) >> 8;
		result.m11 = ((own10 * small01) + (own11 * small11) + (own12 * small21)) >> 8;
		result.m12 = ((own10 * small02) + (own11 * small12) + (own12 * small22)) >> 8;
		int own20 = m20 >> 8, own21 = m21 >> 8, own22 = m22 >> 8;
		result.m20 = ((own20 * small00) + (own21 * small10) + (own22 * small20)) >> 8;
		result.m21 = ((own20 * small01) + (own21 * small11) + (own22 * small21)) >> 8;
		result.m22 = ((own20 * small02) + (own21 * small12) + (own22 * small22)) >> 8;
		
		// translation
		int ownTx = tx >> 8, ownTy = ty >> 8, ownTz = tz >> 8;
		// This translation passes through other's 3x3 part, and then other's translation is added
		// unchanged.
		result.tx = (ownTx * small00) + (ownTy * small10) + (ownTz * small20) + other.tx;
		result.ty = (ownTx * small01) + (ownTy * small11) + (ownTz * small21) + other.ty;
		result.tz = (ownTx * small02) + (ownTy * small12) + (ownTz * small22) + other.tz;
	}
}
