package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API class of the same name, which no registry serves: a Canvas that
 * takes the whole screen from its construction on.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        // Set before a subclass's constructor reads getWidth() and getHeight().
        setFullScreenMode(true);
    }
}
