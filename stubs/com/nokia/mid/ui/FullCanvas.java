package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's device API (no registry serves it): a canvas that takes the
 * whole display, through MIDP 2.0's full-screen mode.
 */
public abstract class FullCanvas extends Canvas {
  public FullCanvas() {
    System.out.println("FullCanvas()");
    setFullScreenMode(true);
  }
}
