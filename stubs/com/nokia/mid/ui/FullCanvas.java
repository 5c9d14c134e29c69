package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stands in for the Nokia UI API's {@code FullCanvas}: a {@link Canvas} that covers the whole
 * screen, here a MIDP 2.0 canvas in full-screen mode.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Makes a canvas that fills the screen.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
