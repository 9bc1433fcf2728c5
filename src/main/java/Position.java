/**
 * Holds a grid coordinate pair and tests it for exact equality with another pair.
 */
public class Position {
  int posX = 0;
  
  int posY = 0;
  
  public void setPosition(int posX, int posY) {
    this.posX = posX;
    this.posY = posY;
  }
  
  public boolean isAt(int posX, int posY) {
    if (this.posX == posX && this.posY == posY)
      return true; 
    return false;
  }
}
