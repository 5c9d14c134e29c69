/*
 * Draws a grid of cells that repeats in both directions, each cell naming a TileImage and a source
 * corner. The cells go into a window bounded by left, top, right and bottom and offset by the
 * scroll values. In one pass over rows and columns, cells can be copied into a short[] buffer,
 * drawn through Graphics with a per-cell clip, or both. cellWidth and cellHeight are set by the
 * caller after construction, and drawTiles divides by them. The Graphics clip is saved first and
 * restored at the end.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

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
     * graphics may be null only when useGraphics is false; right and bottom are exclusive edges
     * for the buffer copy.
     */
    public void drawTiles(short[] dest, Graphics graphics, boolean useBuffer, boolean useGraphics, int left, int top, int scrollX, int scrollY, int right, int bottom) {
        int savedClipX = 0, savedClipY = 0, savedClipWidth = 0, savedClipHeight = 0;

        if (graphics != null) {
            savedClipX = graphics.getClipX();
            savedClipY = graphics.getClipY();
            savedClipWidth = graphics.getClipWidth();
            savedClipHeight = graphics.getClipHeight();
        }

        // With cellHeight 16 and scrollY 40, row starts at 2 and firstY is top - 8, so half of the
        // first row lies above the window.
        int firstY = top - scrollY % cellHeight;
        int row = scrollY / cellHeight;

        int firstX = left - scrollX % cellWidth;
        int firstColumn = scrollX / cellWidth;

        // The first row and column may start left of or above the window; the clamps below trim
        // them.
        for (int y = firstY; y < bottom; ) {
            int x = firstX;
            int column = firstColumn;
            // each cell holds three ints: image index, source x, source y
            for (int cellIndex = (row * columns + firstColumn) * 3; x < right; ) {
                if (useBuffer) {
                    int clipX = x + cellWidth > right ? right - x : cellWidth;
                    int clipY = y + cellHeight > bottom ? bottom - y : cellHeight;

                    int srcX = cellData[cellIndex + 1];
                    int srcY = cellData[cellIndex + 2];

                    int dstX = x;

                    // A cell starting left of the window is trimmed: with left 0 and x -5, five
                    // columns are dropped from the width and srcX moves right by 5.
                    if (dstX < left) {
                        clipX += dstX - left;
                        srcX -= dstX - left;

                        dstX = left;
                    }

                    int dstY = y;

                    if (dstY < top) {
                        clipY += dstY - top;
                        srcY -= dstY - top;

                        dstY = top;
                    }

                    TileImage image = (TileImage) images.elementAt(cellData[cellIndex]);

                    short[] imgPixels = image.pixels;
                    int imgWidthShift = image.widthShift;

                    int dstPosition = dstX + dstY * Settings.fullSize;
                    int srcEnd = srcY + clipY;

                    for (int i = srcY; i < srcEnd; i++) {
                        try {
                            // Source rows are stepped by the image's widthShift; a failed copy
                            // prints its offsets, and drawing goes on with the next row.
                            System.arraycopy(imgPixels, (i << imgWidthShift) + srcX, dest, dstPosition, clipX);
                        } catch (Exception ex) {
                            System.out.println("    Copy from " + ((i << imgWidthShift) + srcX) + "/" + imgPixels.length);
                            System.out.println("    Copy to " + (dstPosition) + "/" + dest.length);
                            System.out.println("    Length is " + clipX + ", line=" + i + ", clipY=" + dstY + ", srcY=" + srcY + ", limitYDst=" + bottom);
                        }

                        dstPosition += Settings.fullSize;
                    }
                }

                if (useGraphics) {
                    int clipWidth = x + cellWidth > right ? right - x : cellWidth;
                    // Here the height clip reaches bottom inclusive, one row past the buffer path.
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
                    // The whole image is drawn shifted so that the cell's source corner lands at
                    // (x, y); the clip set above shows only this cell.
                    graphics.drawImage(((TileImage) images.elementAt(cellData[cellIndex])).image, x - cellData[cellIndex + 1], y - cellData[cellIndex + 2],
                            Graphics.TOP | Graphics.LEFT);
                }

                x += cellWidth;
                cellIndex += 3;

                column++;
                // Wrapping resets cellIndex to the start of the current row, repeating the map
                // horizontally.
                if (column >= columns) {
                    column = 0;
                    cellIndex = row * columns * 3;
                }
            }

            y += cellHeight;
            row++;

            // Vertical wrap; cellIndex for the new row is rebuilt from row at the top of the inner
            // loop.
            if (row >= rows) {
                row = 0;
            }
        }

        if (graphics != null) {
            graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }
}
