import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
  @BeforeClass
  public static void start() throws Exception {
    Game.start();
  }

  @Test
  public void a_newGameSolvesLevelOneShowsTheResultAndGoesOnToLevelTwo() throws Exception {
    Game.newGame();
    assertEquals(1, Boxit.level);
    // the worker starts at (1,1) of a 7x4 map, the crate at (3,1) and the target at (5,1)
    Game.play("RRR");
    assertEquals(4, Boxit.player.getCol());
    assertEquals(1, Boxit.player.getRow());
    Game.waitFor(() -> Boxit.stepIndex == 3, 3000, "solved");
    assertEquals(1, Boxit.crates[0].getPlaced());
    // a solution within bestMoves scores level*100 + 2*time left + 400
    assertEquals(100 + 2 * Boxit.timeLeft + 400, Boxit.playerScore);
    Game.waitFor(() -> Boxit.gamePhase == 4, 5000, "the result");
    // every row of the result is drawn, the last one being the total of the three bonuses
    for (int row = 0; row < 4; row++) {
      assertTrue("result row " + row, Game.textPixels(row) > 0);
    }
    Game.waitFor(() -> Boxit.gamePhase == 2 && Boxit.level == 2, 8000, "level two's intro");
    assertEquals(2, Boxit.maxLevels);
    Game.waitForPlay();
  }

  @Test
  public void b_fireUndoesTheLastMovePullingBackItsCrate() throws Exception {
    // level two: the worker at (1,1), crates at (2,2) and (3,2)
    Game.play("RD");
    assertTrue(Boxit.crates[0].isAtCell(2, 3));
    Game.play("F");
    assertEquals(2, Boxit.player.getCol());
    assertEquals(1, Boxit.player.getRow());
    assertTrue(Boxit.crates[0].isAtCell(2, 2));
    Game.play("F");
    assertEquals(1, Boxit.player.getCol());
  }

  @Test
  public void c_wallsAndASecondCrateStopAPush() throws Exception {
    Game.play("D");
    Game.refused('L');
    Game.refused('R');
    assertTrue(Boxit.crates[0].isAtCell(2, 2));
    assertTrue(Boxit.crates[1].isAtCell(3, 2));
    Game.play("URD");
    Game.refused('D');
    assertTrue(Boxit.crates[0].isAtCell(2, 3));
  }
}
