import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 6: left soft, or the phone hiding the game, opens the pause menu; its switches work; continue resumes. */
public class PauseMenuTest {
  @Test
  public void pauseMenuSwitchesAndContinues() {
    Phone.startGame(false);
    boolean[] switches = (boolean[]) Phone.get(Phone.screen, "optionFlags");

    Phone.press(Phone.LEFT_SOFT);
    assertTrue("pause menu", (Boolean) Phone.get(Phone.screen, "pauseMenuOpen"));
    // The ghost switch is two rows down; '4' toggles it.
    Phone.press(Phone.action(Canvas.DOWN));
    Phone.press(Phone.action(Canvas.DOWN));
    Phone.press('4');
    assertFalse("ghost switched off", switches[0]);
    // Back on the continue row.
    Phone.press(Phone.action(Canvas.UP));
    Phone.press(Phone.action(Canvas.UP));
    Phone.press('5');
    Phone.await("the game again", () -> !(Boolean) Phone.get(Phone.screen, "pauseMenuOpen"));
    int y = TetrisScreen.board.pieceY;
    Phone.await("gravity", () -> TetrisScreen.board.pieceY > y);

    Display display = Display.getDisplay(Phone.midlet);
    // Showing another screen hides the canvas, as an incoming call does; that alone must open the
    // pause menu.
    display.setCurrent(new Form("call"));
    Phone.await("pause menu", () -> (Boolean) Phone.get(Phone.screen, "pauseMenuOpen"));
    // Showing the canvas again must start the loop again.
    display.setCurrent(Phone.screen);
    Phone.await("the game loop", () -> !BaseCanvas.paused);
  }
}
