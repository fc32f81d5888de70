import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Runs the Tetris2002 MIDlet in MicroEmulator without a window and presses its keys. */
class Phone {
  /**
   * Key codes of the left and right soft keys.
   */
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;

  static Tetris2002 midlet;
  static TetrisScreen screen;

  /** Starts the MIDlet as the phone does; returns once it is running. */
  static void start() {
    // --usesystemclassloader loads the MIDlet with the test's classes, so the static fields read
    // here are the ones the game writes.
    Headless.main(new String[] {"--usesystemclassloader", "Tetris2002"});
    midlet = (Tetris2002) MIDletBridge.getCurrentMIDlet();
    screen = (TetrisScreen) get(midlet, "canvas");
  }

  /** Starts the MIDlet and skips the intro page to the title screen. */
  static void startToTitle() {
    start();
    await("intro page", () -> state() == 10);
    press('5');
    await("title screen", () -> state() == 20);
  }

  /** Picks the main menu's Marathon row (or, one row down, Chain) and waits for the first piece to fall. */
  static void startGame(boolean chain) {
    startToTitle();
    press('5');
    if (chain) {
      press(action(Canvas.DOWN));
    }
    press('5');
    await("a falling piece", () -> state() == 40 && phaseStep() == 10);
  }

  static int phaseStep() {
    return (Integer) get(screen, "phaseStep");
  }

  /** The phone's key code of a game action such as Canvas.UP. */
  static int action(int gameAction) {
    return screen.getKeyCode(gameAction);
  }

  /** Presses and releases a key, then gives the game loop time to read it. */
  static void press(int keyCode) {
    // Zero hold time gives a plain press; the sleep lets the loop act on it before the next check.
    hold(keyCode, 0);
    sleep(100);
  }

  /** Holds a key down for a while, as a thumb does, then releases it. */
  static void hold(int keyCode, long ms) {
    DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
    keys.keyPressed(keyCode);
    sleep(ms);
    keys.keyReleased(keyCode);
    // Without this pause, a quick next press could land before the release is read.
    sleep(100);
  }

  static int state() {
    return (Integer) get(TetrisScreen.class, "currentState");
  }

  static void await(String what, BooleanSupplier done) {
    // Polls every 20 ms for up to 15 s. fail throws, which ends the loop.
    long end = System.currentTimeMillis() + 15000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      sleep(20);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // Rethrown unchecked so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  /** Reads a field of an object, or a static field when given a class. */
  static Object get(Object owner, String name) {
    try {
      // A Class argument means a static field; otherwise an instance field of that object.
      Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
      Field field = null;
      // Walks up the superclasses, so a field declared in a parent class is found too. It rethrows
      // once no superclass is left.
      for (Class<?> c = type; field == null; c = c.getSuperclass()) {
        try {
          field = c.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
          if (c.getSuperclass() == null) {
            throw e;
          }
        }
      }
      field.setAccessible(true);
      // A static field is read with a null owner.
      return field.get(owner instanceof Class ? null : owner);
    } catch (ReflectiveOperationException e) {
      // A wrong field name fails the test rather than returning null.
      throw new AssertionError(e);
    }
  }
}
