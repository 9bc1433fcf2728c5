/*
 * Canvas for devices with the Siemens game API: backlight turned on for any positive level and off
 * otherwise, vibration only in hard mode. Key presses, key releases and painting are forwarded to
 * the game.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class b extends Canvas implements GameScreen, CommandListener {
  /**
   * Static, so every instance forwards to the same game.
   */
  static BoxItMidlet game = null;
  
  public void setGame(BoxItMidlet game) {
    b.game = game;
  }
  
  public int getScreenWidth() {
    return getWidth();
  }
  
  public int getScreenHeight() {
    return getHeight();
  }
  
  public void setLight(int num, int level) {
    if (level > 0) {
      Light.setLightOn();
    } else {
      Light.setLightOff();
    } 
  }
  
  public void vibrate(int level, long duration) {
    // level is ignored; duration is cast to int for the vibrator call.
    if (BoxItMidlet.hardMode)
      Vibrator.triggerVibrator((int)duration); 
  }
  
  public void keyPressed(int key) {
    game.keyDown(key);
  }
  
  public void keyReleased(int key) {
    game.handleKey(key);
  }
  
  public void commandAction(Command cmd, Displayable show) {}
  
  public void paint(Graphics g) {
    game.paintScreen(g);
  }
}
