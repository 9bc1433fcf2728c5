/*
 * Nokia FullCanvas screen picked when FullCanvas loads but DeviceControl does not. Light and
 * vibration calls do nothing; key presses and releases and painting go to the game held in a
 * static field.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class e extends FullCanvas implements GameScreen, CommandListener {
  static BoxItMidlet game = null;
  
  public int getScreenWidth() {
    return getWidth();
  }
  
  public int getScreenHeight() {
    return getHeight();
  }
  
  public void setGame(BoxItMidlet game) {
    e.game = game;
  }
  
  public void setLight(int num, int level) {}
  
  public void vibrate(int level, long duration) {}
  
  public void commandAction(Command cmd, Displayable show) {}
  
  /**
   * Presses go to keyDown, releases to handleKey.
   */
  public void keyPressed(int key) {
    game.keyDown(key);
  }
  
  public void keyReleased(int key) {
    game.handleKey(key);
  }
  
  public void paint(Graphics g) {
    game.paintScreen(g);
  }
}
