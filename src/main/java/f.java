/*
 * Plain MIDP canvas used when no vendor probe succeeds. It forwards key presses and releases and
 * painting to the game and does nothing for light and vibration requests.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class f extends Canvas implements GameScreen, CommandListener {
  BoxItMidlet game;
  
  public void setGame(BoxItMidlet game) {
    this.game = game;
  }
  
  public int getScreenWidth() {
    return getWidth();
  }
  
  public int getScreenHeight() {
    return getHeight();
  }
  
  public void commandAction(Command cmd, Displayable show) {}
  
  public void setLight(int num, int level) {}
  
  public void vibrate(int level, long duration) {}
  
  /**
   * Presses go to keyDown, releases to handleKey.
   */
  public void keyPressed(int key) {
    this.game.keyDown(key);
  }
  
  public void keyReleased(int key) {
    this.game.handleKey(key);
  }
  
  public void paint(Graphics g) {
    this.game.paintScreen(g);
  }
}
