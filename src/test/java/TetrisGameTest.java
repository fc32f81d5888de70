import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The board rules under the Marathon and Chain games. */
public class TetrisGameTest {
  /**
   * Piece type numbers as indexed in GameData.pieceShapes.
   */
  static final byte T = 1, I = 6, O = 7;

  TetrisGame game;

  @Before
  public void emptyBoard() {
    game = new TetrisGame(null);
    // A Marathon game at level index 0, which is level 1.
    game.startGame(0, 0);
  }

  void put(byte type, int x, int y, int rotation) {
    game.pieceType = type;
    game.pieceX = (byte) x;
    game.pieceY = (byte) y;
    game.pieceRotation = (byte) rotation;
  }

  /**
   * Fills columns 2 to 11, the playfield; any nonzero value counts as filled.
   */
  void fillRows(int from, int to) {
    for (int y = from; y <= to; y++) {
      for (int x = 2; x < 12; x++) {
        game.board[x][y] = 2;
      }
    }
  }

  /**
   * Fills the bottom given number of rows, then marks and clears them. Returns how many rows were
   * marked.
   */
  int clear(int rows) {
    fillRows(24 - rows, 23);
    int marked = game.markFullRows();
    game.clearMarkedRows();
    return marked;
  }

  Set<Integer> cells() {
    Set<Integer> cells = new HashSet<>();
    byte[] shape = GameData.pieceShapes[game.pieceType][0];
    for (int i = 8 * game.pieceRotation; i < 8 * game.pieceRotation + 8; i += 2) {
      // A cell is packed as 100 * x + y, so (5, 22) becomes 522; y is always below 100.
      cells.add(100 * (game.pieceX + shape[i]) + game.pieceY + shape[i + 1]);
    }
    return cells;
  }

  @Test
  public void wallsFloorAndCellsStopThePiece() {
    put(T, 6, 10, 0);
    while (game.tryMove(-1, 0)) {
    }
    // Stopping at pieceX 3 puts the T's leftmost cell in column 2, one column left of pieceX.
    assertEquals("the T's left cell stops at column 2", 3, game.pieceX);
    while (game.tryMove(1, 0)) {
    }
    // Stopping at pieceX 10 puts its rightmost cell in column 11.
    assertEquals(10, game.pieceX);
    // A cell at (8, 10) sits next to the T's right cell, so the move right is blocked and pieceX
    // stays.
    game.board[8][10] = 3;
    put(T, 6, 10, 0);
    assertFalse(game.tryMove(1, 0));
    assertEquals(6, game.pieceX);
    game.hardDrop();
    assertEquals("lands on the floor", 23, game.pieceY);
    // Resting on the floor, a soft drop cannot move.
    assertFalse(game.softDrop(true));
  }

  @Test
  public void rotationKicksOffWallsAndFloor() {
    // Turning at column 2 would leave the field, so the piece is kicked one column right.
    put(T, 2, 10, 1);
    assertTrue(game.tryRotate(1));
    assertEquals("kicked off the left wall", 3, game.pieceX);
    assertEquals(2, game.pieceRotation);

    put(I, 6, 23, 0);
    assertTrue(game.tryRotate(1));
    assertEquals("I kicked up off the floor", 8, game.pieceX);
    assertEquals(21, game.pieceY);

    // The O's cells are the same in every rotation, so only the rotation number changes.
    put(O, 6, 10, 0);
    Set<Integer> before = cells();
    assertTrue(game.tryRotate(-1));
    assertEquals(3, game.pieceRotation);
    assertEquals("the O turns in place", before, cells());

    // Rows 4 to 23 are filled except the T's own cells, so no turn or kick has room.
    fillRows(4, 23);
    put(T, 6, 11, 0);
    for (int cell : cells()) {
      game.board[cell / 100][cell % 100] = 0;
    }
    assertFalse("no room to turn", game.tryRotate(1));
    assertEquals(0, game.pieceRotation);
  }

  @Test
  public void tSpinNeedsThreeCornersFilled() {
    // Two corners around the T's centre are filled; that is not a T-spin.
    game.board[5][23] = 2;
    game.board[7][23] = 2;
    put(T, 6, 22, 0);
    assertTrue(game.tryRotate(1));
    assertFalse("two corners are no T-spin", game.awardTSpin());

    // A third filled corner makes it a T-spin.
    game.board[5][21] = 2;
    put(T, 6, 22, 0);
    assertTrue(game.tryRotate(1));
    assertTrue(game.awardTSpin());
    assertEquals(1, game.getLastGain());
    // Scored at level 1 with no rows cleared: 400 points, 1 goal point.
    assertEquals("a T-spin clearing no row scores 400", 400, game.getScore());
  }

  @Test
  public void fullRowsAreMarkedClearedAndCollapsed() {
    fillRows(22, 23);
    game.board[11][22] = 0;
    game.board[4][21] = 5;
    assertEquals(1, game.markFullRows());
    assertTrue(game.isRowMarked(23));
    assertFalse(game.isRowMarked(22));
    assertEquals(23, game.getFirstFullRow());
    game.clearMarkedRows();
    assertEquals(1, game.getLinesCleared());
    assertEquals(0, game.board[5][23]);
    assertTrue(game.collapseFirstFullRow());
    assertFalse(game.collapseFirstFullRow());
    assertEquals(5, game.board[4][22]);
    assertEquals(2, game.board[2][23]);
    assertEquals(0, game.board[11][23]);
  }

  @Test
  public void marathonScoresLinesBackToBackAndTSpins() {
    // Points and goal points for 1 to 4 rows at level 1.
    int[] points = {0, 100, 300, 500, 800};
    int[] goal = {0, 1, 3, 5, 8};
    for (int rows = 1; rows <= 4; rows++) {
      // A new game each time keeps one clear from being back-to-back with the last.
      emptyBoard();
      clear(rows);
      game.scoreLines();
      assertEquals(points[rows], game.getLastScoreGain());
      assertEquals(goal[rows], game.getLastGain());
    }
    // A Tetris straight after a Tetris scores one and a half times: 800 becomes 1200, and goal
    // points go from 8 to 12.
    clear(4);
    game.scoreLines();
    assertEquals("back-to-back Tetris", 1200, game.getLastScoreGain());
    assertEquals(12, game.getLastGain());

    emptyBoard();
    // Level index 2 is level 3, so a T-spin single scores 800 * 3.
    game.startGame(0, 2);
    game.board[5][21] = 2;
    game.board[5][23] = 2;
    game.board[7][23] = 2;
    put(T, 6, 22, 0);
    game.tryRotate(1);
    clear(1);
    game.scoreLines();
    assertEquals("T-spin single at level 3", 3 * 800, game.getLastScoreGain());
    assertEquals(1, game.getLastGain());
  }

  @Test
  public void chainCombosScoreMoreEachLink() {
    // A Chain game at level 2. First link: 1 row * 100 * 2 = 200.
    game.startGame(1, 1);
    clear(1);
    game.scoreCombo();
    assertEquals(200, game.getLastScoreGain());
    assertEquals(1, game.getLastGain());
    clear(2);
    game.scoreCombo();
    assertEquals("2 rows at level 2, second link", 2 * 100 * 2 + 2 * 100 * 4, game.getLastScoreGain());
    assertEquals(2, game.getLastGain());
    assertEquals(2, game.getCombo());
  }

  /**
   * Ticks until a drop is due; fewer ticks means faster gravity.
   */
  int ticksToDrop() {
    int ticks = 0;
    while (!game.isDropReady()) {
      game.tickDrop();
      ticks++;
    }
    return ticks;
  }

  @Test
  public void levelGoalsRaiseLevelAndSpeed() {
    // Level 1 needs 5 goal points.
    assertEquals(5, game.getLinesToNextLevel());
    int slow = ticksToDrop();
    // 2 rows give 3 goal points, leaving 2.
    clear(2);
    game.scoreLines();
    assertFalse(game.checkLevelUp());
    assertEquals(2, game.getLinesToNextLevel());
    // 3 rows give 5 more, 8 in all. Level 2 is reached with 3 points over, and its goal of 10
    // leaves 7.
    clear(3);
    game.scoreLines();
    assertTrue(game.checkLevelUp());
    assertEquals(2, game.getLevel());
    assertEquals("3 points carried over", 10 - 3, game.getLinesToNextLevel());
    game.trySpawn();
    assertTrue("level 2 falls faster", ticksToDrop() < slow);

    // Level 15 is the last. A Tetris there raises nothing and leaves 0 to go, yet pieces still
    // fall.
    game.startGame(0, 14);
    clear(4);
    game.scoreLines();
    assertFalse("15 is the last level", game.checkLevelUp());
    assertEquals(15, game.getLevel());
    assertEquals(0, game.getLinesToNextLevel());
    assertTrue(game.getDropInterval() > 0);
  }

  @Test
  public void holdOncePerPiece() {
    byte first = game.pieceType;
    byte next = game.getNextTypes()[0];
    // Holding moves the piece to hold and brings in the next one. A second hold is refused until
    // the next spawn.
    assertTrue(game.holdPiece());
    assertEquals(first, game.getHeldType());
    assertEquals(next, game.pieceType);
    assertFalse(game.canHold());
    assertTrue(game.trySpawn());
    assertTrue(game.canHold());
    byte current = game.pieceType;
    // With a piece already held, holding swaps the two.
    assertTrue(game.holdPiece());
    assertEquals("swapped with the held piece", first, game.pieceType);
    assertEquals(current, game.getHeldType());
  }

  @Test
  public void gameOverWhenAPieceCannotSpawn() {
    // Filled rows 4 and 5 block the spawn, and the stack top reads 4.
    fillRows(4, 5);
    assertFalse(game.trySpawn());
    assertEquals(4, game.getStackTop());
  }

  @Test
  public void looseCellsFallUntilTheyRest() {
    // dropFloatingCells is run with a HudRenderer in place.
    TetrisScreen.boardRenderer = new HudRenderer(null);
    // Group 1 is one cell on the floor at (3, 23). Group 2 is a two-cell bar at row 20, over it.
    game.board[3][23] = 4;
    game.board[3][20] = 4;
    game.board[4][20] = 4;
    game.cellGroupIds[3][23] = 1;
    game.cellGroupIds[3][20] = 2;
    game.cellGroupIds[4][20] = 2;
    game.updateGroups();
    // Bit 1 means a group moved; the bar moves from row 20 to 21.
    assertEquals("one step down", 1, game.dropFloatingCells() & 1);
    assertEquals(4, game.board[3][21]);
    assertEquals(0, game.board[3][20]);
    // Bit 2 means a group landed; the bar reaches row 22, resting on (3, 23).
    int effect = game.dropFloatingCells();
    assertEquals("lands on the cell below", 2, effect & 2);
    assertEquals(4, game.board[4][22]);
    // Nothing is left to move, so the result is 0.
    assertEquals(0, game.dropFloatingCells());
    assertEquals(4, game.board[3][22]);
    assertEquals(4, game.board[3][23]);
  }

  @Test
  public void piecesComeInBagsOfAllSeven() {
    // Each run of seven spawns holds all seven types once, for three bags in a row.
    for (int bag = 0; bag < 3; bag++) {
      Set<Byte> types = new HashSet<>();
      for (int i = 0; i < 7; i++) {
        types.add(game.pieceType);
        game.trySpawn();
      }
      assertEquals(7, types.size());
    }
  }
}
