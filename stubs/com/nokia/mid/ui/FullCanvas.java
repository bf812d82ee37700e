/*
 * Stand-in for the Nokia UI API's full-screen canvas, which only the phone provides: a MIDP 2.0
 * Canvas in full-screen mode, so the whole screen is the game's and the soft keys reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand does not throw IllegalStateException here.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
