/*
 * Stands in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only what the game uses: a full-screen MIDP 2 Canvas. Subclasses keep their own paint.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
