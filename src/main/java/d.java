/*
 * Full-screen MIDP 2 canvas with no light or vibration control that forwards keys and painting to
 * the game. It also pushes each size change into BoxItMidlet's static screen size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class d extends Canvas implements GameScreen, CommandListener {
  BoxItMidlet game;
  
  int cachedWidth;
  
  int cachedHeight;
  
  public void setGame(BoxItMidlet game) {
    this.game = game;
    // -1 marks that sizeChanged has not yet reported a size.
    this.cachedHeight = -1;
    this.cachedWidth = -1;
    setFullScreenMode(true);
  }
  
  /**
   * Platform callback; writes the new size straight into BoxItMidlet.screenWidth and screenHeight.
   */
  protected void sizeChanged(int w, int h) {
    this.cachedWidth = w;
    BoxItMidlet.screenWidth = w;
    this.cachedHeight = h;
    BoxItMidlet.screenHeight = h;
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
