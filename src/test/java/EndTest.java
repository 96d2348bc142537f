import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class EndTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    Phone.toMainMenu(0);
  }

  /** Every walker of the side dies where none can come back. */
  static void beat(BattleScreen b, int side) {
    for (int i = 0; i < BattleScreen.WALKERS; i++) {
      b.walkers[side][i].health = 0;
    }
    b.emitEvent('\u0001');
    assertTrue(b.stopped);
    assertEquals(BattleScreen.OVER, b.state);
    Phone.frames(32);
  }

  /** The follow-up screens set their continue key a few frames on. */
  static void next() {
    Phone.frames(13);
    Phone.soft(true);
    Phone.frames(2);
  }

  @Test
  public void theCpuBuildsNearItsWalkersAndFires() {
    Phone.canvas.levelProgress[0] = 1;
    BattleScreen b = Phone.campaign(0, 0);
    Phone.canvas.random = new Random(3);
    boolean fired = false;
    for (int i = 0; i < 4000 && !fired && b.state != BattleScreen.OVER; i++) {
      if (b.leftTurn && (b.state == BattleScreen.BUILD || b.state == BattleScreen.MOVE)) {
        Phone.soft(false);
      } else {
        Phone.frames(1);
      }
      fired = !b.leftTurn && b.state == BattleScreen.FLIGHT;
    }
    assertTrue(fired);
    assertEquals(4, b.rightUnits[0].type);
    assertTrue(b.rightUnits[0].posX >= Phone.canvas.mapWidth / 2);
    beat(b, 1);
    assertEquals(15, Phone.state());
    next();
    Phone.frames(1);
    assertEquals(7, Phone.state());
    assertEquals(2, Phone.canvas.levelProgress[0]);
    beat(Phone.battle(), 0);
    assertEquals(2, Phone.state());
  }

  @Test
  public void aMonumentStandingItsTurnsWinsAndTheLastLevelCompletesTheWorld() {
    for (int w = 0; w < 4; w++) {
      Phone.canvas.levelProgress[w] = 5;
    }
    BattleScreen b = Phone.campaign(0, 4);
    assertTrue(b.place(0, 4, 5));
    assertTrue(b.place(0, 8, 8));
    Phone.canvas.random = new Random(3);
    // It has stood one of the player's turns less than the rule asks: not won yet.
    for (int t = 1; t < BattleScreen.ruleValue; t++) {
      Phone.endTurn(b);
      assertTrue(b.leftTurn && b.state == BattleScreen.BUILD);
    }
    Phone.endTurn(b);
    assertEquals(BattleScreen.OVER, b.state);
    assertEquals(13, b.result);
    Phone.frames(32);
    assertEquals(16, Phone.state());
    assertEquals(Phone.text(74), Phone.items()[Phone.items().length - 1]);
    next();
    Phone.frames(1);
    assertEquals(7, Phone.state());
    assertEquals(1, BattleScreen.variant);
    beat(Phone.battle(), 0);
  }

  @Test
  public void aMatchOfThreeRoundsShowsTheScoreAndTheWinner() {
    Phone.choose(1);
    Phone.choose(1);
    Phone.choose(0);
    Phone.frames(3);
    for (int round = 1; round <= 2; round++) {
      assertEquals(8, Phone.state());
      beat(Phone.battle(), round == 1 ? 0 : 1);
      assertEquals(19, Phone.state());
      assertEquals("1/3".replace('1', (char) ('0' + round)), Phone.items()[1]);
      next();
      Phone.frames(3);
    }
    assertEquals(8, Phone.state());
    beat(Phone.battle(), 1);
    next();
    assertEquals(20, Phone.state());
    assertTrue(Phone.items()[0].indexOf(Phone.text(59)) >= 0);
    next();
    assertEquals(2, Phone.state());
    assertFalse(Phone.canvas.cheatUnlocked);
  }
}

