import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void introThenLanguageThenMainMenu() throws Exception {
    Phone.start();
    Phone.toMainMenu(1);
    assertEquals(2, Phone.state());
    assertEquals("Feldzug", Phone.items()[0]);
  }
}
