/*
 * Checks the build rules through BattleScreen.place and the picker grid. The headquarters, value
 * 4, must come first, and later units must lie within range and off other units. A building put
 * under walkers lifts them, and once the headquarters is lost only the wall block, value 9, stays
 * open. Another case plays the keys and reads the screen to show that a refused spot is framed
 * red. The last shows that with cheatUnlocked the picker never runs out of a value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class BuildTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    Phone.toMainMenu(0);
  }

  static boolean open(SelectionGrid grid, int value) {
    return grid.canSelect((char) value, false);
  }

  @Test
  public void headquartersFirstThenUnitsInRangeAndNotOnTopOfOthers() {
    BattleScreen b = Phone.campaign(0, 0);
    SelectionGrid picker = b.buildGrids[0];
    assertTrue(open(picker, 4));
    assertTrue(open(picker, 9));
    assertFalse(open(picker, 0));
    assertFalse(open(picker, 8));
    // The headquarters value is open but column 30 is refused, so the column alone decides this
    // refusal.
    assertFalse(b.place(0, 4, 30));

    // The picker's cursor starts on the headquarters; it is placed four columns on.
    Phone.key(Canvas.KEY_NUM5);
    assertEquals(BattleScreen.PLACE, b.state);
    Phone.key(Canvas.KEY_NUM6);
    Phone.key(Canvas.KEY_NUM6);
    Phone.key(Canvas.KEY_NUM6);
    Phone.key(Canvas.KEY_NUM5);
    assertEquals(BattleScreen.MOVE, b.state);
    Unit hq = b.leftUnits[0];
    assertEquals(4, hq.type);
    // Column 4 times the 16-pixel tile gives posX 64, and the sprite's bottom rests on the top of
    // row 11, which is 176 pixels down.
    assertEquals(64, hq.posX);
    assertEquals(11 * 16, hq.posY + hq.sprite.frameHeight);
    assertTrue(b.leftBuiltHeadquarters);

    // enableCellGroup refreshes which values are open: with the headquarters built, every value
    // from 0 to 8 opens except 4.
    picker.enableCellGroup(0);
    for (int v = 0; v <= 8; v++) {
      assertEquals(v != 4, open(picker, v));
    }
    // For the stone tower, columns 3 and 12 are refused and column 6 is accepted, which marks both
    // sides of the allowed band around the headquarters at column 4.
    assertFalse(b.place(0, 0, 3));
    assertFalse(b.place(0, 0, 12));
    assertTrue(b.place(0, 0, 6));
    b.weaponGrids[0].enableCellGroup(0);
    assertTrue(open(b.weaponGrids[0], 15));
    // Two decrements leave weapon 15 with nothing, so canSelect refuses it.
    b.weaponGrids[0].decrementCellCount(15);
    b.weaponGrids[0].decrementCellCount(15);
    assertFalse(open(b.weaponGrids[0], 15));
    assertTrue(b.place(0, 0, 8));
    // After towers at columns 6 and 8, value 0 is closed, so the picker allowed two of them.
    picker.enableCellGroup(0);
    assertFalse(open(picker, 0));

    // A building put up under both walkers lifts them onto its top.
    assertTrue(b.place(0, 1, 1));
    // groundType 1 is the value just placed under both walkers.
    for (int i = 0; i < BattleScreen.WALKERS; i++) {
      assertTrue(b.walkers[0][i].grounded);
      assertEquals(1, b.walkers[0][i].groundType);
    }

    // Without a standing headquarters only the wall block is left.
    b.leftUnits[0] = new Unit();
    picker.enableCellGroup(0);
    for (int v = 0; v <= 8; v++) {
      assertFalse(open(picker, v));
    }
    assertTrue(open(picker, 9));
    // Sixteen rows less one less four gives row 11, and the wall placed at column 10 lands one row
    // above it, at row 10.
    int row = 16 - 1 - 4;
    assertTrue(b.place(0, 9, 10));
    assertEquals(BattleScreen.WALL, Phone.canvas.getMapCell(10, row - 1));

    // suspend, one frame and the right soft key leave the battle, so the next case starts from the
    // main menu again.
    b.suspend();
    Phone.frames(1);
    Phone.soft(false);
  }

  static int frameColour(BattleScreen b) {
    // Reads the pixel in the middle row at the left edge of the placement column on screen, which
    // is placeCol times 16 minus camX. The alpha byte is masked off, so 0xFF0000 means the frame
    // is red there.
    return Phone.screen()[(Phone.canvas.height >> 1) * Phone.canvas.width + b.placeCol * 16 - b.camX] & 0xFFFFFF;
  }

  @Test
  public void noWallTrapsAWalkerAndARefusedSpotIsFramedRed() {
    BattleScreen b = Phone.campaign(0, 0);
    // The headquarters at column 5, and the turn ends.
    Phone.key(Canvas.KEY_NUM5);
    for (int i = 0; i < 4; i++) {
      Phone.key(Canvas.KEY_NUM6);
    }
    Phone.key(Canvas.KEY_NUM5);
    // endTurn plays the CPU's turn until the player is back in BUILD.
    Phone.endTurn(b);

    // The cursor stands on the wall block: refused in the acting walker's own cell.
    Walker w = b.walkers[0][b.current[0]];
    Phone.key(Canvas.KEY_NUM5);
    assertEquals(9, b.value);
    // The placement cursor opens in the acting walker's own column, w.x / 16.
    assertEquals(w.x / 16, b.placeCol);
    assertEquals(0xFF0000, frameColour(b));
    Phone.key(Canvas.KEY_NUM5);
    // A refused spot leaves the state at PLACE, so the player can move the cursor and try again.
    assertEquals(BattleScreen.PLACE, b.state);

    // A stone tower over the left half of the headquarters: framed red, and refused.
    Phone.soft(false);
    // Keys 8 and then 4 move the picker cursor to the stone tower, value 0.
    Phone.key(Canvas.KEY_NUM8);
    Phone.key(Canvas.KEY_NUM4);
    Phone.key(Canvas.KEY_NUM5);
    assertEquals(0, b.value);
    Phone.key(Canvas.KEY_NUM6);
    Phone.key(Canvas.KEY_NUM6);
    assertEquals(0xFF0000, frameColour(b));
    Phone.key(Canvas.KEY_NUM5);
    assertEquals(BattleScreen.PLACE, b.state);

    // The wall block beside the walker is laid.
    Phone.soft(false);
    // Key 2 brings the picker back to the wall block, and one step right leaves the walker's cell.
    Phone.key(Canvas.KEY_NUM2);
    Phone.key(Canvas.KEY_NUM5);
    Phone.key(Canvas.KEY_NUM6);
    Phone.key(Canvas.KEY_NUM5);
    assertEquals(BattleScreen.MOVE, b.state);
    assertEquals(BattleScreen.WALL, Phone.canvas.getMapCell(w.x / 16 + 1, w.y / 16));

    // A jump, and the turn still ends while the walker is in the air.
    Phone.key(Canvas.KEY_NUM5);
    // Key 5 in MOVE makes the walker jump, so it is active. The right soft key still ends the turn
    // and goes into SETTLE.
    assertTrue(w.active);
    Phone.soft(false);
    assertEquals(BattleScreen.SETTLE, b.state);
    b.suspend();
    Phone.frames(1);
    Phone.soft(false);
  }

  @Test
  public void unlockedPickersCountNothing() {
    Phone.canvas.cheatUnlocked = true;
    BattleScreen b = Phone.campaign(0, 0);
    assertTrue(open(b.buildGrids[0], 0));
    assertTrue(b.place(0, 0, 2));
    assertTrue(b.place(0, 0, 4));
    assertTrue(b.place(0, 0, 6));
    assertTrue(open(b.buildGrids[0], 0));
    // The flag is cleared before leaving so that later cases see the normal counts.
    Phone.canvas.cheatUnlocked = false;
    b.suspend();
    Phone.frames(1);
    Phone.soft(false);
  }
}
