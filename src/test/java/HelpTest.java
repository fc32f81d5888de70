import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 9: help.txt paged by TextPager: pages, marks and digit jumps; right soft returns to where it was opened. */
public class HelpTest {
  static String shownLine() {
    int page = (Integer) Phone.get(TextPager.class, "topLine");
    short[] bounds = (short[]) Phone.get(TextPager.class, "lineBounds");
    return ((String) Phone.get(TextPager.class, "text")).substring(bounds[2 * page], bounds[2 * page + 1]);
  }

  @Test
  public void helpPagesJumpsToMarksAndReturns() {
    Phone.startToTitle();
    Phone.press('5');
    // Help is four rows down the main menu.
    for (int i = 0; i < 4; i++) {
      Phone.press(Phone.action(Canvas.DOWN));
    }
    Phone.press('5');
    Phone.await("help", () -> Phone.state() == 80);
    int linesPerPage = (Integer) Phone.get(TextPager.class, "linesPerPage");

    // Down turns a whole page, so topLine moves by linesPerPage.
    Phone.press(Phone.action(Canvas.DOWN));
    assertEquals(linesPerPage, Phone.get(TextPager.class, "topLine"));
    Phone.press(Phone.action(Canvas.UP));
    assertEquals(0, Phone.get(TextPager.class, "topLine"));
    // A digit jumps to its mark; right and left then step to the next and previous marks.
    Phone.press('3');
    assertTrue(shownLine(), shownLine().startsWith("<!3>"));
    Phone.press(Phone.action(Canvas.RIGHT));
    assertTrue(shownLine(), shownLine().startsWith("<!4>"));
    Phone.press(Phone.action(Canvas.LEFT));
    assertTrue(shownLine(), shownLine().startsWith("<!3>"));

    // Help opened from the main menu returns to it.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.await("main menu", () -> Phone.state() == 30);
    // From the help row, two rows up is the settings row.
    Phone.press(Phone.action(Canvas.UP));
    Phone.press(Phone.action(Canvas.UP));
    Phone.press('5');
    Phone.await("settings", () -> Phone.state() == 60);
    // Help is five rows down the settings.
    for (int i = 0; i < 5; i++) {
      Phone.press(Phone.action(Canvas.DOWN));
    }
    Phone.press('5');
    Phone.await("help", () -> Phone.state() == 80);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.await("settings again", () -> Phone.state() == 60);

    Phone.press(Phone.RIGHT_SOFT);
    Phone.await("main menu again", () -> Phone.state() == 30);
    // The menu cursor is still on the settings row, so two rows down reaches help again.
    Phone.press(Phone.action(Canvas.DOWN));
    Phone.press(Phone.action(Canvas.DOWN));
    Phone.press('5');
    Phone.await("help from the main menu", () -> Phone.state() == 80);
    // Help must return to where it was opened this time, not where it was opened last.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.await("the main menu, not the settings", () -> Phone.state() == 30);
  }
}
