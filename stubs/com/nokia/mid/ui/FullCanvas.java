/*
 * Stand-in for the phone maker's FullCanvas, which no package registry serves: a plain
 * javax.microedition.lcdui.Canvas that asks for the whole screen, so MenuCanvas and GameCanvas
 * can run in MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
