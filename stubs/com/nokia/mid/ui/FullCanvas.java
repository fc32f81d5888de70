package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a
 * Canvas that takes the whole screen, soft keys included, as MIDP 2.0's
 * setFullScreenMode(true) does, so that the soft keys reach keyPressed as
 * the key codes -6 and -7.
 */
public abstract class FullCanvas extends Canvas
{
        /**
         * Nokia's rejects addCommand; this doesn't.
         */
        protected FullCanvas()
        {
                setFullScreenMode(true);
        }
}
