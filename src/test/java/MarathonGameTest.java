import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: a Marathon game's piece falls, moves, rotates, holds, hard drops and clears a row. */
public class MarathonGameTest {
  @Test
  public void piecesFallMoveRotateHoldAndClearRows() {
    Phone.startGame(false);
    TetrisGame game = TetrisScreen.board;
    assertEquals(0, TetrisScreen.gameMode);

    int y = game.pieceY;
    Phone.await("gravity", () -> game.pieceY > y);
    int x = game.pieceX;
    // '4' moves one column left and '5' turns the piece once.
    Phone.press('4');
    assertEquals(x - 1, game.pieceX);
    Phone.press('5');
    assertEquals(1, game.pieceRotation);

    byte type = game.pieceType;
    // '0' puts the piece on hold, and another piece takes its place.
    Phone.press('0');
    Phone.await("the held piece", () -> game.getHeldType() == type);
    Phone.await("the next piece", () -> Phone.phaseStep() == 10);

    // fill the bottom row but for the cells the falling piece will land on
    byte[] cells = GameData.pieceShapes[game.ghostType][0];
    for (int col = 2; col < 12; col++) {
      game.board[col][23] = 8;
    }
    // Bottom-row cells under the landing piece are left empty, so the drop completes the row.
    for (int i = 8 * game.ghostRotation; i < 8 * game.ghostRotation + 8; i += 2) {
      if (game.ghostY + cells[i + 1] == 23) {
        game.board[game.ghostX + cells[i]][23] = 0;
      }
    }
    // '2' hard drops the piece.
    Phone.press('2');
    Phone.await("the row to clear", () -> game.getLinesCleared() == 1);
    assertTrue(game.getScore() >= 100);
    Phone.await("the next piece", () -> Phone.phaseStep() == 10);
    for (int col = 2; col < 12; col++) {
      // The cleared row collapses away, so no cell of value 8 stays in row 23.
      assertTrue("the dimmed row is gone", game.board[col][23] != 8);
    }
  }
}
