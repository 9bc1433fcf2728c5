/*
 * Launches the game without waiting, then pauses and resumes it during the first splash. It checks
 * the main menu and its seven icons, and that Help, About and Settings each open and return with
 * Back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  @Test
  public void startShowsTheSplashesThenTheMainMenuWithItsFormsAndSettings() throws Exception {
    Game.launch(null);
    Game.waitFor(() -> BoxItMidlet.initialized, 3000, "the first splash");
    // a call during the splash pauses the game; once it resumes, the splashes go on to the menu
    Game.pauseAndResume();
    Game.waitForMainMenu();
    assertTrue("the Nokia canvas", BoxItMidlet.canvas instanceof k);
    assertEquals(7, BoxItMidlet.mainMenu.size());
    assertEquals("New game", BoxItMidlet.mainMenu.getString(0));
    for (int i = 0; i < 7; i++) {
      assertNotNull("icon " + i, BoxItMidlet.mainMenu.getImage(i));
    }
    // Items 4, 5 and 2 open help, about and settings. Game.command waits for each form to be shown
    // before pressing Back.
    Game.select(BoxItMidlet.mainMenu, 4);
    Game.command(BoxItMidlet.backCommand, BoxItMidlet.helpForm);
    Game.select(BoxItMidlet.mainMenu, 5);
    Game.command(BoxItMidlet.backCommand, BoxItMidlet.aboutForm);
    Game.select(BoxItMidlet.mainMenu, 2);
    Game.waitFor(() -> Game.current() == BoxItMidlet.settingsForm, 3000, "the settings");
    assertEquals(2, BoxItMidlet.settingsChoices.size());
    Game.command(BoxItMidlet.backCommand, BoxItMidlet.settingsForm);
    Game.waitFor(() -> Game.current() == BoxItMidlet.mainMenu, 3000, "the main menu");
  }
}
