/**
 * Model with a settable rotation and no geometry of its own.
 */
public class Rotation extends Model3D {
    /** Creates a rotation entity anchored at the origin. */
    public Rotation() {
    }

    /**
     * Creates a rotation entity with a starting offset.
     */
    public Rotation(int x, int y, int z) {
        // Offsets are stored as given, without the grid scaling Mesh applies.
        transform.tx = x;
        transform.ty = y;
        transform.tz = z;
    }

    /**
     * Sets the rotation matrix for the given angle; the third axis keeps a
     * scale of 1.0 (0x10000).
     */
    public void setRotation(int angle) {
        // Only m00, m01, m10, m11 and m22 are written; other matrix entries keep their values.
        transform.m00 = SinTable.cos(angle);
        transform.m01 = SinTable.sin(angle);
        transform.m22 = 0x10000;
        transform.m10 = -SinTable.sin(angle);
        transform.m11 = SinTable.cos(angle);
    }

    public void setOffset(int i, int j) {
    }

    public int[] getVertexData() {
        return null;
    }

    public int[] getEdgeIndices() {
        return null;
    }

    public Sprite[] getPolygons() {
        return null;
    }
}
