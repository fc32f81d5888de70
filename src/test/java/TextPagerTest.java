import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** TextPager's line breaking, paging and marks. */
public class TextPagerTest {
  static int perPage;

  @BeforeClass
  public static void phoneFonts() {
    Phone.start();
    // TextPager is used only once the MIDlet is past loading, at state 20 or later.
    Phone.await("help loaded", () -> Phone.state() >= 20);
  }

  /** 40 lines, with the marks <!0> .. <!3> on every tenth. */
  static void markedLines() {
    StringBuilder text = new StringBuilder();
    for (int line = 0; line < 40; line++) {
      text.append(line % 10 == 0 ? "<!" + line / 10 + ">" : "").append("line ").append(line).append('\n');
    }
    // Proportional plain medium font in a 128 by 128 area. Lines must fit 128 - 4 = 124 pixels, as
    // the wrap test checks.
    TextPager.paginate(text.toString(), Font.getFont(32, 0, 0), 128, 128, 4);
    perPage = (Integer) Phone.get(TextPager.class, "linesPerPage");
  }

  static int page() {
    return (Integer) Phone.get(TextPager.class, "topLine");
  }

  @Test
  public void pagesTurnWithinTheText() {
    markedLines();
    assertEquals(40, Phone.get(TextPager.class, "lineCount"));
    assertFalse("no page before the first", TextPager.turnPage(-1));
    assertTrue(TextPager.turnPage(1));
    assertEquals(perPage, page());
    while (TextPager.turnPage(1)) {
    }
    // Turning stops with the last full page shown, topLine 40 - perPage, never past it.
    assertEquals("the last page is a full one", 40 - perPage, page());
  }

  @Test
  public void marksAreFoundByDigitAndInTurn() {
    markedLines();
    // handleKey returns 1 after a jump to a mark, and 0 when that mark is absent.
    assertEquals(1, TextPager.handleKey(3));
    assertEquals("digit key 2 jumps to <!2>", 20, page());
    assertEquals(0, TextPager.handleKey(10));
    assertEquals("no <!9>: stays", 20, page());
    // seekNextMark steps to the previous (-1) or next (1) mark's line.
    assertTrue(TextPager.seekNextMark(-1));
    assertEquals(10, page());
    assertTrue(TextPager.seekNextMark(1));
    assertEquals(20, page());
    assertTrue(TextPager.seekNextMark(1));
    assertEquals("the last mark shows a full page", Math.min(30, 40 - perPage), page());
    assertEquals(2, TextPager.handleKey(18));
  }

  @Test
  public void longLinesWrapWithinTheWidth() {
    Font font = Font.getFont(32, 0, 0);
    String words = "one two three four five six seven eight nine ten eleven twelve";
    TextPager.paginate(words, font, 128, 128, 4);
    int lines = (Integer) Phone.get(TextPager.class, "lineCount");
    assertTrue(lines > 1);
    short[] bounds = (short[]) Phone.get(TextPager.class, "lineBounds");
    for (int line = 0; line < lines; line++) {
      String shown = words.substring(bounds[2 * line], bounds[2 * line + 1]);
      assertTrue(shown, font.stringWidth(shown.trim()) <= 124);
    }
    // The last line ends at the end of the text, so no words are dropped.
    assertEquals(words.length(), bounds[2 * lines - 1]);
  }
}
