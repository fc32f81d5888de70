import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: a Chain game's loose cells fall after a clear and clear another row; pieces have several colours. */
public class ChainGameTest {
  /**
   * Row 23 is the bottom and columns 2 to 11 the playfield, as the loop bounds show.
   */
  @Test
  public void looseCellsFallIntoAChainAndPiecesMixColours() {
    Phone.startGame(true);
    TetrisGame game = TetrisScreen.board;
    assertEquals(1, TetrisScreen.gameMode);

    // a full bottom row, a row short of its last cell above it, and a loose cell over that gap
    for (int col = 2; col < 12; col++) {
      // Row 23 is filled across; row 22 is left empty only at column 11.
      game.board[col][23] = 8;
      game.board[col][22] = (byte) (col < 11 ? 8 : 0);
    }
    // This loose cell sits over row 22's gap, so it falls after the first clear and fills that gap
    // for a second link.
    game.board[11][19] = 8;
    Phone.press('2');
    Phone.await("the chain", () -> game.getLinesCleared() == 2);
    assertEquals(2, Phone.get(TetrisScreen.class, "maxChainBest"));

    boolean mixed = false;
    // The loop stops at 12 drops or when the state leaves 40, so bad luck or a game over cannot
    // hang it.
    for (int drops = 0; !mixed && drops < 12 && Phone.state() == 40; drops++) {
      Phone.await("the next piece", () -> Phone.phaseStep() == 10 || Phone.state() != 40);
      byte[] colours = game.getNextColors()[2];
      mixed = colours[0] != colours[1] || colours[1] != colours[2] || colours[2] != colours[3];
      Phone.press('2');
    }
    assertTrue("a piece with cells of several colours", mixed);
  }
}
