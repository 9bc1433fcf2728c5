/**
 * Screen operations the game calls, implemented by each device canvas.
 */
public interface GameScreen {
  void setGame(BoxItMidlet paramBoxItMidlet);
  
  void setLight(int paramInt1, int paramInt2);
  
  void vibrate(int paramInt, long paramLong);
  
  int getScreenWidth();
  
  int getScreenHeight();
}
