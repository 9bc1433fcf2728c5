/**
 * Contract each device canvas fills: binding the game, light, vibration and screen-size queries.
 */
public interface GameScreen {
  void setGame(BoxItMidlet game);
  
  void setLight(int num, int level);
  
  void vibrate(int level, long duration);
  
  int getScreenWidth();
  
  int getScreenHeight();
}
