/*
 * Fires shots from a built-up position and checks what they do. A shot straight up falls back on
 * its firer and uses up its weapon. A burst cuts the ground, and a tower brought down takes two
 * shots from each of its weapons. A walker lifted during the CPU's turn lands back on its own
 * tower, and the firing effect is queued only while sfxEnabled is on. Each case begins in fort and
 * leaves through quit, so the next case finds the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FireTest {
  BattleScreen b;
  Walker firer;
  Unit tower;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    Phone.toMainMenu(0);
  }

  /** Headquarters and a stone tower (type 0) under both of the player's walkers; the build is done. */
  @Before
  public void fort() {
    b = Phone.campaign(0, 0);
    assertTrue(b.place(0, 4, 5));
    assertTrue(b.place(0, 0, 1));
    tower = b.leftUnits[1];
    firer = b.walkers[0][0];
    Phone.soft(false);
    assertEquals(BattleScreen.MOVE, b.state);
  }

  void quit() {
    b.suspend();
    Phone.frames(1);
    Phone.soft(false);
  }

  static boolean queued(int track) {
    for (int i = 0; i < Phone.canvas.musicQueueLen; i++) {
      // Queue entries hold the track number less 88, so track 90 is entry 2.
      if (Phone.canvas.musicQueue[i] == track - 88) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void aShotThatFallsBackHitsItsFirer() {
    // Weapon 0 is aimed with key 2 for 16 frames and loaded for one frame. It goes up and comes
    // down on the firer, leaving the tower untouched.
    Phone.fire(b, 0, Canvas.KEY_NUM2, 16, 1);
    assertTrue(b.hitFlag);
    assertTrue(firer.health < 100);
    assertTrue(tower.health == 100);
    SelectionGrid weapons = b.weaponGrids[0];
    weapons.enableCellGroup(0);
    weapons.decrementCellCount(0);
    assertFalse(weapons.canSelect((char) 0, false));
    quit();
  }

  @Test
  public void aBurstCutsTheGroundAndAFallenBuildingTakesItsShots() {
    // At 21 health the burst below is enough to bring the tower down.
    tower.health = 21;
    Phone.fire(b, 2, Canvas.KEY_NUM8, 26, 3);
    // The burst turns row 11 under column 4 into sky, while row 12 stays ground.
    assertEquals(BattleScreen.SKY, Phone.canvas.getMapCell(4, 11));
    assertEquals(BattleScreen.GROUND, Phone.canvas.getMapCell(4, 12));
    assertTrue(b.leftUnits[1].type < 0);
    // Its weapons lose two shots each, and the one with a shot left stops at 0, not unlimited.
    SelectionGrid weapons = b.weaponGrids[0];
    weapons.enableCellGroup(0);
    // Weapon 15 can't be picked, yet it still counts as available: its count stopped at zero
    // instead of turning unlimited.
    assertFalse(weapons.canSelect((char) 15, false));
    assertTrue(weapons.hasAvailableValue((char) 15));
    Phone.frames(30);
    for (int i = 0; i < BattleScreen.WALKERS; i++) {
      Walker w = b.walkers[0][i];
      assertFalse(w.grounded || w.active);
      assertTrue(w.health <= 0 || b.groundHit(w.x, w.y, w.sprite.frameHeight >> 1) != 0);
    }
    quit();
  }

  @Test
  public void aWalkerKnockedUpInTheOtherSidesTurnLandsOnItsOwnTower() {
    Phone.soft(false);
    // Allows at most 20 frames for the turn to pass to the CPU.
    for (int i = 0; i < 20 && b.leftTurn; i++) {
      Phone.frames(1);
    }
    assertFalse(b.leftTurn);
    // The edge of a burst beside it, as a shot of the CPU's gives, lifts it a little.
    firer.takeHit(firer.xFixed + (17 << 8), firer.yFixed, 12, 0, true, null);
    assertTrue(firer.active);
    Phone.frames(6);
    assertTrue(firer.grounded);
    assertEquals(0, firer.groundType);
    quit();
  }

  @Test
  public void effectTracksFollowTheSetting() {
    // Two presses of 5 open the weapons and take the first one, and holding 5 for two frames loads
    // the shot.
    Phone.key(Canvas.KEY_NUM5);
    Phone.key(Canvas.KEY_NUM5);
    Phone.hold(Canvas.KEY_NUM5, 2);
    Phone.frames(1);
    assertTrue(queued(90));
    Phone.frames(200);
    quit();
    Phone.canvas.sfxEnabled = false;
    // fort builds a new battle with effects off. After the same shot, FLIGHT shows it was fired,
    // yet track 90 is not queued.
    fort();
    Phone.key(Canvas.KEY_NUM5);
    Phone.key(Canvas.KEY_NUM5);
    Phone.hold(Canvas.KEY_NUM5, 2);
    Phone.frames(1);
    assertEquals(BattleScreen.FLIGHT, b.state);
    assertFalse(queued(90));
    Phone.canvas.sfxEnabled = true;
    quit();
  }
}
