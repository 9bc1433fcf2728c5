/*
 * Solves level one twice, first with the default settings and then with hard mode on. It expects
 * the startVibra line in the captured output only after the second run.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VibrationTest {
  static boolean vibrated() {
    return Game.output.toString().contains("DeviceControl.startVibra(100, 30)");
  }

  @Test
  public void pushingACrateVibratesTheDeviceInHardModeOnly() throws Exception {
    Game.start();
    Game.newGame();
    Game.play("RRR");
    assertFalse(vibrated());
    Game.waitFor(() -> Boxit.level == 2, 10000, "level two");
    Game.waitForPlay();
    Game.giveUp(BoxItMidlet.confirmList);
    // Item 1 declines submitting the score.
    Game.select(BoxItMidlet.confirmList, 1);
    Game.select(BoxItMidlet.mainMenu, 2);
    // Choice 0 is hard mode.
    BoxItMidlet.settingsChoices.setSelectedIndex(0, true);
    Game.command(BoxItMidlet.backCommand, BoxItMidlet.settingsForm);
    Game.newGame();
    Game.play("RRR");
    assertTrue(vibrated());
  }
}
