/**
 * Crate subclass with a fixed twenty-entry offset table and an x-only range test; both
 * constructors pass their arguments straight to Crate.
 */
public class BoundedZone extends Crate  {

    private static final int[] offsets = new int[]{
            0, 524288, 0, 3855,
            -131072, 0, -131072, 0,
            131072, 0, -131072, 7936,
            -131072, 0, 131072, 31,
            131072, 0, 131072, 7967,
    };

    public int[] getOffsets() {
        return offsets;
    }

    public BoundedZone(int x, int y, int z, int width, int height, int depth) {
        super(x, y, z, width, height, depth);
    }

    public BoundedZone(int x, int y, int z) {
        super(x, y, z);
    }

    /**
     * True when x is at most Limits.base or exceeds it by more than 0xB0000; y and z are ignored.
     */
    public boolean inBounds(int x, int y, int z) {
        return x <= Limits.base || x - 0x30000 > Limits.base + 0x80000;
    }
}
