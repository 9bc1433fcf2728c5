/*
 * Runs with no score server, so opening the online board shows messages[86] as its note, and Back
 * returns to the main menu.
 */
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class NoServerTest {
  @Test
  public void anUnreachableServerShowsTheNoConnectionNoteWithBack() throws Exception {
    Game.start();
    Game.select(BoxItMidlet.mainMenu, 3);
    Game.waitFor(() -> BoxItMidlet.messages[86].equals(
        ((StringItem) BoxItMidlet.noteForm.get(0)).getText()), 5000, "the no-connection note");
    Game.command(BoxItMidlet.backCommand, BoxItMidlet.noteForm);
    Game.waitFor(() -> Game.current() == BoxItMidlet.mainMenu, 3000, "the main menu");
  }
}
