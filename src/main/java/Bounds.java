/**
 * Plain holder of extents; it has no methods.
 */
public class Bounds {
    public int minX, minY, maxX, maxY, originX, originY, extentX, extentY;
}
