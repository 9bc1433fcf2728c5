/*
 * Checks level scoring by move count, the 500-point cost of a restart with its floor at zero, and
 * that only a score strictly above a local table entry beats it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreRulesTest {
  @BeforeClass
  public static void start() throws Exception {
    Game.start();
  }

  @Test
  public void levelScoresByMovesAndRestartCostsFiveHundredNeverBelowZero() throws Exception {
    Game.newGame();
    // nine moves on level one, more than its goodMoves of 7: 50 for the moves
    Game.play("DUDUDURRR");
    Game.waitFor(() -> Boxit.stepIndex == 3, 3000, "level one solved");
    // For example, timeLeft 40 gives 100 + 80 + 50 = 230.
    int first = 100 + 2 * Boxit.timeLeft + 50;
    assertEquals(first, Boxit.playerScore);
    // twelve moves on level two, above bestMoves 10 and within goodMoves 15: 180
    Game.waitFor(() -> Boxit.level == 2, 10000, "level two");
    Game.waitForPlay();
    Game.play("RLRDLDRURURD");
    Game.waitFor(() -> Boxit.stepIndex == 3, 3000, "level two solved");
    int second = first + 200 + 2 * Boxit.timeLeft + 180;
    assertEquals(second, Boxit.playerScore);
    Game.waitFor(() -> Boxit.level == 3, 10000, "level three");
    Game.waitForPlay();
    Game.options();
    Game.select(BoxItMidlet.optionsMenu, 1);
    Game.waitForPlay();
    assertEquals(3, Boxit.level);
    // Restarting level three takes 500 from the score carried into it.
    assertEquals(second - 500, Boxit.playerScore);
    Game.options();
    Game.select(BoxItMidlet.optionsMenu, 1);
    Game.waitForPlay();
    // The score is floored at zero: with second at 690 the first restart leaves 190, and the
    // second gives 0 rather than -310.
    assertEquals(0, Boxit.playerScore);
  }

  @Test
  public void aTieDoesNotBeatATableEntry() throws Exception {
    // the lowest default entry of the local table holds 3000
    Boxit.playerScore = 3000;
    assertFalse(((Boxit) BoxItMidlet.instance).hasBeatenScore());
    Boxit.playerScore = 3001;
    assertTrue(((Boxit) BoxItMidlet.instance).hasBeatenScore());
    // The defaults 16500 down to 3000 in steps of 1500 fill ten slots, so 3001 lands in the last
    // one, index 9.
    assertEquals(9, BoxItMidlet.selectedSlot);
  }
}
