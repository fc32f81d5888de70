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
    assertTrue(System.currentTimeMillis() - introShown > 2500);
  }
}
