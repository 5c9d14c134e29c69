/**
 * A projected vertex: screen point, projection scale, view-space point, packed texture
 * coordinates and whether it lies behind the near plane. It has no methods.
 */
public class Bounds {
    public int screenX, screenY, scale, viewX, viewY, viewZ, uv, behind;
}
