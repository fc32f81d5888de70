import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 11: switches, key layout and records saved in "Tetris2002" are there when the MIDlet starts again. */
public class KeepingRecordsTest {
  @Test
  public void savedSettingsAndRecordsLoadAfterARestart() {
    Phone.startToTitle();
    Phone.press('5');
    Phone.press(Phone.action(Canvas.DOWN));
    Phone.press(Phone.action(Canvas.DOWN));
    Phone.press('5');
    Phone.await("settings", () -> Phone.state() == 60);
    ((int[][]) Phone.get(Phone.screen, "scoreTable"))[1][0] = 12345;
    Phone.press(Phone.action(Canvas.DOWN));
    Phone.press(Phone.action(Canvas.DOWN));
    // Two rows down is the vibration switch; '4' turns it off. The next row picks the key layout
    // in slot 1.
    Phone.press('4');
    Phone.press(Phone.action(Canvas.DOWN));
    Phone.press('5');
    Phone.press(Phone.action(Canvas.RIGHT));
    Phone.press('5');
    // Leaving the settings stores them.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.await("main menu", () -> Phone.state() == 30);

    // a restart builds the screen anew and loads the record store
    TetrisScreen restarted = new TetrisScreen(Phone.midlet);
    restarted.loadRecords();
    boolean[] switches = (boolean[]) Phone.get(restarted, "optionFlags");
    assertFalse("vibration stays off", switches[2]);
    assertEquals(1, Phone.get(restarted, "selectedSlot"));
    assertArrayEquals((int[][]) Phone.get(Phone.screen, "scoreTable"), (int[][]) Phone.get(restarted, "scoreTable"));
  }
}
