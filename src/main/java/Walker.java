/**
 * A crate on the grid: startMove jumps its cell one step and sets a full-cell pixel offset the
 * other way, update slides that offset back to zero by speed pixels per call, and draw renders it
 * at cell plus offset. While moving, further startMove calls are ignored, and each update calls
 * vibrate on BoxItMidlet.screen. The placed value picks the tile drawn.
 */
public class Walker {
  int offsetX = 0;
  
  int offsetY = 0;
  
  int col = 0;
  
  int row = 0;
  
  int cellWidth = 0;
  
  int cellHeight = 0;
  
  int placed = 0;
  
  int spare = 0;
  
  int pending = 0;
  
  int direction = 0;
  
  int speed;
  
  boolean repeat;
  
  boolean moving = false;
  
  long updateTime;
  
  int sizeX = 0;
  
  int sizeY = 0;
  
  int drawX;
  
  int drawY;
  
  public void init(int col, int row, int cellWidth, int cellHeight, int sizeX, int sizeY) {
    this.col = col;
    this.row = row;
    this.offsetX = 0;
    this.offsetY = 0;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    this.sizeX = sizeX;
    this.sizeY = sizeY;
    this.speed = 3;
    this.placed = 0;
    this.moving = false;
    this.repeat = false;
    this.direction = 0;
  }
  
  public int getCol() {
    return this.col;
  }
  
  public int getRow() {
    return this.row;
  }
  
  public int getPlaced() {
    return this.placed;
  }
  
  /**
   * Placed changes only while resting on a cell, never mid-slide.
   */
  public void setPlaced(int placed) {
    if (this.offsetX == 0 && this.offsetY == 0)
      this.placed = placed; 
  }
  
  /**
   * Only codes 0 up, 1 down, 2 left and 3 right change the cell and offset.
   */
  public void startMove(int direction, boolean repeat) {
    if (this.moving)
      return; 
    this.repeat = repeat;
    this.moving = true;
    this.direction = direction;
    switch (this.direction) {
      case 0:
        this.row--;
        this.offsetY = this.cellHeight;
        break;
      case 1:
        this.row++;
        this.offsetY = -this.cellHeight;
        break;
      case 2:
        this.col--;
        this.offsetX = this.cellWidth;
        break;
      case 3:
        this.col++;
        this.offsetX = -this.cellWidth;
        break;
    } 
  }
  
  public void update(long updateTime) {
    if (!this.moving)
      return; 
    this.updateTime = updateTime;
    // Fires on every update of a slide; on b and k it vibrates only in hard mode, and other
    // screens ignore it.
    BoxItMidlet.screen.vibrate(100, 30L);
    switch (this.direction) {
      case 0:
        this.offsetY -= this.speed;
        if (this.offsetY <= 0) {
          this.offsetY = 0;
          this.repeat = false;
          this.moving = false;
          // On arrival the direction resets to 0 as well as clearing the moving flag.
          this.direction = 0;
        } 
        break;
      case 1:
        this.offsetY += this.speed;
        if (this.offsetY >= 0) {
          this.offsetY = 0;
          this.repeat = false;
          this.moving = false;
          this.direction = 0;
        } 
        break;
      case 2:
        this.offsetX -= this.speed;
        if (this.offsetX <= 0) {
          this.offsetX = 0;
          this.repeat = false;
          this.moving = false;
          this.direction = 0;
        } 
        break;
      case 3:
        this.offsetX += this.speed;
        if (this.offsetX >= 0) {
          this.offsetX = 0;
          this.repeat = false;
          this.moving = false;
          this.direction = 0;
        } 
        break;
    } 
  }
  
  /**
   * Compares the target cell, so this is true as soon as a move starts, not only when the slide
   * ends.
   */
  public boolean isAtCell(int col, int row) {
    if (this.col == col && this.row == row)
      return true; 
    return false;
  }
  
  public void draw(int screenOrigX, int screenOrigY) {
    this.drawX = this.col * this.cellWidth + this.offsetX + screenOrigX;
    this.drawY = this.row * this.cellHeight + this.offsetY + screenOrigY;
    // Tile 7 for placed 0 (crate), tile 8 for any other (crate on target).
    if (this.placed == 0) {
      BoxItMidlet.drawTileAt(7, this.drawX, this.drawY);
    } else {
      BoxItMidlet.drawTileAt(8, this.drawX, this.drawY);
    } 
  }
}
