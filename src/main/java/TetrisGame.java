/*
 * Runs the falling-block game state on a 14x26 board of color bytes. startGame builds the walls
 * and the preview queue, and trySpawn pulls pieces from a pre-shuffled 7-bag table. The move,
 * rotate, drop and hold methods test each new pose through canPlace before changing it. After a
 * lock the caller drives the clear cycle: markFullRows flags rows, the scoring methods update
 * score and level progress, clearMarkedRows and collapseFirstFullRow remove rows, and updateGroups
 * plus dropFloatingCells let connected same-color fragments fall one row per call. board,
 * groupMarks and cellGroupIds are indexed [x][y] and are kept in step by each method that moves or
 * clears cells.
 */
import java.util.Random;

/**
 * Game field, pieces, bag/RNG, scoring, collisions.
 *
 * <p>Board coordinate system:
 * <ul>
 *   <li>Playable columns: 2..11 (10 wide).</li>
 *   <li>Off-screen spawn rows: y in [0..3]; playable rows: y in [4..23].</li>
 *   <li>Marker constants in {@link #groupMarks}: {@code -1} empty, {@code -2} unassigned,
 *   non-negative values are connected-group ids.</li>
 * </ul>
 */
class TetrisGame implements GameData {
  // Shared 7-bag permutation randomness.
  private static byte[] randomBag = new byte[7 * 48];
  /**
   * Static, so it is shared by every instance; it drives both the bag shuffle and the mode-1 cell
   * recoloring.
   */
  private static Random rng = new Random();

  // Board color map (-1 wall, 0 empty, otherwise cell color).
  byte[][] board;
  // Per-cell connected-group id (dynamic) while board cells are occupied.
  short[][] groupMarks;
  // Id of the locked piece each cell came from.
  short[][] cellGroupIds;

  // Active falling piece: type and placement state.
  byte pieceType;
  byte pieceX;
  byte pieceY;
  byte pieceRotation;
  byte[] pieceColors;
  // Cached hard-drop landing pose for ghost-piece display.
  byte ghostType;
  byte ghostX;
  byte ghostY;
  byte ghostRotation;

  /**
   * 240 equals the 10x24 playable cells, so every occupied cell can hold its own id.
   */
  private final int cellCount;      // upper bound of group/cell id allocation pools.
  private boolean[] floating;       // floating flag by connected-group id.
  private boolean[] freeIds;        // free/reset marker by group id in cells.
  private boolean[] idInUse;        // allocation map for the connected-group ids in groupMarks.
  private boolean[] groupInUse;     // allocation map for the piece ids in cellGroupIds.
  /**
   * Matches the 26 board rows, but only rows 0..23 are ever flagged.
   */
  private boolean[] fullRows;       // queued full rows pending animated clear.
  // Preview queue + bag cursor.
  private final int previewCount;    // number of visible upcoming pieces.
  /**
   * Wraps to 0 after all 336 entries; the table is reshuffled only by startGame, so the same order
   * repeats after 48 bags.
   */
  private int bagIndex;              // cursor into randomBag.
  private byte[] nextTypes;          // piece types in preview order.
  private byte[][] nextColors;       // per-cell colors for preview pieces.
  // Hold slot state.
  private boolean holdLocked;
  private byte heldType;             // 0 empty, 1..7 piece type.
  private byte[] heldColors;

  // Core mode/timer/level/score counters.
  private int mode;
  private int lockCounter;     // ticks spent on possible ground (still movable).
  private int dropTimer;
  private int elapsedMs;
  private int linesCleared;
  private int score;
  private int level;
  private int levelProgress;  /* level goal points since start or last level up.*/
  private int lastGain;
  private int lastScoreGain;
  // Scoring/state flags.
  private boolean tSpin;
  private int clearedRows;       // rows removed by the last clear.
  /**
   * Reset to 0 by trySpawn and raised by each scoreCombo call.
   */
  private int combo;
  /**
   * Number of consecutive four-row clears; any other clear in scoreLines resets it to 0.
   */
  private int tetrisStreak;
  /* Pre-rotated piece blocks (5x5 grids).
       First index is rotation; inner 5x5 holds piece color where occupied. */
  byte[][][] pieceGrid;

  /**
   * Indexed by rows cleared during a T-spin; awardTSpin also uses index 0 for a T-spin with no
   * lines, and index 4 pays nothing.
   */
  private final int[] lineClearScores;
  /**
   * Level-progress gain for 1..4 rows without a T-spin, indexed by rows minus one.
   */
  private final int[] lineBonusLines;
  /**
   * Base score for 1..4 rows, multiplied by level+1: level 2 with 3 rows gives 3*500=1500.
   */
  private final int[] lineScores;
  /**
   * The three kind tables align by index: kindSolid is true exactly where kindPoints and
   * kindLevels are nonzero, e.g. index 4 pairs 1600 with 6.
   */
  final boolean[] kindSolid;
  private final int[] kindPoints;
  private final int[] kindLevels;

  /**
   * Static, so it holds the screen passed to the most recently constructed game.
   */
  private static TetrisScreen host;

  /**
   * Sizes the board as 14 columns by 26 rows: two wall columns on each side of the 10 playable
   * ones and two floor rows under the 24 playable rows. The contents stay zero until startGame
   * runs.
   */
  TetrisGame(TetrisScreen screen) {
    // ctor defaults
    this.pieceColors = new byte[4];
    this.cellCount = 240;
    this.floating = new boolean[this.cellCount];
    this.freeIds = new boolean[this.cellCount];
    this.idInUse = new boolean[this.cellCount];
    this.groupInUse = new boolean[this.cellCount];
    this.fullRows = new boolean[24 + 2];
    this.previewCount = 3;
    this.nextTypes = new byte[this.previewCount];
    this.nextColors = new byte[this.previewCount][4];
    this.heldColors = new byte[4];
    this.pieceGrid = new byte[4][5][5];
    this.lineClearScores = new int[]{400, 800, 1200, 1600, 0};
    this.lineBonusLines = new int[]{1, 3, 5, 8};
    this.lineScores = new int[]{100, 300, 500, 800};
    this.kindSolid = new boolean[]{false, false, false, false, true, true, false, true, false, false, true, false, false, false, true, false, false, false, false, true, false, false, false, false, false, false};
    this.kindPoints = new int[]{0, 0, 0, 0, 1600, 800, 0, 400, 0, 0, 200, 0, 0, 0, 100, 0, 0, 0, 0, 40, 0, 0, 0, 0, 0, 0};
    this.kindLevels = new int[]{0, 0, 0, 0, 6, 5, 0, 4, 0, 0, 3, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
    this.board = new byte[10 + 4][24 + 2];
    this.groupMarks = new short[this.board.length][this.board[0].length];
    this.cellGroupIds = new short[this.board.length][this.board[0].length];
    host = screen;
  }

  /**
   * Fills 48 groups of seven with types 1..7 and shuffles each group on its own.
   */
  private static void refillBag() {
    int bagLen = randomBag.length;
    for (int i = 0; i < bagLen; i++) {
      randomBag[i] = (byte) (1 + i % 7);
    }

    for (int first = 0; first < bagLen; first += 7) {
      for (int s = 0; s < 7; s++) {
        // Swaps slot s with a random slot in the same seven, so each group keeps exactly one of
        // each type.
        int second = first + (Math.abs(rng.nextInt()) % 7);
        byte temp = randomBag[first + s];
        randomBag[first + s] = randomBag[second];
        randomBag[second] = temp;
      }
    }
  }

  /**
   * Must run before play: it builds walls and floor, empties the id maps, fills the three preview
   * slots and spawns the first piece. The hold slot is cleared only after that spawn.
   */
  void startGame(int gameMode, int startLevel) {
    mode = gameMode;
    elapsedMs = 0;
    level = startLevel;
    linesCleared = 0;
    score = 0;
    levelProgress = 0;
    tetrisStreak = 0;

    refillBag();
    bagIndex = 0;

    //空板面
    for (int y = 0; y < 24 + 2; ++y) {
      for (int x = 0; x < 10 + 4; ++x) {
        // Every cell starts as -1; the next loop opens only columns 2..11 of rows 0..23, so rows
        // 24 and 25 stay as floor.
        board[x][y] = -1;
        groupMarks[x][y] = -1;
        cellGroupIds[x][y] = -1;
      }
    }
    //清空中间区域，两侧各两列保留为墙壁
    for (int y = 0; y < 24; ++y) {
      for (int x = 2; x < 12; ++x) {
        board[x][y] = 0;
      }
    }
    //所有行未满
    for (int r = 0; r < 24 + 2; ++r) {
      fullRows[r] = false;
    }
    //释放所有cell group ID和方块 ID
    for (int k = 0; k < cellCount; ++k) {
      groupInUse[k] = false;
      idInUse[k] = false;
    }

    for (int i = 0; i < previewCount; i++) {
      nextTypes[i] = randomBag[bagIndex];
      bagIndex = (bagIndex + 1) % randomBag.length;
      chooseColors(i);
    }

    // The spawn result is ignored here.
    trySpawn();

    heldType = 0;
    for (int c = 0; c < 4; c++) {
      heldColors[c] = 0;
    }
  }

  void addElapsed(int ms) {
    elapsedMs += ms;
  }

  int getElapsedSeconds() {
    return elapsedMs / 1000;
  }

  int getLinesCleared() {
    return linesCleared;
  }

  int getLastGain() {
    return lastGain;
  }

  int getLastScoreGain() {
    return lastScoreGain;
  }

  int getScore() {
    return score;
  }

  int getLevel() {
    // The stored level is zero-based; this reports it one-based.
    return level + 1;
  }

  int getLinesToNextLevel() {
    // Level 14 is the cap that checkLevelUp enforces, so nothing remains to reach past it.
    if (level < 14) {
      return levelThresholds[level] - levelProgress;
    }
    return 0;
  }

  int getCombo() {
    return combo;
  }

  int getDropInterval() {
    return dropIntervals[level];
  }

  byte[][] getNextColors() {
    return nextColors;
  }

  byte[] getNextTypes() {
    return nextTypes;
  }

  byte getHeldType() {
    return heldType;
  }

  byte[] getHeldColors() {
    return heldColors;
  }

  /**
   * Counts down once per call; isDropReady turns true at zero, and resetDropTimer reloads the
   * count from dropDelays for the current level.
   */
  void tickDrop() {
    dropTimer--;
  }

  private void resetDropTimer() {
    dropTimer = dropDelays[level];
  }

  private void resetLockCounter() {
    lockCounter = 0;
  }

  /**
   * Copies the four offsets of each rotation, shifted by 2, into a 5x5 grid, and cell k of every
   * rotation takes pieceColors[k], so mixed mode-1 colors show.
   */
  private void buildPieceGrid() {
    byte[] shape = pieceShapes[pieceType][0];
    for (int s = 0; s < 4; s++) {
      for (int i0 = 0; i0 < 5; i0++) {
        for (int j0 = 0; j0 < 5; j0++) {
          pieceGrid[s][j0][i0] = 0;
        }
      }
      // The shape data holds 8 bytes per rotation: four dx,dy pairs.
      int idx = 8 * s;
      for (int k = 0; k < 4; k++) {
        int x = shape[idx++] + 2;
        int y = shape[idx++] + 2;
        pieceGrid[s][x][y] = pieceColors[k];
      }
    }
  }

  /**
   * Takes preview slot 0 as the active piece at column 6, row 4 (the first playable row), shifts
   * the queue forward and fills the last slot from the bag.
   */
  private void advanceNextPiece() {
    pieceType = nextTypes[0];
    for (int s = 0; s < 4; s++) {
      pieceColors[s] = nextColors[0][s];
    }
    pieceX = 6;
    pieceY = 4;
    pieceRotation = 0;
    for (int k = 0; k < previewCount - 1; k++) {
      nextTypes[k] = nextTypes[k + 1];
      for (int c = 0; c < 4; c++) {
        nextColors[k][c] = nextColors[k + 1][c];
      }
    }
    nextTypes[previewCount - 1] = randomBag[bagIndex];
    // Runs after the type is written because chooseColors reads nextTypes.
    chooseColors(previewCount - 1);
    bagIndex = (bagIndex + 1) % randomBag.length;
  }

  /**
   * Returns false when the new piece overlaps the stack; the queue has still advanced, but the
   * timers, ghost and grid are left untouched.
   */
  boolean trySpawn() {
    advanceNextPiece();
    if (canPlace(0, 0, 0)) {
      resetDropTimer();
      resetLockCounter();
      updateLanding();
      holdLocked = false;
      tSpin = false;
      combo = 0;
      //使用新的piece 类型，生成新的piece blocks图形数据
      buildPieceGrid();
      return true;
    }
    return false;
  }

  /**
   * Sets all four cells to the type number. In mode 1 only, each cell whose rng.nextInt() % 5 is 0
   * switches by the map 1->3, 2->1, 3->5, 4->2, 5->7, 6->4, 7->6, and a second such draw applies
   * the map again, so a type-2 cell can become 1 and then 3.
   */
  private void chooseColors(int previewIndex) {
    //方块所有cell 设定为 fill color
    byte[] colors = nextColors[previewIndex];
    for (int k = 0; k < 4; k++) {
      colors[k] = nextTypes[previewIndex];
    }
    if (mode != 1) {
      return;
    }

    for (int c = 0; c < 4; c++) {
      if (rng.nextInt() % 5 == 0) {
        //swap this cell to another color
        byte var;
        switch (nextTypes[previewIndex]) {
          case 1:
            var = 3;
            break;
          case 2:
            var = 1;
            break;
          case 3:
            var = 5;
            break;
          case 4:
            var = 2;
            break;
          case 5:
            var = 7;
            break;
          case 6:
            var = 4;
            break;
          case 7:
            var = 6;
            break;
          default:
            var = colors[c];
            break;
        }
        colors[c] = var;
        if (rng.nextInt() % 5 == 0) {
          switch (colors[c]) {
            case 1:
              var = 3;
              break;
            case 2:
              var = 1;
              break;
            case 3:
              var = 5;
              break;
            case 4:
              var = 2;
              break;
            case 5:
              var = 7;
              break;
            case 6:
              var = 4;
              break;
            case 7:
              var = 6;
              break;
            default:
              var = colors[c];
              break;
          }
          colors[c] = var;
        }
      }
    }
  }

  /**
   * First-fit over idInUse, returning -1 when all 240 ids are taken; these ids are the group ids
   * stored in groupMarks.
   */
  private int allocateCellId() {
    for (int i = 0; i < cellCount; ++i) {
      if (idInUse[i]) {
        continue;
      }
      idInUse[i] = true;
      return i;
    }
    return -1;
  }


  /**
   * The same first-fit scheme over groupInUse, used for the per-piece id that lockPiece stores in
   * cellGroupIds.
   */
  private int allocateGroupId() {
    for (int i = 0; i < cellCount; ++i) {
      if (groupInUse[i]) {
        continue;
      }
      groupInUse[i] = true;
      return i;
    }
    return -1;
  }

  boolean isDropReady() {
    return dropTimer <= 0;
  }

  /**
   * Reloads the drop timer while the piece rests, so gravity does not fire again until the piece
   * moves off the ground.
   */
  boolean isLanded() {
    if (!canPlace(0, 1, 0)) {
      resetDropTimer();
      return true;
    }
    return false;
  }

  /**
   * Counts one tick per call and is true from the 11th call after resetLockCounter, which every
   * successful move, rotation or drop step performs.
   */
  boolean isLockExpired() {
    return (++lockCounter > 10);
  }

  boolean isRowMarked(int y) {
    return fullRows[y];
  }

  /**
   * Any value above 0 counts, so dimmed cells (8) still complete a row. Flags are set only here
   * and cleared by collapseFirstFullRow and startGame.
   */
  int markFullRows() {
    int lines = 0;
    for (int y = 0; y < 24; ++y) {
      boolean complete = true;
      for (int x = 2; x < 12; ++x) {
        if (board[x][y] <= 0) {
          complete = false;
          break;
        }
      }
      if (complete) {
        fullRows[y] = true;
        lines++;
      }
    }
    return lines;
  }

  /**
   * Returns 0 both when row 0 is full and when no row is flagged.
   */
  int getFirstFullRow() {
    int firstFullRow = 0;
    for (int i = 0; i < 24; i++) {
      if (fullRows[i]) {
        firstFullRow = i;
        break;
      }
    }
    return firstFullRow;
  }

  /**
   * Returns the smallest y that holds a block in any playable column, which is the top of the
   * stack, or 24 for an empty board.
   */
  int getStackTop() {
    int topY = 24;
    for (int x = 2; x < 12; x++) {
      int y2 = 24;
      for (int y1 = 0; y1 < 24; y1++) {
        if (board[x][y1] > 0) {
          y2 = y1;
          break;
        }
      }
      if (topY > y2) {
        topY = y2;
      }
    }
    return topY;
  }

  boolean canHold() {
    return !holdLocked;
  }

  /**
   * With an empty slot the active piece is stored and the next one spawned. Otherwise types and
   * colors swap, and the piece taken out restarts at column 6, row 4, rotation 0. False means the
   * incoming piece does not fit, and holdLocked is then left as it was.
   */
  boolean holdPiece() {
    if (heldType == 0) {
      heldType = pieceType;
      for (int c = 0; c < 4; c++) {
        heldColors[c] = pieceColors[c];
      }
      if (!trySpawn()) {
        return false;
      }
    } else {
      byte tmpType = heldType;
      heldType = pieceType;
      pieceType = tmpType;
      byte[] tmpColors = new byte[4];
      for (int c = 0; c < 4; c++) {
        tmpColors[c] = heldColors[c];
      }
      for (int c = 0; c < 4; c++) {
        heldColors[c] = pieceColors[c];
      }
      for (int c = 0; c < 4; c++) {
        pieceColors[c] = tmpColors[c];
      }
      pieceX = 6;
      pieceY = 4;
      pieceRotation = 0;
      resetDropTimer();
      resetLockCounter();
      buildPieceGrid();
      if (!canPlace(0, 0, 0)) {
        return false;
      }
      updateLanding();
    }
    // Set after trySpawn, which clears it, so only one hold is allowed per spawned piece.
    holdLocked = true;
    return true;
  }

  /**
   * Tests the piece shifted by (targetX,targetY) and turned by turn quarter steps; the +4 keeps
   * turn -1 from going negative, so rotation 0 with turn -1 reads rotation 3. Walls and floor are
   * -1 and blocks are positive, so any nonzero cell blocks the pose. The origin range checks run
   * before the offsets are read.
   */
  boolean canPlace(int targetX, int targetY, int turn) {
    int reachableX = pieceX + targetX;
    int reachableY = pieceY + targetY;
    if (reachableX < 2 || reachableX >= 12) {
      return false;
    }
    if (reachableY < 0 || reachableY >= 24) {
      return false;
    }
    byte[] poses = pieceShapes[pieceType][0];
    int idx = 8 * ((pieceRotation + 4 + turn) % 4);
    for (int k = 0; k < 4; k++) {
      int lx1 = reachableX + (poses[idx++]);
      int ly1 = reachableY + (poses[idx++]);
      if (board[lx1][ly1] == 0) {
        continue;
      }
      return false;
    }
    return true;
  }

  /**
   * Scores 2 per row fallen, capped at 99999999.
   */
  void hardDrop() {
    while (canPlace(0, 1, 0)) {
      pieceY++;
      score += 2;
      score = Math.min(score, 99999999);
      resetLockCounter();
      tSpin = false;
    }
  }

  /**
   * Only a drop requested with downdrop earns its 1 point; any successful step also reloads the
   * drop timer.
   */
  boolean softDrop(boolean downdrop) {
    boolean moved = canPlace(0, 1, 0);
    if (moved) {
      pieceY++;
      if (downdrop) {
        score++;
        score = Math.min(score, 99999999);
      }
      resetDropTimer();
      resetLockCounter();
      tSpin = false;
    }
    return moved;
  }

  /**
   * Refreshes the ghost after each shift and clears tSpin, since a rotation is no longer the last
   * action.
   */
  boolean tryMove(int targetX, int targetY) {
    boolean moved = canPlace(targetX, targetY, 0);
    if (moved) {
      pieceX += targetX;
      pieceY += targetY;
      resetLockCounter();
      updateLanding();
      tSpin = false;
    }
    return moved;
  }

  /**
   * Tries five kicks in order. Each kick is the previous rotation's table pair minus the new
   * rotation's (10 bytes, five x,y pairs, per rotation), and the first pose that fits is kept:
   * pairs (1,0) and (0,0) give a kick of +1 in x.
   */
  boolean tryRotate(int direction) {
    byte[] kicks = pieceShapes[pieceType][1];
    byte prevRotation = pieceRotation;
    byte newRotation = (byte) ((pieceRotation + 4 + direction) % 4);
    int idxPrev = 10 * prevRotation;
    int idxNew = 10 * newRotation;
    for (int n = 0; n < 5; n++) {
      int prevX = kicks[idxPrev++];
      int prevY = kicks[idxPrev++];
      int kickX = prevX - kicks[idxNew++];
      int kickY = prevY - kicks[idxNew++];
      if (canPlace(kickX, kickY, direction)) {
        pieceX += kickX;
        pieceY += kickY;
        pieceRotation = newRotation;
        resetLockCounter();
        updateLanding();
        tSpin = false;
        // For pieceType 1, checks the four diagonal neighbours of the piece origin.
        if (pieceType == 1) {
          // three occupied corners around the piece centre
          boolean cornersFilled;
          // Each clause covers one set of three corners and is true when one of them is not a
          // block, so all four hold only when at most two corners are blocks. Walls (-1) count as
          // empty here, so three positive corners are needed for tSpin.
          if ((board[pieceX - 1][pieceY - 1] <= 0 || board[pieceX - 1][pieceY + 1] <= 0 || board[pieceX + 1][pieceY + 1] <= 0)
              && (board[pieceX + 1][pieceY - 1] <= 0 || board[pieceX - 1][pieceY + 1] <= 0 || board[pieceX + 1][pieceY + 1] <= 0)
              && (board[pieceX - 1][pieceY - 1] <= 0 || board[pieceX + 1][pieceY - 1] <= 0 || board[pieceX - 1][pieceY + 1] <= 0)
              && (board[pieceX - 1][pieceY - 1] <= 0 || board[pieceX + 1][pieceY - 1] <= 0 || board[pieceX + 1][pieceY + 1] <= 0)) {
            cornersFilled = false;
          } else {
            cornersFilled = true;
          }
          if (cornersFilled) {
            tSpin = true;
          }
        }

        return true;
      }
    }

    return false;
  }

  /**
   * Adds 1 level progress for a T-spin. It calls markFullRows, which flags rows as a side effect,
   * and only when no row is full does it add 400*(level+1), e.g. 1200 at level 2.
   */
  boolean awardTSpin() {
    if (tSpin) {
      lastGain = 1;
      levelProgress += lastGain;
      if (markFullRows() == 0) {
        score += lineClearScores[0] * (level + 1);
      }
      return true;
    }
    return false;
  }

  /**
   * Copies the active piece into the board under a new piece id and marks each cell -2 so the next
   * group pass assigns it. Cells still in rows 0..3 are not written.
   */
  void lockPiece() {
    byte[] shape = pieceShapes[pieceType][0];
    int idx = 8 * pieceRotation;
    int pieceId = allocateGroupId();
    for (int i = 0; i < 4; i++) {
      int x = pieceX + (shape[idx++]);
      int y = pieceY + (shape[idx++]);
      if (y >= 4) {
        board[x][y] = pieceColors[i];
        cellGroupIds[x][y] = (short) pieceId;
        groupMarks[x][y] = -2;
      }
    }
  }

  /**
   * Rebuilds all group ids from scratch: occupied cells become -2, empty ones -1, the id map is
   * emptied, and then assignGroupIds floods the board.
   */
  void updateGroups() {
    for (int y = 0; y < 24; ++y) {
      for (int x = 2; x < 12; ++x) {
        byte mark;
        if (board[x][y] > 0) {
          mark = -2;
        } else {
          mark = -1;
        }
        groupMarks[x][y] = mark;
      }
    }
    for (int i = 0; i < cellCount; ++i) {
      idInUse[i] = false;
    }
    assignGroupIds();
  }

  /**
   * Marks every id free first, then scans from the bottom row up so lower cells take ids first.
   * floodGroup clears freeIds for each id it hands out, and dropFloatingCells reads those flags.
   */
  void assignGroupIds() {
    for (int i = 0; i < cellCount; ++i) {
      freeIds[i] = true;
    }
    for (int y = 24 - 1; y >= 0; --y) {
      for (int x = 2; x < 12; ++x) {
        if (groupMarks[x][y] == -2) {
          floodGroup(0, x, y);

        }
      }
    }
  }

  /**
   * Joins a neighbour only when it is unassigned, came from the same locked piece and has the same
   * color, so one group holds cells of one piece only. Each neighbour is marked before the
   * recursive call, so no cell is visited twice.
   */
  private void floodGroup(int stepId, int x, int y) {
    // Only the first call on an unassigned cell draws a new id; recursive calls arrive with the id
    // already copied in.
    if (groupMarks[x][y] == -2) {
      int id = allocateCellId();
      groupMarks[x][y] = (short) id;
      freeIds[id] = false;
    }
    if (y > 0 && groupMarks[x][y - 1] == -2
        && cellGroupIds[x][y - 1] == cellGroupIds[x][y]
        && board[x][y - 1] == board[x][y]) {
      groupMarks[x][y - 1] = groupMarks[x][y];
      floodGroup(stepId + 1, x, y - 1);
    }
    if (y < 23 && groupMarks[x][y + 1] == -2
        && cellGroupIds[x][y + 1] == cellGroupIds[x][y]
        && board[x][y + 1] == board[x][y]) {
      groupMarks[x][y + 1] = groupMarks[x][y];
      floodGroup(stepId + 1, x, y + 1);
    }
    if (x > 2 && groupMarks[x - 1][y] == -2
        && cellGroupIds[x - 1][y] == cellGroupIds[x][y]
        && board[x - 1][y] == board[x][y]) {
      groupMarks[x - 1][y] = groupMarks[x][y];
      floodGroup(stepId + 1, x - 1, y);
    }
    if (x < 11 && groupMarks[x + 1][y] == -2
        && cellGroupIds[x + 1][y] == cellGroupIds[x][y]
        && board[x + 1][y] == board[x][y]) {
      groupMarks[x + 1][y] = groupMarks[x][y];
      floodGroup(stepId + 1, x + 1, y);
    }
  }

  /**
   * Empties the flagged rows in place but keeps their flags for collapseFirstFullRow; clearedRows
   * feeds scoreLines and scoreCombo.
   */
  void clearMarkedRows() {
    clearedRows = 0;
    for (int y = 0; y < 24; ++y) {
      if (!fullRows[y]) {
        continue;
      }
      for (int x = 2; x < 12; ++x) {
        board[x][y] = 0;
        groupMarks[x][y] = -1;
        cellGroupIds[x][y] = -1;
      }
      clearedRows++;
    }
    linesCleared += clearedRows;
    linesCleared = Math.min(linesCleared, 99999999);
    // Both id maps are rebuilt from the remaining cells, so ids held only by cleared cells become
    // reusable.
    for (int id = 0; id < cellCount; ++id) {
      groupInUse[id] = false;
      idInUse[id] = false;
    }
    for (int y = 0; y < 24; ++y) {
      for (int x = 2; x < 12; ++x) {
        short pieceId = cellGroupIds[x][y];
        if (pieceId >= 0) {
          groupInUse[pieceId] = true;
        }
        short groupId = groupMarks[x][y];
        if (groupId >= 0) {
          idInUse[groupId] = true;
        }
      }
    }
  }

  /**
   * Needs clearedRows in 1..4 unless tSpin is set, since the plain branch indexes by
   * clearedRows-1. A T-spin pays 1, 3 or 5 progress and 800, 1200 or 1600 times level+1 for 1..3
   * rows. A four-row clear right after another adds 4 progress and 50% score: at level 2, 2400
   * becomes 3600.
   */
  void scoreLines() {
    lastGain = 0;
    lastScoreGain = 0;
    if (tSpin) {
      switch (clearedRows) {
        case 1:
          lastGain++;
          break;
        case 2:
          lastGain += 3;
          break;
        case 3:
          lastGain += 5;
          break;
        default:
          break;
      }
      lastScoreGain += lineClearScores[clearedRows] * (level + 1);
    } else {
      lastGain = lineBonusLines[clearedRows - 1];
      lastScoreGain = (level + 1) * lineScores[clearedRows - 1];
    }
    if (tetrisStreak > 0 && clearedRows == 4) {
      lastGain += 4;
      lastScoreGain = 3 * lastScoreGain / 2;
    }
    if (clearedRows == 4) {
      tetrisStreak++;
    } else {
      tetrisStreak = 0;
    }
    score += lastScoreGain;
    levelProgress += lastGain;
    score = Math.min(score, 99999999);
  }

  /**
   * Progress is max(combo,1) times rows; score is rows*100*(level+1) plus
   * combo*rows*100*(level+1)^2. For combo 2, 2 rows, level 0 this gives progress 4 and score
   * 200+400=600. combo rises after scoring.
   */
  void scoreCombo() {
    lastGain = (combo > 0 ? combo : 1) * clearedRows;
    lastScoreGain = 0;
    lastScoreGain = clearedRows * 100 * (level + 1)
        + combo * clearedRows * 100 * (level + 1) * (level + 1);
    combo++;
    score += lastScoreGain;
    levelProgress += lastGain;
    score = Math.min(score, 99999999);
  }

  /**
   * Subtracts each threshold reached and carries the remainder, so one large gain can raise
   * several levels; the loop stops at level 14.
   */
  boolean checkLevelUp() {
    boolean levelUp = false;
    while (level + 1 < 15) {
      if (levelProgress < levelThresholds[level]) {
        break;
      }
      levelProgress -= levelThresholds[level];
      level++;
      levelUp = true;
    }
    return levelUp;
  }

  /**
   * Removes only the topmost flagged row per call, shifting every row above it down by one and
   * opening row 0, so callers repeat it until it returns false. Rows below keep their indices, so
   * their flags stay valid.
   */
  boolean collapseFirstFullRow() {
    for (int y = 0; y < 24; ++y) {
      if (fullRows[y]) {
        for (int row = y; row > 0; --row) {
          for (int x = 2; x < 12; ++x) {
            board[x][row] = board[x][row - 1];
            groupMarks[x][row] = groupMarks[x][row - 1];
            cellGroupIds[x][row] = cellGroupIds[x][row - 1];
          }
        }
        for (int x = 2; x < 12; ++x) {
          board[x][0] = 0;
          groupMarks[x][0] = -1;
          cellGroupIds[x][0] = -1;
        }
        fullRows[y] = false;
        return true;
      }
    }
    return false;
  }

  /**
   * Needs assignGroupIds first: ids it handed out (freeIds false) start as floating. Groups in row
   * 23 are grounded, and scanning upward, a group directly above a different grounded group is
   * grounded too. Grounded ids go back to freeIds so later calls skip them. Bit 1 of the result
   * means some group still floats; 0 means all are settled.
   */
  int dropFloatingCells() {
    for (int id = 0; id < cellCount; ++id) {
      if (freeIds[id]) {
        floating[id] = false;
      } else {
        floating[id] = true;
      }
    }
    for (int x = 2; x < 12; ++x) {
      short group = groupMarks[x][24 - 1];
      if (group >= 0) {
        floating[group] = false;
      }
    }
    int y;
    for (y = 24 - 2; y >= 0; --y) {
      for (int x = 2; x < 12; ++x) {
        int group = groupMarks[x][y];
        if (group >= 0 && floating[group]) {
          int below = groupMarks[x][y + 1];
          if (below >= 0 && group != below && !floating[below]) {
            floating[group] = false;
          }
        }
      }
    }
    int effect = 0;
    for (int id = 0; id < cellCount; ++id) {
      if (floating[id]) {
        effect |= 1;
      } else if (!freeIds[id]) {
        freeIds[id] = true;
      }
    }
    if (effect == 0) {
      return effect;
    }

    // Moves each floating cell down one row, lowest rows first so every target cell is already
    // vacated. Bit 2 is set when a moved cell now rests on the floor (-1, reached at row 24) or on
    // a grounded block.
    for (y = 24 - 2; y >= 0; --y) {
      for (int x = 2; x < 12; x++) {
        int group = groupMarks[x][y];
        if (group >= 0 && floating[group] && !freeIds[group]) {
          board[x][y + 1] = board[x][y];
          groupMarks[x][y + 1] = groupMarks[x][y];
          cellGroupIds[x][y + 1] = cellGroupIds[x][y];
          board[x][y] = 0;
          groupMarks[x][y] = -1;
          cellGroupIds[x][y] = -1;
          if (board[x][y + 2] == -1
              || (board[x][y + 2] > 0 && !floating[groupMarks[x][y + 2]])) {
            effect |= 2;
          }
          TetrisScreen.boardRenderer.markDirty(x, y, 1, 2);
        }
      }
    }

    return effect;
  }

  /**
   * Steps the origin down while all four cells of the current rotation fit one row lower, stopping
   * at row 23, and stores the result as the ghost pose.
   */
  void updateLanding() {
    byte[] shape = pieceShapes[pieceType][0];
    byte landx2 = pieceX;
    byte landy2 = pieceY;

    boolean cantmove;
    for (cantmove = false; landy2 + 1 < 24; ++landy2) {
      int idx = 8 * pieceRotation;
      for (int k2 = 0; k2 < 4; ++k2) {
        int x = landx2 + (shape[idx++]);
        int y = 1 + landy2 + (shape[idx++]);
        if (board[x][y] != 0) {
          cantmove = true;
          break;
        }
      }
      if (cantmove) {
        break;
      }
    }
    ghostType = pieceType;
    ghostX = landx2;
    ghostY = landy2;
    ghostRotation = pieceRotation;
  }

  /**
   * Recolors blocks to 8 but keeps them positive, so the row still counts as occupied and full.
   */
  void dimRow(int y) {
    for (int x = 2; x < 12; ++x) {
      if (board[x][y] > 0) {
        board[x][y] = 8;
      }
    }
  }
}
