/*
 * Covers walkers coming back and the rising water. A walker killed by its own shot comes back at
 * full health when the turn ends while the barracks, value 5, stands. One thrown off the map stays
 * dead. Water filled in below, followed by ending turn 8, raises the water. This removes the
 * headquarters, sinks the walkers, ends the battle and returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class WaterTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    Phone.toMainMenu(0);
  }

  @Test
  public void aWalkerKilledByAShotComesBackWhileTheBarracksStands() {
    BattleScreen b = Phone.campaign(0, 0);
    assertTrue(b.place(0, 4, 5));
    assertTrue(b.place(0, 0, 1));
    assertTrue(b.place(0, 5, 8));
    // The second walker is thrown off the map: it died without a shot.
    Walker thrown = b.walkers[0][1];
    thrown.knockBack(false);
    // Forty frames let the thrown walker leave the map and lose all its health.
    Phone.frames(40);
    assertEquals(0, thrown.health);
    // The first fires straight up from the tower, and its shot falls back and kills it.
    Walker shot = b.walkers[0][0];
    shot.health = 10;
    Phone.soft(false);
    Phone.fire(b, 0, Canvas.KEY_NUM2, 16, 1);
    assertEquals(0, shot.health);
    assertTrue(shot.hitByShot);
    assertFalse(thrown.hitByShot);
    Phone.endTurn(b);
    // Back at full health and on the ground after the turn, because hitByShot was set for it.
    assertEquals(100, shot.health);
    assertTrue(shot.grounded);
    assertEquals(0, thrown.health);
    b.suspend();
    Phone.frames(1);
    Phone.soft(false);
  }

  @Test
  public void theRisingWaterSinksUnitsAndWalkers() {
    BattleScreen b = Phone.campaign(0, 0);
    assertTrue(b.place(0, 4, 5));
    // Four fillLastRow calls with the water tile before the rise.
    for (int i = 0; i < 4; i++) {
      Phone.canvas.fillLastRow(b.waterTile);
    }
    assertEquals(4, b.leftUnits[0].type);
    // Level 1 of the first world raises it every 9 turns.
    b.turn = 8;
    Phone.endTurn(b);
    assertEquals(b.waterTile, Phone.canvas.getMapCell(0, 11));
    assertTrue(b.leftUnits[0].type < 0);
    // Sixty frames for the walkers to sink, and forty more for the end of the battle to lead back
    // to state 2.
    Phone.frames(60);
    assertEquals(0, b.walkers[0][0].health);
    assertEquals(BattleScreen.OVER, b.state);
    Phone.frames(40);
    assertEquals(2, Phone.state());
  }
}
