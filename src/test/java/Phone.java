/*
 * A harness that boots the game once, keeps the canvas in a static field shared by every test
 * class, and drives it one frame at a time. key, hold, soft and choose put input between frames,
 * and each ends with frames so its effect is drawn. Private fields such as screenState, items and
 * the soft-key commands are read by reflection through get. The higher helpers chain these calls:
 * toMainMenu must run before choose on the main menu, and campaign then hands back the
 * BattleScreen.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, in this JVM and without a window, as the host does: CMIDlet
 * makes its canvas current. The canvas's own frame thread is stopped: a test asks for each frame
 * as that thread does, and gives the keys between frames.
 */
final class Phone {
  static CMIDlet midlet;
  static WormsFortsCanvas canvas;

  static WormsFortsCanvas start() throws Exception {
    // Only the first call boots the game. Later test classes reuse the running canvas, so its
    // state carries over between them.
    if (canvas == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "target/wormsforts.jad", "CMIDlet"});
      midlet = (CMIDlet) MIDletBridge.getCurrentMIDlet();
      // The canvas appears asynchronously, so this waits up to 100 × 50 ms, five seconds in all.
      for (int i = 0; i < 100 && canvas == null; i++) {
        Thread.sleep(50);
        canvas = (WormsFortsCanvas) Display.getDisplay(midlet).getCurrent();
      }
      // With the frame thread stopped, the game changes only through frames. A 300 ms pause
      // follows before any test frame.
      canvas.stopThread();
      Thread.sleep(300);
    }
    return canvas;
  }

  /** A new canvas on the same record store: the game as it starts again. */
  static WormsFortsCanvas restart() throws Exception {
    // The static field now points at the new canvas, so every helper drives the restarted game.
    canvas = new WormsFortsCanvas(midlet);
    Display.getDisplay(midlet).setCurrent(canvas);
    Thread.sleep(300);
    return canvas;
  }

  static void frames(int n) {
    for (int i = 0; i < n; i++) {
      // serviceRepaints blocks until the pending paint has run, so each pass is one full game
      // frame.
      canvas.repaint();
      canvas.serviceRepaints();
    }
  }

  /** A phone key pressed for one frame. */
  static void key(int keyCode) {
    // The release comes after a frame, so the game sees the key down for exactly one frame. The
    // extra frame lets it react to the release.
    canvas.keyPressed(keyCode);
    frames(1);
    canvas.keyReleased(keyCode);
    frames(1);
  }

  /** A phone key held for n frames. */
  static void hold(int keyCode, int n) {
    canvas.keyPressed(keyCode);
    frames(n);
    canvas.keyReleased(keyCode);
    frames(1);
  }

  /** The left or right soft key, as the host hands on the command it shows. */
  static void soft(boolean left) {
    // The command is read from GameScreen's field and handed to commandAction as the host would,
    // then two frames let it take effect.
    Command c = (Command) get(canvas, GameScreen.class, left ? "cmdLeft" : "cmdRight");
    canvas.commandAction(c, canvas);
    frames(2);
  }

  static String softLabel(boolean left) {
    Command c = (Command) get(canvas, GameScreen.class, left ? "cmdLeft" : "cmdRight");
    // Returns null when that soft key shows no command.
    return c == null ? null : c.getLabel();
  }

  /** Picks menu item index in the current menu with the arrow keys and the select key. */
  static void choose(int index) {
    // Steps up with key 2 or down with key 8, at most 40 presses. For example, going from item 0
    // to item 3 takes three presses of 8.
    for (int i = 0; i < 40 && selected() != index; i++) {
      key(selected() > index ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8);
    }
    // If 40 presses don't reach the index, the menu has no such item, and failing here is clearer
    // than selecting the wrong one.
    if (selected() != index) {
      throw new IllegalStateException("menu item " + index + " is not there");
    }
    soft(true);
  }

  private static int selected() {
    return ((Integer) get(canvas, WormsFortsCanvas.class, "selectedIndex")).intValue();
  }

  static int state() {
    return ((Integer) get(canvas, WormsFortsCanvas.class, "screenState")).intValue();
  }

  static String[] items() {
    return (String[]) get(canvas, WormsFortsCanvas.class, "items");
  }

  /** Runs the intro and picks a language: the main menu then shows. */
  static void toMainMenu(int language) {
    // 112 frames carry the intro through to the language menu.
    frames(112);
    choose(language);
    frames(1);
  }

  static BattleScreen battle() {
    return (BattleScreen) get(canvas, WormsFortsCanvas.class, "battle");
  }

  /** From the main menu: campaign, world, level; the battle's first frame is drawn. */
  static BattleScreen campaign(int world, int level) {
    choose(0);
    choose(world);
    choose(level);
    frames(2);
    return battle();
  }

  /** Ends the player's turn with the soft keys and plays on to its next turn or the end. */
  static void endTurn(BattleScreen b) {
    soft(false);
    soft(false);
    // Stops after at most 600 frames, or sooner once the player is back in BUILD or the battle is
    // OVER.
    for (int i = 0; i < 600 && !(b.leftTurn && b.state == BattleScreen.BUILD) && b.state != BattleScreen.OVER; i++) {
      frames(1);
    }
  }

  /** Draws the next frame into an image, as the host draws it on the screen; its pixels row by row. */
  static int[] screen() {
    Image image = Image.createImage(canvas.width, canvas.height);
    // paint is called directly on an offscreen image, so the pixels are those of the frame drawn
    // now.
    canvas.paint(image.getGraphics());
    int[] rgb = new int[canvas.width * canvas.height];
    image.getRGB(rgb, 0, canvas.width, 0, 0, canvas.width, canvas.height);
    return rgb;
  }

  /** Opens the weapons of the tower, moves down the picker, aims and loads the shot. */
  static void fire(BattleScreen b, int down, int aimKey, int aimFrames, int powerFrames) {
    // Key 5 in MOVE opens WEAPON, each key 8 moves down one weapon, and key 5 again enters AIM.
    key(Canvas.KEY_NUM5);
    Assert.assertEquals(BattleScreen.WEAPON, b.state);
    for (int i = 0; i < down; i++) {
      key(Canvas.KEY_NUM8);
    }
    key(Canvas.KEY_NUM5);
    Assert.assertEquals(BattleScreen.AIM, b.state);
    hold(aimKey, aimFrames);
    hold(Canvas.KEY_NUM5, powerFrames);
    frames(1);
    Assert.assertEquals(BattleScreen.FLIGHT, b.state);
    // Gives the shot at most 400 frames to leave FLIGHT.
    for (int i = 0; i < 400 && b.state == BattleScreen.FLIGHT; i++) {
      frames(1);
    }
  }

  static String text(int part) {
    // The part number plus one is shifted into bits 13 and up and ORed with 0x103F. For example,
    // part 18 gives (19 << 13) | 0x103F = 0x2703F.
    return canvas.loadString(((part + 1) << 13) | 0x103F);
  }

  static Object get(Object o, Class c, String name) {
    try {
      // getDeclaredField looks only in class c itself, so the declaring class must be passed, as
      // GameScreen is for the soft keys.
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (Exception e) {
      // Any reflection failure is rethrown unchecked, so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }
}
