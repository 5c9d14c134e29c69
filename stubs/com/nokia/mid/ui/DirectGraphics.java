package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stands in for the Nokia UI API's {@code DirectGraphics}: only the members the game calls.
 * Pixels are read back from the mutable image that MicroEmulator's Graphics draws into: its
 * Graphics implements {@code org.microemu.device.DisplayGraphics.getImage()}, called by
 * reflection because the MIDlet's class loader holds its own copy of that interface; then
 * {@link Image#getRGB}.
 */
public class DirectGraphics {
    /** 16-bit pixels 0xARGB: 4 bits per channel. */
    public static final int TYPE_USHORT_4444_ARGB = 4444;
    /** 32-bit pixels 0x00RRGGBB. */
    public static final int TYPE_INT_888_RGB = 888;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws an image; only manipulation 0 (none) is supported.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // The Nokia API flips and rotates by manipulation; here it is ignored.
        g.drawImage(img, x, y, anchor);
    }

    /**
     * Reads pixels as 0xARGB (the layout of {@code Settings.toArgb4444}); format must be
     * {@link #TYPE_USHORT_4444_ARGB}.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        int[] argb = readArgb(x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((p >>> 16 & 0xF000) | (p >> 12 & 0xF00)
                        | (p >> 8 & 0xF0) | (p >> 4 & 0xF));
            }
        }
    }

    /**
     * Reads pixels as 0x00RRGGBB; format must be {@link #TYPE_INT_888_RGB}.
     */
    public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        int[] argb = readArgb(x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                pixels[offset + row * scanlength + col] = argb[row * width + col] & 0xFFFFFF;
            }
        }
    }

    private int[] readArgb(int x, int y, int width, int height) {
        int[] argb = new int[width * height];
        try {
            Image image = (Image) g.getClass().getMethod("getImage").invoke(g);
            image.getRGB(argb, 0, width, x, y, width, height);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return argb;
    }
}
