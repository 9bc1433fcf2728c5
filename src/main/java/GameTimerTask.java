/*
 * Timer task that, when fired, asks the game to show the screen index fixed at construction.
 */
import java.util.TimerTask;

public class GameTimerTask extends TimerTask {
  BoxItMidlet game;
  
  int index;
  
  public GameTimerTask(BoxItMidlet game, int index) {
    this.game = game;
    this.index = index;
  }
  
  public void run() {
    this.game.showScreen(this.index);
  }
}
