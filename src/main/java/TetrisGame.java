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

  private final int cellCount;      // upper bound of group/cell id allocation pools.
  private boolean[] clearable;      // floating flag by connected-group id.
  private boolean[] freeIds;        // free/reset marker by group id in cells.
  private boolean[] idInUse;        // allocation map for the connected-group ids in groupMarks.
  private boolean[] groupInUse;     // allocation map for the piece ids in cellGroupIds.
  private boolean[] fullRows;       // queued full rows pending animated clear.
  // Preview queue + bag cursor.
  private final int previewCount;    // number of visible upcoming pieces.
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
  private int combo;
  private int tetrisStreak;
  /* Pre-rotated piece blocks (5x5 grids).
       First index is rotation; inner 5x5 holds piece color where occupied. */
  byte[][][] pieceGrid;

  private final int[] lineClearScores;
  private final int[] lineBonusLines;
  private final int[] lineScores;
  final boolean[] kindSolid;
  private final int[] kindPoints;
  private final int[] kindLevels;

  private static TetrisScreen host;

  TetrisGame(TetrisScreen screen) {
    // ctor defaults
    this.pieceColors = new byte[4];
    this.cellCount = 240;
    this.clearable = new boolean[this.cellCount];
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

  private static void refillBag() {
    int bagLen = 7 * (48);
    for (int i = 0; i < bagLen; i++) {
      randomBag[i] = (byte) ((1 + (i % 7)));
    }

    for (int first = 0; first < bagLen; first += 7) {
      for (int s = 0; s < 7; s++) {
        int second = first + (Math.abs(rng.nextInt()) % 7);
        byte temp = randomBag[first + s];
        randomBag[first + s] = randomBag[second];
        randomBag[second] = temp;
      }
    }
  }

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
    for (int k = 0; k < 240; ++k) {
      groupInUse[k] = false;
      idInUse[k] = false;
    }

    for (int i = 0; i < previewCount; i++) {
      nextTypes[i] = randomBag[bagIndex];
      bagIndex = (bagIndex + 1) % (7 * (48));
      chooseColors(i);
    }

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
    return level + 1;
  }

  int getLinesToNextLevel() {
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

  void tickDrop() {
    dropTimer--;
  }

  private void resetDropTimer() {
    dropTimer = dropDelays[level];
  }

  private void resetLockCounter() {
    lockCounter = 0;
  }

  private void buildPieceGrid() {
    byte[] poses1 = pieceShapes[pieceType][0];
    for (int s = 0; s < 4; s++) {
      for (int i0 = 0; i0 < 5; i0++) {
        for (int j0 = 0; j0 < 5; j0++) {
          pieceGrid[s][j0][i0] = 0;
        }
      }
      int idx1 = 8 * s;
      for (int k = 0; k < 4; k++) {
        int lx1 = ((int) poses1[idx1++]) + 2;
        int ly1 = ((int) poses1[idx1++]) + 2;
        pieceGrid[s][lx1][ly1] = pieceColors[k];
      }
    }
  }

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
    chooseColors(previewCount - 1);
    bagIndex = (bagIndex + 1) % (7 * (48));
  }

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

  private void chooseColors(int previewIndex) {
    //方块所有cell 设定为 fill color
    byte[] cols1 = nextColors[previewIndex];
    for (int k = 0; k < 4; k++) {
      cols1[k] = nextTypes[previewIndex];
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
            var = cols1[c];
            break;
        }
        cols1[c] = var;
        if (rng.nextInt() % 5 == 0) {
          switch (cols1[c]) {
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
              var = cols1[c];
              break;
          }
          cols1[c] = var;
        }
      }
    }
  }

  private int allocateCellId() {
    for (int i = 0; i < 240; ++i) {
      if (idInUse[i]) {
        continue;
      }
      idInUse[i] = true;
      return i;
    }
    return -1;
  }


  private int allocateGroupId() {
    for (int i = 0; i < 240; ++i) {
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

  boolean isLanded() {
    if (!canPlace(0, 1, 0)) {
      resetDropTimer();
      return true;
    }
    return false;
  }

  boolean isLockExpired() {
    return (++lockCounter > 10);
  }

  boolean isRowMarked(int y) {
    return fullRows[y];
  }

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
    holdLocked = true;
    return true;
  }

  boolean canPlace(int targetX, int targetY, int prevRotation) {
    int reachableX = pieceX + targetX;
    int reachableY = pieceY + targetY;
    if (reachableX < 2 || reachableX >= 12) {
      return false;
    }
    if (reachableY < 0 || reachableY >= 24) {
      return false;
    }
    byte[] poses = pieceShapes[pieceType][0];
    int idx = 8 * ((pieceRotation + 4 + prevRotation) % 4);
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

  void hardDrop() {
    while (canPlace(0, 1, 0)) {
      pieceY++;
      score += 2;
      score = Math.min(score, 99999999);
      resetLockCounter();
      tSpin = false;
    }
  }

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

  boolean tryRotate(int direction) {
    byte[] wdks = pieceShapes[pieceType][1];
    byte prevRotation = pieceRotation;
    byte newRotation = (byte) ((pieceRotation + 4 + direction) % 4);
    int idxPrev = 10 * prevRotation;
    int idxNew = 10 * newRotation;
    for (int n = 0; n < 5; n++) {
      int prevX = (int) wdks[idxPrev++];
      int prevY = (int) wdks[idxPrev++];
      int kickX = prevX - (int) wdks[idxNew++];
      int kickY = prevY - (int) wdks[idxNew++];
      if (canPlace(kickX, kickY, direction)) {
        pieceX += kickX;
        pieceY += kickY;
        pieceRotation = newRotation;
        resetLockCounter();
        updateLanding();
        tSpin = false;
        if (pieceType == 1) {
          // three occupied corners around the piece centre
          boolean cornersFilled;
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

  void lockPiece() {
    byte[] poses4 = pieceShapes[pieceType][0];
    int idx4 = 8 * pieceRotation;
    int gId = allocateGroupId();
    for (int i = 0; i < 4; i++) {
      int x5 = pieceX + (poses4[idx4++]);
      int y5 = pieceY + (poses4[idx4++]);
      if (y5 >= 2 + 2) {
        board[x5][y5] = pieceColors[i];
        cellGroupIds[x5][y5] = (short) gId;
        groupMarks[x5][y5] = -2;
      }
    }
  }

  void updateGroups() {
    for (int y6 = 0; y6 < 24; ++y6) {
      for (int x6 = 2; x6 < 12; ++x6) {
        byte piecetpye;
        if (board[x6][y6] > 0) {
          piecetpye = -2;
        } else {
          piecetpye = -1;
        }
        groupMarks[x6][y6] = piecetpye;
      }
    }
    for (int i = 0; i < 240; ++i) {
      idInUse[i] = false;
    }
    assignGroupIds();
  }

  void assignGroupIds() {
    for (int i = 0; i < 240; ++i) {
      freeIds[i] = true;
    }
    for (int y7 = 24 - 1; y7 >= 0; --y7) {
      for (int x7 = 2; x7 < 12; ++x7) {
        if (groupMarks[x7][y7] == -2) {
          floodGroup(0, x7, y7);

        }
      }
    }
  }

  private void floodGroup(int stepId, int x8, int y8) {
    if (groupMarks[x8][y8] == -2) {
      int g2 = allocateCellId();
      groupMarks[x8][y8] = (short) g2;
      freeIds[g2] = false;
    }
    if (y8 > 0 && groupMarks[x8][y8 - 1] == -2
        && cellGroupIds[x8][y8 - 1] == cellGroupIds[x8][y8]
        && board[x8][y8 - 1] == board[x8][y8]) {
      groupMarks[x8][y8 - 1] = groupMarks[x8][y8];
      floodGroup(stepId + 1, x8, y8 - 1);
    }
    if (y8 < 23 && groupMarks[x8][y8 + 1] == -2
        && cellGroupIds[x8][y8 + 1] == cellGroupIds[x8][y8]
        && board[x8][y8 + 1] == board[x8][y8]) {
      groupMarks[x8][y8 + 1] = groupMarks[x8][y8];
      floodGroup(stepId + 1, x8, y8 + 1);
    }
    if (x8 > 2 && groupMarks[x8 - 1][y8] == -2
        && cellGroupIds[x8 - 1][y8] == cellGroupIds[x8][y8]
        && board[x8 - 1][y8] == board[x8][y8]) {
      groupMarks[x8 - 1][y8] = groupMarks[x8][y8];
      floodGroup(stepId + 1, x8 - 1, y8);
    }
    if (x8 < 11 && groupMarks[x8 + 1][y8] == -2
        && cellGroupIds[x8 + 1][y8] == cellGroupIds[x8][y8]
        && board[x8 + 1][y8] == board[x8][y8]) {
      groupMarks[x8 + 1][y8] = groupMarks[x8][y8];
      floodGroup(stepId + 1, x8 + 1, y8);
    }
  }

  void clearMarkedRows() {
    clearedRows = 0;
    for (int y9 = 0; y9 < 24; ++y9) {
      if (!fullRows[y9]) {
        continue;
      }
      for (int x9 = 2; x9 < 12; ++x9) {
        board[x9][y9] = 0;
        groupMarks[x9][y9] = -1;
        cellGroupIds[x9][y9] = -1;
      }
      clearedRows++;
    }
    linesCleared += clearedRows;
    linesCleared = Math.min(linesCleared, 99999999);
    for (int id = 0; id < 240; ++id) {
      groupInUse[id] = false;
      idInUse[id] = false;
    }
    for (int y10 = 0; y10 < 24; ++y10) {
      for (int x10 = 2; x10 < 12; ++x10) {
        short g4 = cellGroupIds[x10][y10];
        if (g4 >= 0) {
          groupInUse[g4] = true;
        }
        short piececellindex = groupMarks[x10][y10];
        if (piececellindex >= 0) {
          idInUse[piececellindex] = true;
        }
      }
    }
  }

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

  boolean collapseFirstFullRow() {
    for (int y11 = 0; y11 < 24; ++y11) {
      if (fullRows[y11]) {
        for (int y12 = y11; y12 > 0; --y12) {
          for (int x11 = 2; x11 < 12; ++x11) {
            board[x11][y12] = board[x11][y12 - 1];
            groupMarks[x11][y12] = groupMarks[x11][y12 - 1];
            cellGroupIds[x11][y12] = cellGroupIds[x11][y12 - 1];
          }
        }
        for (int x12 = 2; x12 < 12; ++x12) {
          board[x12][0] = 0;
          groupMarks[x12][0] = -1;
          cellGroupIds[x12][0] = -1;
        }
        fullRows[y11] = false;
        return true;
      }
    }
    return false;
  }

  int dropFloatingCells() {
    for (int id = 0; id < 240; ++id) {
      if (freeIds[id]) {
        clearable[id] = false;
      } else {
        clearable[id] = true;
      }
    }
    for (int x14 = 2; x14 < 12; ++x14) {
      short g7 = groupMarks[x14][24 - 1];
      if (g7 >= 0) {
        clearable[g7] = false;
      }
    }
    int y15;
    for (y15 = 24 - 2; y15 >= 0; --y15) {
      for (int x15 = 2; x15 < 12; ++x15) {
        int gCelltype = groupMarks[x15][y15];
        if (gCelltype >= 0 && clearable[gCelltype]) {
          int g9 = groupMarks[x15][y15 + 1];
          if (g9 >= 0 && gCelltype != g9 && !clearable[g9]) {
            clearable[gCelltype] = false;
          }
        }
      }
    }
    int effect = 0;
    for (y15 = 0; y15 < 240; ++y15) {
      if (clearable[y15]) {
        effect |= 1;
      } else if (!freeIds[y15]) {
        freeIds[y15] = true;
      }
    }
    if (effect == 0) {
      return effect;
    }

    for (y15 = 24 - 2; y15 >= 0; --y15) {
      for (int y29 = 2; y29 < 12; y29++) {
        int gCelltype = groupMarks[y29][y15];
        if (gCelltype >= 0 && clearable[gCelltype] && !freeIds[gCelltype]) {
          board[y29][y15 + 1] = board[y29][y15];
          groupMarks[y29][y15 + 1] = groupMarks[y29][y15];
          cellGroupIds[y29][y15 + 1] = cellGroupIds[y29][y15];
          board[y29][y15] = 0;
          groupMarks[y29][y15] = -1;
          cellGroupIds[y29][y15] = -1;
          if (board[y29][y15 + 2] == -1
              || (board[y29][y15 + 2] > 0 && !clearable[groupMarks[y29][y15 + 2]])) {
            effect |= 2;
          }
          TetrisScreen.boardRenderer.markDirty(y29, y15, 1, 2);
        }
      }
    }

    return effect;
  }

  void updateLanding() {
    byte[] poses5 = pieceShapes[pieceType][0];
    byte landx2 = pieceX;
    byte landy2 = pieceY;

    boolean cantmove;
    for (cantmove = false; landy2 + 1 < 24; ++landy2) {
      int idx5 = 8 * pieceRotation;
      for (int k2 = 0; k2 < 4; ++k2) {
        int x5 = landx2 + (poses5[idx5++]);
        int y5 = 1 + landy2 + (poses5[idx5++]);
        if (board[x5][y5] != 0) {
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

  void dimRow(int animationFrame) {
    for (int x13 = 2; x13 < 12; ++x13) {
      if (board[x13][animationFrame] > 0) {
        board[x13][animationFrame] = 8;
      }
    }
  }
}
