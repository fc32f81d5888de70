/*
 * Base full-screen canvas built on the Nokia UI API. paint stores the Graphics and hands drawing
 * to the abstract renderFrame. The three key callbacks first set or clear a bit in the static
 * keyMask at the index from mapKey, then call an onKey hook for subclasses. mapKey and the hooks
 * are virtual, so a subclass that overrides them changes both the mask numbering and the event
 * handling. It also wraps vibration and backlight calls, ignoring their exceptions, and offers a
 * loop that waits until paint has run once.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends FullCanvas
{
        /**
         * Static flag set and cleared by the MIDlet pause and start methods.
         */
        static boolean paused = false;

        /**
         * Null until the first paint; waitForFirstPaint polls it.
         */
        Graphics graphics;
        /**
         * Bit i is set while the key with index i from mapKey is held; all instances share it.
         */
        static int keyMask = 0;

        BaseCanvas()
        {
        }

        protected abstract void renderFrame(Graphics g);

        protected void paint(Graphics g)
        {
                this.graphics = g;
                this.renderFrame(g);
        }

        protected synchronized void keyPressed(int keyCode)
        {
                // A -1 from mapKey shifts by 31, because int shifts use only the low five bits, so
                // unknown keys set the sign bit.
                keyMask |= 1 << this.mapKey(keyCode);
                this.onKeyDown(keyCode);
        }

        protected synchronized void keyReleased(int keyCode)
        {
                // Clears the same bit the press set, as long as mapKey returns the same index for
                // the code.
                keyMask &= ~(1 << this.mapKey(keyCode));
                this.onKeyUp(keyCode);
        }

        protected synchronized void keyRepeated(int keyCode)
        {
                keyMask |= 1 << this.mapKey(keyCode);
                this.onKeyRepeat(keyCode);
        }

        protected synchronized void onKeyDown(int keyCode)
        {
        }

        protected synchronized void onKeyUp(int keyCode)
        {
        }

        protected synchronized void onKeyRepeat(int keyCode)
        {
        }

        // Maps a raw key code to an internal key index, -1 if unknown
        protected synchronized int mapKey(int keyCode)
        {
                // Stays -1 only for codes that no branch matches; 0 is a valid index here.
                int result = -1;
                if (keyCode == 0)
                {
                        result = 22;
                }
                else if (keyCode == KEY_NUM1)
                {
                        result = 1;
                }
                else if (keyCode == KEY_NUM2)
                {
                        result = 2;
                }
                else if (keyCode == KEY_NUM3)
                {
                        result = 3;
                }
                else if (keyCode == KEY_NUM4)
                {
                        result = 4;
                }
                else if (keyCode == KEY_NUM5)
                {
                        result = 5;
                }
                else if (keyCode == KEY_NUM6)
                {
                        result = 6;
                }
                else if (keyCode == KEY_NUM7)
                {
                        result = 7;
                }
                else if (keyCode == KEY_NUM8)
                {
                        result = 8;
                }
                else if (keyCode == KEY_NUM9)
                {
                        result = 9;
                }
                else if (keyCode == KEY_STAR)
                {
                        result = 10;
                }
                else if (keyCode == KEY_NUM0)
                {
                        // Digit 0 gets index 0, so bit 0 of keyMask stands for that key.
                        result = 0;
                }
                else if (keyCode == KEY_POUND)
                {
                        result = 11;
                }
                else if (keyCode == -6)
                {
                        result = 17;
                }
                else if (keyCode == -7)
                {
                        result = 18;
                }
                else if (keyCode == -5)
                {
                        result = 19;
                }
                else if (keyCode == -10)
                {
                        result = 16;
                }
                else
                {
                        // getGameAction gives 0 for codes without a game action, and those become
                        // 16 like FIRE; -1 remains only for game actions outside these five.
                        int gameActionId = this.getGameAction(keyCode);
                        if (gameActionId == FIRE)
                        {
                                result = 16;
                        }
                        else if (gameActionId == 0)
                        {
                                result = 16;
                        }
                        else if (gameActionId == UP)
                        {
                                result = 12;
                        }
                        else if (gameActionId == DOWN)
                        {
                                result = 15;
                        }
                        else if (gameActionId == LEFT)
                        {
                                result = 13;
                        }
                        else if (gameActionId == RIGHT)
                        {
                                result = 14;
                        }
                }

                return result;
        }

        public void vibrate(long duration)
        {
                try
                {
                        // Vibrates at frequency 100 for duration milliseconds; an exception from a
                        // device without vibration is ignored.
                        DeviceControl.startVibra(100, duration);
                }
                catch (Exception e)
                {
                }
        }

        public void setLights(int level)
        {
                try
                {
                        // Sets light 0 to the given level; exceptions are ignored.
                        DeviceControl.setLights(0, level);
                }
                catch (Exception e)
                {
                }
        }

        /**
         * Blocks the caller, requesting a repaint every 100 ms until paint has stored a Graphics;
         * an interrupted sleep ends the wait early.
         */
        public void waitForFirstPaint()
        {
                try
                {
                        while (true)
                        {
                                this.repaint();
                                if (this.graphics != null)
                                {
                                        break;
                                }
                                Thread.sleep(100L);
                        }
                }
                catch (Exception e)
                {
                }
        }
}
