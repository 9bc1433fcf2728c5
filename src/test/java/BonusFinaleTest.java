/*
 * Plays levels 17 to 20 on a save that unlocks all twenty levels. It checks the bonus screen after
 * level nineteen, the finale after level twenty and the local high-score entry that follows.
 * NAME_ASCENDING order is needed because each test begins where the one before it stopped: same
 * score, level and screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusFinaleTest {
  @BeforeClass
  public static void start() throws Exception {
    // all twenty levels unlocked by earlier games, the local score table in use
    Game.start(Game.settings(false, false, 20));
  }

  /**
   * Waits for the level to load and play to begin, plays the moves, then waits for stepIndex 3,
   * which these tests take as the level being solved.
   */
  static void solve(int level, String moves) throws Exception {
    Game.waitFor(() -> Boxit.level == level, 15000, "level " + level);
    Game.waitForPlay();
    Game.play(moves);
    Game.waitFor(() -> Boxit.stepIndex == 3, 3000, "level " + level + " solved");
  }

  @Test
  public void a_aScoreAboveSixThousandEarnsTheBonusScreen() throws Exception {
    Game.select(BoxItMidlet.mainMenu, 1);
    // The list is zero-based, so index 16 starts level seventeen.
    Game.select(BoxItMidlet.levelMenu, 16);
    solve(17, "LLDLURRRRRDRU");
    solve(18, "DLLLUURDURUDRRDDLLLUULUURR");
    // The score is still under 6000 here, so the bonus screen can only come from crossing it on
    // level nineteen.
    assertTrue(Boxit.playerScore < 6000);
    solve(19, "LLRRRRUULLLLDLDDRDRRRRURUU");
    int score = Boxit.playerScore;
    assertTrue(score > 6000 && score < 10000);
    Game.waitFor(() -> BoxItMidlet.gamePhase == 7, 8000, "the bonus screen");
    assertEquals(1, Boxit.bonusStage);
    Game.waitFor(() -> BoxItMidlet.gamePhase == 2, 8000, "level twenty's intro");
    // The 1250 bonus is added between the bonus screen and level twenty's intro; for example, 6200
    // becomes 7450.
    assertEquals(score + 1250, Boxit.playerScore);
  }

  @Test
  public void b_solvingTheLastLevelShowsTheFinalePages() throws Exception {
    int score = Boxit.playerScore;
    solve(20, "LLUURULDDLDDURRRRRUULURDDRDD");
    // The level score is 2000 for level twenty, plus twice timeLeft, plus 400 for solving within
    // bestMoves; with timeLeft 30 that is score + 2460, and the finale adds 5000 more.
    int withLevel = score + 2000 + 2 * Boxit.timeLeft + 400;
    Game.waitFor(() -> BoxItMidlet.gamePhase == 6, 8000, "the finale");
    assertEquals(withLevel + 5000, Boxit.playerScore);
    Game.waitFor(() -> Boxit.phaseIndex == 3, 20000, "the last finale page");
  }

  @Test
  public void c_aBeatenLocalScoreIsEnteredKeptAndShownOnTheBoard() throws Exception {
    int score = Boxit.playerScore;
    Game.waitFor(() -> Game.current() == BoxItMidlet.nameBox, 10000, "the name box");
    // the defaults run 16500, 15000, ... 3000
    assertTrue(score > 15000 && score <= 16500);
    BoxItMidlet.nameBox.setString("Amy");
    Game.command(BoxItMidlet.okCommand, BoxItMidlet.nameBox);
    Game.waitFor(() -> BoxItMidlet.state == 3 && Game.current() == BoxItMidlet.canvas, 3000,
        "the score board");
    // Record 1 holds the table as int score and UTF name pairs; skipping the first pair expects
    // the new score in second place, just under the 16500 default.
    RecordStore store = RecordStore.openRecordStore("hs", false);
    DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    data.readInt();
    data.readUTF();
    assertEquals(score, data.readInt());
    assertEquals("Amy", data.readUTF());
    // FIRE leaves the score board for the main menu.
    Game.press(Game.key('F'));
    Game.release(Game.key('F'));
    Game.waitFor(() -> Game.current() == BoxItMidlet.mainMenu, 3000, "the main menu");
  }
}
