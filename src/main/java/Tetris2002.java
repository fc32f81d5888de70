/*
 * MIDlet entry point that detects the screen, shows a TetrisScreen and starts a thread that runs
 * it. It then tracks pause state in its own flag and in BaseCanvas.paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Tetris2002 extends MIDlet
{
        private TetrisScreen canvas = null;
        private boolean paused = false;

        public Tetris2002()
        {
                ScreenInfo.detectScreen();

                this.canvas = new TetrisScreen(this);
                Display.getDisplay(this).setCurrent(this.canvas);
                // Runs the screen on its own thread, apart from the lifecycle calls.
                new Thread(this.canvas).start();
        }

        public void startApp()
        {
                if (this.paused)
                {
                        this.paused = false;
                        // Only a resume after pauseApp requests a repaint; the first startApp does
                        // not.
                        this.canvas.requestRepaint();
                }

                if (BaseCanvas.paused)
                {
                        BaseCanvas.paused = false;
                }
        }

        public void pauseApp()
        {
                this.paused = true;
                BaseCanvas.paused = true;
                // Both pause flags are set before update is called.
                this.canvas.update();
        }

        public void destroyApp(boolean unconditional)
        {
        }
}
