/*
 * Switches both sound options off, saves, and restarts the canvas on the same in-memory record
 * store, then checks that the sound settings and level progress come back. The reset choice, state
 * 27, asks first. Its right soft key returns to settings with nothing changed, and confirming with
 * the left restores sounds, effects and progress 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
  @Test
  public void choicesAreThereAgainAfterARestartAndDefaultsAskFirst() throws Exception {
    Phone.start();
    Phone.toMainMenu(0);
    // Settings items 1 and 2 switch music and effects, and each label then ends with text 12.
    Phone.choose(2);
    Phone.choose(1);
    Phone.choose(2);
    assertEquals(Phone.text(8) + " " + Phone.text(12), Phone.items()[1]);
    assertEquals(Phone.text(85) + " " + Phone.text(12), Phone.items()[2]);
    Phone.canvas.levelProgress[2] = 4;
    // saveState writes to the record store, which the restarted canvas reads back.
    Phone.canvas.saveState();

    Phone.restart();
    Phone.toMainMenu(0);
    assertFalse(Phone.canvas.sounds);
    assertFalse(Phone.canvas.sfxEnabled);
    assertEquals(4, Phone.canvas.levelProgress[2]);

    Phone.choose(2);
    Phone.choose(3);
    assertEquals(27, Phone.state());
    Phone.soft(false);
    assertEquals(3, Phone.state());
    assertFalse(Phone.canvas.sfxEnabled);
    Phone.choose(3);
    Phone.soft(true);
    assertEquals(3, Phone.state());
    assertTrue(Phone.canvas.sounds);
    assertTrue(Phone.canvas.sfxEnabled);
    // Confirming the reset brings world 2's progress back from 4 to 1.
    assertEquals(1, Phone.canvas.levelProgress[2]);
  }
}
