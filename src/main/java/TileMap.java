import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Wrapping tile map; cellData holds three ints per cell in row-major order.
 */
public class TileMap {
    private Vector images;

    private int[] cellData;

    private int rows, columns;

    public int cellHeight, cellWidth;
    public int spacing;

    /**
     * images holds TileImages; cellData three ints per cell: image index, source x, source y.
     */
    public TileMap(Vector images, int[] cellData, int rows, int columns) {
        this.images = images;
        this.cellData = cellData;
        this.rows = rows;
        this.columns = columns;
    }

    /**
     * Draws the window [left,right) x [top,bottom) into the short buffer, the Graphics, or both.
     * The map wraps in both directions. Caller clip is restored at the end.
     */
    public void drawTiles(short[] dest, Graphics graphics, boolean useBuffer, boolean useGraphics, int left, int top, int scrollX, int scrollY, int right, int bottom) {
        int savedClipX = 0, savedClipY = 0, savedClipWidth = 0, savedClipHeight = 0;

        if (graphics != null) {
            savedClipX = graphics.getClipX();
            savedClipY = graphics.getClipY();
            savedClipWidth = graphics.getClipWidth();
            savedClipHeight = graphics.getClipHeight();
        }

        // The names are swapped: startX is a screen y and startY is a map row. Further down, srcY
        // is a column offset and srcX is a row.
        int startX = top - scrollY % cellHeight;
        int startY = scrollY / cellHeight;

        int firstX = left - scrollX % cellWidth;
        int firstColumn = scrollX / cellWidth;

        // The first row and column may start left of or above the window; the clamps below trim
        // them.
        for (int y = startX; y < bottom; ) {
            int x = firstX;
            int column = firstColumn;
            // each cell holds three ints: image index, source x, source y
            for (int cellIndex = (startY * columns + firstColumn) * 3; x < right; ) {
                if (useBuffer) {
                    int clipX = x + cellWidth > right ? right - x : cellWidth;
                    int clipY = y + cellHeight > bottom ? bottom - y : cellHeight;

                    int srcY = cellData[cellIndex + 1];
                    int srcX = cellData[cellIndex + 2];

                    int dstPos = x;

                    if (dstPos < left) {
                        clipX += dstPos - left;
                        srcY -= dstPos - left;

                        dstPos = left;
                    }

                    int dstEnd = y;

                    if (dstEnd < top) {
                        clipY += dstEnd - top;
                        srcX -= dstEnd - top;

                        dstEnd = top;
                    }

                    TileImage image = (TileImage) images.elementAt(cellData[cellIndex]);

                    short[] imgPixels = image.pixels;
                    int imgWidthShift = image.widthShift;

                    int dstPosition = dstPos + dstEnd * Settings.fullSize;
                    int srcEnd = srcX + clipY;

                    // Copy errors are logged and the row is skipped instead of aborting the frame.
                    for (int i = srcX; i < srcEnd; i++) {
                        try {
                            System.arraycopy(imgPixels, (i << imgWidthShift) + srcY, dest, dstPosition, clipX);
                        } catch (Exception ex) {
                            System.out.println("    Copy from " + ((i << imgWidthShift) + srcY) + "/" + imgPixels.length);
                            System.out.println("    Copy to " + (dstPosition) + "/" + dest.length);
                            System.out.println("    Length is " + clipX + ", line=" + i + ", clipY=" + dstEnd + ", srcY=" + srcX + ", limitYDst=" + bottom);
                        }

                        dstPosition += Settings.fullSize;
                    }
                }

                if (useGraphics) {
                    int clipWidth = x + cellWidth > right ? right - x : cellWidth;
                    // Unlike the buffer path, the Graphics clip allows one extra row below bottom.
                    int clipHeight = y + cellHeight > bottom + 1 ? (bottom + 1) - y : cellHeight;

                    int cLeft = x;

                    if (cLeft < left) {
                        clipWidth += cLeft - left;
                        cLeft = left;
                    }

                    int cTop = y;

                    if (cTop < top) {
                        clipHeight += cTop - top;
                        cTop = top;
                    }

                    graphics.setClip(cLeft, cTop, clipWidth, clipHeight);
                    graphics.drawImage(((TileImage) images.elementAt(cellData[cellIndex])).image, x - cellData[cellIndex + 1], y - cellData[cellIndex + 2],
                            Graphics.TOP | Graphics.LEFT);
                }

                x += cellWidth;
                cellIndex += 3;

                column++;
                if (column >= columns) {
                    column = 0;
                    // Wrapping back to column 0 keeps the same map row.
                    cellIndex = startY * columns * 3;
                }
            }

            y += cellHeight;
            startY++;

            if (startY >= rows) {
                startY = 0;
            }
        }

        if (graphics != null) {
            graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }
}
