/*
 * Loads a picture, either from a .raw palette file or through the platform image loader, into
 * pixels: one ARGB 4444 short per pixel in row-major order. It can also keep an Image for direct
 * drawing. Magenta (0xFF00FF) pixels become 0 and set hasColorKey. updateShifts derives the shift
 * and mask that copyPixels uses to step rows and wrap columns into a caller's buffer with row
 * stride Settings.fullSize, while drawTiled repeats the kept Image across the screen.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileImage {
    /**
     * Non-null only when loadTile was true and loading succeeded; drawTiled dereferences it.
     */
    public Image image;
    public short[] pixels;

    /**
     * widthShift is the floor of log2(width) and widthMask is width - 1, for example 6 and 63 for
     * width 64; row offsets and column wrapping come out right only for power-of-two widths.
     */
    public int width, widthShift, widthMask;
    public int height, wrapLimit;

    public boolean hasColorKey = false;

    public TileImage(String path) {
        load(path, false);
    }

    public TileImage(String path, boolean loadTile) {
        load(path, loadTile);
    }

    private void load(String path, boolean loadTile) {
        Image sourceImage = null;

        try {
            if (path.endsWith(".raw")) {
                loadRaw(path, loadTile);
            } else {
                sourceImage = Image.createImage(path);
                loadFromImage(sourceImage, loadTile);
            }
        } catch (IOException e) {
            // An IOException leaves both image and pixels null, which is how a failed load shows
            // to callers.
            image = null;
            pixels = null;
        }
    }

    private void loadRaw(String path, boolean loadTile) throws IOException {
        InputStream stream;

        try {
            Class classObj = Class.forName("java.lang.Object");

            stream = classObj.getResourceAsStream(path);
        } catch (ClassNotFoundException e) {
            throw new IOException();
        }

        final DataInputStream dataStream = new DataInputStream(stream);

        // Raw layout: width and height as shorts, the palette count as a short, that many int
        // colours, then one palette index byte per pixel, row by row.
        width = dataStream.readShort();
        height = dataStream.readShort();

        updateShifts();

        Graphics graphics = null;

        if (loadTile) {
            image = Image.createImage(width, height);
            graphics = image.getGraphics();
        }

        pixels = new short[width * height];

        final int[] palette = new int[dataStream.readShort()];

        for (int i = 0; i < palette.length; i++) {
            palette[i] = dataStream.readInt();
        }

        for (int i = 0, k = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                byte value = dataStream.readByte();

                // Bytes are signed, so 0xF0 reads as -16 and maps back to index 240.
                int paletteIndex = value < 0 ? value + 256 : value;

                // magenta marks transparent pixels
                if ((palette[paletteIndex] & 0xFFFFFF) == 0xFF00FF) {
                    hasColorKey = true;
                    pixels[k++] = 0;
                } else {
                    pixels[k++] = Settings.toArgb4444(palette[paletteIndex] & 0xFFFFFF);
                }

                if (loadTile) {
                    graphics.setColor(palette[paletteIndex]);
                    graphics.drawRect(j, i, 0, 0);
                }
            }
        }

        try {
            if (dataStream != null) {
                dataStream.close();
            } else if (stream != null) {
                stream.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the source over a magenta-filled offscreen image so that transparent source pixels
     * read back as the key colour. It then reads the result twice: as 4444 into pixels, and as 888
     * RGB to find and zero the key pixels.
     */
    private void loadFromImage(Image sourceImage, boolean loadTile) {
        this.image = sourceImage;

        width = image.getWidth();
        height = image.getHeight();

        updateShifts();

        int backgroundArgb = 0;
        Graphics graphics = DirectUtils.createImage(width, height, backgroundArgb).getGraphics();

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

        graphics.setColor(0xFF00FF);
        graphics.fillRect(0, 0, width, height);
        directGraphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT, 0);

        // Pixels are read from the offscreen graphics, so the source Image can be dropped here
        // when no tiled drawing is wanted.
        if (!loadTile) {
            image = null;
        }

        pixels = new short[width * height];
        directGraphics.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);

        int[] rgbPixels = new int[width * height];

        directGraphics.getPixels(rgbPixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_INT_888_RGB);

        for (int i = 0, n = rgbPixels.length; i < n; i++) {
            // The 888 values are 0x00RRGGBB, tested against the key colour as they are.
            if ((rgbPixels[i] & 0xFFFFFF) == 0xFF00FF) {
                hasColorKey = true;
                pixels[i] = 0;
            }
        }
    }

    private final void updateShifts() {
        widthMask = width - 1;

        widthShift = 0;

        for (int i = width; i > 1; i >>= 1) {
            widthShift++;
        }

        wrapLimit = (height - 1) << widthShift;
    }

    /**
     * Fills baseSize columns of dest, wrapping horizontally when the source is narrower. A
     * negative startRow skips that many source rows and starts at dest row 0.
     */
    public final void copyPixels(short[] dest, int startRow, int scrollX) {
        int clipY = 0;

        if (startRow < 0) {
            clipY = -startRow;
            startRow = 0;
        }

        // Start column modulo width; with width 64, scrollX 70 gives 6 and scrollX -1 gives 63.
        int i = scrollX & widthMask;

        // Each pass copies one vertical band: with width 64 and i = 40 the first band is 24
        // columns wide, and later bands start at column 0, up to 64 wide, until baseSize columns
        // are filled.
        for (int wrapWidth = 0; wrapWidth < Settings.baseSize; ) {
            int clipX = width - i;

            if (clipX > Settings.baseSize - wrapWidth) {
                clipX = Settings.baseSize - wrapWidth;
            }

            int j = startRow;

            int index = j * Settings.fullSize;
            int l = clipY;

            // Copying stops at Settings.altSize rows of dest or at the image's height, whichever
            // comes first.
            for (; j < Settings.altSize && l < height; l++) {
                System.arraycopy(pixels, (l << widthShift) + i, dest, index + wrapWidth, clipX);

                j++;
                index += Settings.fullSize;
            }

            i = 0;
            wrapWidth += clipX;
        }
    }

    public final void drawTiled(Graphics graphics, int y, int scrollX) {
        int imageWidth = image.getWidth();

        // The start x is 0 or negative, so the first copy covers the left screen edge.
        int i = -(scrollX & widthMask);

        // skip copies that lie entirely left of the screen
        for (; i + imageWidth < 0; i += imageWidth) {
        }

        for (; i < Settings.baseSize; i += imageWidth) {
            graphics.drawImage(image, i, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
