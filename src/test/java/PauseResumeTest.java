import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 12: pauseApp stops the game loop, startApp goes on with the game. */
public class PauseResumeTest {
  static int playedMs() {
    return (Integer) Phone.get(TetrisScreen.board, "elapsedMs");
  }

  @Test
  public void pauseStopsTheGameAndStartResumesIt() {
    Phone.startGame(false);
    Phone.midlet.pauseApp();
    // Gives the loop time to stop before the first reading.
    Phone.sleep(200);
    int paused = playedMs();
    Phone.sleep(500);
    assertEquals(paused, playedMs());

    Phone.midlet.startApp();
    // The play time must grow by more than 200 ms after startApp.
    Phone.await("the game to go on", () -> playedMs() > paused + 200);
  }
}
