/**
 * Player mover with a ten-entry move history for undo.
 */
public class MoveController {
  /**
   * Player state lives in static fields, so every MoveController shares one player; the
   * constructor and init both reset it.
   */
  static int offsetX = 0;
  
  static int offsetY = 0;
  
  static int col = 0;
  
  static int row = 0;
  
  static int tileWidth = 0;
  
  static int tileHeight = 0;
  
  static int direction = 0;
  
  static int frame = 0;
  
  static int phase = 0;
  
  static int viewWidth;
  
  static int viewHeight;
  
  static int moveCount = 0;
  
  /**
   * History of direction codes; queueLength is the next free slot, and after an undo the slot at
   * queueLength holds the move being reversed.
   */
  static byte[] inputQueue;
  
  static int queueLength;
  
  static boolean keyHeld = false;
  
  static boolean busy;
  
  static boolean replaying = false;
  
  static int speed;
  
  static long updateTime = 0L;
  
  static long lastTime = 0L;
  
  private int stepCount = 0;
  
  public static int threshold = 5;
  
  public MoveController() {
    offsetX = 0;
    offsetY = 0;
    col = 0;
    row = 0;
    tileWidth = 0;
    tileHeight = 0;
    direction = 0;
    frame = 0;
    phase = 0;
    moveCount = 0;
    updateTime = 0L;
    lastTime = 0L;
    keyHeld = false;
    replaying = false;
    inputQueue = new byte[10];
    queueLength = 0;
  }
  
  /**
   * Places the player and clears motion and history; speed 3 means each update slides the sprite
   * three pixels.
   */
  public void init(int col, int row, int tileWidth, int tileHeight, int width, int height) {
    this.col = col;
    this.row = row;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    this.viewWidth = width;
    this.viewHeight = height;
    this.direction = 8;
    this.frame = 0;
    this.phase = 0;
    this.offsetX = 0;
    this.offsetY = 0;
    this.keyHeld = false;
    this.moveCount = 0;
    this.queueLength = 0;
    this.updateTime = 0L;
    this.lastTime = 0L;
    this.speed = 3;
  }
  
  public int getRow() {
    return this.row;
  }
  
  public int getCol() {
    return this.col;
  }
  
  public boolean isBusy() {
    return this.busy;
  }
  
  public int getMoveCount() {
    return this.moveCount;
  }
  
  public int getQueueLength() {
    return this.queueLength;
  }
  
  /**
   * Reads the slot just past the newest kept move, which during an undo is the move being
   * reversed.
   */
  public byte peekInput() {
    return inputQueue[this.queueLength];
  }
  
  public void move(int key, boolean repeat) {
    if (this.busy)
      return; 
    // Undo with empty history is ignored; every other accepted key, undo included, counts toward
    // moveCount.
    if (key == 32 && this.queueLength == 0)
      return; 
    this.keyHeld = repeat;
    // busy stays set until the offset reaches zero, so keys arriving mid-slide are dropped.
    this.busy = true;
    this.direction = key;
    inputQueue[this.queueLength] = (byte)this.direction;
    this.moveCount++;
    this.queueLength++;
    // When slot 9 fills, the oldest entry is shifted out and queueLength drops back to 9, so at
    // most nine moves are kept.
    if (this.queueLength >= 10) {
      byte[] tmp = new byte[10];
      for (int i = 1; i < 10; i++)
        tmp[i - 1] = inputQueue[i]; 
      inputQueue = tmp;
      this.queueLength--;
    } 
    // The cell changes at once and the offset is set a full tile the other way, so the sprite
    // starts on the old cell; 0/4 up, 1/5 down, 2/7 left, 3/6 right.
    switch (this.direction) {
      case 0:
      case 4:
        this.row--;
        this.offsetY = this.tileHeight;
        break;
      case 1:
      case 5:
        this.row++;
        this.offsetY = -this.tileHeight;
        break;
      case 2:
      case 7:
        this.col--;
        this.offsetX = this.tileWidth;
        break;
      case 3:
      case 6:
        this.col++;
        this.offsetX = -this.tileWidth;
        break;
      case 32:
        // Undo: step back along the last queued move.
        this.queueLength -= 2;
        this.replaying = true;
        applyMove(inputQueue[this.queueLength]);
        break;
    } 
  }
  
  /**
   * Slides the offset speed pixels toward zero per call; with a 16-pixel tile an upward move goes
   * 13, 10, 7, 4, 1, then clamps -2 to 0, six calls.
   */
  public void update(long updateTime) {
    if (!this.busy)
      return; 
    this.updateTime = updateTime;
    switch (this.direction) {
      case 0:
      case 4:
        this.offsetY -= this.speed;
        this.stepCount += this.speed;
        if (this.offsetY <= 0) {
          this.offsetY = 0;
          this.keyHeld = false;
          this.busy = false;
        } 
        break;
      case 1:
      case 5:
        this.offsetY += this.speed;
        this.stepCount += this.speed;
        if (this.offsetY >= 0) {
          this.offsetY = 0;
          this.keyHeld = false;
          this.busy = false;
        } 
        break;
      case 2:
      case 7:
        this.offsetX -= this.speed;
        this.stepCount += this.speed;
        if (this.offsetX <= 0) {
          this.offsetX = 0;
          this.keyHeld = false;
          this.busy = false;
        } 
        break;
      case 3:
      case 6:
        this.offsetX += this.speed;
        this.stepCount += this.speed;
        if (this.offsetX >= 0) {
          this.offsetX = 0;
          this.keyHeld = false;
          this.busy = false;
        } 
        break;
      case 32:
        // direction stays 32 during an undo, and stepCount is not advanced here, so the walk frame
        // holds still.
        finishMove(inputQueue[this.queueLength]);
        break;
    } 
    // Every threshold pixels of travel steps the walk frame. With speed 3 and threshold 5, that is
    // every second update. The mask wraps cleanly only when animFrames is a power of two.
    if (this.stepCount >= this.threshold) {
      this.frame++;
      this.frame &= Boxit.animFrames - 1;
      this.stepCount = 0;
    } 
  }
  
  /**
   * Inverse of the move cases: moves the cell back and offsets the sprite so it starts where it
   * stood.
   */
  protected void applyMove(byte move) {
    switch (move) {
      case 0:
      case 4:
        this.row++;
        this.offsetY = -this.tileHeight;
        break;
      case 1:
      case 5:
        this.row--;
        this.offsetY = this.tileHeight;
        break;
      case 2:
      case 7:
        this.col++;
        this.offsetX = -this.tileWidth;
        break;
      case 3:
      case 6:
        this.col--;
        this.offsetX = this.tileWidth;
        break;
    } 
  }
  
  /**
   * Slides the offset set by applyMove back to zero, opposite to update's matching case; on
   * arrival it ends the undo and sets direction to the undone move, so draw keeps that sprite row.
   */
  protected void finishMove(byte move) {
    switch (move) {
      case 0:
      case 4:
        this.offsetY += this.speed;
        if (this.offsetY >= 0) {
          this.offsetY = 0;
          this.keyHeld = false;
          this.busy = false;
          this.replaying = false;
          this.direction = move;
        } 
        break;
      case 1:
      case 5:
        this.offsetY -= this.speed;
        if (this.offsetY <= 0) {
          this.offsetY = 0;
          this.keyHeld = false;
          this.busy = false;
          this.replaying = false;
          this.direction = move;
        } 
        break;
      case 2:
      case 7:
        this.offsetX += this.speed;
        if (this.offsetX >= 0) {
          this.offsetX = 0;
          this.keyHeld = false;
          this.busy = false;
          this.replaying = false;
          this.direction = move;
        } 
        break;
      case 3:
      case 6:
        this.offsetX -= this.speed;
        if (this.offsetX <= 0) {
          this.offsetX = 0;
          this.keyHeld = false;
          this.busy = false;
          this.replaying = false;
          this.direction = move;
        } 
        break;
    } 
  }
  
  public void draw(int screenOriginX, int screenOriginY) {
    int shadowType = 0;
    int frameNum = 0;
    int styleOffset = 0;
    int sprType;
    // During an undo direction is 32, so the row comes from the stored move; & 0xFF reads the byte
    // as unsigned.
    if (this.replaying) {
      sprType = inputQueue[this.queueLength] & 0xFF;
    } else {
      sprType = this.direction;
    } 
    // Cell times tile size plus slide offset plus origin; e.g. col 2, tileWidth 16, offsetX -6,
    // origin 10 gives 36.
    int drawX = this.col * this.tileWidth + this.offsetX + screenOriginX;
    int drawY = this.row * this.tileHeight + this.offsetY + screenOriginY;
    frameNum = this.frame;
    // If frame counts 0 to 3, the columns used run 0, 1, 2, 1.
    if (frameNum == 3)
      frameNum = 1; 
    // Clips to one tile, then draws image 10 shifted by frameNum columns and sprType rows, so only
    // that cell falls inside the clip.
    BoxItMidlet.setClipRect(drawX, drawY, this.tileWidth, this.tileHeight);
    BoxItMidlet.drawTileAt(10, drawX - this.tileWidth * frameNum, drawY - this.tileHeight * sprType);
    BoxItMidlet.setClipRect(0, 0, this.viewWidth, this.viewHeight);
  }
}
