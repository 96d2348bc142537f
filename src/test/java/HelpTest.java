/*
 * Walks the help menu, state 9, under every page base. The unit and weapon pages must show each
 * name text at its place beside the icons. The rule pages must quote the first digit of
 * BattleScreen.ruleValue, with the five unit headings at the indices that helpLinkIndices gives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    Phone.toMainMenu(0);
    Phone.choose(3);
  }

  static void page(int item, int state) {
    Phone.choose(item);
    Phone.frames(1);
    assertEquals(state, Phone.state());
  }

  static void back() {
    Phone.soft(false);
    assertEquals(9, Phone.state());
  }

  @Test
  public void buildingAndWeaponIconsMeetTheirNamesInEveryLanguage() {
    // Each page base puts the first name at its own index, and the four names follow four items
    // apart. For example, base 1 uses 34, 38, 42 and 46.
    int[] firstIndex = {30, 34, 30, 32, 28};
    for (int p = 0; p < 5; p++) {
      Phone.canvas.setPageBase(p);
      page(1, 23);
      for (int t = 0; t < 4; t++) {
        assertEquals(Phone.text(50 + t), Phone.items()[firstIndex[p] + 4 * t]);
      }
      back();
      page(3, 25);
      assertEquals(Phone.text(46), Phone.items()[7]);
      assertEquals(Phone.text(33), Phone.items()[11]);
      assertEquals(Phone.text(49), Phone.items()[7 + 4 * 15]);
      back();
    }
  }

  @Test
  public void rulePagesQuoteTheRuleValueAndUnitHeadingsGetTheirIcons() {
    // Only the first digit of the rule value is searched for in the joined page text.
    String digit = ("" + (int) BattleScreen.ruleValue).substring(0, 1);
    page(0, 22);
    assertTrue(String.join("\n", Phone.items()).contains(digit));
    back();
    page(2, 24);
    assertTrue(String.join("\n", Phone.items()).contains(digit));
    // helpLinkIndices is read by reflection because it is a private field of the canvas.
    int[] links = (int[]) Phone.get(Phone.canvas, WormsFortsCanvas.class, "helpLinkIndices");
    int[] headings = {54, 57, 55, 56, 58};
    for (int k = 0; k < 5; k++) {
      assertEquals(Phone.text(headings[k]), Phone.items()[links[k]]);
    }
    back();
    page(4, 26);
    back();
  }
}
