/**
 * Rotation whose constructor maps tile x and z to tile-cell centres.
 */
public abstract class ScaledBox extends Rotation {


    public ScaledBox(int tileX, int y, int tileZ) {
        super((tileX << 18) + 0x20000, y, (tileZ << 18) + 0x20000);
    }
}
