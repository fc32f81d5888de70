import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 1: splash, loading bar over the 14 images, intro page for about 3 s, then the title. */
public class StartTest {
  @Test
  public void startShowsLoadingIntroThenTitle() {
    Phone.start();
    Phone.await("intro page", () -> Phone.state() == 10);
    long introShown = System.currentTimeMillis();
    for (int i = 0; i < 14; i++) {
      assertNotNull("image " + i, TetrisScreen.tileImages[i]);
    }
    assertEquals(14, SplashScreen.progressValue);
    assertEquals(14, SplashScreen.progressMax);
    Phone.await("title screen", () -> Phone.state() == 20);
    // The intro must stay at least 2.5 s; the margin allows for polling delay.
    assertTrue(System.currentTimeMillis() - introShown > 2500);

    // An inflating jar stream may hand over fewer bytes than one read asks for.
    InputStream jah = new FilterInputStream(TetrisScreen.class.getResourceAsStream("Tetris2002.jah")) {
      public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, Math.min(len, 16));
      }
    };
    assertEquals(27, Phone.screen.readImage(jah, new byte[4096]).getWidth());
    // Drawing a progress of 14 of 14 again must return 0.
    assertEquals("unchanged progress", 0, GameRenderer.render(Image.createImage(128, 128).getGraphics(), 14, 14));
  }
}
