/*
 * Opens the quit screen from main menu item 6. Its right soft key, labelled text 7, goes back to
 * the main menu. Its left, labelled text 6, moves to state 5 and ends the MIDlet, after which
 * MicroEmulator holds no context for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class QuitTest {
  @Test
  public void noGoesBackAndYesEndsTheMidlet() throws Exception {
    Phone.start();
    Phone.toMainMenu(0);
    Phone.choose(6);
    assertEquals(Phone.text(7), Phone.softLabel(false));
    Phone.soft(false);
    assertEquals(2, Phone.state());
    Phone.choose(6);
    assertEquals(Phone.text(6), Phone.softLabel(true));
    // The left command is handed on directly, as soft(true) would.
    Phone.canvas.commandAction((javax.microedition.lcdui.Command) Phone.get(Phone.canvas, GameScreen.class, "cmdLeft"), Phone.canvas);
    Phone.frames(2);
    assertEquals(5, Phone.state());
    assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
  }
}
