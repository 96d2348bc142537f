import static org.junit.Assert.assertEquals;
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

  static void endTurn(BattleScreen b) {
    Phone.soft(false);
    Phone.soft(false);
    for (int i = 0; i < 600 && !(b.reverse && b.state == BattleScreen.BUILD) && b.state != BattleScreen.OVER; i++) {
      Phone.frames(1);
    }
  }

  @Test
  public void aWalkerKilledByAShotComesBackWhileTheBarracksStands() {
    BattleScreen b = Phone.campaign(0, 0);
    assertTrue(b.place(0, 4, 5));
    assertTrue(b.place(0, 0, 1));
    assertTrue(b.place(0, 5, 8));
    Walker shot = b.walkers[0][1];
    shot.takeHit(shot.xFixed, shot.yFixed, 10, 200, true, null);
    assertEquals(0, shot.health);
    assertTrue(shot.hitByShot);
    // The other one is thrown off the map: it does not come back.
    Walker thrown = b.walkers[0][0];
    thrown.knockBack(false);
    Phone.frames(40);
    assertEquals(0, thrown.health);
    assertEquals(BattleScreen.BUILD, b.state);
    endTurn(b);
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
    for (int i = 0; i < 4; i++) {
      Phone.canvas.fillLastRow(b.blockTile);
    }
    assertEquals(4, b.leftUnits[0].type);
    // Level 1 of the first world raises it every 9 turns.
    b.turn = 8;
    endTurn(b);
    assertEquals(b.blockTile, Phone.canvas.getMapCell(0, 11));
    assertTrue(b.leftUnits[0].type < 0);
    Phone.frames(60);
    assertEquals(0, b.walkers[0][0].health);
    assertEquals(BattleScreen.OVER, b.state);
    Phone.frames(40);
    assertEquals(2, Phone.state());
  }
}
