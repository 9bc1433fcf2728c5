/*
 * Runs the game against a local ScoreServer, started first so the JAD's GServer-URL is answered.
 * The tests run in name order and share the server's board: a sees it empty, b submits one score,
 * c reads it back, and d sends an empty name that the server refuses.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineScoresTest {
  @BeforeClass
  public static void start() throws Exception {
    ScoreServer.start("boxit.jad");
    Game.start();
  }

  static String text(javax.microedition.lcdui.Form form) {
    return ((StringItem) form.get(0)).getText();
  }

  /** Scores on level one, gives up on level two and answers yes to submitting the score. */
  static void gameOverWithAScore(String name) throws Exception {
    Game.newGame();
    Game.play("RRR");
    Game.waitFor(() -> Boxit.level == 2, 10000, "level two");
    Game.waitForPlay();
    // With a score to submit, giving up ends on confirmList instead of the main menu; item 0
    // answers yes, which brings up the name box.
    Game.giveUp(BoxItMidlet.confirmList);
    Game.select(BoxItMidlet.confirmList, 0);
    BoxItMidlet.nameBox.setString(name);
    Game.command(BoxItMidlet.okCommand, BoxItMidlet.nameBox);
  }

  @Test
  public void a_anEmptyOnlineBoardShowsItsNote() throws Exception {
    Game.select(BoxItMidlet.mainMenu, 3);
    Game.waitFor(() -> BoxItMidlet.messages[90].equals(text(BoxItMidlet.noteForm)), 5000,
        "the empty board note");
    Game.command(BoxItMidlet.backCommand, BoxItMidlet.noteForm);
    Game.waitFor(() -> Game.current() == BoxItMidlet.mainMenu, 3000, "the main menu");
  }

  @Test
  public void b_aSubmittedScoreGetsItsPlaceFromTheServer() throws Exception {
    gameOverWithAScore("Amy");
    // The server returns the first score's place as 0, and the note shows it counted from one:
    // messages[82] followed by 1.
    Game.waitFor(() -> (BoxItMidlet.messages[82] + 1).equals(text(BoxItMidlet.resultForm)),
        5000, "the place");
    Game.waitFor(() -> Game.current() == BoxItMidlet.mainMenu, 5000, "the main menu");
  }

  @Test
  public void c_theOnlineBoardShowsTheSubmittedScores() throws Exception {
    // playerScore still holds the score submitted in b, which the board must list as its only
    // entry.
    int score = Boxit.playerScore;
    Game.select(BoxItMidlet.mainMenu, 3);
    Game.waitFor(() -> BoxItMidlet.state == 3 && Game.current() == BoxItMidlet.canvas, 5000,
        "the score board");
    assertEquals(1, BoxItMidlet.scoreCount);
    assertEquals("Amy", BoxItMidlet.playerNames[0]);
    assertEquals(score, BoxItMidlet.playerScores[0]);
    Game.press(Game.key('F'));
    Game.release(Game.key('F'));
    Game.waitFor(() -> Game.current() == BoxItMidlet.mainMenu, 3000, "the main menu");
  }

  @Test
  public void d_aRefusedSubmitShowsTheServersReasonAndRetry() throws Exception {
    gameOverWithAScore("");
    // The reason is the server's refusal of an empty name, placed between messages[87] and
    // messages[88].
    String refused = BoxItMidlet.messages[87] + "a name is needed\n" + BoxItMidlet.messages[88];
    Game.waitFor(() -> refused.equals(text(BoxItMidlet.resultForm)), 5000, "the refusal");
    // No declines a retry and goes back to the main menu.
    Game.command(BoxItMidlet.noCommand, BoxItMidlet.resultForm);
    Game.waitFor(() -> Game.current() == BoxItMidlet.mainMenu, 3000, "the main menu");
  }
}
