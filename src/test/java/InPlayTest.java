/*
 * Checks the in-play options (continue, restart, give up) and the level clock running out; each
 * test starts a new game from the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class InPlayTest {
  @BeforeClass
  public static void start() throws Exception {
    Game.start();
  }

  @Test
  public void optionsContinueRestartAndGiveUp() throws Exception {
    Game.newGame();
    Game.play("R");
    Game.options();
    Game.select(BoxItMidlet.optionsMenu, 0);
    Game.waitForPlay();
    // Continue keeps the worker where the move left it, one column right of its start at 1.
    assertEquals(2, Boxit.player.getCol());
    Game.options();
    Game.select(BoxItMidlet.optionsMenu, 1);
    Game.waitForPlay();
    assertEquals(1, Boxit.player.getCol());
    assertEquals(0, Boxit.player.getMoveCount());
    Game.giveUp(BoxItMidlet.mainMenu);
    assertEquals(0, Boxit.playerScore);
  }

  @Test
  public void timeUpEndsTheGame() throws Exception {
    Game.newGame();
    // No moves are made, so this waits out level one's clock.
    Game.waitFor(() -> Boxit.stepIndex == 2, 25000, "time up");
    assertEquals(0, Boxit.timeLeft);
    Game.waitFor(() -> BoxItMidlet.gamePhase == 5, 5000, "game over");
    Game.waitFor(() -> Game.current() == BoxItMidlet.mainMenu, 8000, "the main menu");
  }
}
