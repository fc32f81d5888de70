import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 8: the four records pages, and reset all (asked first) from the left soft key's dialog. */
public class RecordsTest {
  @Test
  public void recordsPagesTurnAndResetAll() {
    Phone.startToTitle();
    Phone.press('5');
    for (int i = 0; i < 3; i++) {
      Phone.press(Phone.action(Canvas.DOWN));
    }
    Phone.press('5');
    Phone.await("records", () -> Phone.state() == 70);
    int[][] scores = (int[][]) Phone.get(Phone.screen, "scoreTable");
    // A score above the default, so the reset can be seen.
    scores[0][0] = 999;

    // Four rights from page 0 stop at page 3; the last page does not wrap round.
    for (int i = 0; i < 4; i++) {
      Phone.press(Phone.action(Canvas.RIGHT));
    }
    assertEquals(3, Phone.get(Phone.screen, "recordPage"));
    Phone.press(Phone.action(Canvas.LEFT));
    assertEquals(2, Phone.get(Phone.screen, "recordPage"));

    // The left soft key opens a dialog; its second row is reset all.
    Phone.press(Phone.LEFT_SOFT);
    Phone.press(Phone.action(Canvas.DOWN));
    Phone.press('5');
    assertEquals("asks first", 3, Phone.get(TetrisScreen.class, "dialogKind"));
    // The left soft key answers yes, and the top score goes back to its default of 300.
    Phone.press(Phone.LEFT_SOFT);
    assertEquals(300, scores[0][0]);

    Phone.press(Phone.RIGHT_SOFT);
    Phone.await("main menu", () -> Phone.state() == 30);
  }
}
