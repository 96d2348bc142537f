/*
 * Plays one campaign level through the emulated phone and checks how the battle opens: it starts
 * in BUILD with the left side to move, both unit arrays are the same length and begin empty, and
 * every walker stands on ground in its own half of the map. It then scrolls the camera with keys 3
 * and 1, and pauses by hiding the canvas. The left soft key resumes play, and the right soft key
 * quits to the main menu, where the canvas no longer holds tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    Phone.toMainMenu(0);
  }

  @Test
  public void campaignLevelStartsScrollsPausesAndQuits() throws Exception {
    BattleScreen b = Phone.campaign(0, 0);
    assertEquals(7, Phone.state());
    assertEquals(BattleScreen.BUILD, b.state);
    assertTrue(b.leftTurn);
    assertEquals(b.solidTile, Phone.canvas.getMapCell(0, Phone.canvas.mapRows - 1));
    assertEquals(b.leftUnits.length, b.rightUnits.length);
    assertTrue(b.leftUnits[0].type < 0 && b.rightUnits[0].type < 0);
    for (int s = 0; s < 2; s++) {
      for (int i = 0; i < BattleScreen.WALKERS; i++) {
        Walker w = b.walkers[s][i];
        // groundHit probed at half the sprite's height is non-zero, so each walker starts resting
        // on ground.
        assertTrue(b.groundHit(w.x, w.y, w.sprite.frameHeight >> 1) != 0);
        assertEquals(s == 1, w.x > Phone.canvas.mapWidth / 2);
      }
    }
    assertEquals(Phone.text(18), Phone.softLabel(true));

    int camX = b.camX;
    // Holding key 3 for four frames moves the camera right, and holding key 1 for two frames moves
    // it back left.
    Phone.hold(Canvas.KEY_NUM3, 4);
    assertTrue(b.camX > camX);
    camX = b.camX;
    Phone.hold(Canvas.KEY_NUM1, 2);
    assertTrue(b.camX < camX);

    Phone.canvas.hideNotify();
    Phone.frames(1);
    assertEquals(BattleScreen.PAUSED, b.state);
    Phone.canvas.showNotify();
    Phone.frames(1);
    assertEquals(Phone.text(89), Phone.softLabel(true));
    Phone.soft(true);
    assertEquals(BattleScreen.BUILD, b.state);

    Phone.canvas.hideNotify();
    // A second pause, and this time the right soft key leaves the battle for the main menu, state
    // 2.
    Phone.canvas.showNotify();
    Phone.frames(1);
    Phone.soft(false);
    assertEquals(2, Phone.state());
    assertNull(Phone.canvas.tiles);
  }
}
