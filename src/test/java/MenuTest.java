/*
 * Checks the main menu and the screens it opens. Each language choice shows its own campaign
 * label, and every menu item opens its own state, with the right soft key coming back to state 2.
 * It also checks the about text, scrolling a page to its end and the image drawn there, and that
 * the menu returns after a pause. Finally, the two key codes open every level and then unlock the
 * pickers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    Phone.frames(1);
    assertEquals(6, Phone.state());
    Phone.toMainMenu(0);
  }

  @Test
  public void eachLanguageShowsItsOwnTexts() {
    // Languages run from the last to the first, so the run ends back on language 0, which later
    // cases expect.
    String[] campaign = {"Campaign", "Feldzug", "Campagne", "Campaña", "Campagna"};
    for (int p = 4; p >= 0; p--) {
      Phone.choose(2);
      Phone.choose(0);
      assertEquals(28, Phone.state());
      Phone.choose(p);
      assertEquals(3, Phone.state());
      Phone.soft(false);
      assertEquals(2, Phone.state());
      assertEquals(campaign[p], Phone.items()[0]);
    }
  }

  @Test
  public void mainMenuOpensEachScreenAndBackReturns() {
    // Main menu item i opens states[i]; for example, item 3 opens help, state 9.
    int[] states = {10, 18, 3, 9, 4, 29, 30};
    for (int i = 0; i < states.length; i++) {
      Phone.choose(i);
      assertEquals(states[i], Phone.state());
      Phone.soft(false);
      assertEquals(2, Phone.state());
    }
  }

  @Test
  public void aboutShowsTheJarsVersion() {
    Phone.choose(4);
    assertTrue(Phone.items()[1].endsWith(" 1.0.0"));
    Phone.soft(false);
  }

  @Test
  public void pageTwentyNineScrollsToItsEnd() {
    Phone.choose(5);
    assertEquals(Phone.text(112).split("\n")[0], Phone.items()[0]);
    Phone.key(Canvas.KEY_NUM8);
    // One press of key 8 takes the scroll offset to the last full page: the item count minus the
    // visible count.
    int visible = ((Integer) Phone.get(Phone.canvas, WormsFortsCanvas.class, "visibleCount")).intValue();
    assertEquals(Integer.valueOf(Phone.items().length - visible), Phone.get(Phone.canvas, WormsFortsCanvas.class, "scrollOffset"));
    // At its end the page draws urlImage.png, blank white, centred above the bottom edge.
    int[] screen = Phone.screen();
    int w = Phone.canvas.width;
    for (int x = w / 2 - 50; x < w / 2 + 50; x++) {
      // The alpha byte is masked off, so each of the 100 pixels 20 rows above the bottom must be
      // pure white.
      assertEquals(0xFFFFFF, screen[(Phone.canvas.height - 20) * w + x] & 0xFFFFFF);
    }
    Phone.soft(false);
    assertEquals(2, Phone.state());
  }

  @Test
  public void pausedMenuComesBackOnResume() {
    // Three frames while hidden and one after showing again bring back the main menu, which still
    // answers choose.
    Phone.canvas.hideNotify();
    Phone.frames(3);
    Phone.canvas.showNotify();
    Phone.frames(1);
    assertEquals(2, Phone.state());
    Phone.choose(3);
    assertEquals(9, Phone.state());
    Phone.soft(false);
  }

  @Test
  public void keyCodesOpenEveryLevelAndUnlockThePickers() {
    int[][] codes = Phone.canvas.cheatCodes;
    // The first code sets every world's progress to 5 but does not unlock. Only the second code
    // sets cheatUnlocked.
    for (int i = 0; i < codes[0].length; i++) {
      Phone.key(codes[0][i]);
    }
    for (int w = 0; w < 4; w++) {
      assertEquals(5, Phone.canvas.levelProgress[w]);
    }
    assertFalse(Phone.canvas.cheatUnlocked);
    for (int i = 0; i < codes[1].length; i++) {
      Phone.key(codes[1][i]);
    }
    assertTrue(Phone.canvas.cheatUnlocked);
  }
}
