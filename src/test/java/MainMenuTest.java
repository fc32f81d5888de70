import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 2: the main menu's rows, start levels and back key. */
public class MainMenuTest {
  @Test
  public void menuSetsStartLevelsAndGoesBack() {
    Phone.startToTitle();
    Phone.press('5');
    Phone.await("main menu", () -> Phone.state() == 30);
    // Start levels are kept as level minus one; the Chain row's 0 is shown as level 1.
    int[] levels = (int[]) Phone.get(TetrisScreen.class, "optionValues");
    Phone.press(Phone.action(Canvas.RIGHT));
    Phone.press('6');
    assertEquals(2, levels[0]);
    // A 150 ms hold counts as one step. The 800 ms hold must step several times.
    Phone.hold(Phone.action(Canvas.RIGHT), 150);
    assertEquals("a short press steps once", 3, levels[0]);
    Phone.hold(Phone.action(Canvas.RIGHT), 800);
    assertTrue("a held key repeats", levels[0] > 5);

    Phone.press(Phone.action(Canvas.DOWN));
    // '4' and left cannot lower the Chain row below 0.
    Phone.press('4');
    assertEquals(0, levels[1]);
    Phone.press(Phone.action(Canvas.LEFT));
    assertEquals("the Chain row's level stays at 1", 0, levels[1]);
    Phone.press(Phone.action(Canvas.DOWN));
    // Down from the Chain row puts the cursor on row 2.
    assertEquals(2, Phone.get(Phone.screen, "cursorIndex"));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.await("title screen", () -> Phone.state() == 20);
  }
}
