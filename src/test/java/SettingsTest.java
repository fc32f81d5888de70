import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 7: the settings' switches, key layouts and restore defaults (asked first). */
public class SettingsTest {
  @Test
  public void settingsSwitchesLayoutsAndDefaults() {
    Phone.startToTitle();
    Phone.press('5');
    Phone.press(Phone.action(Canvas.DOWN));
    Phone.press(Phone.action(Canvas.DOWN));
    // The left soft key on the settings row opens the settings.
    Phone.press(Phone.LEFT_SOFT);
    Phone.await("settings", () -> Phone.state() == 60);
    boolean[] switches = (boolean[]) Phone.get(Phone.screen, "optionFlags");
    int[][] scores = (int[][]) Phone.get(Phone.screen, "scoreTable");
    scores[0][0] = 999;

    // '4' toggles the ghost on row 0, and '5' toggles the sound on row 1.
    Phone.press('4');
    assertFalse("ghost off", switches[0]);
    Phone.press(Phone.action(Canvas.DOWN));
    Phone.press('5');
    assertFalse("sound off", switches[1]);
    // Row 3 opens the key layouts; two rights move to slot 2 and '5' picks it.
    Phone.press(Phone.action(Canvas.DOWN));
    Phone.press(Phone.action(Canvas.DOWN));
    Phone.press('5');
    Phone.press(Phone.action(Canvas.RIGHT));
    Phone.press(Phone.action(Canvas.RIGHT));
    Phone.press('5');
    assertEquals(2, Phone.get(Phone.screen, "selectedSlot"));

    // Row 4 restores the defaults but asks first. The right soft key answers no, the left soft key
    // yes.
    Phone.press(Phone.action(Canvas.DOWN));
    Phone.press('5');
    assertEquals("asks first", 1, Phone.get(TetrisScreen.class, "dialogKind"));
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse("no keeps the settings", switches[0]);
    // '5' asks again, this time to answer yes.
    Phone.press('5');
    Phone.press(Phone.LEFT_SOFT);
    assertTrue("yes restores the ghost", switches[0]);
    assertTrue("and the sound", switches[1]);
    assertEquals(0, Phone.get(Phone.screen, "selectedSlot"));
    // Restoring defaults covers the settings only, not the scores.
    assertEquals("the records stay", 999, scores[0][0]);

    Phone.press(Phone.RIGHT_SOFT);
    Phone.await("main menu", () -> Phone.state() == 30);
  }
}
