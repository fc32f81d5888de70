import javax.microedition.lcdui.Graphics;

/**
 * Phone game renderer wrapper.
 *
 * <p>Adds:
 * <ul>
 *   <li>Viewport offset handling (similar spirit to SplashScreen).</li>
 *   <li>Game-screen clear outside the game canvas.</li>
 * </ul>
 */
public class GameRenderer extends SplashScreen {
  /**
   * Set to 1 once the viewport offsets have been captured on the first render.
   */
  private static int initialized;
  /**
   * Baseline in-game viewport offsets captured from graphics.
   */
  static int originX;
  static int originY;

  /**
   * Fills the whole physical screen black, whatever translation the caller had set. It then leaves
   * the translation at the baseline captured by the first render, not at the caller's previous
   * translation. The saved clip is put back last.
   */
  public static void clearScreen(Graphics g) {
    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();
    // translate is relative, so subtracting the current offsets returns to absolute 0,0.
    g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
    g.setClip(0, 0, ScreenInfo.screenWidth, ScreenInfo.screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, ScreenInfo.screenWidth, ScreenInfo.screenHeight);

    g.translate(originX, originY);
    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
  }

  /**
   * Render game-screen startup and logo/progress.
   *
   * @return 1 when something was drawn, otherwise 0.
   */
  public static int render(Graphics g, int progress, int total) {
    boolean drawn = false;
    if (ScreenInfo.screenWidth == 0) {
      ScreenInfo.detectScreen();
    }


    // First call: capture the in-game viewport offsets and force the logo to redraw.
    if (initialized == 0) {
      // Captured only once; clearScreen returns to these offsets.
      originX = g.getTranslateX();
      originY = g.getTranslateY();
      logoDrawn = false;
      initialized = 1;
    }

    setScreenSize(ScreenInfo.screenWidth, ScreenInfo.screenHeight);
    setProgress(progress, total);

    // The screen offset is used only when nothing is pending; a pending logo or progress redraw
    // works from absolute 0,0.
    if (logoDrawn && progressDrawn) {
      g.translate(ScreenInfo.offsetX - g.getTranslateX(), ScreenInfo.offsetY - g.getTranslateY());
    } else {
      g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
    }


    if (!logoDrawn) {
      drawLogo(g, w, h);
      logoDrawn = true;
      drawn = true;
    }
    if (!progressDrawn) {
      drawProgress(g);
      progressDrawn = true;
      drawn = true;
    }

    return drawn ? 1 : 0;
  }

  /**
   * Update "current_count/total_count" progress text state.
   */
  public static void setProgress(int current, int total) {
    // -1 for either argument leaves that value unchanged.
    if (total != -1) {
      progressMax = total;
    }
    // Passing the value already shown does not mark the progress text for redraw.
    if (current == -1 || progressValue == current) {
      return;
    }
    progressValue = current;
    progressDrawn = false;
  }

  /**
   * Draw game-screen logo by forcing full-screen clip.
   */
  static void drawLogo(Graphics g, int centerX, int centerY) {
    // The caller's clip may cover only part of the screen, which would cut off the logo.
    g.setClip(0, 0, ScreenInfo.screenWidth, ScreenInfo.screenHeight);
    SplashScreen.drawLogo(g, centerX, centerY);
  }
}
