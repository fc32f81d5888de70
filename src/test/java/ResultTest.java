import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 3 and 5: game over when no piece can spawn, then the result with its rank, saved; a key returns to the title. */
public class ResultTest {
  @Test
  public void gameOverShowsTheRankedResultAndSavesIt() throws Exception {
    Phone.startGame(false);
    // Hard drops each new piece until phase 90, when no piece can spawn.
    while (Phone.phaseStep() < 90) {
      if (Phone.phaseStep() == 10) {
        Phone.press('2');
      }
      Phone.sleep(20);
    }
    Phone.await("the game-over box", () -> (Boolean) Phone.get(TetrisScreen.boardRenderer, "gameOverShown"));
    Phone.await("the result", () -> Phone.state() == 50 && (Integer) Phone.get(TetrisScreen.class, "stepIndex") == 1);

    int score = TetrisScreen.board.getScore();
    assertTrue("a new top-3 score", (Boolean) Phone.get(Phone.screen, "newRecord"));
    String rank = (String) Phone.get(Phone.screen, "rankText");
    // rankText ends in the place digit, so "...2" gives index 1.
    int place = rank.charAt(rank.length() - 1) - '1';
    assertEquals(score, ((int[][]) Phone.get(Phone.screen, "scoreTable"))[0][place]);

    RecordStore store = RecordStore.openRecordStore("Tetris2002", false);
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    // As read here, the score table starts 12 bytes into the record, with 16 bytes per place and
    // the score first. Place 1 skips 28 bytes.
    saved.skipBytes(8 + 4 + 16 * place);
    assertEquals(score, saved.readInt());
    store.closeRecordStore();

    Phone.press('5');
    Phone.await("title screen", () -> Phone.state() == 20);
  }
}
