import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the game as a player does, in MicroEmulator's headless runner: commands on its screens,
 * key presses and releases on its canvas. The game's state is static: one start per JVM.
 */
class Game {
  /** Everything the game and the device stand-ins print, kept for the tests to read. */
  static final ByteArrayOutputStream output = new ByteArrayOutputStream();

  static void start() throws Exception {
    start(null);
  }

  /**
   * Starts Boxit; a settings record, when given, is stored before the game reads it at the end
   * of the first splash screen, as a record kept from an earlier start.
   */
  static void start(byte[] settings) throws Exception {
    launch(settings);
    waitForMainMenu();
  }

  /** Waits for the splash screens to end on the main menu. */
  static void waitForMainMenu() throws Exception {
    waitFor(() -> BoxItMidlet.mainMenu != null && current() == BoxItMidlet.mainMenu, 10000,
        "the main menu");
  }

  /** Starts Boxit without waiting for the splash screens to end. */
  static void launch(byte[] settings) throws Exception {
    System.setOut(new PrintStream(new TeeStream(System.out, output), true));
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
        "--propertiesjad", "boxit.jad", "Boxit"});
    if (settings != null) {
      RecordStore store = RecordStore.openRecordStore("set", true);
      store.addRecord(settings, 0, settings.length);
      store.closeRecordStore();
    }
  }

  /** Pauses the game as an incoming call does, and resumes it two seconds later. */
  static void pauseAndResume() throws Exception {
    MIDletAccess access = MIDletBridge.getMIDletAccess(BoxItMidlet.instance);
    access.pauseApp();
    Thread.sleep(2000);
    access.startApp();
  }

  /**
   * Paints the game's screen into an image, on the thread that runs the game, and counts the
   * pixels of text (the font sheet's colour) in the given row of its list, the first row being 0.
   */
  static int textPixels(int row) throws Exception {
    int[] count = {-1};
    Display.getDisplay(BoxItMidlet.instance).callSerially(() -> {
      int width = BoxItMidlet.screenWidth;
      Image image = Image.createImage(width, BoxItMidlet.screenHeight);
      BoxItMidlet.instance.paintScreen(image.getGraphics());
      int[] rgb = new int[width * Boxit.lineSpacing];
      int y = Boxit.itemY1 + row * Boxit.rowStep;
      image.getRGB(rgb, 0, width, 0, y, width, Boxit.lineSpacing);
      int n = 0;
      for (int pixel : rgb) {
        if ((pixel & 0xffffff) == 0xe6e6e6) {
          n++;
        }
      }
      count[0] = n;
    });
    waitFor(() -> count[0] >= 0, 3000, "a paint");
    return count[0];
  }

  /** A settings record as the game writes it: flags, maxLevels, player id. */
  static byte[] settings(boolean hardMode, boolean onlineScores, int maxLevels) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(out);
    data.writeByte(2 | (hardMode ? 4 : 0) | (onlineScores ? 8 : 0));
    data.writeByte(maxLevels);
    data.writeUTF("0");
    return out.toByteArray();
  }

  static Displayable current() {
    return Display.getDisplay(BoxItMidlet.instance).getCurrent();
  }

  static void waitFor(BooleanSupplier condition, long millis, String what) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  static void command(Command command, Displayable screen) throws Exception {
    waitFor(() -> current() == screen, 10000, "the screen of " + command.getLabel());
    BoxItMidlet.instance.commandAction(command, screen);
  }

  static void select(List list, int index) throws Exception {
    waitFor(() -> current() == list, 10000, "the list " + list.getTitle());
    list.setSelectedIndex(index, true);
    BoxItMidlet.instance.commandAction(List.SELECT_COMMAND, list);
  }

  static void newGame() throws Exception {
    select(BoxItMidlet.mainMenu, 0);
    waitForPlay();
  }

  static void waitForPlay() throws Exception {
    waitFor(() -> BoxItMidlet.gamePhase == 3 && Boxit.stepIndex == 1, 15000, "play");
  }

  static void press(int code) {
    ((k) BoxItMidlet.canvas).keyPressed(code);
  }

  static void release(int code) {
    ((k) BoxItMidlet.canvas).keyReleased(code);
  }

  static int key(char move) {
    int action = new int[] {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE}
        ["UDLRF".indexOf(move)];
    return BoxItMidlet.canvas.getKeyCode(action);
  }

  /** Plays moves (U, D, L, R, F for undo), each held until the worker starts it. */
  static void play(String moves) throws Exception {
    for (char move : moves.toCharArray()) {
      int before = MoveController.moveCount;
      press(key(move));
      waitFor(() -> MoveController.moveCount > before, 3000, "move " + move);
      release(key(move));
      waitFor(() -> !MoveController.busy, 3000, "the end of move " + move);
    }
  }

  /** Holds a move that must be refused, and checks that nothing moved. */
  static void refused(char move) throws Exception {
    int before = MoveController.moveCount;
    int col = Boxit.player.getCol();
    int row = Boxit.player.getRow();
    press(key(move));
    Thread.sleep(400);
    release(key(move));
    assertEquals("moves after a refused " + move, before, MoveController.moveCount);
    assertEquals(col, Boxit.player.getCol());
    assertEquals(row, Boxit.player.getRow());
  }

  /** Opens the in-play options with '*'. */
  static void options() throws Exception {
    press('*');
    release('*');
    waitFor(() -> current() == BoxItMidlet.optionsMenu, 3000, "the options");
  }

  /** Gives up the level in play and waits for the game-over screen to end on the given screen. */
  static void giveUp(Displayable after) throws Exception {
    options();
    select(BoxItMidlet.optionsMenu, 2);
    waitFor(() -> current() == after, 15000, "the screen after game over");
  }

  static class TeeStream extends java.io.OutputStream {
    final java.io.OutputStream first;
    final java.io.OutputStream second;

    TeeStream(java.io.OutputStream first, java.io.OutputStream second) {
      this.first = first;
      this.second = second;
    }

    @Override
    public synchronized void write(int b) throws java.io.IOException {
      first.write(b);
      second.write(b);
    }
  }
}
