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
    public Rotation(int i, int j, int k) {
        // Offsets are stored as given, without the grid scaling Mesh applies.
        transform.tx = i;
        transform.ty = j;
        transform.tz = k;
    }

    /**
     * Sets the rotation matrix for the given angle; the third axis keeps a
     * scale of 1.0 (0x10000).
     */
    public void setRotation(int i) {
        // Only m00, m01, m10, m11 and m22 are written; other matrix entries keep their values.
        transform.m00 = SinTable.cos(i);
        transform.m01 = SinTable.sin(i);
        transform.m22 = 0x10000;
        transform.m10 = -SinTable.sin(i);
        transform.m11 = SinTable.cos(i);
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
