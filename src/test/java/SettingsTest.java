/*
 * Starts from a stored settings record (hard mode on, online scores off, three levels unlocked).
 * It checks that the settings form shows those values, that Back writes the changed choices back
 * as a single record, and that the level list offers exactly the unlocked levels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
  @BeforeClass
  public static void start() throws Exception {
    // kept from an earlier start: hard mode on, online scores off, three levels unlocked
    Game.start(Game.settings(true, false, 3));
  }

  @Test
  public void settingsAreReadAtStartAndKeptOnLeavingTheForm() throws Exception {
    Game.select(BoxItMidlet.mainMenu, 2);
    Game.waitFor(() -> Game.current() == BoxItMidlet.settingsForm, 3000, "the settings");
    assertTrue(BoxItMidlet.settingsChoices.isSelected(0));
    assertFalse(BoxItMidlet.settingsChoices.isSelected(1));
    // Swaps both choices: hard mode off, online scores on.
    BoxItMidlet.settingsChoices.setSelectedFlags(new boolean[] {false, true});
    Game.command(BoxItMidlet.backCommand, BoxItMidlet.settingsForm);
    RecordStore store = RecordStore.openRecordStore("set", false);
    // Exactly one record must remain, so saving replaces the stored record instead of adding a
    // second one.
    assertEquals(1, store.getNumRecords());
    assertArrayEquals(Game.settings(false, true, 3), store.getRecord(1));
    store.closeRecordStore();
  }

  @Test
  public void chooseLevelListsTheUnlockedLevelsAndStartsTheChosenOne() throws Exception {
    Game.select(BoxItMidlet.mainMenu, 1);
    Game.waitFor(() -> Game.current() == BoxItMidlet.levelMenu, 3000, "the level list");
    assertEquals(3, BoxItMidlet.levelMenu.size());
    // Index 2 of the zero-based list starts level three.
    Game.select(BoxItMidlet.levelMenu, 2);
    Game.waitForPlay();
    assertEquals(3, Boxit.level);
    Game.giveUp(BoxItMidlet.mainMenu);
    // solving level one again keeps the three levels unlocked
    Game.select(BoxItMidlet.mainMenu, 1);
    Game.select(BoxItMidlet.levelMenu, 0);
    Game.waitForPlay();
    Game.play("RRR");
    Game.waitFor(() -> Boxit.stepIndex == 3, 3000, "level one solved");
    // maxLevels stays 3 rather than dropping to the 2 that solving level one unlocks.
    assertEquals(3, BoxItMidlet.maxLevels);
    Game.waitFor(() -> Boxit.level == 2, 10000, "level two");
    Game.waitForPlay();
    Game.giveUp(BoxItMidlet.mainMenu);
  }
}
