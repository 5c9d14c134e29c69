/**
 * Projects and draws a subclass-supplied triangle mesh with integer fixed-point math, treating
 * 65536 as the near depth 1.0. render combines transform with the view matrix and may reject the
 * whole model by its bounding sphere. It then projects every vertex into static pools, rejects the
 * model again if all vertices lie past one screen edge, and draws each face through
 * Camera.fillTriangle. When any vertex is nearer than 1.0, edges crossing that depth are cut there
 * and faces are rebuilt from the cut points. The pools and scratch matrix are static, so one
 * render must finish before another begins on any instance.
 */
public abstract class Model3D
{

    /**
     * Per-vertex projection results indexed by vertex number, so a mesh may have at most 512
     * vertices.
     */
    private static Bounds[] smallVertexPool = createSmallPool();

    /**
     * One slot per edge for the point where that edge crosses depth 1.0, allowing up to 1024
     * edges.
     */
    private static Bounds[] largeVertexPool = createLargePool();

    /**
     * Mirrors the edge index array position for position (edge e uses entries 2e and 2e+1),
     * pointing at a pool vertex or a cut point; faces index it in the clipping path.
     */
    private static Bounds[] sortedVertices = new Bounds[2048];

    /**
     * Holds the model-to-view matrix that render builds and then reads for culling and projection.
     */
    private static final FixedMatrix scratchMatrix = new FixedMatrix();

    /**
     * Zero turns the fade off; otherwise a triangle whose three projection scales are all below
     * it, meaning all are farther away, has bit value 4 cleared from its draw mode.
     */
    public int depthFadeStart = 0;

    /**
     * Bounding radius in vertex units, rebuilt from boundRadiusSq by a square root and a shift
     * left by 12.
     */
    public int scaledRadius;

    /**
     * Largest squared vertex distance from the origin, with each coordinate first shifted right by
     * 12 so the sum stays within an int.
     */
    public int boundRadiusSq;

    /**
     * When true, render skips the far, near and screen-edge sphere tests.
     */
    public boolean skipCulling;

    /**
     * Set by drawTriangle when it rejects a back face; the one-flagged-corner case reads it to
     * skip the second half of a split face.
     */
    private boolean secondPassSkipped;

    /**
     * Projection scale given to every cut point; the static block sets its value.
     */
    private static final int depthLimit;

    public FixedMatrix transform = new FixedMatrix();

    public void onUpdate()
    {
    }

    private final void init()
    {
        transform.reset();
        computeBounds();
    }

    public Model3D()
    {
        // Runs from the constructor, so getVertexData is called before subclass fields are
        // initialised; a null result leaves both bounds at zero.
        init();
    }

    private static final Bounds[] createSmallPool()
    {
        Bounds[] bounds = new Bounds[512];
        for (int i = 0; i < 512; i++)
        {
            bounds[i] = new Bounds();
        }
        return bounds;
    }

    private static final Bounds[] createLargePool()
    {
        Bounds[] bounds = new Bounds[1024];
        for (int i = 0; i < 1024; i++)
        {
            bounds[i] = new Bounds();
        }
        return bounds;
    }

    public void computeBounds()
    {
        int[] vertexData = getVertexData();
        if (vertexData == null)
        {
            return;
        }

        // Each vertex takes four ints: x, y, z, and a packed word whose high 16 bits are a
        // reference index and low 16 bits a uv value.
        int vertexCount = vertexData.length >> 2;
        int maxMagnitude = 0;
        int v = 0;
        int offset = 0;
        while (v < vertexCount)
        {
            // A nonzero reference index means the vertex copies another vertex's position, so only
            // vertices with their own position are measured.
            if (0 == vertexData[offset + 3] >> 16)
            {
                int vx = vertexData[offset] >> 12;
                int vy = vertexData[offset + 1] >> 12;
                int vz = vertexData[offset + 2] >> 12;
                // Example: (40960, 0, 0) shifts to (10, 0, 0), giving magnitude 100.
                int magnitude = vx * vx + vy * vy + vz * vz;
                if (magnitude > maxMagnitude)
                {
                    maxMagnitude = magnitude;
                }
            }
            v++;
            offset += 4;
        }
        this.boundRadiusSq = maxMagnitude;

        // With magnitude 100, an integer root of 10 gives a scaledRadius of 40960, back in vertex
        // units.
        this.scaledRadius = FixedMath.sqrt(maxMagnitude) << 12;
    }

    public final boolean render(FixedMatrix viewMatrix, Camera camera)
    {
        int shift = Settings.projectionShift;
        // scratchMatrix is overwritten here, so its tx, ty and tz are the model origin in view
        // space for the tests below.
        transform.multiplyInto(scratchMatrix, viewMatrix);
        if (!skipCulling)
        {


            if (scratchMatrix.tz > Settings.farLimit)
            {
                return false;
            }


            {
                // Parsed as (65536 - tz) >> 8, which is positive only when the origin is nearer
                // than 1.0. The squared distance to that depth and boundRadiusSq are then both in
                // units of 4096. Example: tz 0 gives fade 256 and 256 * 256 >> 8 = 256, so a model
                // with boundRadiusSq below 256 lies wholly nearer than depth 1.0 and is skipped.
                int fade = 65536 - scratchMatrix.tz >> 8;
                if (fade > 0 && fade * fade >> 8 > boundRadiusSq)
                {
                    return false;
                }
            }

            {
                // Half the visible width and height at depth tz; the model is skipped when its
                // sphere lies wholly past any one side.
                int halfWidth = scratchMatrix.tz * Settings.halfSize >> shift;
                int halfHeight = scratchMatrix.tz * Settings.altHalf >> shift;
                if (scratchMatrix.tx - scaledRadius > halfWidth || scratchMatrix.tx + scaledRadius < -halfWidth || scratchMatrix.ty - scaledRadius > halfHeight || scratchMatrix.ty + scaledRadius < -halfHeight)
                {
                    return false;
                }
            }
        }

        boolean drew;
        int vertexCount;
        int[] vertexData;


        // Called only for models that pass culling and before the geometry getters, so a subclass
        // can update its data here.
        onUpdate();

        vertexData = getVertexData();
        Sprite[] faces = getPolygons();
        int[] edges = getEdgeIndices();
        vertexCount = vertexData.length >> 2;
        int faceCount = faces.length;
        int edgeCount = edges.length >> 1;
        drew = false;

        int anyBehind = 0;

        boolean needsOutsideTest = true;

        int aboveCount;

        int leftCount;

        int rightCount;

        int belowCount = aboveCount = leftCount = rightCount = 0;
        int vertexOffset = 0;

        for (int v = 0; v < vertexCount; v++)
        {
            Bounds bounds = smallVertexPool[v];
            int packed = vertexData[vertexOffset + 3];
            int refIndex = packed >> 16;
            // The reference is one-based and reads the pool filled earlier in this loop, so it
            // must name a lower vertex; the copy keeps its own uv.
            if (0 != refIndex)
            {
                Bounds src = smallVertexPool[refIndex - 1];
                bounds.screenX = src.screenX;
                bounds.screenY = src.screenY;
                bounds.scale = src.scale;
                bounds.viewX = src.viewX;
                bounds.viewY = src.viewY;
                bounds.viewZ = src.viewZ;
                bounds.behind = src.behind;
                bounds.uv = packed & 0xffff;
            } else
            {
                int vx = vertexData[vertexOffset] >> 8;
                int vy = vertexData[vertexOffset + 1] >> 8;
                int vz = vertexData[vertexOffset + 2] >> 8;
                int px = scratchMatrix.tx + vx * scratchMatrix.m00 + vy * scratchMatrix.m10 + vz * scratchMatrix.m20;
                int py = scratchMatrix.ty + vx * scratchMatrix.m01 + vy * scratchMatrix.m11 + vz * scratchMatrix.m21;
                int pz = scratchMatrix.tz + vx * scratchMatrix.m02 + vy * scratchMatrix.m12 + vz * scratchMatrix.m22;
                bounds.viewZ = pz;
                int depth;
                // Depth is clamped at 1.0 so the reciprocal below never divides by zero or flips
                // sign, and the model is marked for near clipping.
                if (pz < 65536)
                {
                    depth = 65536;
                    anyBehind = 1;
                } else
                {
                    depth = pz;
                }
                // Reciprocal depth scaled by the projection shift, e.g. depth 65536 gives
                // 0x40000000 / 256 = 4194304 before the shift.
                int scale = (0x40000000 / (depth >> 8)) << shift - 4;
                // At depth 65536, scale2 is 256 << shift, so screenX is about px << shift, the
                // same value the cut points below compute directly.
                int scale2 = scale >> 10;
                int sx = (px >> 8) * scale2;
                bounds.screenX = sx;
                int sy = (py >> 8) * scale2;
                bounds.screenY = sy;
                // scale holds the projection scale and viewX and viewY the unprojected x and y,
                // which edge clipping and depth fade read later.
                bounds.scale = scale;
                bounds.viewX = px;
                bounds.viewY = py;
                bounds.uv = packed & 0xffff;
                // The flag drops to false at the first vertex inside both ranges and then stays
                // false, so the side counters matter only when every vertex so far fell outside on
                // some side.
                if (needsOutsideTest)
                {
                    needsOutsideTest = false;
                    if (sx > Settings.halfSize << 16)
                    {
                        rightCount++;
                        needsOutsideTest = true;
                    } else if (sx < Settings.negHalfBase << 16)
                    {
                        leftCount++;
                        needsOutsideTest = true;
                    }
                    if (sy > Settings.altHalf << 16)
                    {
                        aboveCount++;
                        needsOutsideTest = true;
                    } else if (sy < Settings.altNegHalf << 16)
                    {
                        belowCount++;
                        needsOutsideTest = true;
                    }
                }
            }
            vertexOffset += 4;
        }


        // The whole model is skipped when every vertex counted past the same screen edge.
        if (needsOutsideTest && (belowCount == vertexCount || aboveCount == vertexCount || leftCount == vertexCount || rightCount == vertexCount))
        {
            return false;
        }

        if (anyBehind != 0)
        {
            // Some vertices lie behind the near plane: split crossing edges at z = 1.0
            for (int edge = 0; edge < edgeCount; edge++)
            {
                int edgeIndex = edge << 1;
                Bounds slot = largeVertexPool[edge];
                Bounds first = smallVertexPool[edges[edgeIndex]];
                Bounds second = smallVertexPool[edges[edgeIndex + 1]];
                Bounds later = null;
                Bounds earlier = null;
                // Bit 0 marks the first endpoint and bit 1 the second as nearer than 1.0.
                int mask = 0;
                if (first.viewZ < 65536)
                {
                    mask |= 1;
                }
                if (second.viewZ < 65536)
                {
                    mask |= 2;
                }
                int swapped = 0;
                switch (mask)
                {
                    default:
                        break;

                    // Both endpoints on the same side keep their pool vertices, with behind set to
                    // 1 only when both are too near.
                    case 0:
                    case 3:
                        first.behind = second.behind = mask & 1;
                        sortedVertices[edgeIndex] = first;
                        sortedVertices[1 + edgeIndex] = second;
                        break;

                    // Falls through to case 2 with the endpoints swapped, so earlier is always the
                    // endpoint at depth 1.0 or beyond and later is the nearer one.
                    case 1:
                        swapped = 1;

                    case 2:
                        if (swapped == 0)
                        {
                            later = second;
                            earlier = first;
                        } else
                        {
                            later = first;
                            earlier = second;
                        }
                        int dz = earlier.viewZ - later.viewZ >> 4;
                        int num = earlier.viewZ - 65536 << 4;
                        // t is the fraction from earlier toward later, in 256ths, at which depth
                        // reaches 65536. Example: depths 196608 and -65536 give num 2097152, dz
                        // 16384 and t 128, the midpoint.
                        int t = dz == 0 ? 0 : num / dz;
                        // Shifted by the projection shift, giving the same screen position that
                        // projection gives at depth 1.0.
                        int ix = (later.viewX - earlier.viewX >> 8) * t + earlier.viewX << shift;
                        int iy = (later.viewY - earlier.viewY >> 8) * t + earlier.viewY << shift;
                        int laterHi = later.uv & 0xff00;
                        int laterLo = (later.uv & 0xff) << 8;
                        int earlierHi = earlier.uv & 0xff00;
                        int earlierLo = (earlier.uv & 0xff) << 8;
                        // The two bytes of uv are interpolated separately with the same t,
                        // then packed back into one value.
                        int ig = (((laterLo - earlierLo) * t >> 8) + earlierLo >> 8) & 0xff | (((laterHi - earlierHi) * t >> 8) + earlierHi) & 0xff00;
                        // The nearer endpoint is replaced in sortedVertices by the cut point; the
                        // kept endpoint gets behind 0 and the cut point behind 1, which the face
                        // loop uses to find it.
                        if (mask == 1)
                        {
                            second.behind = 0;
                            sortedVertices[edgeIndex] = slot;
                            sortedVertices[1 + edgeIndex] = second;
                            slot.screenX = ix;
                            slot.screenY = iy;
                            slot.uv = ig;
                            slot.scale = depthLimit;
                            slot.behind = 1;
                        } else
                        {
                            first.behind = 0;
                            sortedVertices[edgeIndex] = first;
                            sortedVertices[1 + edgeIndex] = slot;
                            slot.screenX = ix;
                            slot.screenY = iy;
                            slot.uv = ig;
                            slot.scale = depthLimit;
                            slot.behind = 1;
                        }
                        break;
                }
            }
            for (int p = 0; p < faceCount; p++)
            {
                Sprite face = faces[p];
                boolean doubleSided = (face.flags & 1) != 0;
                Bounds vertA = sortedVertices[face.vertexA];
                Bounds vertAOther = sortedVertices[face.vertexA ^ 1];
                Bounds vertC = sortedVertices[face.vertexC];
                Bounds vertCOther = sortedVertices[face.vertexC ^ 1];
                Bounds vertB = sortedVertices[face.vertexB];
                Bounds vertBOther = sortedVertices[face.vertexB ^ 1];
                // The sum counts corners flagged as too near or as cut points; a sum of 3 reaches
                // default and draws nothing.
                switch (vertA.behind + vertC.behind + vertB.behind)
                {
                    default:
                        break;

                    case 0:
                        drew |= drawTriangle(camera, face, doubleSided, vertA, vertC, vertB);
                        break;

                    case 1:
                        // One flagged corner turns the triangle into a quad, drawn as two
                        // triangles that share vertA and splitC; the second half is skipped when
                        // the first was rejected as a back face.
                        Bounds splitC = vertC.behind == 1 ? vertC : vertCOther;
                        Bounds splitB = vertBOther.behind == 1 ? vertBOther : vertB;
                        drew |= drawTriangle(camera, face, doubleSided, vertA, vertAOther, splitC);
                        if (!secondPassSkipped)
                        {
                            drew |= drawTriangle(camera, face, doubleSided, vertA, splitC, splitB);
                        }
                        break;

                    case 2:
                        // Two flagged corners leave one triangle, drawn from the unflagged corner,
                        // the other end of its edge and one more corner.
                        if (vertA.behind == 0)
                        {
                            drew |= drawTriangle(camera, face, doubleSided, vertA, vertAOther, vertB);
                        } else if (vertC.behind == 0)
                        {
                            drew |= drawTriangle(camera, face, doubleSided, vertC, vertCOther, vertA);
                        } else
                        {
                            drew |= drawTriangle(camera, face, doubleSided, vertB, vertBOther, vertC);
                        }
                        break;
                }
            }
        } else
        {
            for (int p = 0; p < faceCount; p++)
            {
                Sprite face = faces[p];
                // Without clipping, face indices are positions in the edge array, resolved through
                // it to pool vertices.
                Bounds v0 = smallVertexPool[edges[face.vertexA]];
                Bounds v1 = smallVertexPool[edges[face.vertexC]];
                Bounds v2 = smallVertexPool[edges[face.vertexB]];
                int ax = v0.screenX;
                int ay = v0.screenY;
                int bx = v1.screenX;
                int by = v1.screenY;
                int cx = v2.screenX;
                int cy = v2.screenY;
                // Bit 0 of flags marks a double-sided face; otherwise the 2D cross product must be
                // non-negative, taken on coordinates shifted right by 12 to avoid overflow.
                if ((face.flags & 1) != 0 || (bx - ax >> 12) * (cy - by >> 12) - (by - ay >> 12) * (cx - bx >> 12) >= 0)
                {
                    int limitRight = Settings.halfSize << 16;
                    int limitLeft = Settings.negHalfBase << 16;
                    // Skips the triangle only when all three corners lie past the same screen
                    // edge.
                    if ((ax <= limitRight || bx <= limitRight || cx <= limitRight) && !(ax < limitLeft && bx < limitLeft && cx < limitLeft || ay > Settings.altHalf << 16 && by > Settings.altHalf << 16 && cy > Settings.altHalf << 16 || ay < Settings.altNegHalf << 16 && by < Settings.altNegHalf << 16 && cy < Settings.altNegHalf << 16))
                    {
                        int mode = face.flags & 14;
                        int fadeStart = depthFadeStart;
                        if (fadeStart != 0 && v0.scale < fadeStart && v1.scale < fadeStart && v2.scale < fadeStart)
                        {
                            // -5 is ~4, so mode 6 becomes 2 and draws as 1 instead of 65.
                            mode &= -5;
                        }
                        // Modes 2 and 6 map to 1 and 65; any other mode uses 16 when flag bit
                        // value 16 is set, else 0.
                        camera.fillTriangle(v0, v1, v2, mode == 2 ? 1 : mode == 6 ? 65 : 0 != (face.flags & 16) ? 16 : 0, face.textureId);
                        drew = true;
                    }
                }
            }
        }
        return drew;
    }

    private final boolean drawTriangle(Camera camera, Sprite face, boolean doubleSided, Bounds v0, Bounds v1, Bounds v2)
    {
        int ax = v0.screenX;
        int ay = v0.screenY;
        int bx = v1.screenX;
        int by = v1.screenY;
        int cx = v2.screenX;
        int cy = v2.screenY;
        // Reset on every call, so a rejection left over from an earlier face cannot skip a second
        // half.
        secondPassSkipped = false;
        if (!doubleSided && (bx - ax >> 12) * (cy - by >> 12) - (by - ay >> 12) * (cx - bx >> 12) < 0)
        {
            secondPassSkipped = true;
            return false;
        }
        int limitRight = Settings.halfSize << 16;
        int limitLeft = Settings.negHalfBase << 16;
        if (ax > limitRight && bx > limitRight && cx > limitRight || ax < limitLeft && bx < limitLeft && cx < limitLeft || ay > Settings.altHalf << 16 && by > Settings.altHalf << 16 && cy > Settings.altHalf << 16 || ay < Settings.altNegHalf << 16 && by < Settings.altNegHalf << 16 && cy < Settings.altNegHalf << 16)
        {
            return false;
        }
        int limitHigh = 268435456;
        int limitLow = -268369920;
        // Any corner outside [limitLow, limitHigh] on either axis rejects the whole triangle.
        if (ax > limitHigh || bx > limitHigh || cx > limitHigh || ay > limitHigh || by > limitHigh || cy > limitHigh || ax < limitLow || bx < limitLow || cx < limitLow || ay < limitLow || by < limitLow || cy < limitLow)
        {
            return false;
        }
        // Same mode mapping and fade rule as the unclipped path in render.
        int mode = face.flags & 14;
        int fadeStart = depthFadeStart;
        if (fadeStart != 0 && v0.scale < fadeStart && v1.scale < fadeStart && v2.scale < fadeStart)
        {
            mode &= -5;
        }
        camera.fillTriangle(v0, v1, v2, mode == 2 ? 1 : mode == 6 ? 65 : 0 != (face.flags & 16) ? 16 : 0, face.textureId);
        return true;
    }

    /**
     * Four ints per vertex, as computeBounds reads them; render requires a non-null array.
     */
    public abstract int[] getVertexData();

    /**
     * Pairs of vertex indices, one pair per edge; faces refer to positions in this array, and the
     * other end of an edge is found by XOR with 1.
     */
    public abstract int[] getEdgeIndices();

    /**
     * Each face names its three corners as edge array positions and carries flags and a texture
     * id.
     */
    public abstract Sprite[] getPolygons();

    /**
     * depthLimit equals the scale render computes at depth 65536, which is (0x40000000 / 256) <<
     * (shift - 4).
     */
    static
    {
        // Addition binds before the shift, so this is 1 << (18 + projectionShift).
        depthLimit = 1 << 18 + Settings.projectionShift;
    }
}
