import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertSame;

/** Job 10: right soft on the title asks to quit; no returns to the title, yes ends the MIDlet. */
public class ExitTest {
  @Test
  public void exitPromptNoReturnsYesEnds() {
    Phone.startToTitle();
    Phone.press(Phone.RIGHT_SOFT);
    Phone.await("exit prompt", () -> Phone.state() == 90);
    // Down moves to "no" and '5' confirms it.
    Phone.press(Phone.action(Canvas.DOWN));
    Phone.press('5');
    Phone.await("title screen", () -> Phone.state() == 20);
    // After "no", the same MIDlet must still be running.
    assertSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());

    Phone.press(Phone.RIGHT_SOFT);
    Phone.await("exit prompt", () -> Phone.state() == 90);
    // Without moving first, '5' answers the prompt's first choice, yes.
    Phone.press('5');
    Phone.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
  }
}
