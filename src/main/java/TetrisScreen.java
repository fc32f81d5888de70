/*
 * Runs a falling-block puzzle screen as a tick-driven state machine. onUpdate loops about every 50
 * ms: it applies any requested state change, calls the update method for currentState, then forces
 * one paint that goes to the matching draw method. Each state tracks logic progress in stepIndex
 * and drawing progress in paintStep, and changeState resets both. Draw methods paint the whole
 * screen at paintStep 0 and afterwards repaint only blinking or changed parts. Play runs through
 * the TetrisGame board and HudRenderer, with playTick stepping through numbered phases for
 * control, locking, clearing, cascades and game over. Options, key layouts, score tables and
 * statistics live in fields that loadRecords and saveRecords move to and from one RMS record.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

class TetrisScreen
  extends ActionCanvas
  implements GameData
{
  // Tone data played through com.nokia.mid.sound.Sound
  private static final byte[] soundIntro = { 6, 5, 4, 21, -127, 0, 0, 2, 74, 58, 97, 101, -67, -43, -56, -127, -55, -91, -72, 4,
      0, 31, 32, -94, -80, 33, 2, -79, 33, 2, -79, 33, 2, -48, 33, 2, -47, 33, 2, -48, 32, -61, 4, 0 };
  

  private static final byte[] soundTetris = { 6, 5, 4, 21, -127, 0, 0, 2, 74, 58, 97, 101, -67, -43, -56, -127, -55, -91, -72, 4,
      0, 25, 28, -109, 20, 81, 26, 24, -94, 76, 81, 69, 40, 98, -122, -24, 0 };
  

  private static final byte[] soundMove = { 6, 5, 4, 21, -127, 0, 0, 2, 74, 58, 97, 101, -67, -43, -56, -127, -55, -91, -72, 4,
      0, 7, 30, -93, 16, 0 };
  

  private static final byte[] soundBack = { 6, 5, 4, 21, -127, 0, 0, 2, 74, 58, 97, 101, -67, -43, -56, -127, -55, -91, -72, 4,
      0, 11, 30, -126, 116, 33, 2, 116, 0 };
  

  private static final byte[] soundSelect = { 6, 5, 4, 21, -127, 0, 0, 2, 74, 58, 97, 101, -67, -43, -56, -127, -55, -91, -72, 4,
      0, 19, 30, -110, 52, 45, 67, 20, 45, 67, 20, 81, 26, 0, 0 };
  

  private static final byte[] soundHold = { 6, 5, 4, 21, -127, 0, 0, 2, 74, 58, 97, 101, -67, -43, -56, -127, -55, -91, -72, 4,
      0, 9, 30, -94, 84, 54, -64, 0 };
  

  private static final byte[] soundLock = { 6, 5, 4, 21, -127, 0, 0, 2, 74, 58, 97, 101, -67, -43, -56, -127, -55, -91, -72, 4,
      0, 9, 30, -126, 48, 35, 0, 0 };
  

  private static final byte[] soundClear = { 6, 5, 4, 21, -127, 0, 0, 2, 74, 58, 97, 101, -67, -43, -56, -127, -55, -91, -72, 4,
      0, 13, 28, -94, -44, 49, 67, 84, 55, 64, 0 };
  

  private static final byte[] soundExtra = { 6, 5, 4, 21, -127, 0, 0, 2, 74, 58, 97, 101, -67, -43, -56, -127, -55, -91, -72, 4,
      0, 15, 30, -110, 52, 35, 66, 52, 81, 26, 0, 0 };
  

  private static final byte[] soundGameOver = { 6, 5, 4, 21, -127, 0, 0, 2, 74, 58, 97, 101, -67, -43, -56, -127, -55, -91, -72, 4,
      0, 27, 32, -94, 44, 73, -90, 40, -117, 9, -79, 39, 24, -94, 108, 34, -128, 0 };
  

  private static final byte[] soundNewRecord = { 6, 5, 4, 21, -127, 0, 0, 2, 74, 58, 97, 101, -67, -43, -56, -127, -55, -91, -72, 4,
      0, 31, 32, -94, 49, 33, 2, 49, 33, 2, 48, 33, 2, 113, 33, 2, 113, 33, 2, 112, 33, 2, -92, 0 };
  

  /**
   * Filled in order from the Tetris2002.jah resource by loadImages. Index 13 is the title picture
   * and index 12 is shown in 9-pixel-wide columns as rank pictures on the record pages. Entries
   * after a failed read stay null.
   */
  static Image[] tileImages = new Image[14];
  

  private final int imageCount = 14;
  

  /**
   * Images read so far, passed to drawLoading with imageCount to show loading progress.
   */
  private int loadedImages;
  /**
   * Scratch buffer handed to every readImage call and dropped once all images are read.
   */
  private byte[] loadBuffer = new byte[4096];
  

  /**
   * Main-menu row 0..5. Rows 0 and 1 also choose which optionValues entry left and right adjust,
   * and which gameMode a select starts.
   */
  private int cursorIndex;
  

  /**
   * Settings row 0..7. updateHelp also reads it: a value of 5 means help was opened from settings.
   */
  private int menuCursor;
  

  /**
   * Requests one repaint of the help pager; drawHelpOverlay clears it after painting.
   */
  static boolean helpShown = false;
  

  static Tetris2002 midlet = null;
  

  private final String[] switchLabels = { "开", "关" };
  

  /**
   * Record page 0..3. Pages 0 and 1 show mode 0, pages 2 and 3 show mode 1.
   */
  private int recordPage;
  

  /**
   * Current phase of playTick: 0 spawn setup, 10 player control, 20 hold, 30 to 71 lock, clear and
   * cascade, 80 spawn, 90 to 102 game over.
   */
  private int phaseStep;
  

  /**
   * Screen run by updateState and paintState: 0 splash, 5 loading, 10 intro, 20 title, 30 main
   * menu, 40 game, 50 result, 60 settings, 70 records, 80 help, 90 exit prompt.
   */
  private static int currentState;
  

  /**
   * Requested screen. The main loop compares it with currentState at the start of each tick and
   * switches through changeState.
   */
  private static int pendingState;
  

  /**
   * Logic step inside the current state's update method; changeState resets it to 0 so each screen
   * starts fresh.
   */
  private static int stepIndex;
  

  /**
   * Tick counter for timeouts, such as 60 ticks on the intro page and 30 ticks after game over.
   */
  private static int frameTicks;
  

  /**
   * Drawing step of the current state: 0 paints everything, and later values repaint only what
   * changes.
   */
  private static int paintStep;
  

  /**
   * Ticks since the last state change or full repaint. Bit 3 flips every 8 ticks (about 400 ms)
   * and drives every blinking cursor and label.
   */
  private static int frameCounter;
  

  /**
   * Tells paintContent to reset paintStep, so the next paint redraws the whole screen.
   */
  private static boolean repaintNeeded;
  

  /**
   * Board rows already dimmed by the game-over sequence, counted upward from row 23.
   */
  private int dimmedRows;
  

  /**
   * Ticks a left key has been held. Reaching 4 makes playTick move the piece again.
   */
  private int leftHoldTicks;
  

  /**
   * Ticks a right key has been held; it works like leftHoldTicks.
   */
  private int rightHoldTicks;
  

  /**
   * Whether any cell fell during the current cascade, so groups are rebuilt once it settles.
   */
  private boolean cellsDropped;
  

  /**
   * True only while repaintFrame forces a paint; any other paint call draws nothing.
   */
  private static boolean painting = false;
  

  /**
   * Set when the falling piece moved or rotated, so the next incremental paint erases and redraws
   * it and its ghost.
   */
  private boolean redrawBoard;
  

  /**
   * Whether a falling piece exists and should be drawn; false from locking until the next phase 0.
   */
  private boolean boardVisible;
  

  /**
   * In state 40, sends updates to updatePause and drawing to drawPauseMenu instead of play.
   */
  private boolean pauseMenuOpen;
  

  /**
   * Pause-menu step: 1 browse rows, 2 save and resume, 3 reset-defaults dialog, 4 key-layout
   * choice.
   */
  private int subState;
  

  /**
   * Pause-menu row 0..9. A value of 7 also tells updateHelp to return to the paused game.
   */
  private int settingIndex;
  

  /**
   * Rank label for the result screen; stays null when the score did not enter the table.
   */
  private String rankText;
  

  /**
   * Result-screen flags for a new score-table entry, a new best chain and a new best
   * lines-per-clear. Each makes its value blink in drawResult.
   */
  private boolean newRecord;
  

  private boolean newChainRecord;
  

  private boolean newLinesRecord;
  

  /**
   * Game mode 0 or 1. It picks the starting value, the scoring call, T-spin checks in mode 0, and
   * cascades and chains in mode 1.
   */
  static int gameMode;
  

  /**
   * Starting values for modes 0 and 1, each adjusted on the main menu within 0..14 and passed to
   * board.startGame.
   */
  private static int[] optionValues = new int[3];
  

  /**
   * Per-game statistics, zeroed in startGame, counted in playTick and merged into the stored
   * records by updateResult.
   */
  private static int maxChainBest;
  

  private static int maxLinesBest;
  

  private static int tetrisCount;
  

  private static int tSpinCount;
  

  private static int pieceCountBonus;
  

  /**
   * A single Sound shared by every playSound call, so each new effect replaces the one playing.
   */
  static Sound sound = new Sound(0, 1L);
  

  /**
   * Game logic, created once in onUpdate and restarted for each game by startGame.
   */
  static TetrisGame board;
  

  /**
   * Draws the board, falling piece and HUD values, tracking dirty areas between frames.
   */
  static HudRenderer boardRenderer;
  

  /**
   * Scores per mode. Slots 0..2 hold ranked entries in descending order and slot 3 holds the
   * newest game while recordResult sorts it in. linesTable, levelTable and timeTable are swapped
   * in step, so one slot index describes one game.
   */
  private int[][] scoreTable = new int[3][4];
  

  private int[][] linesTable = new int[3][4];
  

  private int[][] levelTable = new int[3][4];
  

  private int[][] timeTable = new int[3][4];
  

  /**
   * Total seconds played in each mode, shown as HH:MM:SS on record pages 1 and 3.
   */
  private int[] playTimeTable = new int[3];
  

  /**
   * Counts summed over all games in mode 0 and stored with the records.
   */
  private int totalTetrises;
  

  private int totalTSpins;
  

  /**
   * Best chain length and best rows in one clear over all games, shown on record page 3.
   */
  private int maxChain;
  

  private int maxLines;
  

  /**
   * Running total that pieceCountBonus is added to at each result; it is stored with the records.
   */
  private int unusedTotal;
  

  /**
   * Number of on/off flags; saveRecords writes and loadRecords reads exactly this many booleans.
   */
  int optionCount = 8;
  

  /**
   * Switches: 0 ghost piece drawing, 1 sound effects, 2 vibration. Indexes 3..7 also exist,
   * matching settings rows.
   */
  private boolean[] optionFlags = new boolean[optionCount];
  

  /**
   * Key layout 0..3. playTick maps pressed actions to rotation, hold and hard drop according to
   * it.
   */
  private int selectedSlot;
  

  static final String[] quitPrompt = { "要结束吗？", "" };
  

  static final String[] yesNoLabels = { "是", "否" };
  

  static final String[] optionLabels = { "关闭", "全部重置", "返回", "退出" };
  

  static final String[] pauseMenuItems = { "继续", "放弃游戏", "幻影设定", "音效设定", "振动设定", "按键设定",
      "缺省设定", "帮助", "首页", "退出" };
  

  static final String[] pauseMenuDescriptions = { "继续", "放弃游戏", "幻影设定", "音效设定", "振动设定", "按键设定",
      "缺省设定", "帮助", "首页", "退出" };
  

  static final String[] settingsItems = { "幻影设定", "音效设定", "振动设定", "按键设定", "缺省设定", "帮助", "首页",
      "退出" };
  

  static final String[] effectsOnLabels = { "幻影预示 (开)", "音效 (开)", "振动 (开)", "按键设定", "缺省设定", "帮助",
      "首页", "退出" };
  

  static final String[] effectsOffLabels = { "幻影预示 (关)", "音效 (关)", "振动 (关)", "按键设定", "缺省设定", "帮助",
      "首页", "退出" };
  

  /**
   * Layout in use before the layout screen opened, restored when that screen is left with a back
   * key.
   */
  static int savedMenuIndex;
  

  /**
   * Snapshot taken by changeState after queueState; restoreState uses it to return from the exit
   * prompt to the screen and step that opened it.
   */
  static int savedState;
  

  static int savedStepIndex;
  

  static int savedFrameTicks;
  

  /**
   * Exit-prompt cursor: 0 quits, 1 stays.
   */
  static int menuIndex;
  

  /**
   * Overlay drawn by drawDialog: 0 none, 1 reset-defaults confirmation, 2 record menu, 3
   * erase-records confirmation.
   */
  static int dialogKind;
  

  /**
   * Highlighted choice 0..3 in the record menu dialog.
   */
  static int dialogCursor;
  

  /**
   * First visible row of the settings list or the pause list; both screens share it.
   */
  static int scrollOffset;
  

  /**
   * Keeps the MIDlet for exitGame; the cast requires the app to be a Tetris2002.
   */
  TetrisScreen(MIDlet app)
  {
    midlet = (Tetris2002)app;
  }
  
  void update() {}
  
  void requestRepaint()
  {
    repaintNeeded = true;
  }
  
  /**
   * When the canvas is hidden, the main loop idles and the pause menu is marked open, so a game
   * does not resume unattended. The flag only matters in state 40, and starting a game from the
   * main menu clears it.
   */
  protected void hideNotify()
  {
    paused = true;
    
    pauseMenuOpen = true;
    subState = 0;
  }
  
  /**
   * Lets the main loop run again and forces a full redraw, because the screen may have been
   * overwritten while hidden.
   */
  protected void showNotify()
  {
    if (paused) {
      paused = false;
    }
    repaintNeeded = true;
  }
  
  void exitGame()
  {
    midlet.destroyApp(false);
    midlet.notifyDestroyed();
  }
  
  /**
   * Only records the request. The switch and its counter resets happen at the top of the next loop
   * tick, so the rest of this tick runs in the old state.
   */
  void setState(int state)
  {
    pendingState = state;
  }
  
  /**
   * Switches at once and resets the step, tick, paint and frame counters and the base class input
   * queue, so the new screen starts at step 0 without stale key presses.
   */
  private void changeState(int state)
  {
    // queueState set this flag. Before leaving, the current state, step and tick are saved so
    // restoreState can come back to exactly this point.
    if (stateSaved)
    {
      savedState = currentState;
      savedStepIndex = stepIndex;
      savedFrameTicks = frameTicks;
      
      stateSaved = false;
      stateRestored = true;
    }
    pendingState = state;
    


    currentState = state;
    stepIndex = 0;
    frameTicks = 0;
    paintStep = 0;
    frameCounter = 0;
    clearQueue();
  }
  
  static boolean stateSaved = false;
  static boolean stateRestored = false;
  /**
   * Like setState, but the coming changeState will also snapshot the screen being left, for a
   * later restoreState.
   */
  protected void queueState(int state) {
    pendingState = state;
    
    stateSaved = true;
  }
  
  /**
   * Returns to the snapshot with its saved step and tick, but repaints from scratch and drops
   * queued input. Does nothing unless a snapshot is waiting.
   */
  protected void restoreState() {
    if (stateRestored)
    {
      pendingState = savedState;
      
      currentState = savedState;
      stepIndex = savedStepIndex;
      frameTicks = savedFrameTicks;
      
      paintStep = 0;
      frameCounter = 0;
      clearQueue();
      stateRestored = false;
    }
  }
  



  /**
   * Set by the exit prompt so the main loop calls restoreState before its next update.
   */
  static boolean deferredAction = false;
  /**
   * Runs for the life of the screen. It shows the splash through three paints of 500 ms each,
   * loads images while state 5 shows progress, then loads records, builds the board, renderer and
   * help pager, and loops forever.
   */
  public void onUpdate()
  {
    setLights(100);
    
    changeState(0);
    for (int i = 0; i < 3; i++) {
      repaintFrame();
    }
    changeState(5);
    

    loadImages();
    loadRecords();
    

    changeState(10);
    applyOption(1);
    
    board = new TetrisGame(this);
    boardRenderer = new HudRenderer(this);
    TextPager.setBackColor(255);
    TextPager.setColors(15658734, 16776960, 65280, 255);
    // Pages help.txt into the 128 by 128 area using the medium monospace font.
    TextPager.load(this, "help.txt", Font.getFont(32, 0, 0), 128, 128, 4, 1);
    long lastGc = 0L;
    for (;;) {
      if (!paused) {
        // The restore runs before the pending-state check; restoreState sets pendingState to the
        // restored state, so no further switch follows.
        if (deferredAction)
        {
          restoreState();
          deferredAction = false;
        }
        // Changes requested during the previous tick take effect here, before this tick's input
        // and update.
        if (currentState != pendingState) {
          changeState(pendingState);
        }
        long startTime = System.currentTimeMillis();
        updateAction(5, 0);
        
        updateState();
        repaintFrame();
        idleHook();
        // Runs garbage collection at most once every 5 seconds.
        if (System.currentTimeMillis() - lastGc > 5000L) {
          System.gc();
          lastGc = System.currentTimeMillis();
        }
        // Sleeps for the rest of a 50 ms frame: a tick that took 12 ms sleeps 38 ms, and a tick
        // over 50 ms does not sleep. The cap keeps the sleep at 50 ms even if the clock moves
        // backward.
        long sleepMs = startTime + 50L - System.currentTimeMillis();
        if (sleepMs > 0L) {
          if (sleepMs > 50L) {
            sleepMs = 50L;
          }
          try { Thread.sleep(sleepMs);
          } catch (Exception ex) {}
        }
        // Counts loop ticks, not paints; blinking depends on this count.
        frameCounter += 1;
        continue;
      }
      // While paused, polls every 100 ms without updating or painting.
      try { Thread.sleep(100L);
      } catch (Exception ex) {}
    }
  }
  
  /**
   * A back key leaves help for the screen that opened it: settings when menuCursor is 5, the
   * paused game when settingIndex is 7, otherwise the main menu. Settings and game are re-entered
   * by writing currentState directly, which skips changeState, so their stepIndex survives and the
   * game is not restarted. Other keys go to the pager, and a result of 1 requests a repaint.
   */
  void updateHelp()
  {
    if (pressedAction == 19) {
      playSound(soundBack, 1);
      if (menuCursor == 5) {
        currentState = 60;
        pendingState = 60;
        return;
      }
      if (settingIndex == 7) {
        currentState = 40;
        pendingState = 40;
        repaintNeeded = true;
        return;
      }
      setState(30);
      return;
    }
    switch (TextPager.handleKey(pressedAction)) {
    case 1: 
      helpShown = true;
    }
  }
  
  /**
   * Draws only during repaintFrame, so the system cannot paint a half-updated frame. Coordinates
   * are shifted by ScreenInfo into a 128 by 128 area. A pending full-redraw request resets
   * paintStep and frameCounter first, which also restarts blinking.
   */
  public void paintContent(Graphics graphics)
  {
    if (!painting) {
      return;
    }
    graphics.translate(ScreenInfo.offsetX, ScreenInfo.offsetY);
    graphics.setClip(0, 0, 128, 128);
    if (repaintNeeded) {
      repaintNeeded = false;
      paintStep = 0;
      frameCounter = 0;
    }
    paintState(graphics);
  }
  
  /**
   * States 0 and 5 have no update; they only paint during start-up in onUpdate.
   */
  private void updateState() {
    switch (currentState) {
    case 10: 
      updateIntroPage();
      break;
    
    case 20: 
      updateTitle();
      break;
    
    case 30: 
      updateMainMenu();
      break;
    
    case 40: 
      updateGame();
      break;
    
    case 50: 
      updateResult();
      break;
    
    case 60: 
      updateSettings();
      break;
    
    case 70: 
      updateRecords();
      break;
    
    case 80: 
      updateHelp();
      break;
    
    case 90: 
      updateExitPrompt();
      break;
    }
  }
  
  private void paintState(Graphics graphics) {
    switch (currentState) {
    case 0: 
      drawSplash(graphics);
      break;
    
    case 5: 
      drawLoading(graphics);
      break;
    
    case 10: 
      drawIntroPage(graphics);
      break;
    
    case 20: 
      drawTitle(graphics);
      break;
    
    case 30: 
      drawMainMenu(graphics);
      break;
    
    case 40: 
      drawGame(graphics);
      break;
    
    case 50: 
      drawResult(graphics);
      break;
    
    case 60: 
      drawSettings(graphics);
      break;
    
    case 70: 
      drawRecords(graphics);
      break;
    
    case 80: 
      drawHelpOverlay(graphics);
      break;
    
    case 90: 
      drawExitPrompt(graphics);
      break;
    }
  }
  
  /**
   * Paints synchronously: the painting flag lets paintContent draw only for the length of this
   * call.
   */
  private void repaintFrame() {
    painting = true;
    waitForFirstPaint();
    serviceRepaints();
    painting = false;
  }
  
  /**
   * Clears the whole physical screen in the given colour. It then restores the offset and 128 by
   * 128 clip that paintContent set, so callers keep drawing in logical coordinates.
   */
  void fillBackground(Graphics graphics, int color) {
    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    graphics.setClip(0, 0, ScreenInfo.screenWidth, ScreenInfo.screenHeight);
    graphics.setColor(color);
    graphics.fillRect(0, 0, ScreenInfo.screenWidth, ScreenInfo.screenHeight);
    graphics.translate(ScreenInfo.offsetX, ScreenInfo.offsetY);
    graphics.setClip(0, 0, 128, 128);
  }
  
  /**
   * Draws text centred on x with its top at y (anchor 17) in the small monospace font. Type 0
   * draws blue text only; any other type draws a dark copy one pixel down and right, then white
   * text over it.
   */
  void drawShadowText(Graphics g, String str, int x, int y, int type)
  {
    g.setFont(Font.getFont(32, 0, 8));
    if (type == 0) {
      g.setColor(255);
    } else {
      g.setColor(1065653);
      g.drawString(str, x + 1, y + 1, 17);
      g.setColor(16777215);
    }
    g.drawString(str, x, y, 17);
  }
  
  /**
   * Same as drawShadowText but left-aligned at x (anchor 20).
   */
  void drawOutlineText(Graphics g, String str, int x, int y, int type)
  {
    g.setFont(Font.getFont(32, 0, 8));
    if (type == 0) {
      g.setColor(255);
    } else {
      g.setColor(1065653);
      g.drawString(str, x + 1, y + 1, 20);
      g.setColor(16777215);
    }
    g.drawString(str, x, y, 20);
  }
  
  /**
   * Draws the title text at (28,3) and, to its left, a four-block icon. The icon uses the first
   * entry of pieceShapes[iconIndex], read as x,y cell pairs at 5 pixels per cell from (10,9); a
   * pair (1,0) lands at (15,9). Each block is a pale square shifted one pixel right under a darker
   * one. Icon 6 moves 3 pixels left and up, icon 7 only left.
   */
  private void drawMenuTitle(Graphics graphics, String text, int iconIndex)
  {
    drawOutlineText(graphics, text, 28, 3, 0);
    byte[] iconCoords = pieceShapes[iconIndex][0];
    int pos = 0;
    for (int block = 0; block < 4; block++) {
      int x = 10 + 5 * iconCoords[(pos++)];
      int y = 9 + 5 * iconCoords[(pos++)];
      if (iconIndex == 6) {
        x -= 3;
        y -= 3;
      }
      if (iconIndex == 7) {
        x -= 3;
      }
      graphics.setColor(12632256);
      graphics.fillRect(x + 1, y, 4, 4);
      graphics.setColor(3539151);
      graphics.fillRect(x, y, 4, 4);
    }
  }
  
  /**
   * The string is drawn in the small font. rightAlign chooses anchor 24, putting the right edge at
   * x, or anchor 20, putting the left edge at x.
   */
  void drawNumber(Graphics graphics, int x, int y, int value, int width, boolean rightAlign)
  {
    graphics.setFont(Font.getFont(32, 0, 8));
    graphics.drawString("" + value, x, y, rightAlign ? 24 : 20);
  }
  
  void drawText(Graphics graphics, String text, int x, int y)
  {
    graphics.setFont(Font.getFont(32, 0, 8));
    graphics.drawString(text, x, y, 20);
  }
  
  /**
   * Draws a filled triangle in the current colour from three vertical lines. Direction 0 starts as
   * a point at x and grows to 5 pixels tall at x+2, pointing left; direction 1 mirrors it to point
   * right. Other values draw nothing.
   */
  private void drawArrow(Graphics graphics, int x, int y, int direction)
  {
    switch (direction) {
    case 0: 
      for (int i = 0; i < 3; i++) {
        graphics.drawLine(x + i, y - i, x + i, y + i);
      }
      break;
    
    case 1: 
      for (int i = 0; i < 3; i++) {
        graphics.drawLine(x - i, y - i, x - i, y + i);
      }
      break;
    }
  }
  
  /**
   * Frames a block with a light line at top and a dark line bottom pixels lower; bottom is a
   * height, not a coordinate. For example, (21, 30) draws lines at y 21 and 51.
   */
  private void drawDividers(Graphics graphics, int top, int bottom)
  {
    graphics.setColor(4166655);
    graphics.drawLine(0, top, 127, top);
    graphics.setColor(3539151);
    graphics.drawLine(0, top + bottom, 127, top + bottom);
  }
  
  /**
   * Reads every image in turn from one resource stream and repaints the loading progress after
   * each. Any exception ends loading silently, leaving later entries null.
   */
  private void loadImages() {
    InputStream stream = null;
    loadedImages = 0;
    try {
      stream = getClass().getResourceAsStream("Tetris2002.jah");
      for (int i = 0; i < imageCount; i++) {
        tileImages[i] = readImage(stream, loadBuffer);
        loadedImages += 1;
        repaintFrame();
        System.gc();
      }
      stream.close();
      stream = null;
      // Releases the 4 KB buffer once all images are in memory.
      loadBuffer = null;
      System.gc();
    } catch (Exception ex) {}
  }
  
  /**
   * Sleeps inside the paint, so each of the three start-up paints holds the splash for 500 ms.
   */
  private void drawSplash(Graphics graphics)
  {
    SplashScreen.drawSplash(graphics);
    try { Thread.sleep(500L);
    } catch (Exception ex) {}
  }
  
  private void drawLoading(Graphics graphics) {
    GameRenderer.render(graphics, loadedImages, imageCount);
  }
  
  /**
   * Step 0 falls into step 1 on the same tick. The page closes after 60 ticks (about 3 s) or on
   * select keys 13, 6, 18 or 2, and step 2 opens the title.
   */
  private void updateIntroPage() {
    switch (stepIndex) {
    case 0: 
      frameTicks = 0;
      stepIndex += 1;
    
    case 1: 
      if ((++frameTicks > 60) || (pressedAction == 13) || (pressedAction == 6) || (pressedAction == 18) || 
        (pressedAction == 2))
      {
        frameTicks = 0;
        stepIndex += 1;
      }
      break;
    
    case 2: 
      setState(20);
    }
  }
  
  /**
   * Step 0 clears once. Step 1 then redraws the helpLines text each frame, 12 pixels apart and
   * centred at x 64.
   */
  private void drawIntroPage(Graphics graphics) {
    switch (paintStep) {
    case 0: 
      GameRenderer.clearScreen(graphics);
      paintStep += 1;
    
    case 1: 
      graphics.setFont(Font.getFont(32, 0, 8));
      fillBackground(graphics, 1858558);
      for (int i = 0; i < helpLines.length; i++) {
        graphics.setColor(16777215);
        graphics.drawString(helpLines[i], 64, 2 + 12 * i, 17);
      }
      graphics.setFont(Font.getFont(32, 0, 0));
    }
  }
  
  /**
   * Step 0 plays the intro tune once and falls into step 1. Select keys lead to the main menu.
   * Back keys 4 and 19 open the exit prompt through queueState, so leaving the prompt returns here
   * at step 1.
   */
  private void updateTitle() {
    switch (stepIndex) {
    case 0: 
      playSound(soundIntro, 1);
      stepIndex += 1;
    
    case 1: 
      switch (pressedAction) {
      case 2: 
      case 6: 
      case 13: 
      case 18: 
        playSound(soundTetris, 1);
        stepIndex += 1; break;
      case 4: 
      case 19: 
        playSound(soundTetris, 1);
        queueState(90);
      }
      
      break;
    case 2: 
      // Opens the menu on the first mode row if the cursor was left on a lower row.
      if (cursorIndex >= 2) {
        cursorIndex = 0;
      }
      setState(30);
    }
  }
  
  private void drawTitle(Graphics graphics)
  {
    switch (paintStep) {
    case 0: 
      fillBackground(graphics, 16777215);
      graphics.drawImage(tileImages[13], 0, 8, 20);
      paintStep += 1;
    
    case 1: 
      graphics.setColor(16777215);
      graphics.fillRect(0, 102, 128, 24);
      // The white strip is refilled every frame to erase the start prompt, which is drawn only
      // when bit 3 of frameCounter is clear, so it blinks.
      if ((frameCounter & 0x8) == 0) {
        drawShadowText(graphics, "按５键开始", 64, 114, 0);
      }
      drawShadowText(graphics, "- 连锁 -", 64, 96, 0);
    }
  }
  
  /**
   * Direction actions move the cursor and change values. Only when action is none of those are
   * one-shot pressedAction keys checked. Select advances to step 2, which carries out the chosen
   * row on the next tick.
   */
  private void updateMainMenu() {
    switch (stepIndex) {
    case 0: 
      stepIndex += 1;
    
    case 1: 
      // Requests a full redraw on every tick while the menu is browsed.
      repaintNeeded = true;
      switch (action) {
      case 5: 
      case 14: 
        // Left lowers the highlighted mode's starting value, stopping at 0.
        if ((cursorIndex < 2) && (optionValues[cursorIndex] > 0)) {
          optionValues[cursorIndex] -= 1;
          playSound(soundMove, 1);
          repaintNeeded = true;
        }
        break;
      case 7: 
      case 15: 
        // Right raises it, stopping at 14.
        if ((cursorIndex < 2) && (optionValues[cursorIndex] + 1 < 15)) {
          optionValues[cursorIndex] += 1;
          playSound(soundMove, 1);
          repaintNeeded = true;
        }
        break;
      case 3: 
      case 16: 
        // Moves up with wraparound: adding 5 modulo 6 turns row 0 into row 5.
        cursorIndex = ((cursorIndex + 6 - 1) % 6);
        playSound(soundMove, 1);
        repaintNeeded = true;
        break;
      case 9: 
      case 17: 
        cursorIndex = ((cursorIndex + 1) % 6);
        playSound(soundMove, 1);
        repaintNeeded = true;
        break;
      default: 
        switch (pressedAction) {
        case 2: 
        case 6: 
        case 13: 
        case 18: 
          playSound(soundSelect, 1);
          stepIndex += 1; break;
        case 4: 
        case 19: 
          setState(20);
        }
        
        break;
      }
      
      break;
    // Rows 0 and 1 start a game in mode 0 or 1; rows 2 to 5 open settings, records, help or quit.
    case 2: 
      switch (cursorIndex) {
      case 0: 
        pauseMenuOpen = false;
        gameMode = 0;
        setState(40);
        break;
      case 1: 
        pauseMenuOpen = false;
        gameMode = 1;
        setState(40);
        break;
      case 2: 
        setState(60);
        break;
      case 3: 
        setState(70);
        break;
      case 4: 
        TextPager.resetPageIndex();
        helpShown = true;
        // Clearing both cursors makes updateHelp return to the main menu.
        menuCursor = settingIndex = 0;
        setState(80);
        break;
      case 5: 
        exitGame();
      }
      
      break;
    }
  }
  
  /**
   * Step 0 draws every row, the two mode values and the description of the highlighted row; step 1
   * only blinks the cursor square. Rows are 14 pixels apart, with an extra 5-pixel gap below the
   * two mode rows.
   */
  private void drawMainMenu(Graphics graphics) {
    switch (paintStep) {
    case 0: 
      drawFrame(graphics, 0);
      fillBackground(graphics, 16777215);
      graphics.setColor(1858558);
      graphics.fillRect(0, 18, 128, 110);
      graphics.drawLine(0, 16, 127, 16);
      graphics.setColor(3539151);
      graphics.drawLine(0, 18, 127, 18);
      drawMenuTitle(graphics, "菜单", 1);
      for (int i = 0; i < 6; i++) {
        int x = 4;
        int y = 23 + 14 * i;
        if (i >= 2) {
          y += 5;
        }
        graphics.setColor(3539151);
        graphics.fillRect(x, y + 3, 5, 5);
        x += 10;
        drawOutlineText(graphics, optionRowLabels[i], x, y, 1);
        if (i < 2) {
          drawOutlineText(graphics, optionValueLabels[optionValues[i]], x + 71, y, 1);
          if (i == cursorIndex) {
            // Each arrow is dimmed when its value is already at 0 or at 14.
            graphics.setColor(optionValues[cursorIndex] > 0 ? 16777215 : 3539151);
            drawArrow(graphics, x + 64, y + 6, 0);
            graphics.setColor(optionValues[cursorIndex] < 14 ? 16777215 : 3539151);
            drawArrow(graphics, x + 112, y + 6, 1);
          }
        }
      }
      drawDividers(graphics, 21, 30);
      drawDividers(graphics, 54, 57);
      String label = optionDescriptions[cursorIndex];
      graphics.setFont(Font.getFont(32, 0, 0));
      graphics.setColor(16777215);
      graphics.drawString(label, 64, 126, 33);
      paintStep += 1;
    

    case 1: 
      graphics.setColor((frameCounter & 0x8) == 0 ? 16711680 : 3539151);
      int x = 4;
      int y = 24 + 14 * cursorIndex;
      if (cursorIndex >= 2) {
        y += 5;
      }
      graphics.fillRect(x, y + 3, 5, 5);
    }
  }
  
  /**
   * Turning vibration on gives a 150 ms vibration as feedback; other indexes have no immediate
   * effect here.
   */
  private void applyOption(int optionIndex)
  {
    switch (optionIndex) {
    case 1: 
      if (optionFlags[1]) {}
      break;
    case 2: 
      if (optionFlags[2]) {
        vibrate(150L);
      }
      break;
    }
  }
  
  /**
   * Steps: 10 browse rows, 20 choose a key layout, 30 save and return to the main menu, 40 confirm
   * restoring defaults. Step 0 falls into 10 with the list at the top.
   */
  private void updateSettings() {
    switch (stepIndex) {
    case 0: 
      menuCursor = 0;
      stepIndex = 10;
      scrollOffset = 0;
      
    case 10: 
      switch (action) {
      case 3: 
      case 16: 
        menuCursor -= 1;
        menuCursor = Math.max(menuCursor, 0);
        playSound(soundMove, 1);
        repaintNeeded = true;
        clearQueue();
        // Keeps the cursor within the five visible rows; reaching row 0 pins the view to the top.
        if (menuCursor < scrollOffset) {
          scrollOffset -= 1;
        }
        if (menuCursor == 0) {
          scrollOffset = 0;
        }
        break;
      case 5: 
      case 14: 
        // Left turns the highlighted flag off, and right below turns it on; sound and a repaint
        // follow only when the flag actually changes.
        if (optionFlags[menuCursor]) {
          optionFlags[menuCursor] = false;
          applyOption(menuCursor);
          playSound(soundMove, 1);
          repaintNeeded = true;
        }
        clearQueue();
        break;
      case 7: 
      case 15: 
        if (!optionFlags[menuCursor]) {
          optionFlags[menuCursor] = true;
          applyOption(menuCursor);
          playSound(soundMove, 1);
          repaintNeeded = true;
        }
        clearQueue();
        break;
      case 9: 
      case 17: 
        menuCursor += 1;
        menuCursor = Math.min(menuCursor, 7);
        playSound(soundMove, 1);
        repaintNeeded = true;
        clearQueue();
        // Scrolls one row when the cursor passes the fifth visible row: cursor 5 with offset 0
        // gives offset 1. Row 7 pins the offset at 3, showing rows 3..7.
        if (menuCursor >= scrollOffset + 5) {
          scrollOffset += 1;
        }
        if (menuCursor == 7) {
          scrollOffset = 3;
        }
        break;
      default: 
        switch (pressedAction) {
        case 2: 
        case 6: 
        case 13: 
        case 18: 
          // Rows 0..2 toggle switches. Row 3 opens the layout choice and remembers the current
          // layout, 4 opens the defaults dialog, 5 opens help, 6 goes to the title and 7 quits;
          // rows 5 to 7 save first. Help is entered by writing currentState directly, so step 10
          // survives the visit.
          switch (menuCursor) {
          case 3: 
            playSound(soundSelect, 1);
            savedMenuIndex = selectedSlot;
            stepIndex = 20;
            break;
          case 4: 
            playSound(soundSelect, 1);
            stepIndex = 40;
            dialogKind = 1;
            break;
          case 5: 
            playSound(soundSelect, 1);
            saveRecords();
            TextPager.resetPageIndex();
            helpShown = true;
            currentState = 80;
            pendingState = 80;
            break;
          case 6: 
            playSound(soundSelect, 1);
            saveRecords();
            setState(20);
            break;
          case 7: 
            playSound(soundSelect, 1);
            saveRecords();
            exitGame();
            break;
          default: 
            optionFlags[menuCursor] = (!optionFlags[menuCursor]);
            applyOption(menuCursor);
            playSound(soundMove, 1);
          }
          
          repaintNeeded = true;
          break;
        

        case 4: 
        case 19: 
          playSound(soundBack, 1);
          // Back goes to step 30, which saves and returns to the main menu on the next tick.
          stepIndex = 30;
        }
      }
      break;
    
    // Left and right pick layout 0..3. Select keeps the choice; back restores savedMenuIndex.
    case 20: 
      switch (action) {
      case 5: 
      case 14: 
        if (selectedSlot > 0) {
          selectedSlot -= 1;
          playSound(soundMove, 1);
          repaintNeeded = true;
        }
        clearQueue();
        break;
      case 7: 
      case 15: 
        if (selectedSlot + 1 < 4) {
          selectedSlot += 1;
          playSound(soundMove, 1);
          repaintNeeded = true;
        }
        clearQueue();
        break;
      default: 
        switch (pressedAction) {
        case 2: 
        case 6: 
        case 13: 
        case 18: 
          playSound(soundSelect, 1);
          stepIndex = 10;
          repaintNeeded = true;
          break;
        case 4: 
        case 19: 
          playSound(soundBack, 1);
          selectedSlot = savedMenuIndex;
          stepIndex = 10;
          repaintNeeded = true;
        }
        
        break;
      }
      
      break;
    case 30: 
      saveRecords();
      setState(30);
      break;
    // Only action 18 confirms, restoring default options and saving, and only 19 cancels; other
    // keys are ignored while the dialog shows.
    case 40: 
      switch (pressedAction) {
      case 18: 
        playSound(soundSelect, 1);
        stepIndex = 10;
        repaintNeeded = true;
        resetOptions();
        saveRecords();
        dialogKind = 0;
        break;
      case 19: 
        playSound(soundBack, 1);
        stepIndex = 10;
        repaintNeeded = true;
        dialogKind = 0;
      }
      
      break;
    }
  }
  
  /**
   * paintStep 0 draws the shared backdrop and jumps to 10 for the list or 20 for the layout
   * screen. Steps 10 and 11 finish with the blinking cursor, the scroll bar and any dialog. Step
   * 20 draws the layout screen once, 21 only blinks the selected name, and the default case draws
   * only the dialog.
   */
  private void drawSettings(Graphics graphics)
  {
    if (paintStep == 0) {
      if (stepIndex == 20) {
        paintStep = 20;
      } else {
        paintStep = 10;
      }
      fillBackground(graphics, 16777215);
      graphics.setColor(1858558);
      graphics.fillRect(0, 18, 128, 110);
      graphics.drawLine(0, 16, 127, 16);
      graphics.setColor(3539151);
      graphics.drawLine(0, 18, 127, 18);
    }
    switch (paintStep) {
    case 10: 
      drawMenuTitle(graphics, "选项", 7);
      // Draws five rows starting at scrollOffset, with 5-pixel gaps before items 1 and 3 to
      // separate groups of rows.
      for (int i = 0; i < 5; i++) {
        int x = 8;
        int y = 25 + 14 * i;
        if (i + scrollOffset >= 1) {
          y += 5;
        }
        if (i + scrollOffset >= 3) {
          y += 5;
        }
        graphics.setColor(3539151);
        graphics.fillRect(x, y + 3, 5, 5);
        x += 12;
        drawOutlineText(graphics, settingsItems[(i + scrollOffset)], x, y, 1);
        switch (i + scrollOffset)
        {
        case 0: 
          graphics.setColor(4166655);
          graphics.drawLine(0, y - 2, 127, y - 2);
          graphics.setColor(3539151);
          graphics.drawLine(0, y + 14, 127, y + 14);
          break;
        case 1: 
          graphics.setColor(4166655);
          graphics.drawLine(0, y - 2, 127, y - 2);
          break;
        case 2: 
          graphics.setColor(3539151);
          graphics.drawLine(0, y + 14, 127, y + 14);
          break;
        case 3: 
          graphics.setColor(4166655);
          graphics.drawLine(0, y - 2, 127, y - 2);
          break;
        case 7: 
          graphics.setColor(3539151);
          graphics.drawLine(0, y + 14, 127, y + 14);
          break;
        }
        
        // Only items 0..2 show an on/off value. The arrow pointing toward the value already set is
        // dimmed.
        if (i + scrollOffset < 3) {
          if (optionFlags[(i + scrollOffset)]) {
            drawOutlineText(graphics, switchLabels[0], x + 75, y, 1);
            if (i + scrollOffset == menuCursor) {
              graphics.setColor(16777215);
              drawArrow(graphics, x + 66, y + 5, 0);
              graphics.setColor(3539151);
              drawArrow(graphics, x + 94, y + 5, 1);
            }
          } else {
            drawOutlineText(graphics, switchLabels[1], x + 72 + 3, y, 1);
            if (i + scrollOffset == menuCursor) {
              graphics.setColor(3539151);
              drawArrow(graphics, x + 66, y + 5, 0);
              graphics.setColor(16777215);
              drawArrow(graphics, x + 94, y + 5, 1);
            }
          }
        }
      }
      graphics.setFont(Font.getFont(32, 0, 0));
      String label;
      // The description line shows the on or off wording for the highlighted row.
      if (optionFlags[menuCursor]) {
        label = effectsOnLabels[menuCursor];
        graphics.setColor(16777215);
        graphics.drawString(label, 64, 109, 17);
      }
      else {
        label = effectsOffLabels[menuCursor];
        graphics.setColor(16777215);
        graphics.drawString(label, 64, 109, 17);
      }
      paintStep += 1;
      break;
    case 11: 
      break;
    case 20: 
      graphics.setFont(Font.getFont(32, 0, 8));
      drawMenuTitle(graphics, "按键设定", 6);
      drawDividers(graphics, 38, 88);
      graphics.setColor(16777215);
      for (int i = 0; i < keyLabels[selectedSlot].length; i++) {
        graphics.drawString(keyLabels[selectedSlot][i], 1, 41 + 12 * i, 20);
      }
      graphics.setColor(selectedSlot > 0 ? 16777215 : 3539151);
      drawArrow(graphics, 2, 28, 0);
      graphics.setColor(selectedSlot < 3 ? 16777215 : 3539151);
      drawArrow(graphics, 117, 28, 1);
      // Tabs left of the selection are drawn left to right and those to its right right to left;
      // the selected tab is drawn last so it overlaps both neighbours.
      for (int i = 0; i < selectedSlot; i++) {
        drawSlotBox(graphics, 6 + i * 19, 24, slotNames[i], false);
      }
      for (int i = 3; i > selectedSlot; i--) {
        drawSlotBox(graphics, 6 + i * 19, 24, slotNames[i], false);
      }
      drawSlotBox(graphics, 6 + selectedSlot * 19, 24, slotNames[selectedSlot], true);
      paintStep += 1;
      graphics.setFont(Font.getFont(32, 0, 0));
      graphics.setColor((frameCounter & 0x8) == 0 ? 16711680 : 16777215);
      graphics.drawString(slotNames[selectedSlot], 31 + selectedSlot * 19, 22, 17);
      drawDialog(graphics);
      return;
    case 21: 
      graphics.setFont(Font.getFont(32, 0, 0));
      graphics.setColor((frameCounter & 0x8) == 0 ? 16711680 : 16777215);
      graphics.drawString(slotNames[selectedSlot], 31 + selectedSlot * 19, 22, 17);
      drawDialog(graphics);
      return;
    default: 
      drawDialog(graphics);
      return;
    }
    graphics.setColor((frameCounter & 0x8) == 0 ? 16711680 : 3539151);
    int x = 8;
    // The cursor uses the same gaps as the list, computed from the absolute row. With menuCursor 4
    // and offset 1 it lands at 25 + 42 + 5 + 5 = 77.
    int y = 25 + 14 * (menuCursor - scrollOffset);
    if (menuCursor >= 1) {
      y += 5;
    }
    if (menuCursor >= 3) {
      y += 5;
    }
    graphics.fillRect(x, y + 3, 5, 5);
    
    drawBar(graphics, 19, 109, optionCount, menuCursor);
    drawDialog(graphics);
  }
  
  /**
   * Draws the overlay chosen by dialogKind over the current screen, with soft-key labels in a
   * white strip at y 112. Kind 0 draws nothing.
   */
  void drawDialog(Graphics graphics)
  {
    switch (dialogKind) {
    case 1: {
      int y = 46;
      graphics.setColor(16744192);
      graphics.drawRect(0, y - 3, 127, 69);
      graphics.setColor(255);
      graphics.fillRect(1, y - 2, 126, 68);
      graphics.setColor(16777215);
      graphics.drawString("恢复缺省设定吗？", 64, y, 17);
      graphics.setColor(16777215);
      graphics.fillRect(0, 112, 128, 16);
      graphics.setColor(0);
      graphics.drawString("是", 0, 112, 20);
      graphics.drawString("否", 128, 112, 24);
      break;
    }
    case 2: {
      int y = 46;
      graphics.setColor(16744192);
      graphics.drawRect(0, y - 3, 127, 69);
      graphics.setColor(255);
      graphics.fillRect(1, y - 2, 126, 68);
      graphics.setColor(16711680);
      // A red bar sits behind the highlighted choice, 16 pixels per row, and that choice is
      // redrawn in yellow over the white list.
      graphics.fillRect(2, y + dialogCursor * 16, 124, 16);
      graphics.setColor(16777215);
      for (int i = 0; i < 4; i++) {
        graphics.drawString(optionLabels[i], 2, y + 16 * i, 20);
      }
      graphics.setColor(16776960);
      graphics.drawString(optionLabels[dialogCursor], 2, y + 16 * dialogCursor, 20);
      graphics.setColor(16777215);
      graphics.fillRect(0, 112, 128, 16);
      graphics.setColor(0);
      graphics.drawString("选择", 0, 112, 20);
      graphics.drawString("取消", 128, 112, 24);
      break;
    }
    case 3: {
      int y = 46;
      graphics.setColor(16744192);
      graphics.drawRect(0, y - 3, 127, 69);
      graphics.setColor(255);
      graphics.fillRect(1, y - 2, 126, 68);
      graphics.setColor(16777215);
      graphics.drawString("要消除记录吗？", 64, y, 17);
      graphics.setColor(16777215);
      graphics.fillRect(0, 112, 128, 16);
      graphics.setColor(0);
      graphics.drawString("是", 0, 112, 20);
      graphics.drawString("否", 128, 112, 24);
      break;
    }
    }
  }
  
  /**
   * Draws a stepped tab of three bands, each 2 pixels wider than the one above, with a dark right
   * edge and light left and top edges. The selected tab moves 2 left and 4 up, and its bottom band
   * is 8 pixels tall instead of 3, covering the line below the tabs. Its name is left to the
   * caller, which blinks it.
   */
  private void drawSlotBox(Graphics graphics, int x, int y, String name, boolean selected) {
    if (selected) {
      x -= 2;
      y -= 4;
    }
    graphics.setColor(1858558);
    graphics.fillRect(x + 3, y + 1, 47, 5);
    graphics.fillRect(x + 2, y + 6, 49, 5);
    graphics.fillRect(x + 1, y + 11, 51, selected ? 8 : 3);
    graphics.setColor(3539151);
    graphics.fillRect(x + 47 + 3, y + 1, 1, 5);
    graphics.fillRect(x + 48 + 3, y + 6, 1, 5);
    graphics.fillRect(x + 49 + 3, y + 11, 1, selected ? 8 : 3);
    graphics.setColor(4166655);
    graphics.fillRect(x + 2, y + 1, 1, 5);
    graphics.fillRect(x + 1, y + 6, 1, 5);
    graphics.fillRect(x + 0, y + 11, 1, selected ? 8 : 3);
    graphics.fillRect(x + 3, y + 0, 47, 1);
    if (!selected) {
      graphics.setColor(3539151);
      graphics.drawString(name, x + 25, y + 2, 17);
    }
  }
  
  /**
   * Steps: 1 browse pages, 2 return to the main menu, 3 record-menu dialog, 4 confirm erasing
   * records. Step 0 falls into step 1 on page 0.
   */
  private void updateRecords()
  {
    switch (stepIndex) {
    case 0: 
      recordPage = 0;
      stepIndex += 1;
    
    case 1: 
      switch (action) {
      case 5: 
      case 14: 
        if (recordPage > 0) {
          recordPage -= 1;
          playSound(soundMove, 1);
          repaintNeeded = true;
        }
        clearQueue();
        break;
      case 7: 
      case 15: 
        if (recordPage + 1 < 4) {
          recordPage += 1;
          playSound(soundMove, 1);
          repaintNeeded = true;
        }
        clearQueue();
        break;
      // Action 18 opens the record-menu dialog with its first choice highlighted.
      case 18: 
        playSound(soundSelect, 1);
        stepIndex = 3;
        dialogCursor = 0;
        dialogKind = 2;
        clearQueue();
        break;
      default: 
        switch (pressedAction) {
        case 6: 
        case 13: 
        case 19: 
          playSound(soundBack, 1);
          stepIndex += 1;
          break;
        }
        break;
      }
      break;
    case 2: 
      setState(30);
      break;
    case 3: 
      switch (action) {
      case 3: 
      case 16: 
        // Wraps over the four choices: (0 + 3) % 4 moves from the first choice to the last.
        dialogCursor = (dialogCursor + 4 - 1) % 4;
        clearQueue();
        playSound(soundMove, 1);
        break;
      case 6: 
      case 13: 
      case 18: 
        playSound(soundSelect, 1);
        clearQueue();
        dialogKind = 0;
        repaintNeeded = true;
        // Choice 0 closes the dialog, 1 asks to erase records, 2 returns to the main menu, 3
        // quits.
        switch (dialogCursor) {
        case 0: 
          stepIndex = 1;
          break;
        case 1: 
          dialogKind = 3;
          stepIndex += 1;
          break;
        case 2: 
          setState(30);
          break;
        case 3: 
          exitGame();
          break;
        }
        break;
      case 9: 
      case 17: 
        dialogCursor = (dialogCursor + 1) % 4;
        clearQueue();
        playSound(soundMove, 1);
        break;
      case 19: 
        playSound(soundBack, 1);
        clearQueue();
        stepIndex = 1;
        dialogKind = 0;
        repaintNeeded = true;
        break;
      }
      break;
    case 4: 
      switch (pressedAction) {
      case 6: 
      case 13: 
      case 18: 
        playSound(soundSelect, 1);
        clearQueue();
        stepIndex = 1;
        dialogKind = 0;
        repaintNeeded = true;
        // resetRecords also restores the option flags and the key layout, so erasing records
        // resets those too before everything is stored.
        resetRecords();
        saveRecords();
        break;
      case 19: 
        playSound(soundBack, 1);
        clearQueue();
        stepIndex = 3;
        dialogKind = 2;
        repaintNeeded = true;
        break;
      }
      break;
    }
  }
  
  /**
   * Step 0 draws the page once; the dialog is drawn over it on every frame.
   */
  private void drawRecords(Graphics graphics)
  {
    switch (paintStep) {
    case 0: 
      fillBackground(graphics, 16777215);
      graphics.setColor(1858558);
      graphics.fillRect(0, 18, 128, 110);
      graphics.drawLine(0, 16, 127, 16);
      graphics.setColor(3539151);
      graphics.drawLine(0, 18, 127, 18);
      drawMenuTitle(graphics, "记录", 4);
      drawShadowText(graphics, recordTitles[recordPage], 64, 21, 1);
      graphics.setColor(recordPage > 0 ? 16777215 : 3539151);
      drawArrow(graphics, 106, 27, 0);
      graphics.setColor(recordPage < 3 ? 16777215 : 3539151);
      drawArrow(graphics, 115, 27, 1);
      // Pages 0 and 1 read mode 0; pages 2 and 3 read mode 1.
      int mode = recordPage / 2;
      
      // Builds HH:MM:SS one digit at a time from seconds: 3725 gives digits 0,1 then 0,2 then 0,5,
      // so 01:02:05. A total of 100 hours or more widens the first field.
      String timeStr = "" + playTimeTable[mode] / 36000 + playTimeTable[mode] / 3600 % 10 + ':' + playTimeTable[mode] / 600 % 6 + playTimeTable[mode] / 60 % 10 + ':' + playTimeTable[mode] / 10 % 6 + playTimeTable[mode] % 10;
      
      switch (recordPage) {
      case 0: 
      case 2: 
        for (int i = 0; i < 3; i++) {
          int dx = 9 * i;
          int dy = 0;
          int x = 4;
          int y = 42 + 31 * i;
          // A 9 by 15 clip shows the i-th 9-pixel column of image 12, so each rank gets its own
          // picture.
          graphics.setClip(x, y, 9, 15);
          graphics.drawImage(tileImages[12], x - dx, y - dy, 20);
          graphics.setClip(0, 0, 128, 128);
          // Every value is drawn twice: first in a darker colour one pixel lower as a shadow, then
          // in white.
          graphics.setColor(3211470);
          graphics.drawString("得分", 14, y - 6 + 1, 20);
          graphics.drawString("" + scoreTable[mode][i], 87, y - 6 + 1, 24);
          graphics.drawString("消去行", 14, y + 8 + 1, 20);
          graphics.drawString("" + linesTable[mode][i], 87, y + 8 + 1, 24);
          graphics.drawString("级别", 106, y - 6 + 1, 17);
          graphics.drawString("" + levelTable[mode][i], 106, y + 8 + 1, 17);
          graphics.setColor(16777215);
          graphics.drawString("得分", 14, y - 6, 20);
          graphics.drawString("" + scoreTable[mode][i], 87, y - 6, 24);
          graphics.drawString("消去行", 14, y + 8, 20);
          graphics.drawString("" + linesTable[mode][i], 87, y + 8, 24);
          graphics.drawString("级别", 106, y - 6, 17);
          graphics.drawString("" + levelTable[mode][i], 106, y + 8, 17);
        }
        drawDividers(graphics, 35, 27);
        drawDividers(graphics, 66, 27);
        drawDividers(graphics, 97, 27);
        break;
      
      case 1: 
        drawDividers(graphics, 40, 48);
        graphics.setColor(3211470);
        graphics.drawString("游戏时间", 5, 45, 20);
        graphics.drawString(timeStr, 115, 45, 24);
        graphics.drawString("俄罗斯方块", 5, 59, 20);
        graphics.drawString("" + totalTetrises, 115, 59, 24);
        graphics.drawString("Ｔ型塞", 5, 73, 20);
        graphics.drawString("" + totalTSpins, 115, 73, 24);
        graphics.setColor(16777215);
        graphics.drawString("游戏时间", 5, 44, 20);
        graphics.drawString(timeStr, 115, 44, 24);
        graphics.drawString("俄罗斯方块", 5, 58, 20);
        graphics.drawString("" + totalTetrises, 115, 58, 24);
        graphics.drawString("Ｔ型塞", 5, 72, 20);
        graphics.drawString("" + totalTSpins, 115, 72, 24);
        break;
      case 3: 
        drawDividers(graphics, 40, 48);
        graphics.setColor(3211470);
        graphics.drawString("游戏时间", 5, 45, 20);
        graphics.drawString(timeStr, 115, 45, 24);
        graphics.drawString("最大链", 5, 59, 20);
        // A best chain of 1 is shown as 0.
        graphics.drawString("" + (maxChain > 1 ? maxChain : 0), 115, 59, 24);
        graphics.drawString("最多行", 5, 73, 20);
        graphics.drawString("" + maxLines, 115, 73, 24);
        graphics.setColor(16777215);
        graphics.drawString("游戏时间", 5, 44, 20);
        graphics.drawString(timeStr, 115, 44, 24);
        graphics.drawString("最大链", 5, 58, 20);
        graphics.drawString("" + (maxChain > 1 ? maxChain : 0), 115, 58, 24);
        graphics.drawString("最多行", 5, 72, 20);
        graphics.drawString("" + maxLines, 115, 72, 24);
        break;
      }
      
      paintStep += 1;
    }
    drawDialog(graphics);
  }
  
  /**
   * Paints the pager only when helpShown asks for it, so an unchanged page is not redrawn every
   * frame.
   */
  void drawHelpOverlay(Graphics graphics) {
    if (helpShown) {
      helpShown = false;
      TextPager.paint(graphics);
    }
  }
  
  /**
   * Restarts the board in the chosen mode with that mode's starting value and clears the per-game
   * statistics and phase.
   */
  void startGame() {
    switch (gameMode) {
    case 0: 
      board.startGame(0, optionValues[0]);
      break;
    
    case 1: 
      board.startGame(1, optionValues[1]);
      break;
    }
    boardRenderer.reset();
    tSpinCount = 0;
    tetrisCount = 0;
    maxChainBest = 0;
    maxLinesBest = 0;
    pieceCountBonus = 0;
    phaseStep = 0;
  }
  
  /**
   * Step 0 starts a new game and falls into step 1 on the same tick. After that, each tick runs
   * either the pause menu or the game logic.
   */
  private void updateGame() {
    switch (stepIndex) {
    case 0: 
      startGame();
      stepIndex += 1;
    

    case 1: 
      if (pauseMenuOpen) {
        updatePause();
      } else {
        playTick();
      }
      break;
    }
  }
  
  /**
   * Advances one game tick through the numbered phases. Some phases fall into the next case on
   * purpose, so two phases can run in one tick.
   */
  private void playTick() {
    // Time runs and the pause key works only before the game-over phases. Each tick adds 50 ms,
    // matching the main loop's frame length.
    if (phaseStep < 90) {
      board.addElapsed(50);
      boardRenderer.updateTime((long)board.getElapsedSeconds(), false);
      if (pressedAction == 18) {
        pauseMenuOpen = true;
        subState = 0;
        settingIndex = 0;
        scrollOffset = 0;
        repaintNeeded = true;
        return;
      }
    }
    
    switch (phaseStep) {
    // If a direction is already held when a piece appears, its counter starts at 3, so the first
    // control tick reaches 4 and the piece moves at once. If both directions are held, right wins
    // because its counter is set first and blocks the left check.
    case 0: 
      boardVisible = true;
      redrawBoard = true;
      leftHoldTicks = 0;
      rightHoldTicks = 0;
      if ((leftHoldTicks == 0) && (
        ((keys & 0x4000) != 0) || 
        ((keys & 0x40) != 0)))
      {
        rightHoldTicks = 3;
      }
      if ((rightHoldTicks == 0) && (
        ((keys & 0x2000) != 0) || 
        ((keys & 0x10) != 0)))
      {
        leftHoldTicks = 3;
      }
      

      phaseStep = 10;
      break;
      
    case 10: {
      boolean rotateCcw = false;boolean rotateCw = false;
      boolean hold = false;boolean hardDrop = false;
      // Each layout maps pressed actions to anticlockwise rotation, clockwise rotation, hold and
      // hard drop. Layout 3, and any value other than 0..2, uses the default branch.
      switch (selectedSlot) {
      case 0: 
        rotateCcw = (pressedAction == 2) || (pressedAction == 10) || (pressedAction == 11) || 
          (pressedAction == 13);
        rotateCw = (pressedAction == 6) || (pressedAction == 4) || (pressedAction == 8) || 
          (pressedAction == 12) || (pressedAction == 16);
        hold = (pressedAction == 1) || (pressedAction == 19);
        hardDrop = pressedAction == 3;
        break;
      

      case 1: 
        rotateCcw = (pressedAction == 3) || (pressedAction == 13);
        rotateCw = (pressedAction == 6) || (pressedAction == 4) || (pressedAction == 8) || 
          (pressedAction == 12) || (pressedAction == 16);
        hold = (pressedAction == 1) || (pressedAction == 19);
        hardDrop = (pressedAction == 2) || (pressedAction == 10) || (pressedAction == 11);
        break;
      

      case 2: 
        rotateCcw = (pressedAction == 1) || (pressedAction == 2) || (pressedAction == 11) || 
          (pressedAction == 13);
        rotateCw = (pressedAction == 6) || (pressedAction == 16);
        hold = (pressedAction == 4) || (pressedAction == 12) || (pressedAction == 19);
        hardDrop = pressedAction == 3;
        break;
      

      default: 
        rotateCcw = (pressedAction == 3) || (pressedAction == 13);
        rotateCw = (pressedAction == 6) || (pressedAction == 16);
        hold = (pressedAction == 1) || (pressedAction == 2) || (pressedAction == 11) || 
          (pressedAction == 19);
        hardDrop = (pressedAction == 4) || (pressedAction == 12);
      }
      
      

      // Soft drop acts only on even ticks while a down key is held, halving its rate.
      boolean softDrop = (frameCounter % 2 == 0) && (((keys & 0x8000) != 0) || 
        ((keys & 0x100) != 0));
      
      // Hold overrides every other input this tick, but only when the board allows a hold.
      if (hold && board.canHold())
      {
        playSound(soundHold, 1);
        phaseStep = 20;
        break;
      }
      
      if (rotateCcw == true) {
        if (board.tryRotate(-1)) {
          redrawBoard = true;
        }
      }
      else if (rotateCw == true) {
        if (board.tryRotate(1)) {
          redrawBoard = true;
        }
      } else {
        // Auto-repeat: a counter grows while its direction is held and the opposite counter is 0.
        // A fresh press moves at once and sets the counter to 1. If the key stays held, the
        // counter reaches 4 three ticks later and moves again, so repeats come every 3 ticks,
        // about 150 ms.
        if ((leftHoldTicks == 0) && (
          ((keys & 0x4000) != 0) || 
          ((keys & 0x40) != 0)))
        {
          rightHoldTicks += 1;
        } else {
          rightHoldTicks = 0;
        }
        if ((rightHoldTicks == 0) && (
          ((keys & 0x2000) != 0) || 
          ((keys & 0x10) != 0)))
        {
          leftHoldTicks += 1;
        } else {
          leftHoldTicks = 0;
        }
        
        if ((pressedAction == 7) || (pressedAction == 15) || (rightHoldTicks >= 4)) {
          if (board.tryMove(1, 0)) {
            redrawBoard = true;
          }
          rightHoldTicks = 1;
        } else if ((pressedAction == 5) || (pressedAction == 14) || (leftHoldTicks >= 4)) {
          if (board.tryMove(-1, 0)) {
            redrawBoard = true;
          }
          leftHoldTicks = 1;
        }
      }
      
      // A hard drop locks straight away and gives a longer 100 ms vibration.
      if (hardDrop == true)
      {
        board.hardDrop();
        playSound(soundLock, 1);
        if (optionFlags[2] == true) {
          vibrate(100L);
        }
        phaseStep = 30;
        redrawBoard = true;
        boardRenderer.showScore(board.getScore(), false);
        break;
      }
      

      // A landed piece waits for the lock delay unless action 17 or 9 forces an immediate lock.
      if (board.isLanded()) {
        if ((!board.isLockExpired()) && (pressedAction != 17) && 
          (pressedAction != 9)) {
          break;
        }
        playSound(soundLock, 1);
        if (optionFlags[2] == true) {
          vibrate(50L);
        }
        phaseStep = 30;
        break;
      }
      


      // Gravity: after advancing the drop timer, nothing more happens unless a soft drop is active
      // or the timer is ready. Then the piece falls one row plus up to getDropInterval more,
      // stopping as soon as softDrop returns false.
      board.tickDrop();
      if ((softDrop != true) && (!board.isDropReady())) {
        break;
      }
      board.softDrop(softDrop);
      int count = board.getDropInterval();
      for (int step = 0; step < count; step++) {
        if (!board.softDrop(softDrop)) {
          break;
        }
      }
      redrawBoard = true;
      boardRenderer.showScore(board.getScore(), false);
      // Plays the landing sound when this fall reached a surface; locking itself happens on a
      // later tick.
      if (board.isLanded()) {
        playSound(soundLock, 1);
        if (optionFlags[2] == true) {
          vibrate(50L);
        }
      }
      break;
    }
    case 20: 
      // A failed hold ends the game. Otherwise the HUD shows the new held and next pieces, and
      // phase 0 sets up the piece that was swapped in.
      if (!board.holdPiece()) {
        phaseStep = 90;
        break; }
      board.updateLanding();
      boardRenderer.setHeldPiece(board.getHeldType(), 
        board.getHeldColors(), true);
      boardRenderer.setPieces(board.getNextTypes(), 
        board.getNextColors(), false);
      phaseStep = 0;
      break;
    
    // Hides the piece and locks it into the board. In mode 0, a T-spin award may add score, a
    // level and HUD events before rows are checked.
    case 30: 
      boardVisible = false;
      board.lockPiece();
      board.assignGroupIds();
      
      if ((gameMode == 0) && (board.awardTSpin())) {
        boardRenderer.enqueueEvent(0, 0);
        if (board.checkLevelUp()) {
          boardRenderer.showLevel(board.getLevel(), true);
          boardRenderer.enqueueEvent(3, 0);
        }
        boardRenderer.showCount(board.getLinesToNextLevel(), false);
        boardRenderer.showBonus(board.getLastGain(), true);
        boardRenderer.showScore(board.getScore(), false);
        tSpinCount += 1;
      }
      phaseStep = 40;
      break;
    
    case 40: {
      // Marks full rows. Exactly 4 rows in mode 0 counts toward tetrisCount, and any 4 or more
      // triggers event 2 and the bigger sound. No full rows goes straight to spawning.
      int cleared = board.markFullRows();
      if (cleared > 0) {
        if ((gameMode == 0) && (cleared == 4)) {
          tetrisCount += 1;
        }
        if (gameMode == 1) {
          maxLinesBest = Math.max(cleared, maxLinesBest);
        }
        
        if (cleared >= 4) {
          boardRenderer.enqueueEvent(2, 0);
          playSound(soundTetris, 1);
        } else {
          playSound(soundClear, 1);
        }
        phaseStep = 50; break; }
      phaseStep = 80;
      break;
    }
    


    // Removes the marked rows, scores them with the mode's rule and updates the HUD, then starts
    // the flash and falls into 51, which waits for it to end.
    case 50: {
      board.clearMarkedRows();
      switch (gameMode) {
      case 0: 
        board.scoreLines();
        break;
      case 1: 
        board.scoreCombo();
      }
      
      if (board.getLastScoreGain() > 0) {
        // The floating gain is shown at x 77 on the first cleared row.
        boardRenderer.startHint(board.getLastScoreGain(), 77, 
          board.getFirstFullRow());
      }
      int bonus = board.getLastGain();
      if (bonus > 0) {
        boardRenderer.showBonus(bonus, true);
      }
      if (board.checkLevelUp()) {
        boardRenderer.showLevel(board.getLevel(), true);
        boardRenderer.showBonus(bonus, true);
        boardRenderer.enqueueEvent(3, 0);
      }
      boardRenderer.showCount(board.getLinesToNextLevel(), false);
      boardRenderer.showLines(board.getLinesCleared(), false);
      boardRenderer.showScore(board.getScore(), false);
      boardRenderer.startFlash();
      phaseStep += 1;
    }
    
    case 51: 
      if (!boardRenderer.isFlashing()) {
        if (boardRenderer.hasPendingHint()) {
          boardRenderer.clearPendingHint();
        }
        phaseStep = 60;
      }
      break;
    case 60: 
      phaseStep += 1;
    
    case 61: 
      // Collapses full rows until none remain. Mode 1 then rebuilds its groups and goes on to the
      // cascade phases; mode 0 spawns the next piece.
      while (board.collapseFirstFullRow()) {}
      if (gameMode != 0) {
        board.updateGroups();
      }
      boardRenderer.markDefaultDirty();
      
      playSound(soundLock, 1);
      if (optionFlags[2] == true) {
        vibrate(100L);
      }
      if (gameMode == 0) {
        phaseStep = 80;
      }
      else {
        phaseStep = 70;
      }
      
      break;
    
    case 70: 
      cellsDropped = false;
      phaseStep += 1;
    
    case 71: {
      // Bit 0 of the result means cells are still falling, so phase 71 runs again next tick; bit 1
      // means something landed this tick. Once nothing falls, new full rows send play back to
      // phase 50, so cascades form chains.
      int dropResult = board.dropFloatingCells();
      if ((dropResult & 0x2) != 0) {
        playSound(soundLock, 1);
        if (optionFlags[2] == true) {
          vibrate(50L);
        }
      }
      if ((dropResult & 0x1) != 0) {
        cellsDropped = true;
      }
      else {
        boardRenderer.markDefaultDirty();
        int markedLines = board.markFullRows();
        if (markedLines > 0) {
          int comboCount = 0;
          if (gameMode == 1) {
            // The chain length is the board's combo plus one. Only chains longer than 1 show an
            // event, and only mode 1 counts them.
            comboCount = board.getCombo() + 1;
            maxChainBest = Math.max(comboCount, maxChainBest);
            maxLinesBest = Math.max(markedLines, maxLinesBest);
          }
          if (comboCount > 1) {
            boardRenderer.enqueueEvent(1, comboCount);
          }
          if (markedLines >= 4) {
            boardRenderer.enqueueEvent(2, 0);
            playSound(soundTetris, 1);
          } else {
            playSound(soundClear, 1);
          }
          phaseStep = 50;
        } else {
          if (cellsDropped) {
            board.updateGroups();
          }
          phaseStep = 80;
        }
      }
      break;
    }
    case 80: 
      // If the next piece cannot be placed, the game is over.
      if (!board.trySpawn()) {
        phaseStep = 90;
        break; }
      phaseStep = 0;
      boardRenderer.setPieces(board.getNextTypes(), 
        board.getNextColors(), false);
      break;
    
    // Game over: locks what is left, then dims one row per tick from row 23 upward. With a stack
    // top of 18, rows 23 to 18 dim over six ticks, and on the seventh tick row 17 is above the
    // stack, so play moves to phase 100.
    case 90: 
      boardVisible = false;
      board.lockPiece();
      boardRenderer.markDefaultDirty();
      boardRenderer.setPieces(board.getNextTypes(), 
        board.getNextColors(), false);
      dimmedRows = 0;
      phaseStep += 1;
    

    case 91: {
      int row = 23 - dimmedRows;
      dimmedRows += 1;
      if (row < board.getStackTop()) {
        phaseStep = 100;
      }
      else {
        board.dimRow(row);
        boardRenderer.markDirty(2, row, 10, 1);
        playSound(soundLock, 1);
      }
      break;
    }
    
    // Shows the game-over banner and waits for a select or back key, or 30 ticks (about 1.5 s),
    // before phase 102 opens the result screen.
    case 100: 
      boardRenderer.showGameOver();
      playSound(soundGameOver, 1);
      phaseStep += 1;
      frameTicks = 0;
    
    case 101: 
      repaintNeeded = true;
      switch (pressedAction) {
      case 2: 
      case 4: 
      case 6: 
      case 13: 
      case 18: 
      case 19: 
        playSound(soundSelect, 1);
        phaseStep += 1; break;
      }
      
      


      if (++frameTicks > 30) {
        frameTicks = 0;
        playSound(soundSelect, 1);
        phaseStep += 1;
      }
      break;
    
    case 102: 
      repaintNeeded = true;
      setState(50);
    }
  }
  
  /**
   * The pause menu replaces the board while it is open. Step 0 redraws everything and reloads all
   * HUD values from the board. Step 1 redraws only dirty areas and, when the piece moved, erases
   * it and its ghost and redraws the ghost first, so the piece stays on top.
   */
  private void drawGame(Graphics graphics)
  {
    if (pauseMenuOpen) {
      drawPauseMenu(graphics);
      return;
    }
    switch (paintStep) {
    case 0: 
      boardRenderer.drawBackground(graphics);
      boardRenderer.markDefaultDirty();
      boardRenderer.redrawDirty(graphics);
      if (boardVisible) {
        if (optionFlags[0] == true) {
          boardRenderer.drawGhost(graphics);
        }
        boardRenderer.drawFallingPiece(graphics);
      }
      redrawBoard = false;
      boardRenderer.setPieces(board.getNextTypes(), board.getNextColors(), false);
      boardRenderer.setHeldPiece(board.getHeldType(), board.getHeldColors(), false);
      boardRenderer.showLevel(board.getLevel(), false);
      boardRenderer.showCount(board.getLinesToNextLevel(), false);
      boardRenderer.showLines(board.getLinesCleared(), false);
      boardRenderer.setElapsedTime(board.getElapsedSeconds());
      boardRenderer.showScore(board.getScore(), false);
      paintStep += 1;
    

    case 1: 
      boardRenderer.redrawDirty(graphics);
      if (redrawBoard) {
        redrawBoard = false;
        if (boardVisible) {
          boardRenderer.eraseFallingPiece(graphics);
          if (optionFlags[0]) {
            boardRenderer.eraseGhost(graphics);
            boardRenderer.drawGhost(graphics);
          }
          boardRenderer.drawFallingPiece(graphics);
        }
      }
      
      boardRenderer.drawFlash(graphics);
      boardRenderer.drawPendingHint(graphics);
      boardRenderer.drawGameOver(graphics);
      boardRenderer.drawPieces(graphics);
      boardRenderer.drawHeldPiece(graphics);
      boardRenderer.drawLevel(graphics);
      boardRenderer.drawCount(graphics);
      boardRenderer.drawBonus(graphics);
      boardRenderer.drawLines(graphics);
      boardRenderer.drawTime(graphics);
      boardRenderer.drawScore(graphics);
      boardRenderer.drawEvents(graphics);
    }
  }
  
  /**
   * subState 1 browses ten rows: continue, give up, ghost, sound, vibration, key layout, defaults,
   * help, title and quit. subState 2 saves and resumes, 3 handles the defaults dialog and 4 the
   * layout choice.
   */
  private void updatePause()
  {
    switch (subState) {
    case 0: 
      subState += 1;
    
    case 1: 
      switch (action) {
      case 3: 
      case 16: 
        settingIndex -= 1;
        settingIndex = Math.max(settingIndex, 0);
        playSound(soundMove, 1);
        repaintNeeded = true;
        clearQueue();
        if (settingIndex < scrollOffset) {
          scrollOffset -= 1;
        }
        if (settingIndex == 0) {
          scrollOffset = 0;
        }
        break;
      case 5: 
      case 14: 
        // Left turns a switch off and right turns it on: row 2 is the ghost (flag 0), row 3 sound
        // (flag 1) and row 4 vibration (flag 2).
        if (settingIndex == 3) {
          if (optionFlags[1]) {
            optionFlags[1] = false;
            applyOption(1);
            repaintNeeded = true;
          }
        } else if (settingIndex == 4) {
          if (optionFlags[2]) {
            optionFlags[2] = false;
            applyOption(2);
            repaintNeeded = true;
          }
        } else if ((settingIndex == 2) && (optionFlags[0])) {
          optionFlags[0] = false;
          repaintNeeded = true;
        }
        playSound(soundMove, 1);
        clearQueue();
        break;
      case 7: 
      case 15: 
        if (settingIndex == 3) {
          if (!optionFlags[1]) {
            optionFlags[1] = true;
            applyOption(1);
            repaintNeeded = true;
          }
        } else if (settingIndex == 4) {
          if (!optionFlags[2]) {
            optionFlags[2] = true;
            applyOption(2);
            repaintNeeded = true;
          }
        } else if ((settingIndex == 2) && (!optionFlags[0])) {
          optionFlags[0] = true;
          repaintNeeded = true;
        }
        playSound(soundMove, 1);
        clearQueue();
        break;
      case 9: 
      case 17: 
        settingIndex += 1;
        settingIndex = Math.min(settingIndex, 9);
        playSound(soundMove, 1);
        repaintNeeded = true;
        clearQueue();
        // Six rows fit on screen. The view scrolls as the cursor passes the sixth visible row and
        // pins at offset 4 on the last row, showing rows 4..9.
        if (settingIndex >= scrollOffset + 6) {
          scrollOffset += 1;
        }
        if (settingIndex == 9) {
          scrollOffset = 4;
        }
        break;
      default: 
        switch (pressedAction) {
        case 2: 
        case 6: 
        case 13: 
        case 18: 
          if (settingIndex == 3) {
            optionFlags[1] = (!optionFlags[1]);
            applyOption(1);
            playSound(soundMove, 1);
            repaintNeeded = true;
            break;
          }
          if (settingIndex == 4) {
            optionFlags[2] = (!optionFlags[2]);
            applyOption(2);
            playSound(soundMove, 1);
            repaintNeeded = true;
            break;
          }
          if (settingIndex == 2) {
            optionFlags[0] = (!optionFlags[0]);
            playSound(soundMove, 1);
            repaintNeeded = true;
            break;
          }
          if (settingIndex == 0) {
            playSound(soundSelect, 1);
            subState += 1;
            break;
          }
          // Giving up moves the game to its game-over phase and resumes, so the dimming sequence
          // plays after the menu closes.
          if (settingIndex == 1) {
            phaseStep = 90;
            playSound(soundSelect, 1);
            subState += 1;
            break;
          }
          if (settingIndex == 5) {
            savedMenuIndex = selectedSlot;
            playSound(soundSelect, 1);
            subState = 4;
            repaintNeeded = true;
            break;
          }
          if (settingIndex == 6) {
            playSound(soundSelect, 1);
            subState = 3;
            dialogKind = 1;
            repaintNeeded = true;
            break;
          }
          // Opens help by writing currentState directly, so the game's stepIndex survives;
          // settingIndex 7 tells updateHelp to come back here.
          if (settingIndex == 7) {
            playSound(soundSelect, 1);
            TextPager.resetPageIndex();
            helpShown = true;
            menuCursor = 0;
            currentState = 80;
            pendingState = 80;
            break;
          }
          if (settingIndex == 8) {
            playSound(soundSelect, 1);
            pauseMenuOpen = false;
            setState(20);
            break;
          }
          if (settingIndex == 9) {
            playSound(soundSelect, 1);
            exitGame();
          }
          break;
        case 4: 
        case 19: 
          playSound(soundBack, 1);
          subState += 1;
          break;
        }
        break;
      }
      break;
    case 2: 
      // Resuming saves any options changed in the menu.
      saveRecords();
      pauseMenuOpen = false;
      repaintNeeded = true;
      break;
    case 3: 
      switch (pressedAction) {
      case 18: 
        playSound(soundSelect, 1);
        clearQueue();
        subState = 1;
        dialogKind = 0;
        repaintNeeded = true;
        resetOptions();
        saveRecords();
        break;
      case 19: 
        playSound(soundBack, 1);
        clearQueue();
        subState = 1;
        dialogKind = 0;
        repaintNeeded = true;
        break;
      }
      break;
    case 4: 
      switch (action) {
      case 5: 
      case 14: 
        if (selectedSlot > 0) {
          selectedSlot -= 1;
          playSound(soundMove, 1);
          repaintNeeded = true;
        }
        clearQueue();
        break;
      case 7: 
      case 15: 
        if (selectedSlot + 1 < 4) {
          selectedSlot += 1;
          playSound(soundMove, 1);
          repaintNeeded = true;
        }
        clearQueue();
        break;
      default: 
        switch (pressedAction) {
        case 2: 
        case 6: 
        case 13: 
        case 18: 
          playSound(soundSelect, 1);
          subState = 1;
          repaintNeeded = true;
          break;
        case 4: 
        case 19: 
          playSound(soundBack, 1);
          selectedSlot = savedMenuIndex;
          subState = 1;
          repaintNeeded = true;
          break;
        }
        break;
      }
      break;
    }
  }
  
  /**
   * While a layout is being chosen, paintStep is forced to 2 so the layout screen is fully redrawn
   * every frame. Otherwise step 0 draws the six visible rows, and step 1 draws only the blinking
   * cursor, the scroll bar for ten rows and any dialog.
   */
  private void drawPauseMenu(Graphics graphics)
  {
    if (subState == 4) {
      paintStep = 2;
    }
    switch (paintStep) {
    case 0: {
      drawFrame(graphics, 0);
      fillBackground(graphics, 16777215);
      graphics.setColor(1858558);
      graphics.fillRect(0, 18, 128, 110);
      graphics.drawLine(0, 16, 127, 16);
      graphics.setColor(3539151);
      graphics.drawLine(0, 18, 127, 18);
      drawMenuTitle(graphics, "选项", 7);
      for (int i = 0; i < 6; i++) {
        int x = 10;
        int y = 23 + 14 * i;
        // 2-pixel gaps before items 2 and 5 separate the game commands, the switches and the
        // remaining rows.
        if (i + scrollOffset >= 2) {
          y += 2;
        }
        if (i + scrollOffset >= 5) {
          y += 2;
        }
        graphics.setColor(3539151);
        graphics.fillRect(x, y + 3, 5, 5);
        x += 14;
        drawOutlineText(graphics, pauseMenuItems[(i + scrollOffset)], x, y, 1);
        if ((i + scrollOffset == 3) || (i + scrollOffset == 4) || (i + scrollOffset == 2)) {
          boolean on = false;
          if (i + scrollOffset == 3) {
            on = optionFlags[1];
          } else if (i + scrollOffset == 4) {
            on = optionFlags[2];
          } else if (i + scrollOffset == 2) {
            on = optionFlags[0];
          }
          if (on) {
            drawOutlineText(graphics, switchLabels[0], x + 71, y, 1);
            if (i + scrollOffset == settingIndex) {
              graphics.setColor(16777215);
              drawArrow(graphics, x + 62, y + 5, 0);
              graphics.setColor(3539151);
              drawArrow(graphics, x + 90, y + 5, 1);
            }
          } else {
            drawOutlineText(graphics, switchLabels[1], x + 68 + 3, y, 1);
            if (i + scrollOffset == settingIndex) {
              graphics.setColor(3539151);
              drawArrow(graphics, x + 62, y + 5, 0);
              graphics.setColor(16777215);
              drawArrow(graphics, x + 90, y + 5, 1);
            }
          }
        }
        switch (i + scrollOffset) {
        case 0: 
          graphics.setColor(4166655);
          graphics.drawLine(0, y - 2, 127, y - 2);
          break;
        case 1: 
          graphics.setColor(3539151);
          graphics.drawLine(0, y + 12, 127, y + 12);
          break;
        case 2: 
          graphics.setColor(4166655);
          graphics.drawLine(0, y - 2, 127, y - 2);
          break;
        case 4: 
          graphics.setColor(3539151);
          graphics.drawLine(0, y + 12, 127, y + 12);
          break;
        case 5: 
          graphics.setColor(4166655);
          graphics.drawLine(0, y - 2, 127, y - 2);
          break;
        case 9: 
          graphics.setColor(3539151);
          graphics.drawLine(0, y + 12, 127, y + 12);
          break;
        }
      }
      String label = pauseMenuDescriptions[settingIndex];
      graphics.setFont(Font.getFont(32, 0, 0));
      graphics.setColor(16777215);
      graphics.drawString(label, 64, 111, 17);
      paintStep += 1;
      break;
    }
    case 1: 
      break;
    case 2: 
      fillBackground(graphics, 16777215);
      graphics.setColor(1858558);
      graphics.fillRect(0, 18, 128, 110);
      graphics.drawLine(0, 16, 127, 16);
      graphics.setColor(3539151);
      graphics.drawLine(0, 18, 127, 18);
      graphics.setFont(Font.getFont(32, 0, 8));
      drawMenuTitle(graphics, "按键设定", 6);
      drawDividers(graphics, 38, 88);
      graphics.setColor(16777215);
      for (int i = 0; i < keyLabels[selectedSlot].length; i++) {
        graphics.drawString(keyLabels[selectedSlot][i], 1, 41 + 12 * i, 20);
      }
      graphics.setColor(selectedSlot > 0 ? 16777215 : 3539151);
      drawArrow(graphics, 2, 28, 0);
      graphics.setColor(selectedSlot < 3 ? 16777215 : 3539151);
      drawArrow(graphics, 117, 28, 1);
      for (int i = 0; i < selectedSlot; i++) {
        drawSlotBox(graphics, 6 + i * 19, 24, slotNames[i], false);
      }
      for (int i = 3; i > selectedSlot; i--) {
        drawSlotBox(graphics, 6 + i * 19, 24, slotNames[i], false);
      }
      drawSlotBox(graphics, 6 + selectedSlot * 19, 24, slotNames[selectedSlot], true);
      paintStep += 1;
      graphics.setFont(Font.getFont(32, 0, 0));
      graphics.setColor((frameCounter & 0x8) == 0 ? 16711680 : 16777215);
      graphics.drawString(slotNames[selectedSlot], 31 + selectedSlot * 19, 22, 17);
      drawDialog(graphics);
      return;
    case 3: 
      graphics.setFont(Font.getFont(32, 0, 0));
      graphics.setColor((frameCounter & 0x8) == 0 ? 16711680 : 16777215);
      graphics.drawString(slotNames[selectedSlot], 31 + selectedSlot * 19, 22, 17);
      drawDialog(graphics);
      return;
    default: 
      drawDialog(graphics);
      return;
    }
    graphics.setColor((frameCounter & 0x8) == 0 ? 16711680 : 3539151);
    int x = 10;
    // The cursor row uses the same gaps as the list, based on the absolute row.
    int y = 23 + 14 * (settingIndex - scrollOffset);
    if (settingIndex >= 2) {
      y += 2;
    }
    if (settingIndex >= 5) {
      y += 2;
    }
    graphics.fillRect(x, y + 3, 5, 5);
    drawBar(graphics, 19, 109, 10, settingIndex);
    drawDialog(graphics);
  }
  
  /**
   * Step 0 runs once per game. It promotes per-game bests into the stored bests, adds the game's
   * counts to the totals, ranks the score, saves, and sets the rank text. It then falls into step
   * 1, which waits for a key before going to the title.
   */
  private void updateResult()
  {
    switch (stepIndex) {
    case 0: 
      newChainRecord = false;
      // A new best chain needs a length of at least 2.
      if ((maxChain < maxChainBest) && (maxChainBest > 1)) {
        maxChain = maxChainBest;
        newChainRecord = true;
      }
      newLinesRecord = false;
      if (maxLines < maxLinesBest) {
        maxLines = maxLinesBest;
        newLinesRecord = true;
      }
      totalTetrises += tetrisCount;
      totalTSpins += tSpinCount;
      unusedTotal += pieceCountBonus;
      newRecord = recordResult(gameMode);
      saveRecords();
      rankText = null;
      if (newRecord) {
        // The first slot holding this score gives the rank. recordResult puts a new score above an
        // equal older one, so the first match is the newest game.
        for (int i = 0; i < 3; i++) {
          if (scoreTable[gameMode][i] == board.getScore()) {
            rankText = ("名次 " + (i + 1));
            break;
          }
        }
        playSound(soundNewRecord, 1);
      }
      stepIndex += 1;
    

    case 1: 
      switch (pressedAction) {
      case 2: 
      case 4: 
      case 6: 
      case 13: 
      case 18: 
      case 19: 
        playSound(soundSelect, 1);
        stepIndex += 1;
      }
      
      break;
    case 2: 
      setState(20);
    }
  }
  
  /**
   * Step 0 draws the game's totals and mode-specific statistics once. Step 1 blinks the rank badge
   * and any new-best values on top.
   */
  private void drawResult(Graphics graphics)
  {
    switch (paintStep) {
    case 0: 
      fillBackground(graphics, 16777215);
      graphics.setColor(1858558);
      graphics.fillRect(0, 18, 128, 110);
      graphics.drawLine(0, 16, 127, 16);
      graphics.setColor(3539151);
      graphics.drawLine(0, 18, 127, 18);
      drawMenuTitle(graphics, "结果", 5);
      drawDividers(graphics, 23, 39);
      
      String timeStr = "" + board.getElapsedSeconds() / 36000 + board.getElapsedSeconds() / 3600 % 10 + ':' + board.getElapsedSeconds() / 600 % 6 + board.getElapsedSeconds() / 60 % 10 + ':' + board.getElapsedSeconds() / 10 % 6 + board.getElapsedSeconds() % 10;
      
      graphics.setColor(3211470);
      graphics.drawString("得分", 6, 25, 20);
      graphics.drawString("" + board.getScore(), 115, 25, 24);
      graphics.drawString("消去行", 6, 37, 20);
      graphics.drawString("" + board.getLinesCleared(), 115, 37, 24);
      graphics.drawString("级别", 6, 49, 20);
      graphics.drawString("" + board.getLevel(), 115, 49, 24);
      graphics.setColor(16777215);
      graphics.drawString("得分", 6, 24, 20);
      graphics.drawString("" + board.getScore(), 115, 24, 24);
      graphics.drawString("消去行", 6, 36, 20);
      graphics.drawString("" + board.getLinesCleared(), 115, 36, 24);
      graphics.drawString("级别", 6, 48, 20);
      graphics.drawString("" + board.getLevel(), 115, 48, 24);
      switch (gameMode) {
      case 0: 
        drawDividers(graphics, 83, 39);
        graphics.setColor(3211470);
        graphics.drawString("游戏时间", 6, 85, 20);
        graphics.drawString(timeStr, 115, 85, 24);
        graphics.drawString("俄罗斯方块", 6, 97, 20);
        graphics.drawString("" + tetrisCount, 115, 97, 24);
        graphics.drawString("Ｔ型塞", 6, 109, 20);
        graphics.drawString("" + tSpinCount, 115, 109, 24);
        graphics.setColor(16777215);
        graphics.drawString("游戏时间", 6, 84, 20);
        graphics.drawString(timeStr, 115, 84, 24);
        graphics.drawString("俄罗斯方块", 6, 96, 20);
        graphics.drawString("" + tetrisCount, 115, 96, 24);
        graphics.drawString("Ｔ型塞", 6, 108, 20);
        graphics.drawString("" + tSpinCount, 115, 108, 24);
        break;
      case 1: 
        drawDividers(graphics, 83, 39);
        graphics.setColor(3211470);
        graphics.drawString("游戏时间", 6, 85, 20);
        graphics.drawString(timeStr, 115, 85, 24);
        graphics.drawString("最大链", 6, 97, 20);
        graphics.drawString("" + (maxChainBest > 1 ? maxChainBest : 0), 115, 97, 24);
        graphics.drawString("最多行", 6, 109, 20);
        graphics.drawString("" + maxLinesBest, 115, 109, 24);
        graphics.setColor(16777215);
        graphics.drawString("游戏时间", 6, 84, 20);
        graphics.drawString(timeStr, 115, 84, 24);
        graphics.drawString("最大链", 6, 96, 20);
        graphics.drawString("" + (maxChainBest > 1 ? maxChainBest : 0), 115, 96, 24);
        graphics.drawString("最多行", 6, 108, 20);
        graphics.drawString("" + maxLinesBest, 115, 108, 24);
      }
      
      paintStep += 1;
    

    case 1: 
      if (newRecord) {
        graphics.setColor(1858558);
        graphics.fillRect(38, 64, 52, 18);
        if ((frameCounter & 0x8) == 0) {
          graphics.setColor(16777215);
          graphics.drawRect(39, 65, 49, 15);
          drawText(graphics, rankText, 46, 67);
        }
      }
      if (newChainRecord) {
        graphics.setColor(1858558);
        graphics.fillRect(68, 92, 40, 8);
        if ((frameCounter & 0x8) == 0) {
          drawNumber(graphics, 108, 92, maxChainBest, 8, true);
        }
      }
      if (newLinesRecord) {
        graphics.setColor(1858558);
        graphics.fillRect(68, 102, 40, 8);
        if ((frameCounter & 0x8) == 0) {
          drawNumber(graphics, 108, 102, maxLinesBest, 8, true);
        }
      }
    }
  }
  
  private void idleHook() {}
  
  /**
   * With sound off, any playing sound is stopped and released instead. Otherwise the shared Sound
   * is re-initialised with the given tone data, set to gain 50 and played the given number of
   * times; playback errors are ignored.
   */
  private void playSound(byte[] data, int loops)
  {
    if (!optionFlags[1]) {
      stopSound();
      return;
    }
    sound.init(data, 1);
    sound.setGain(50);
    try { sound.play(loops);
    } catch (Exception ex) {}
  }
  
  private void stopSound() {
    try {
      sound.stop();
      sound.release();
    } catch (Exception ex) {}
  }
  
  /**
   * Adds the game's time to the mode total, puts the game in scratch slot 3, then sorts slots 0..3
   * by descending score, swapping all four tables together. Any swap involving slot 3 marks a
   * ranking. From 300, 200, 100, a score of 250 first swaps into slot 1, pushing 200 to slot 3;
   * 200 then swaps into slot 2 and 100 drops out. Because the test is <=, a new equal score moves
   * above the older one.
   */
  private boolean recordResult(int mode)
  {
    boolean ranked = false;
    playTimeTable[mode] += board.getElapsedSeconds();
    scoreTable[mode][3] = board.getScore();
    linesTable[mode][3] = board.getLinesCleared();
    levelTable[mode][3] = board.getLevel();
    timeTable[mode][3] = board.getElapsedSeconds();
    for (int i = 0; i <= 2; i++)
      for (int j = i + 1; j <= 3; j++) {
        if (scoreTable[mode][i] <= scoreTable[mode][j]) {
          if (j == 3) {
            ranked = true;
          }
          int tmp = scoreTable[mode][i];
          scoreTable[mode][i] = scoreTable[mode][j];
          scoreTable[mode][j] = tmp;
          tmp = linesTable[mode][i];
          linesTable[mode][i] = linesTable[mode][j];
          linesTable[mode][j] = tmp;
          tmp = levelTable[mode][i];
          levelTable[mode][i] = levelTable[mode][j];
          levelTable[mode][j] = tmp;
          tmp = timeTable[mode][i];
          timeTable[mode][i] = timeTable[mode][j];
          timeTable[mode][j] = tmp;
        }
      }
    return ranked;
  }
  
  /**
   * Restores ghost, sound and vibration to on, flag 3 to off and layout 0; flags 4..7 keep their
   * values.
   */
  void resetOptions()
  {
    optionFlags[0] = true;
    optionFlags[1] = true;
    optionFlags[2] = true;
    optionFlags[3] = false;
    selectedSlot = 0;
  }
  
  void resetRecords()
  {
    optionFlags[0] = true;
    optionFlags[1] = true;
    optionFlags[2] = true;
    optionFlags[3] = false;
    selectedSlot = 0;
    for (int mode = 0; mode < 3; mode++) {
      for (int slot = 0; slot < 4; slot++) {
        scoreTable[mode][slot] = (300 - 100 * slot);
        linesTable[mode][slot] = 0;
        levelTable[mode][slot] = 1;
        timeTable[mode][slot] = 60;
      }
      playTimeTable[mode] = 0;
    }
    totalTSpins = (totalTetrises = 0);
    maxLines = (maxChain = 0);
    unusedTotal = 0;
  }
  
  /**
   * Starts from defaults, then overwrites them from record 1 if the store exists. Fields are read
   * in exactly the order saveRecords writes them; with 8 flags that is 8 + 4 + 3 × (16 × 4 + 4) +
   * 5 × 4 = 236 bytes. A short or unreadable record resets everything to defaults again instead of
   * keeping a half-read mix.
   */
  void loadRecords() {
    resetRecords();
    RecordStore store = null;
    try {
      // Opens without creating, so a first run returns here with the defaults.
      store = RecordStore.openRecordStore("Tetris2002", false);
    } catch (Exception ex) { return; }
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(
        store.getRecord(1));
      
      DataInputStream dis = new DataInputStream(bais);
      for (int i = 0; i < optionCount; i++) {
        optionFlags[i] = dis.readBoolean();
      }
      selectedSlot = dis.readInt();
      for (int mode = 0; mode < 3; mode++) {
        for (int slot = 0; slot < 4; slot++) {
          scoreTable[mode][slot] = dis.readInt();
          linesTable[mode][slot] = dis.readInt();
          levelTable[mode][slot] = dis.readInt();
          timeTable[mode][slot] = dis.readInt();
        }
        playTimeTable[mode] = dis.readInt();
      }
      totalTetrises = dis.readInt();
      totalTSpins = dis.readInt();
      maxChain = dis.readInt();
      maxLines = dis.readInt();
      unusedTotal = dis.readInt();
      store.closeRecordStore();
      dis.close();
      bais.close();
    } catch (Exception ex) {
      try { store.closeRecordStore(); } catch (Exception ex2) {}
      resetRecords();
    }
  }
  
  /**
   * Writes the layout that loadRecords reads into record 1, creating the store if needed. A full
   * store or any other failure just closes the store and drops this save.
   */
  void saveRecords()
  {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Tetris2002", true);
    } catch (Exception ex) { return; }
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      for (int i = 0; i < optionCount; i++) {
        dos.writeBoolean(optionFlags[i]);
      }
      dos.writeInt(selectedSlot);
      for (int mode = 0; mode < 3; mode++) {
        for (int slot = 0; slot < 4; slot++) {
          dos.writeInt(scoreTable[mode][slot]);
          dos.writeInt(linesTable[mode][slot]);
          dos.writeInt(levelTable[mode][slot]);
          dos.writeInt(timeTable[mode][slot]);
        }
        dos.writeInt(playTimeTable[mode]);
      }
      dos.writeInt(totalTetrises);
      dos.writeInt(totalTSpins);
      dos.writeInt(maxChain);
      dos.writeInt(maxLines);
      dos.writeInt(unusedTotal);
      dos.flush();
      byte[] data = baos.toByteArray();
      // A next ID of 1 means no record was ever added, so the first save adds record 1 and later
      // saves overwrite it.
      if (store.getNextRecordID() == 1) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
      dos.close();
      baos.close();
    } catch (RecordStoreFullException ex) {
      try { store.closeRecordStore(); } catch (Exception ex2) {}
    } catch (Exception ex) {
      try { store.closeRecordStore(); } catch (Exception ex2) {}
    }
  }
  
  /**
   * Step 0 puts the cursor on choice 0 and waits one tick. Choice 0 quits. Choice 1 or a back key
   * moves past step 1, and the default branch then asks the main loop to restore the saved screen.
   */
  protected void updateExitPrompt()
  {
    switch (stepIndex)
    {
    case 0: 
      menuIndex = 0;
      stepIndex += 1;
      break;
    case 1: 
      switch (pressedAction) {
      case 3: 
      case 16: 
        playSound(soundMove, 1);
        // Adding the choice count before taking the modulo keeps the index non-negative: from 0 it
        // wraps to 1.
        menuIndex = ((menuIndex - 1 + yesNoLabels.length) % yesNoLabels.length);
        repaintNeeded = true;
        break;
      case 9: 
      case 17: 
        playSound(soundMove, 1);
        menuIndex = ((menuIndex + 1) % yesNoLabels.length);
        repaintNeeded = true;
        break;
      case 2: 
      case 6: 
      case 13: 
      case 18: 
        if (menuIndex == 0)
          exitGame();
        else
          stepIndex += 1;
        break;
      case 4: 
      case 19: 
        stepIndex += 1;
      }
      
      break;
    default: 
      deferredAction = true;
      // The title plays its tune only at step 0, and is restored at step 1, so the tune is
      // replayed here.
      if (savedState == 20) {
        playSound(soundIntro, 1);
      }
      break;
    }
  }
  
  /**
   * paintStep 0 draws the whole panel; later frames let drawMenuPanel redraw only the blinking
   * cursor.
   */
  protected void drawExitPrompt(Graphics graphics)
  {
    switch (paintStep)
    {
    case 0: 
      drawMenuPanel(graphics, "关闭", 2, quitPrompt, yesNoLabels, menuIndex, paintStep);
      paintStep += 1;
      break;
    default: 
      drawMenuPanel(graphics, "关闭", 2, quitPrompt, yesNoLabels, menuIndex, paintStep);
    }
  }
  
  /**
   * Clears the screen, then fills the panel colour from yTop + 2 to the bottom, with a light line
   * at yTop and a dark line at yTop + 2.
   */
  protected void drawFrame(Graphics graphics, int yTop) {
    fillBackground(graphics, 16777215);
    graphics.setColor(1858558);
    graphics.fillRect(0, yTop + 2, 128, 128 - (yTop + 2));
    graphics.drawLine(0, yTop, 127, yTop);
    graphics.setColor(3539151);
    graphics.drawLine(0, yTop + 2, 127, yTop + 2);
  }
  
  /**
   * At paintStep 0, draws the frame, title, a block of prompt lines and a block of choices, each
   * framed by dividers. On every call it then works out the cursor row from the same offsets. If
   * lineHeight is 13, two prompt lines make a block 35 pixels tall from y 21, the choices start at
   * y 62 and 76, and choice 0's cursor square is drawn at y 65.
   */
  protected void drawMenuPanel(Graphics graphics, String title, int iconIndex, String[] promptLines, String[] choices, int menuIndex, int paintStep) {
    int lineHeight = graphics.getFont().getHeight() + 1;
    int rowSpacing = 14;
    int boxInset = 3;
    int boxX = 10;int cursorY = 21;
    switch (paintStep) {
    case 0: 
      drawFrame(graphics, 16);
      drawMenuTitle(graphics, title, iconIndex);
      if ((promptLines != null) && (promptLines.length > 0)) {
        drawDividers(graphics, cursorY, lineHeight * promptLines.length + lineHeight / 2 + 
          3);
        cursorY += 3;
        graphics.setColor(16777215);
        for (int i = 0; i < promptLines.length; i++) {
          graphics.drawString(promptLines[i], boxX, cursorY, 20);
          cursorY += lineHeight;
        }
        cursorY += lineHeight / 2;
        cursorY += 3;
      }
      if ((choices != null) && (choices.length > 0)) {
        drawDividers(graphics, cursorY, rowSpacing * choices.length + 2);
        cursorY += 3;
        for (int i = 0; i < choices.length; i++) {
          graphics.setColor(3539151);
          graphics.fillRect(boxX, cursorY + boxInset, 5, 5);
          graphics.setColor(16777215);
          drawOutlineText(graphics, choices[i], boxX + 14, cursorY, 1);
          cursorY += rowSpacing;
        }
      }
      cursorY = 21;
    }
    // The prompt block height is recomputed on every call, so the cursor lands on the same row as
    // the boxes drawn at step 0.
    if ((promptLines != null) && (promptLines.length > 0)) {
      cursorY = cursorY + lineHeight * promptLines.length + (lineHeight / 2 + 
        3);
      cursorY += 3;
    }
    int slotY = cursorY + (rowSpacing * menuIndex + 3);
    graphics.setColor((frameCounter & 0x8) == 0 ? 16711680 : 3539151);
    graphics.fillRect(boxX, slotY + boxInset, 5, 5);
  }
  
  /**
   * Draws a 6-pixel-wide bar at the right edge, with a white thumb marking pos out of total across
   * height pixels. With height 109, total 8 and pos 3, the thumb runs from 327 / 8 = 40 to 436 / 8
   * = 54. A total of 0 draws nothing.
   */
  void drawBar(Graphics graphics, int y, int height, int total, int pos)
  {
    if (total == 0) {
      return;
    }
    int posTop = height * Math.min(pos, Math.max(total - 1, 0)) / total;
    int posBot = height * Math.min(pos + 1, total) / total;
    int width = 6;
    int x = 128 - width;
    graphics.setColor(255);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(16777215);
    graphics.fillRect(x + 1, y + posTop, width - 2, posBot - posTop);
  }
}
