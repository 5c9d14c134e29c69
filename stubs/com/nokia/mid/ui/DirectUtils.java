package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stands in for the Nokia UI API's {@code DirectUtils}: only the members the game calls.
 */
public class DirectUtils {

    /**
     * Makes a mutable image filled with one colour; the alpha byte of {@code argb} is ignored.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // Nokia's version keeps that alpha in the image.
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }

    /**
     * Wraps a Graphics in a {@link DirectGraphics}.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
