import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The top-3 ranking of recordResult, and loading a missing or broken record store. */
public class ScoreTableTest {
  TetrisScreen screen;

  @BeforeClass
  public static void phone() {
    Phone.startToTitle();
  }

  @Before
  public void defaults() {
    // A new screen with default records. Marathon scores start at 300, 200 and 100.
    screen = new TetrisScreen(Phone.midlet);
    screen.resetRecords();
  }

  /**
   * Ends a game of the given mode from level index 4 (level 5) with the given score and seconds.
   * It then calls recordResult and returns whether the score ranked.
   */
  boolean finish(int mode, int score, int seconds) throws Exception {
    TetrisScreen.board = new TetrisGame(null);
    TetrisScreen.board.startGame(mode, 4);
    Field points = TetrisGame.class.getDeclaredField("score");
    points.setAccessible(true);
    points.setInt(TetrisScreen.board, score);
    TetrisScreen.board.addElapsed(seconds * 1000);
    Method record = TetrisScreen.class.getDeclaredMethod("recordResult", int.class);
    record.setAccessible(true);
    return (Boolean) record.invoke(screen, mode);
  }

  int[][] table(String name) {
    return (int[][]) Phone.get(screen, name);
  }

  int[] topThree(String name, int mode) {
    // Only the top three places are compared.
    return Arrays.copyOf(table(name)[mode], 3);
  }

  @Test
  public void topThreeScoresAreRankedPerMode() throws Exception {
    // 250 enters second, pushing 200 to third and dropping 100.
    assertTrue(finish(0, 250, 30));
    assertArrayEquals(new int[] {300, 250, 200}, topThree("scoreTable", 0));
    assertArrayEquals("the level goes with its score", new int[] {1, 5, 1}, topThree("levelTable", 0));
    assertFalse("below the third", finish(0, 50, 20));
    assertArrayEquals(new int[] {300, 250, 200}, topThree("scoreTable", 0));
    // Play time adds for every game, ranked or not: 30 + 20 = 50 seconds.
    assertEquals("play time adds up", 50, ((int[]) Phone.get(screen, "playTimeTable"))[0]);
    assertArrayEquals("the Chain table is apart", new int[] {300, 200, 100}, topThree("scoreTable", 1));
  }

  @Test
  public void aMissingOrBrokenStoreLoadsTheDefaults() throws Exception {
    boolean[] switches = (boolean[]) Phone.get(screen, "optionFlags");
    switches[0] = false;
    try {
      RecordStore.deleteRecordStore("Tetris2002");
    } catch (Exception none) {
    }
    // With no store, loading must restore the default switches.
    screen.loadRecords();
    assertTrue(switches[0]);

    RecordStore store = RecordStore.openRecordStore("Tetris2002", true);
    // A 3-byte record is too short for a full save; loading must keep the defaults rather than
    // take part of it.
    store.addRecord(new byte[] {0, 0, 0}, 0, 3);
    store.closeRecordStore();
    screen.loadRecords();
    assertTrue("a short record is not half read", switches[0]);
    assertEquals(300, table("scoreTable")[0][0]);
  }
}
