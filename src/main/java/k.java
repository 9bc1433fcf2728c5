/*
 * Nokia FullCanvas screen with DeviceControl backlight and vibration. Each device call is wrapped
 * so any exception it throws is swallowed, and vibration runs only in hard mode.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class k extends FullCanvas implements GameScreen, CommandListener {
  static BoxItMidlet game = null;
  
  public int getScreenWidth() {
    return getWidth();
  }
  
  public int getScreenHeight() {
    return getHeight();
  }
  
  public void setGame(BoxItMidlet game) {
    k.game = game;
  }
  
  public void setLight(int num, int level) {
    try {
      // num and level are passed through unchanged to DeviceControl.
      DeviceControl.setLights(num, level);
    } catch (Exception ex) {}
  }
  
  public void vibrate(int level, long duration) {
    try {
      // level and duration go straight to startVibra, but only when hardMode is set.
      if (BoxItMidlet.hardMode)
        DeviceControl.startVibra(level, duration); 
    } catch (Exception ex) {}
  }
  
  public void commandAction(Command cmd, Displayable show) {}
  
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
