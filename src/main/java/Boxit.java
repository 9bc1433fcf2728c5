/*
 * Runs a grid crate-pushing game and its surrounding screens on a MIDP canvas. updateFrame()
 * advances a phase machine kept in static fields (state, gamePhase, subState, stepIndex), and only
 * while repaintPending is set. paintGame() switches on the same gamePhase to draw the loading,
 * intro, play, result, bonus, finale and game-over screens. loadMap() fills the tile grid, crate
 * walkers and target cells from a level resource. During play, movePlayer() and updateCrates() run
 * in fixed 60 ms steps, fed by flags that the key handlers set. Text is drawn glyph by glyph from
 * one font image through clip rectangles.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly every field is static, so the update, paint, key and menu methods, along with the
 * inherited ones, share one set of game state. Of the fields declared here, only the input flags,
 * listEnded and decorVariant belong to the instance.
 */
public class Boxit extends BoxItMidlet {
    /**
     * Tile index of the bitmap font image, set to 3 by initLayout. drawGlyph draws this image
     * shifted so that one glyph falls inside its clip rectangle.
     */
    static int glyphImage;
    /**
     * Tile index drawn by drawGameOverPanel. It is 9 after layout and again when the game returns
     * to the menu, and 11 once the time runs out in a level.
     */
    static int endFrame;
    /**
     * Tile index shared by drawPanel, drawPanelIntro, drawPanelGold, drawPanelFlash and
     * drawPanelSilver. Each clips its own rectangle and shifts the same image by its own x, so all
     * five show strips of one image.
     */
    static int panelImage;
    /**
     * Tile index drawn by the level, result and score panels. It is 14 when a level starts, 12
     * when time is up and before the finale, 20 when a level is solved, and 6 on return to the
     * menu.
     */
    static int currentPanelFrame;
    /**
     * Animation sheet drawn by paintBonus and paintFinale. updateFrame sets it to 15 or 18 for the
     * two bonus stages and to 16 for the finale.
     */
    static int bonusFrame;
    /**
     * Image behind both play-screen icons, set to 19 during the level intro before play begins.
     */
    static int hudFrame;
    static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    //to get an accurate string length. these should be updated if the asset is altered.
    static byte[] glyphWidths = { 10, 7, 6, 13, 8, 8, 10, 9, 4, 7, 4, 4, 6, 4, 4, 4, 7, 10, 8, 4, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7,
            8, 7, 7, 8, 8, 4, 6, 8, 7, 9, 8, 8, 8, 8, 8, 7, 8, 8, 8, 10, 8, 8, 7, 7, 7, 6, 7, 7, 5, 7, 7, 4, 5, 7, 4,
            10, 7, 7, 7, 7, 6, 6, 5, 7, 7, 9, 7, 7, 7 };
    //x offset of each glyph inside its row of the font image, calculated on construct
    static short[] glyphOffsets = null;
    /**
     * Height of one font row. The row offsets of 11 and 22 in drawGlyph match the value of 11 that
     * initLayout gives it.
     */
    static int glyphHeight;
    static int lineSpacing;
    /**
     * Vertical step between list rows: lineSpacing plus 6, which is 17 after initLayout.
     */
    static int rowStep;
    /**
     * Horizontal gap that initLayout reserves twice when placing each of the two play-screen
     * icons.
     */
    static int margin;
    /**
     * Height of the gray band at the top of each game screen, 64 after initLayout. Every panel
     * clip rectangle is 64 high or less, so the panels stay inside this band.
     */
    static byte headerHeight;
    /**
     * Inset of left-aligned and right-aligned text from the screen edges; initLayout raises it
     * from 3 to 6.
     */
    static byte textMargin = 3;
    static byte pageFlag;
    /**
     * textWidth through centerOffset, and the position fields that follow, are scratch values.
     * Each paint method overwrites them before reading them, so they carry nothing from one call
     * to the next.
     */
    static int textWidth;
    static int frameHeight;
    static int textX;
    static int textY;
    static int clipX;
    static int clipY;
    static int frameShift;
    static int frameOffset;
    static int centerOffset;
    static int leftX;
    static int rightX;
    static int titleY;
    static int itemY1;
    static int itemY2;
    static int itemY3;
    static int itemY4;
    static int scrollY;
    static int listTop;
    static int movesIconWidth;
    static int movesIconHeight;
    static int movesIconX;
    static int movesIconY;
    static int timeIconWidth;
    static int timeIconHeight;
    static int timeIconX;
    static int timeIconY;
    /**
     * Sub-step of the play phase: -1 is a brief settle, 0 the ready banner, 1 active play, 2 time
     * up and 3 level solved. paintLevel picks its banner from this value, and the key handlers
     * accept moves only at 1.
     */
    static int stepIndex;
    /**
     * Phase that case 4 of updateFrame moves to after the result screen: 2 for the next level's
     * intro, 6 for the finale, 7 for a bonus.
     */
    static int nextPhase;
    /**
     * These three are recomputed on every paintLevelResult call from level, timeLeft and the
     * player's move count.
     */
    static int levelBonus;
    static int timeBonus;
    static int moveBonus;
    /**
     * Each rect holds x, y, width and height of a clip window. The paired X and Y fields give
     * where the whole image is drawn, so the window shows image columns starting at rect x minus
     * image x. For the intro, 25 minus -107 gives columns 132 to 204.
     */
    static int[] panelRect = new int[4];
    static int[] levelRect = new int[4];
    static int[] introRect = new int[4];
    static int[] flashRect = new int[4];
    static int[] silverRect = new int[4];
    static int[] goldRect = new int[4];
    static int[] bannerRect = new int[4];
    static int[] resultRect = new int[4];
    static int[] scoreRect = new int[4];
    static int[] gameOverRect = new int[4];
    static int panelX;
    static int flashX;
    static int introX;
    static int goldX;
    static int silverX;
    static int gameOverX;
    static int levelX;
    static int bannerX;
    static int resultX;
    static int scoreX;
    static int panelY;
    static int flashY;
    static int introY;
    static int goldY;
    static int silverY;
    static int gameOverY;
    static int levelY;
    static int bannerY;
    static int resultY;
    static int scoreY;
    static int levelPanelWidth;
    static int tileHeight;
    static int animFrames;
    /**
     * Walker for the player; loadMap places it and movePlayer starts its moves.
     */
    static MoveController player = new MoveController();
    /**
     * Fixed pools of ten crates and ten targets, filled by the constructor. loadMap reuses these
     * slots, so a level holds at most ten of each.
     */
    static Walker[] crates = new Walker[10];
    /**
     * Row-major cells of the current map, mapCols by mapRows, which must come to 128 or fewer.
     * movePlayer treats values up to 4 as walkable; paintLevel draws 0 as floor and 4 as a target.
     */
    static byte[] tiles = new byte[128];
    static Position[] targets = new Position[10];
    /**
     * Per-cell random value from 0 to 4, set by loadMap. paintLevel adds it to 23 to pick one of
     * five floor images.
     */
    static byte[] tileVariants = new byte[128];
    /**
     * Seconds left in the level. It is read from the map and counted down once a second during
     * play, and the result screen awards 2 points per remaining second.
     */
    static int timeLeft;
    /**
     * Move-count thresholds from the map. A count at or below bestMoves earns 400 points and both
     * medal marks; at or below goodMoves earns 180 and silver; anything more earns 50.
     */
    static int goodMoves;
    static int bestMoves;
    static int crateCount;
    static int mapCols;
    static int mapRows;
    /**
     * Score windows for the two bonus stages, plus the last level number. updateFrame resets all
     * five at every run start, using the second set of values when paused is set.
     */
    static int loWin = 6000;
    static int hiWin = 10000;
    static int midWin = 14000;
    static int newWin = 19000;
    static int finalLevel = 20;
    /**
     * Top-left pixel of the map, set by loadMap so the grid is centered. Tiles, crates and the
     * player are all drawn relative to it.
     */
    static int levelOriginX;
    static int levelOriginY;
    /**
     * A one-shot overlay. A second into the phase, showingResult turns on. It then turns off and
     * sets resultDone, so it does not repeat until a phase change clears both flags.
     */
    static boolean showingResult;
    static boolean resultDone;
    /**
     * Guards loadMap so each level's map is read once. It is cleared when the intro ends, so the
     * next level can load.
     */
    static boolean mapLoaded;
    /**
     * Asks the next paint of the play, bonus or finale screen to clear the whole screen first.
     */
    static boolean needRedraw;
    /**
     * Start time of the overlay in paintLevelIntro and paintLevelResult. The timestamps below are
     * reset together at each phase change, so every phase measures its delays from its own start.
     */
    static long resultStart;
    static long stateStart;
    static long secondTimer;
    static long tickTime;
    static long animTime;
    static long lastPaintTime;
    /**
     * Per-phase step counter. Most cases of updateFrame act once on the first value and then wait
     * on a timer at the next.
     */
    static int subState;
    static int extraCount;
    /**
     * Finale page, from 0 to 3, advanced every 5 s by updateFrame.
     */
    static int phaseIndex;
    /**
     * Frame of the bonus and finale animations, advanced every 100 ms by those paint methods.
     */
    static int animPhase;
    /**
     * Number of bonus stages reached in this run (0, 1 or 2). It lets each bonus fire only once
     * per run and sets the payout at 1250 per stage.
     */
    static int bonusStage;
    /**
     * Held direction: 1 left, 2 right, 8 up, 4 down, 0 none. keyDownGame sets it and handleGameKey
     * clears it. movePlayer reads it on every 60 ms step, so holding a key repeats the move
     * whenever the player is not busy.
     */
    private byte moveDir;
    /**
     * Set while fire is held. movePlayer then takes its crate-pull path whenever the player has
     * queued input.
     */
    private byte fireHeld;
    private byte fireFlag;
    private byte inputFlag;
    /**
     * Set during high-score scrolling and cleared by showHighScores.
     */
    private boolean listEnded;
    /**
     * Chooses how drawGlyph clips. True clips each glyph to its own box; false also clips against
     * listTop and the screen bottom, for the scrolling list.
     */
    static boolean normalText = true;
    /**
     * Random value from 0 to 4, chosen at the start of each new run.
     */
    protected int decorVariant;

    /**
     * Computes glyphOffsets from glyphWidths and allocates the crate and target pools. initLayout
     * has not run yet, so nothing here depends on screen size.
     */
    public Boxit() {
        //calculate the offsets on construct
        glyphOffsets = new short[glyphWidths.length];
        // The font image has three rows: glyphs 0 to 27 (punctuation and digits), 28 to 53
        // (capitals) and 54 to 79 (lower case). Each glyph's offset is the sum of the widths of
        // the earlier glyphs in its own row.
        short curOffset = 0;
        glyphOffsets[0] = 0;
        for (int i = 1; i < glyphWidths.length; i++) {
            curOffset += glyphWidths[i - 1]; //increase offset by prev. width
            //upper and lower case letters start their own rows in the font image
            if (i == 28) curOffset = 0;
            // For example, glyph 54 resets to 0 and starts the third row, so glyph 55's offset is
            // just the width of glyph 54.
            if (i == 54) curOffset = 0;
            glyphOffsets[i] = curOffset;
        }
        // Slots are created once here; loadMap re-initializes the first crateCount of them for
        // each level.
        for (int i = 0; i < crates.length; i++) {
            crates[i] = new Walker();
            targets[i] = new Position();
        }
    }

    /**
     * Sets the screen-dependent layout: font metrics, header panel clip rectangles and image
     * positions, and the two play-screen icon positions. The header is 64 px tall, and the level
     * and score panels are anchored to the right edge through screenWidth.
     */
    public void initLayout() {
        glyphImage = 3;
        resetTile(glyphImage);
        loadAllTiles();
        margin = 10;
        glyphHeight = 11;
        lineSpacing = glyphHeight;
        rowStep = lineSpacing + 6;
        textMargin = 6;
        headerHeight = 64;
        levelPanelWidth = 69;
        tileHeight = cellY;
        panelRect[0] = 25;
        panelRect[1] = 0;
        panelRect[2] = 44;
        panelRect[3] = 64;
        panelX = 25;
        panelY = 0;
        // The level panel sits 71 px from the right edge. Its image is drawn at the rectangle's
        // own x, so it shows the image from column 0.
        levelRect[0] = screenWidth - 71;
        levelRect[1] = 0;
        levelRect[2] = levelPanelWidth;
        levelRect[3] = 64;
        levelX = levelRect[0];
        levelY = levelRect[1];
        introRect[0] = 25;
        introRect[1] = 0;
        introRect[2] = 73;
        introRect[3] = 64;
        // introX, silverX, goldX and flashX are negative, so their clip windows show later strips
        // of the panel image. drawPanel lists the column ranges.
        introX = -107;
        introY = 0;
        silverRect[0] = 25;
        silverRect[1] = 0;
        silverRect[2] = 44;
        silverRect[3] = 64;
        silverX = -63;
        silverY = 0;
        goldRect[0] = 0;
        goldRect[1] = 0;
        goldRect[2] = 35;
        goldRect[3] = 64;
        goldX = -205;
        goldY = 0;
        flashRect[0] = 25;
        flashRect[1] = 0;
        flashRect[2] = 44;
        flashRect[3] = 64;
        flashX = -19;
        flashY = 0;
        gameOverRect[0] = 17;
        gameOverRect[1] = 0;
        gameOverRect[2] = 36;
        gameOverRect[3] = 64;
        gameOverX = gameOverRect[0];
        gameOverY = 0;
        bannerRect[0] = screenWidth - 84;
        bannerRect[1] = 25;
        bannerRect[2] = 78;
        bannerRect[3] = 14;
        bannerX = bannerRect[0];
        bannerY = bannerRect[1];
        resultRect[0] = screenWidth - 88;
        resultRect[1] = 15;
        resultRect[2] = 76;
        resultRect[3] = 33;
        resultX = resultRect[0];
        resultY = resultRect[1];
        scoreRect[0] = screenWidth - 88;
        scoreRect[1] = 15;
        scoreRect[2] = 76;
        scoreRect[3] = 31;
        scoreX = scoreRect[0];
        scoreY = scoreRect[1];
        animFrames = 4;
        movesIconWidth = 20;
        movesIconHeight = 18;
        timeIconWidth = 11;
        timeIconHeight = 18;
        // Centers each icon within its half of the screen after reserving twice the margin. Shift
        // binds looser than minus, so on a 176-pixel screen this is ((88 - 11 - 20) >> 1) + 88 =
        // 116.
        timeIconX = ((screenWidth >> 1) - timeIconWidth - margin * 2 >> 1) + (screenWidth >> 1);
        timeIconY = screenHeight - timeIconHeight - 1;
        // Same rule on the left half: (88 - 20 - 20) >> 1 = 24 on a 176-pixel screen. Both icons
        // sit one pixel above the bottom edge.
        movesIconX = (screenWidth >> 1) - movesIconWidth - margin * 2 >> 1;
        movesIconY = screenHeight - movesIconHeight - 1;
        endFrame = 9;
        panelImage = 13;
        // Tile 6 is the header image that showHighScores measures and paintHighScores draws.
        resetTile(6);
    }

    /**
     * Called repeatedly to advance the game, and does nothing unless repaintPending is set. In
     * state 3 it scrolls the high-score list. Otherwise it steps the gamePhase machine: 1 loads, 2
     * shows the intro, 3 plays, 4 shows the result, 5 is game over, 6 the finale and 7 a bonus.
     * Most phases leave after a fixed delay measured from lastTickTime.
     */
    public void updateFrame() throws Exception {
        if (repaintPending) {
            if (state == 3) {
                //scroll the high score list
                if (currentTime() - lastTickTime > 60L) {
                    lastTickTime = currentTime();
                    // Moves the list up 2 px on each update that comes at least 60 ms after the
                    // last one.
                    scrollY -= 2;
                    int k = playerNames.length;
                    // With onlineScores set, only scoreCount entries are scrolled, matching
                    // paintHighScores.
                    if (onlineScores) {
                        k = scoreCount;
                    }
                    // Once the last entry has scrolled above the top, the list restarts below the
                    // screen. With 10 entries and lineSpacing 11, that happens when scrollY drops
                    // below -121.
                    if (scrollY < -(lineSpacing * k + lineSpacing)) {
                        scrollY = screenHeight + lineSpacing;
                    }
                    // k holds the entry count here, so listEnded is set only when exactly four
                    // entries are scrolled.
                    if (++k == 5) listEnded = true;
                    soundPlayer.play(0, 100);
                }
            } else {
                // Label for the whole phase switch. "break states" inside an inner switch leaves
                // at once and skips the timer check that follows it; a plain break goes on to that
                // check.
                states:
                switch (gamePhase) {
                    // Loading: each call advances loadNextTile() until it reports -1, so the
                    // loading screen stays up while images load.
                    case 1:
                        // Waits until loadNextTile() reports -1 before setting up the run. When
                        // paused is set, the bonus windows shrink and the run ends after level 3.
                        if (loadNextTile() == -1) {
                            if (paused) {
                                loWin = 100;
                                hiWin = 800;
                                midWin = 800;
                                newWin = 19000;
                                finalLevel = 3;
                            } else {
                                loWin = 6000;
                                hiWin = 10000;
                                midWin = 14000;
                                newWin = 19000;
                                finalLevel = 20;
                            }
                            // mapLoaded prevents a second read when nextLevel has already loaded
                            // the map.
                            if (!mapLoaded) {
                                loadMap(level);
                                mapLoaded = true;
                            }
                            currentPanelFrame = 14;
                            // A fresh start clears the score and bonus progress. A retry
                            // (savedFlag) keeps the bonus stage but costs 500 points, floored at
                            // 0: 300 becomes 0 and 1200 becomes 700.
                            if (!savedFlag) {
                                phaseIndex = 0;
                                subState = 0;
                                bonusStage = 0;
                                extraCount = 0;
                                stepIndex = 0;
                                playerScore = 0;
                                decorVariant = randomInt(5);
                            } else {
                                phaseIndex = 0;
                                subState = 0;
                                extraCount = 0;
                                stepIndex = 0;
                                playerScore -= 500;
                                if (playerScore < 0) playerScore = 0;
                            }
                            gamePhase = 2;
                            // All shared timestamps get one value, so every timer in the next
                            // phase counts from the same instant.
                            long lt = currentTime();
                            lastTickTime = lt;
                            stateStart = lt;
                            secondTimer = lt;
                            tickTime = lt;
                            animTime = lt;
                        }
                        break;
                    case 2:
                        switch (subState) {
                            // Steps 0 to 2 each take one update and leave through "break states",
                            // so garbage collection and the remaining image loads fall on separate
                            // frames. Step 2 repeats until loading is done.
                            case 0:
                                killgc();
                                subState++;
                                break states;
                            case 1:
                                subState++;
                                break states;
                            case 2:
                                if (loadNextTile() == -1) subState++;
                                break states;
                            // Step 3 runs once and falls through to the timer; step 4 only waits
                            // on it.
                            case 3:
                                hudFrame = 19;
                                soundPlayer.play(0, 100);
                                subState++;
                                break;
                            case 4:
                                break;
                            default:
                                break states;
                        }
                        // The intro lasts 3 s from phase entry, and that time includes the frames
                        // spent in steps 0 to 2.
                        if (currentTime() - lastTickTime > 3000L) {
                            gamePhase = 3;
                            mapLoaded = false;
                            resultDone = false;
                            showingResult = false;
                            needRedraw = true;
                            inputFlag = 0;
                            fireFlag = 0;
                            fireHeld = 0;
                            moveDir = 0;
                            subState = 0;
                            // Play begins at step -1, a 250 ms pause before the ready banner.
                            stepIndex = -1;
                            System.gc();
                            long lt = currentTime();
                            lastTickTime = lt;
                            stateStart = lt;
                            secondTimer = lt;
                            tickTime = lt;
                            animTime = lt;
                        }
                        break;
                    case 3:
                        switch (stepIndex) {
                            case -1:
                                // Each of these waits restarts the timestamps and clears the input
                                // flags, so keys pressed before play begins are dropped.
                                if (currentTime() - lastTickTime > 250L) {
                                    long lt = currentTime();
                                    lastTickTime = lt;
                                    stateStart = lt;
                                    secondTimer = lt;
                                    tickTime = lt;
                                    animTime = lt;
                                    stepIndex++;
                                    needRedraw = true;
                                    inputFlag = 0;
                                    fireFlag = 0;
                                    fireHeld = 0;
                                    moveDir = 0;
                                    System.gc();
                                }
                                break;
                            case 0:
                                // The ready banner (step 0) shows for 1.5 s.
                                if (currentTime() - lastTickTime > 1500L) {
                                    long lt = currentTime();
                                    lastTickTime = lt;
                                    stateStart = lt;
                                    secondTimer = lt;
                                    tickTime = lt;
                                    animTime = lt;
                                    stepIndex++;
                                    needRedraw = true;
                                    inputFlag = 0;
                                    fireFlag = 0;
                                    fireHeld = 0;
                                    moveDir = 0;
                                }
                                break;
                            case 1:
                                //count the time down once a second
                                if (currentTime() - secondTimer > 1000L) {
                                    secondTimer = currentTime();
                                    timeLeft--;
                                    // timeLeft is clamped at 0, and each update removes at most
                                    // one second.
                                    if (timeLeft < 0) timeLeft = 0;
                                }
                                long localTime = currentTime();
                                //grid movement runs in fixed steps of 60 ms
                                while (localTime - tickTime > 60L) {
                                    // Order matters here. Crate placement is judged from positions
                                    // before this step's moves; then movePlayer may start new
                                    // moves; then every walker advances using the step's time.
                                    updateCrates();
                                    movePlayer();
                                    player.update(tickTime);
                                    for (int i = 0; i < crateCount; i++) {
                                        crates[i].update(tickTime);
                                    }
                                    // A press counts for one step only.
                                    inputFlag = 0;
                                    tickTime += 60L;
                                }
                                // The win check runs after the steps. Points are level times 100,
                                // plus 2 per second left, plus 400, 180 or 50 by move count. Level
                                // 5 with 40 s left within bestMoves gives 500 + 80 + 400 = 980.
                                if (allCratesPlaced()) {
                                    int levelPoints = level * 100;
                                    int timePoints = timeLeft * 2;
                                    int movePoints = 0;
                                    if (player.getMoveCount() <= bestMoves) movePoints = 400;
                                    else if (player.getMoveCount() <= goodMoves) movePoints = 180;
                                    else movePoints = 50;
                                    playerScore += levelPoints + timePoints + movePoints;
                                    stepIndex = 3;
                                    subState = 0;
                                    // Completing a level unlocks the next one, up to 20, unless
                                    // extendedLevels is set; then only the cap of 20 applies.
                                    // Replaying an earlier level keeps the later ones unlocked.
                                    if (!extendedLevels && level >= maxLevels) maxLevels = level + 1;
                                    if (maxLevels > 20) maxLevels = 20;
                                    lastTickTime = currentTime();
                                } else if (timeLeft <= 0) {
                                    lastTickTime = currentTime();
                                    stepIndex++;
                                    subState = 0;
                                }
                                break;
                            case 2:
                                //time is up
                                switch (subState) {
                                    // Time up. Step 0 swaps the panel and leaves for a frame. Step
                                    // 1 swaps the game-over image and falls through to the timer.
                                    // Step 2 waits 1.5 s from when time ran out, then enters game
                                    // over.
                                    case 0:
                                        currentPanelFrame = 12;
                                        subState++;
                                        break states;
                                    case 1:
                                        endFrame = 11;
                                        subState++;
                                        break;
                                    case 2:
                                        break;
                                    default:
                                        break states;
                                }
                                if (currentTime() - lastTickTime > 1500L) {
                                    gamePhase = 5;
                                    long lt = currentTime();
                                    lastTickTime = lt;
                                    stateStart = lt;
                                    secondTimer = lt;
                                    tickTime = lt;
                                    animTime = lt;
                                    needRedraw = true;
                                    inputFlag = 0;
                                    fireFlag = 0;
                                    fireHeld = 0;
                                    moveDir = 0;
                                    stepIndex = 0;
                                    subState = 0;
                                    killgc();
                                    System.gc();
                                }
                                break;
                            // Solved: the panel changes once, and after 1.5 s the result screen
                            // (phase 4) starts with its overlay flags cleared.
                            case 3:
                                //level solved
                                switch (subState) {
                                    case 0:
                                        currentPanelFrame = 20;
                                        subState++;
                                        break;
                                    case 1:
                                        break;
                                    default:
                                        break states;
                                }
                                if (currentTime() - lastTickTime > 1500L) {
                                    gamePhase = 4;
                                    resultDone = false;
                                    showingResult = false;
                                    needRedraw = true;
                                    inputFlag = 0;
                                    fireFlag = 0;
                                    fireHeld = 0;
                                    moveDir = 0;
                                    stepIndex = 0;
                                    subState = 0;
                                    killgc();
                                    System.gc();
                                    long lt = currentTime();
                                    lastTickTime = lt;
                                    stateStart = lt;
                                    secondTimer = lt;
                                    tickTime = lt;
                                    animTime = lt;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (subState) {
                            case 0:
                                // The finale check comes first, so reaching finalLevel always
                                // leads to the finale and adds 5000 points, whatever the score.
                                // The first bonus window excludes both of its ends and the second
                                // includes its lower end. With the default values, a score of 7000
                                // at stage 0 earns the first bonus, while 10000 matches neither
                                // window and goes on to the next intro.
                                if (level >= finalLevel) {
                                    nextPhase = 6;
                                    needRedraw = true;
                                    bonusFrame = 16;
                                    phaseIndex = 0;
                                    // subState is set to 1 here and then incremented below. The
                                    // finale path therefore continues at step 2, while every other
                                    // path continues at step 1.
                                    subState = 1;
                                    playerScore += 5000;
                                } else if (playerScore > loWin && playerScore < hiWin && bonusStage == 0) {
                                    bonusStage++;
                                    nextPhase = 7;
                                    needRedraw = true;
                                    bonusFrame = 15;
                                } else if (playerScore >= midWin && playerScore < newWin && bonusStage == 1) {
                                    bonusStage++;
                                    nextPhase = 7;
                                    needRedraw = true;
                                    bonusFrame = 18;
                                } else {
                                    nextPhase = 2;
                                }
                                subState++;
                                // The sound plays once, as the outcome is decided.
                                soundPlayer.play(0, 100);
                                break;
                            case 1:
                                // After 3.5 s the level advances only if checkAccess() allows it.
                                // Otherwise checkAccess has already shown a form and cleared
                                // repaintPending, which stops updateFrame() from acting.
                                if (currentTime() - lastTickTime > 3500L) {
                                    // gamePhase takes the next phase before checkAccess runs, so
                                    // the phase has already changed even when the level does not
                                    // advance.
                                    gamePhase = nextPhase;
                                    resumeGame = true;
                                    if (checkAccess()) {
                                        nextLevel();
                                    }
                                }
                                break;
                            // Finale path: after 3.5 s the phase becomes the finale without
                            // advancing the level.
                            case 2:
                                if (currentTime() - lastTickTime > 3500L) {
                                    currentPanelFrame = 12;
                                    gamePhase = nextPhase;
                                    resultDone = false;
                                    showingResult = false;
                                    subState = 0;
                                    stepIndex = 0;
                                    long lt = currentTime();
                                    lastTickTime = lt;
                                    stateStart = lt;
                                    secondTimer = lt;
                                    tickTime = lt;
                                    animTime = lt;
                                    System.gc();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        //game over
                        switch (subState) {
                            case 0:
                                subState++;
                                soundPlayer.play(0, 100);
                                break;
                            case 1:
                                break;
                            default:
                                break states;
                        }
                        // After 3 s the game returns to the menu state. Clearing repaintPending
                        // stops further updates.
                        if (currentTime() - lastTickTime > 3000L) {
                            currentPanelFrame = 6;
                            endFrame = 9;
                            state = 2;
                            subState = 0;
                            stepIndex = 0;
                            gamePhase = 0;
                            repaintPending = false;
                            System.gc();
                            // With onlineScores set, any positive score goes to confirmList.
                            // Otherwise nameBox opens only if hasBeatenScore() finds a lower
                            // entry.
                            if (onlineScores) {
                                if (playerScore > 0) Display.getDisplay(this).setCurrent(confirmList);
                                else Display.getDisplay(this).setCurrent(mainMenu);
                            } else {
                                if (hasBeatenScore()) Display.getDisplay(this).setCurrent(nameBox);
                                else Display.getDisplay(this).setCurrent(mainMenu);
                            }
                        }
                        break;
                    case 6:
                        //all levels done, page through the final screens
                        if (currentTime() - lastTickTime > 5000L) {
                            soundPlayer.play(0, 100);
                            // There are four pages, 0 to 3. After the last one the run ends and
                            // the score is offered just as after a game over.
                            phaseIndex++;
                            if (phaseIndex >= 4) {
                                currentPanelFrame = 6;
                                endFrame = 9;
                                state = 2;
                                phaseIndex = 0;
                                subState = 0;
                                stepIndex = 0;
                                gamePhase = 0;
                                repaintPending = false;
                                System.gc();
                                if (onlineScores) {
                                    if (playerScore > 0) {
                                        Display.getDisplay(this).setCurrent(confirmList);
                                    } else {
                                        Display.getDisplay(this).setCurrent(mainMenu);
                                    }
                                } else if (hasBeatenScore()) {
                                    Display.getDisplay(this).setCurrent(nameBox);
                                } else {
                                    Display.getDisplay(this).setCurrent(mainMenu);
                                }
                            }
                            // Reset after every page, so each page gets its own 5 s.
                            lastTickTime = currentTime();
                        }
                        break;
                    case 7:
                        switch (subState) {
                            case 0:
                                subState++;
                                break;
                            case 1:
                                break;
                            default:
                                break states;
                        }
                        // This sound call runs on every update while the bonus shows, not only on
                        // entry.
                        soundPlayer.play(0, 100);
                        if (currentTime() - lastTickTime > 5000L) {
                            currentPanelFrame = 14;
                            gamePhase = 2;
                            long lt = currentTime();
                            lastTickTime = lt;
                            stateStart = lt;
                            animTime = lt;
                            resultDone = false;
                            showingResult = false;
                            stepIndex = 0;
                            subState = 0;
                            // Adds 1250 per stage reached, the same payout paintBonus shows: 1250
                            // after the first bonus, 2500 after the second.
                            playerScore += bonusStage * 1250;
                            System.gc();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Moves to the next level: increments level, reads its map, resets the panel and step state,
     * and sets repaintPending. updateFrame then runs again in whatever phase the caller set.
     */
    public void nextLevel() {
        level++;
        if (!mapLoaded) {
            loadMap(level);
            mapLoaded = true;
        }
        resultDone = false;
        showingResult = false;
        subState = 0;
        stepIndex = 0;
        currentPanelFrame = 14;
        System.gc();
        // Restarts updates, which checkAccess may have stopped.
        repaintPending = true;

        long lt = currentTime();
        lastTickTime = lt;
        stateStart = lt;
        secondTimer = lt;
        tickTime = lt;
        animTime = lt;
    }

    /**
     * Returns true only when getFormatVersion() gives 2. For 0, 1 and 3 it shows a form with its
     * own commands and this object as command listener. For those codes and any other value it
     * clears repaintPending, which pauses updateFrame.
     */
    public boolean checkAccess() {
        pendingMode = getFormatVersion();
        switch (pendingMode) {
            case 0:
                statusForm = new Form(messages[97]);
                statusForm.append(messages[98]);
                statusForm.setCommandListener(this);
                statusForm.addCommand(yesCommand);
                statusForm.addCommand(noCommand);
                Display.getDisplay(this).setCurrent(statusForm);
                break;
            case 1:
                statusForm = new Form(messages[104]);
                statusForm.append(statusText);
                statusForm.setCommandListener(this);
                statusForm.addCommand(okCommand);
                Display.getDisplay(this).setCurrent(statusForm);
                // Code 1 also schedules a GameTimerTask with argument 5 to run 3000 ms later on a
                // new Timer.
                Timer t = new Timer();
                TimerTask tt = new GameTimerTask(this, 5);
                t.schedule(tt, 3000);
                break;
            case 3:
                statusForm = new Form(messages[105]);
                statusForm.append(messages[106]);
                statusForm.setCommandListener(this);
                statusForm.addCommand(backCommand);
                Display.getDisplay(this).setCurrent(statusForm);
                break;
            case 2:
                return true;
        }
        repaintPending = false;
        return false;
    }

    /**
     * Starts a level. A new start (saved false) with check set must first pass checkAccess. The
     * method then switches to the play state on the canvas, loads the level images on first use,
     * and schedules a run through display.callSerially.
     */
    public void enterLevel(int index, boolean saved, boolean check) {
        savedLevel = index;
        savedFlag = saved;
        resumeGame = false;
        // Retries (saved true) skip the access check.
        if (check && !savedFlag) {
            if (!checkAccess()) {
                return;
            }
        }
        state = 4;
        gamePhase = 1;
        Display.getDisplay(this).setCurrent(canvas);
        // A loadedCount of -1 makes paintLoading skip the progress bar. It is set for retries and
        // whenever the images are already loaded.
        if (savedFlag) loadedCount = -1;
        //set sprites and nonmutable variables (do tiles)
        level = savedLevel;
        // Cleared so that case 1 of updateFrame reads the map for savedLevel.
        mapLoaded = false;
        // An empty tileImages[7] means this is the first level entry. The 21 images queued here
        // are the count that paintLoading divides by.
        if (tileImages[7] == null) {
            resetTile(7);
            resetTile(8);
            resetTile(9);
            resetTile(10);
            resetTile(11);
            resetTile(12);
            resetTile(13);
            resetTile(14);
            resetTile(15);
            resetTile(16);
            resetTile(17);
            resetTile(18);
            resetTile(19);
            resetTile(20);
            resetTile(23);
            resetTile(24);
            resetTile(25);
            resetTile(26);
            resetTile(27);
            resetTile(22);
            resetTile(21);
        } else {
            loadedCount = -1;
        }
        repaintPending = true;
        canvas.repaint();
        // callSerially queues this object's run() on the UI event thread, after any pending
        // repaints.
        display.callSerially(this);
    }

    public void killgc() {
        System.gc();
    }

    /**
     * Reads "<index>.map" and fills the level fields. Each byte is read unsigned, 0 to 255, in
     * this order: one skipped byte, time limit, bestMoves, goodMoves, player column and row, crate
     * count, a column and row per crate, map columns and rows, then one byte per cell in row
     * order. Any exception stops parsing silently and leaves the fields set so far.
     */
    protected void loadMap(int index) {
        try {
            //load file
            byte[] mapDat = loadResource(Integer.toString(index) + ".map");
            // Read position in mapDat, advanced by every read.
            int i = 0;
            //skip the first byte of the file
            i++;
            //read and assign map values from inside
            timeLeft = mapDat[i++] & 0xFF;
            bestMoves = mapDat[i++] & 0xFF;
            goodMoves = mapDat[i++] & 0xFF;
            // Positions are grid cells; each walker also receives the cell and screen sizes.
            int x = mapDat[i++] & 0xFF;
            int y = mapDat[i++] & 0xFF;
            player.init(x, y, cellX, cellY, screenWidth, screenHeight);
            crateCount = mapDat[i++] & 0xFF;
            for (int c = 0; c < crateCount; c++) {
                int x2 = mapDat[i++] & 0xFF;
                int y2 = mapDat[i++] & 0xFF;
                crates[c].init(x2, y2, cellX, cellY, screenWidth, screenHeight);
            }
            mapCols = mapDat[i++] & 0xFF;
            mapRows = mapDat[i++] & 0xFF;
            int tileCount = mapCols * mapRows;
            // Centers the grid; the vertical centering leaves room for one extra cell row. With
            // cellX 16 and 8 columns on a 176-pixel screen, levelOriginX is (176 - 128) / 2 = 24.
            levelOriginX = (screenWidth - mapCols * cellX) / 2;
            levelOriginY = (screenHeight - cellY - mapRows * cellY) / 2;
            int tx = 0;
            int ty = 0;
            int targetCount = 0;
            // tx and ty track the column and row of cell j. Each cell of type 4 is recorded as a
            // target, in reading order.
            for (int j = 0; j < tileCount; j++) {
                tiles[j] = (byte) (mapDat[i++] & 0xFF);
                if (tiles[j] == 4) {
                    targets[targetCount].setPosition(tx, ty);
                    targetCount++;
                }
                if (++tx >= mapCols) {
                    tx = 0;
                    ty++;
                }
                //shuffle tile visuals for effect
                tileVariants[j] = (byte) randomInt(5);
            }
            // The file data is dropped before collecting.
            mapDat = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /** Draws one glyph of the bitmap font and returns its width. */
    private final static int drawGlyph(char c, int x, int y, Graphics g) {
        // Glyph numbers: punctuation 0 to 17 and digits 18 to 27 on font row 0, capitals 28 to 53
        // on row 1 (y 11), lower case 54 to 79 on row 2 (y 22). A character not listed keeps glyph
        // 0. 'C', for example, gives glyph 30 on row 1.
        int glyphNo = 0, iy = 0;
        if ((c >= '0') && (c <= '9')) {
            glyphNo = (c - '0') + 18;
        } else if ((c >= 'A') && (c <= 'Z')) {
            glyphNo = (c - 'A') + 28;
            iy = 11;
        } else if ((c >= 'a') && (c <= 'z')) {
            glyphNo = (c - 'a') + 54;
            iy = 22;
        } else {
            switch (c) {
                case '.':
                    glyphNo = 15;
                    break;
                case ',':
                    glyphNo = 14;
                    break;
                case '#':
                    glyphNo = 16;
                    break;
                case '&':
                    glyphNo = 17;
                    break;
                case '<':
                    glyphNo = 2;
                    break;
                case '>':
                    glyphNo = 3;
                    break;
                case '*':
                    glyphNo = 6;
                    break;
                case '+':
                    glyphNo = 4;
                    break;
                case '-':
                    glyphNo = 5;
                    break;
                case '\'':
                    glyphNo = 13;
                    break;
                case '?':
                    glyphNo = 9;
                    break;
                case '/':
                    glyphNo = 12;
                    break;
                case ':':
                    glyphNo = 10;
                    break;
                case ';':
                    glyphNo = 11;
                    break;
                case '!':
                    glyphNo = 8;
                    break;
                case '@':
                    glyphNo = 0;
                    break;
                case '€':
                    glyphNo = 7;
                    break;
                case '$':
                    glyphNo = 1;
                    break;
            }
        }
        // The image is drawn at x minus the glyph's offset and y minus its row, so the glyph lands
        // at (x, y) and the clip box hides its neighbours.
        short offset = glyphOffsets[glyphNo];
        byte glyphWidth = glyphWidths[glyphNo];
        if (normalText) {
            setClipRect(x, y, glyphWidth, lineSpacing);
        } else {
            //scrolling list: clip glyphs against the list area
            if (y < listTop) {
                // A glyph partly above listTop keeps only its lower part. With listTop 30, y 25
                // and lineSpacing 11, the clip starts at 30 and is 6 high.
                setClipRect(x, listTop, glyphWidth, lineSpacing - (listTop - y));
            } else if (y >= screenHeight) {
                // A glyph starting at or below the screen bottom gets a one-pixel clip at the top
                // row.
                setClipRect(x, 0, glyphWidth, 1);
            } else {
                setClipRect(x, y, glyphWidth, lineSpacing);
            }
        }
        //draw the glyph's part of the font image
        drawTileAt(glyphImage, x - offset, y - iy);
        // The returned width lets drawText place the next glyph.
        return glyphWidth;
    }

    /**
     * Draws s left to right from (x, y). A space advances 4 px without drawing; every other
     * character advances by its glyph width, the same sums stringWidth makes.
     */
    private final static void drawText(String s, int x, int y, Graphics graphics) {
        int curX = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                curX += 4;
            } else {
                int w = drawGlyph(c, x + curX, y, graphics);
                curX += w;
            }
        }
    }

    /**
     * Gives the pixel width drawText uses for s. Paint methods rely on it to center or right-align
     * text, so the two must stay in step.
     */
    public int stringWidth(String s) {
        int x = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                //space hack
                x += 4;
            } else {
                int w = glyphWidth(c);
                x += w;
            }
        }
        return x;
    }

    /** Returns the width of the specified glyph. */
    protected int glyphWidth(char c) {
        // Same character mapping as drawGlyph, which it must match for measured widths to agree
        // with drawing.
        int glyphNo = 0;
        if ((c >= '0') && (c <= '9')) {
            glyphNo = (c - '0') + 18;
        } else if ((c >= 'A') && (c <= 'Z')) {
            glyphNo = (c - 'A') + 28;
        } else if ((c >= 'a') && (c <= 'z')) {
            glyphNo = (c - 'a') + 54;
        } else {
            switch (c) {
                case '.':
                    glyphNo = 15;
                    break;
                case ',':
                    glyphNo = 14;
                    break;
                case '#':
                    glyphNo = 16;
                    break;
                case '&':
                    glyphNo = 17;
                    break;
                case '<':
                    glyphNo = 2;
                    break;
                case '>':
                    glyphNo = 3;
                    break;
                case '*':
                    glyphNo = 6;
                    break;
                case '+':
                    glyphNo = 4;
                    break;
                case '-':
                    glyphNo = 5;
                    break;
                case '\'':
                    glyphNo = 13;
                    break;
                case '?':
                    glyphNo = 9;
                    break;
                case '/':
                    glyphNo = 12;
                    break;
                case ':':
                    glyphNo = 10;
                    break;
                case ';':
                    glyphNo = 11;
                    break;
                case '!':
                    glyphNo = 8;
                    break;
                case '@':
                    glyphNo = 0;
                    break;
                case '€':
                    glyphNo = 7;
                    break;
                case '$':
                    glyphNo = 1;
                    break;
            }
        }
        return glyphWidths[glyphNo];
    }

    /**
     * Clears the screen. Unless loadedCount is -1, it then draws a progress bar for the level
     * images with a label above it.
     */
    public void paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (loadedCount == -1) return;
        //draw a loading bar
        int barMargin = 8;
        // The bar spans the screen width less 8 px on each side.
        int barWidth = screenWidth - barMargin - barMargin;
        int barHeight = 8;
        // The bar is centered vertically.
        int ty = (screenHeight - barHeight) >> 1;
        // The divisor must equal the number of images enterLevel loads. A 176-pixel-wide screen
        // gives a 160-pixel bar, filled 53 pixels after 7 of 21 images.
        int barFilled = (barWidth * loadedCount) / 21;
        graphics.setColor(0xADFFAD);
        graphics.fillRect(barMargin, ty, barFilled, barHeight);
        graphics.setColor(0xFFFFFF);
        // The white frame lines sit one pixel outside the bar on every side.
        graphics.drawLine(barMargin, ty - 1, barMargin + barWidth - 1, ty - 1);
        graphics.drawLine(barMargin, ty + barHeight, barMargin + barWidth - 1, ty + barHeight);
        graphics.drawLine(barMargin - 1, ty, barMargin - 1, ty + barHeight - 1);
        graphics.drawLine(barMargin + barWidth, ty, barMargin + barWidth, ty + barHeight - 1);

        //draw its text
        int width = stringWidth(messages[108]);
        // The label is centered, 4 px above the frame.
        drawText(messages[108], (screenWidth - width) >> 1, ty - 4 - lineSpacing, graphics);
    }

    /**
     * Prepares the scrolling high-score list. Its top sits one pixel below the header image, and
     * it starts just below the screen so that updateFrame's scrolling brings it up.
     */
    public void showHighScores() {
        listTop = tileImages[6].getHeight() + 1;
        scrollY = screenHeight + lineSpacing;
        lastTickTime = currentTime();
        gamePhase = 9;
        repaintPending = true;
        Display.getDisplay(this).setCurrent(canvas);
        listEnded = false;
        pageFlag = 0;
        canvas.repaint();
        display.callSerially(this);
    }

    /**
     * Paints the header image, then each entry numbered from 1, with the name at the left margin
     * and the score right-aligned. Row i sits at scrollY plus i line heights, so scrollY 100 puts
     * row 2 at 122.
     */
    public void paintHighScores(Graphics graphics) {
        setClipRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFE1316);
        graphics.drawLine(0, 0, screenWidth, 0);
        graphics.drawLine(0, tileImages[6].getHeight() - 1, screenWidth, tileImages[6].getHeight() - 1);
        drawTile(6, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        // Clips below the header so entries scroll under it.
        setClipRect(0, listTop, screenWidth, screenHeight);
        int seen = playerScores.length;
        if (onlineScores) {
            seen = scoreCount;
        }
        for (int i = 0; i < seen; i++) {
            String name = Integer.toString(i + 1) + '.' + ' ' + playerNames[i];
            String score = Integer.toString(playerScores[i]);
            textWidth = stringWidth(score);
            textX = screenWidth - textWidth - textMargin;
            // normalText is false only while list rows draw, so drawGlyph trims glyphs against
            // listTop and the screen bottom.
            normalText = false;
            drawText(name, textMargin, scrollY + i * lineSpacing, graphics);
            drawText(score, textX, scrollY + i * lineSpacing, graphics);
            normalText = true;
        }
    }

    /**
     * Draws the screen for gamePhase values 1 to 7; any other phase draws nothing here.
     */
    public void paintGame(Graphics graphics) {
        switch (gamePhase) {
            case 1:
                paintLoading(graphics);
                break;
            case 2:
                paintLevelIntro(graphics);
                break;
            case 3:
                paintLevel(graphics);
                break;
            case 4:
                paintLevelResult(graphics);
                break;
            case 5:
                paintGameOver(graphics);
                break;
            case 6:
                paintFinale(graphics);
                break;
            case 7:
                paintBonus(graphics);
                break;
        }
    }

    /**
     * Draws the level intro: the header panels with the level number, then four label rows with
     * right-aligned values for time, bestMoves, goodMoves and the score. A panel overlay appears
     * once, a second into the phase, for 1.5 s.
     */
    protected void paintLevelIntro(Graphics graphics) {
        String[] list = new String[4];
        String[] vals = new String[4];
        String levelText = Integer.toString(level);
        list[0] = messages[48];
        list[1] = messages[49];
        list[2] = messages[50];
        list[3] = messages[51];
        vals[0] = Integer.toString(timeLeft);
        vals[1] = Integer.toString(bestMoves);
        vals[2] = Integer.toString(goodMoves);
        vals[3] = '$' + Integer.toString(playerScore);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x444444);
        graphics.fillRect(0, 0, screenWidth, headerHeight);
        drawPanel(graphics);
        drawLevelPanel(graphics);
        // The overlay starts only once per phase, because resultDone stays set until the phase
        // changes.
        if (currentTime() - stateStart > 1000 && !resultDone && !showingResult) {
            resultStart = currentTime();
            showingResult = true;
        }
        if (showingResult) {
            if (currentTime() - resultStart < 1500) {
                drawPanelIntro(graphics);
            } else {
                showingResult = false;
                resultDone = true;
            }
        }
        //level
        setClipRect(0, 0, screenWidth, screenHeight);
        textWidth = stringWidth(levelText);
        // Centers the level number in the 69-pixel panel, so a 16-pixel number starts 26 px in.
        centerOffset = (levelPanelWidth - textWidth) / 2;
        textX = levelX + centerOffset;
        drawText(levelText, textX, levelRect[1] + 43, graphics);
        setClipRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFE1316);
        graphics.drawLine(0, headerHeight, screenWidth, headerHeight);
        graphics.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
        //centralise vertical drawing of list
        textY = headerHeight + (screenHeight - headerHeight - list.length * rowStep) / 2;
        // Rows are centered in the space below the header. On a 208-pixel screen the first row is
        // at 64 + (208 - 64 - 4 * 17) / 2 = 102.
        for (int i = 0; i < list.length; i++) {
            textWidth = stringWidth(vals[i]);
            textX = screenWidth - textWidth - textMargin;
            drawText(list[i], textMargin, textY, graphics);
            drawText(vals[i], textX, textY, graphics);
            textY += rowStep;
        }
        list = null;
        vals = null;
        System.gc();
    }

    /**
     * Draws the level result: a title line with moves and time, then the level, time and move
     * bonuses and their total, right-aligned. Silver and gold marks follow the move count, and a
     * 250 ms flash appears a second into the phase.
     */
    protected void paintLevelResult(Graphics graphics) {
        String[] list = new String[5];
        String[] vals = new String[4];
        // Repeats the bonus formula from updateFrame(); the two must stay identical or the shown total
        // differs from what was added.
        levelBonus = level * 100;
        timeBonus = timeLeft * 2;
        moveBonus = 0;
        if (player.getMoveCount() <= bestMoves) moveBonus = 400;
        else if (player.getMoveCount() <= goodMoves) moveBonus = 180;
        else moveBonus = 50;
        // The title row joins message text with the move count and the time left.
        list[0] = messages[52] + player.getMoveCount() + messages[53] + timeLeft;
        list[1] = messages[54];
        list[2] = messages[55];
        list[3] = messages[56];
        list[4] = messages[57];
        vals[0] = '$' + Integer.toString(levelBonus);
        vals[1] = '$' + Integer.toString(timeBonus);
        vals[2] = '$' + Integer.toString(moveBonus);
        vals[3] = '$' + Integer.toString(timeBonus + levelBonus + moveBonus);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x444444);
        graphics.fillRect(0, 0, screenWidth, headerHeight);
        drawPanel(graphics);
        drawResultPanel(graphics);
        // A count within goodMoves shows silver; within bestMoves, silver and gold.
        if (player.getMoveCount() <= bestMoves) {
            drawPanelSilver(graphics);
            drawPanelGold(graphics);
        } else if (player.getMoveCount() <= goodMoves) {
            drawPanelSilver(graphics);
        }
        // The flash starts a second into the phase and shows once per phase.
        if (System.currentTimeMillis() - stateStart > 1000 && !resultDone && !showingResult) {
            resultStart = System.currentTimeMillis();
            showingResult = true;
        }
        if (showingResult) {
            if (System.currentTimeMillis() - resultStart < 250) {
                drawPanelFlash(graphics);
                if (player.getMoveCount() <= bestMoves) drawPanelGold(graphics);
            } else {
                showingResult = false;
                resultDone = true;
            }
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFE1316);
        graphics.drawLine(0, headerHeight, screenWidth, headerHeight);
        // The second red line underlines the title row, which is drawn at headerHeight + 1.
        graphics.drawLine(0, headerHeight + lineSpacing + 1, screenWidth, headerHeight + lineSpacing + 1);
        graphics.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
        //centralise vertical drawing of list
        titleY = headerHeight + 2;
        // Shift binds looser than minus. On a 208-pixel screen with titleY 66, this gives 66 + 11
        // + ((208 - 66 - 55) >> 1) = 120.
        itemY1 = titleY + lineSpacing + (screenHeight - titleY - list.length * lineSpacing >> 1);
        itemY2 = itemY1 + lineSpacing;
        itemY3 = itemY2 + lineSpacing;
        itemY4 = itemY3 + lineSpacing;
        //first item
        textWidth = stringWidth(list[0]);
        textX = (screenWidth - textWidth) >> 1;
        drawText(list[0], textX, headerHeight + 1, graphics);
        //rest of rows
        textY = itemY1;
        leftX = textMargin;
        rightX = screenWidth - textMargin;
        // Label i pairs with value i - 1. The value is drawn at rightX minus its width, the same x
        // that textX holds.
        for (int i = 1; i < list.length; i++) {
            textWidth = stringWidth(vals[i - 1]);
            textX = screenWidth - textWidth - textMargin;
            drawText(list[i], leftX, textY, graphics);
            drawText(vals[i - 1], rightX - textWidth, textY, graphics);
            textY += rowStep;
        }
        list = null;
        vals = null;
        System.gc();
    }

    /**
     * Draws a bonus screen: the header panels with silver and gold marks, an animation cut from
     * bonusFrame through a clip window, three centered lines, and the payout of 1250 per bonus
     * stage.
     */
    protected void paintBonus(Graphics graphics) {
        String[] list = new String[3];
        int frames = 5;
        list[0] = messages[58];
        list[1] = messages[59];
        list[2] = messages[60];
        frameShift = 0;
        int payout;
        //the animation frames are smaller below the higher bonus threshold
        if (playerScore < hiWin) {
            // Below hiWin the animation uses four 21 by 28 frames; otherwise five 41 by 49 frames.
            textWidth = 21;
            frameHeight = 28;
            // The sheet shifts left by one frame width per animPhase, so the fixed clip window at
            // clipX shows one frame. On a 176-pixel screen clipX is (155 >> 2) + 88 = 126, and
            // animPhase 2 puts the sheet at 84.
            textX = -(animPhase * textWidth) + (screenWidth - textWidth >> 2) + (screenWidth >> 1);
            textY = headerHeight - frameHeight >> 1;
            clipX = (screenWidth - textWidth >> 2) + (screenWidth >> 1);
            clipY = textY;
            payout = 1250 * bonusStage;
            frameOffset = animPhase * textWidth;
            frames = 4;
        } else {
            switch (animPhase) {
                case 0:
                    frameOffset = 0;
                    textWidth = 41;
                    break;
                case 1:
                    frameOffset = 41;
                    textWidth = 41;
                    break;
                case 2:
                    frameOffset = 82;
                    textWidth = 41;
                    break;
                case 3:
                    frameOffset = 123;
                    textWidth = 41;
                    break;
                case 4:
                    frameOffset = 164;
                    textWidth = 41;
                    break;
            }
            int half = screenWidth >> 1;
            frameHeight = 49;
            // Same idea for the larger frames: the sheet moves left by frameOffset, a multiple of
            // 41, under a window centered in the right half.
            textX = -frameOffset + frameShift + (half - textWidth >> 1) + half;
            textY = headerHeight - frameHeight >> 1;
            clipX = (half - textWidth >> 1) + half;
            clipY = textY;
            payout = 1250 * bonusStage;
        }
        // The whole screen is cleared only when needRedraw is set. Otherwise only the header band
        // and the parts drawn below are painted over.
        if (needRedraw) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            needRedraw = false;
        }
        graphics.setColor(0x444444);
        graphics.fillRect(0, 0, screenWidth, headerHeight);
        drawPanel(graphics);
        drawPanelSilver(graphics);
        drawPanelGold(graphics);

        setClipRect(clipX, clipY, textWidth, frameHeight);
        drawTileAt(bonusFrame, textX, textY);
        setClipRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFE1316);
        graphics.drawLine(0, headerHeight, screenWidth, headerHeight);
        graphics.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
        // Centers the block of the title, three text rows and their spacing below the header.
        titleY = (screenHeight - headerHeight - 16 - 3 * lineSpacing - 5 - 5) / 2 + headerHeight;
        itemY1 = titleY + rowStep + 2;
        itemY2 = itemY1 + rowStep;
        itemY3 = itemY2 + rowStep + 2;
        textWidth = stringWidth(list[0]);
        textX = screenWidth - textWidth >> 1;
        drawText(list[0], textX, titleY, graphics);
        textWidth = stringWidth(list[1]);
        textX = screenWidth - textWidth >> 1;
        drawText(list[1], textX, itemY1, graphics);
        textWidth = stringWidth(list[2]);
        textX = screenWidth - textWidth >> 1;
        drawText(list[2], textX, itemY2, graphics);
        String payoutText = '$' + Integer.toString(payout);
        textWidth = stringWidth(payoutText);
        drawText(messages[61], textMargin, itemY3, graphics);
        drawText(payoutText, screenWidth - textWidth - textMargin, itemY3, graphics);
        // Frames advance every 100 ms and wrap at the frame count chosen for the current size.
        if (currentTime() - animTime > 100) {
            animPhase++;
            if (animPhase >= frames) animPhase = 0;
            animTime = currentTime();
        }
    }

    /**
     * Draws the finale page selected by phaseIndex. Page 0 animates bonusFrame under the first
     * line, and pages 1 and 2 show four lines each. Page 3 shows the final score, followed, when
     * scores are local, by one of two lines depending on hasBeatenScore().
     */
    protected void paintFinale(Graphics graphics) {
        String[] list = new String[12];
        list[0] = messages[62];
        list[1] = messages[63];
        list[2] = messages[64];
        list[3] = messages[65];
        list[4] = messages[66];
        list[5] = messages[67];
        list[6] = messages[68];
        list[7] = messages[69];
        list[8] = messages[70];
        list[9] = messages[71] + playerScore;
        list[10] = messages[72];
        list[11] = messages[73];
        frameShift = 0;
        // Five frames of 54 by 80, spaced 54 px apart in the sheet.
        switch (animPhase) {
            case 0:
                frameOffset = 0;
                textWidth = 54;
                break;
            case 1:
                frameOffset = 54;
                textWidth = 54;
                break;
            case 2:
                frameOffset = 108;
                textWidth = 54;
                break;
            case 3:
                frameOffset = 162;
                textWidth = 54;
                break;
            case 4:
                frameOffset = 216;
                textWidth = 54;
                break;
        }
        frameHeight = 80;
        // Shifts the sheet under a window centered horizontally. On a 176-pixel screen the window
        // starts at 61, and animPhase 1 puts the sheet at 7.
        textX = frameShift + -frameOffset + (screenWidth - textWidth >> 1);
        textY = ((screenHeight - frameHeight - headerHeight) >> 1) + headerHeight;
        clipX = frameShift + (screenWidth - textWidth) / 2;
        clipY = textY;
        if (needRedraw) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            needRedraw = true;
        }
        graphics.setColor(0x444444);
        graphics.fillRect(0, 0, screenWidth, headerHeight);
        drawPanel(graphics);
        drawPanelSilver(graphics);
        drawPanelGold(graphics);
        drawScorePanel(graphics);
        setClipRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFE1316);
        graphics.drawLine(0, headerHeight, screenWidth, headerHeight);
        graphics.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
        //pages shown one after another
        if (phaseIndex == 0) {
            setClipRect(clipX, clipY, textWidth, frameHeight);
            drawTileAt(bonusFrame, textX, textY);
            setClipRect(0, 0, screenWidth, screenHeight);
            textWidth = stringWidth(list[0]);
            textX = screenWidth - textWidth >> 1;
            textY = (screenHeight - headerHeight - rowStep) / 2 + headerHeight;
            drawText(list[0], textX, textY, graphics);
            // The animation advances only on page 0.
            if (System.currentTimeMillis() - animTime > 100) {
                animPhase++;
                if (animPhase >= 5) {
                    animPhase = 0;
                }
                animTime = System.currentTimeMillis();
            }
        } else if (phaseIndex == 1) {
            setClipRect(0, 0, screenWidth, screenHeight);
            // Four rows, centered below the header.
            textY = (screenHeight - headerHeight - 4 * rowStep) / 2 + headerHeight;
            for (int i = 1; i < 5; i++) {
                textWidth = stringWidth(list[i]);
                textX = screenWidth - textWidth >> 1;
                drawText(list[i], textX, textY + (i - 1) * rowStep, graphics);
            }
        } else if (phaseIndex == 2) {
            setClipRect(0, 0, screenWidth, screenHeight);
            textY = (screenHeight - headerHeight - 4 * rowStep) / 2 + headerHeight;
            for (int i = 5; i < 9; i++) {
                textWidth = stringWidth(list[i]);
                textX = screenWidth - textWidth >> 1;
                drawText(list[i], textX, textY + (i - 5) * rowStep, graphics);
            }
        } else {
            setClipRect(0, 0, screenWidth, screenHeight);
            textWidth = stringWidth(list[9]);
            textX = screenWidth - textWidth >> 1;
            textY = (screenHeight - headerHeight - 2 * rowStep) / 2 + headerHeight;
            drawText(list[9], textX, textY, graphics);
            if (!onlineScores) {
                // hasBeatenScore() also sets selectedSlot and newHighScore, and it does so on
                // every paint of this page.
                if (hasBeatenScore()) {
                    textWidth = stringWidth(list[10]);
                    textX = screenWidth - textWidth >> 1;
                    drawText(list[10], textX, textY + rowStep, graphics);
                } else {
                    textWidth = stringWidth(list[11]);
                    textX = screenWidth - textWidth >> 1;
                    drawText(list[11], textX, textY + rowStep, graphics);
                }
            }
        }
        list = null;
        System.gc();
    }

    /**
     * Draws the game-over screen: the endFrame panel, the score panel and the centered score. A
     * second line follows when scores are local and the score qualifies.
     */
    protected void paintGameOver(Graphics graphics) {
        String score = messages[71] + playerScore;
        setClipRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x444444);
        graphics.fillRect(0, 0, screenWidth, headerHeight);

        drawGameOverPanel(graphics);
        drawScorePanel(graphics);

        setClipRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFE1316);
        graphics.drawLine(0, headerHeight, screenWidth, headerHeight);
        graphics.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
        graphics.setColor(0xADFFAD);
        graphics.setFont(smallFont);

        // With rowStep 17 on a 208-pixel screen, the score row is at 64 + (208 - 64 - 17) / 2 =
        // 127.
        titleY = headerHeight + (screenHeight - headerHeight - 1 * rowStep) / 2;
        itemY1 = titleY + rowStep;
        textWidth = stringWidth(score);
        textX = (screenWidth - textWidth) / 2;
        drawText(score, textX, titleY, graphics);
        if (!onlineScores && hasBeatenScore()) {
            textWidth = stringWidth(messages[72]);
            textX = screenWidth - textWidth >> 1;
            drawText(messages[72], textX, titleY + rowStep, graphics);
        }
    }

    /**
     * Each panel helper clips to its rect and draws a whole image at the paired position, so only
     * one strip shows. From panelImage the strips are: panel columns 0 to 43, flash 44 to 87,
     * silver 88 to 131, intro 132 to 204 and gold 205 to 239.
     */
    protected void drawPanel(Graphics graphics) {
        setClipRect(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
        drawTileAt(panelImage, panelX, panelY);
    }

    protected void drawPanelIntro(Graphics graphics) {
        setClipRect(introRect[0], introRect[1], introRect[2], introRect[3]);
        drawTileAt(panelImage, introX, introY);
    }

    protected void drawPanelGold(Graphics graphics) {
        setClipRect(goldRect[0], goldRect[1], goldRect[2], goldRect[3]);
        drawTileAt(panelImage, goldX, goldY);
    }

    protected void drawPanelFlash(Graphics graphics) {
        setClipRect(flashRect[0], flashRect[1], flashRect[2], flashRect[3]);
        drawTileAt(panelImage, flashX, flashY);
    }

    protected void drawPanelSilver(Graphics graphics) {
        setClipRect(silverRect[0], silverRect[1], silverRect[2], silverRect[3]);
        drawTileAt(panelImage, silverX, silverY);
    }

    /**
     * The image is drawn at the clip's own x, so this shows endFrame's leftmost 36 columns.
     */
    protected void drawGameOverPanel(Graphics graphics) {
        setClipRect(gameOverRect[0], gameOverRect[1], gameOverRect[2], gameOverRect[3]);
        drawTileAt(endFrame, gameOverX, gameOverY);
    }

    /**
     * The level, result and score panels all show the leftmost strip of currentPanelFrame, each at
     * its own size and place.
     */
    protected void drawLevelPanel(Graphics graphics) {
        setClipRect(levelRect[0], levelRect[1], levelRect[2], levelRect[3]);
        drawTileAt(currentPanelFrame, levelX, levelY);
    }

    protected void drawResultPanel(Graphics graphics) {
        setClipRect(resultRect[0], resultRect[1], resultRect[2], resultRect[3]);
        drawTileAt(currentPanelFrame, resultX, resultY);
    }

    protected void drawScorePanel(Graphics graphics) {
        setClipRect(scoreRect[0], scoreRect[1], scoreRect[2], scoreRect[3]);
        drawTileAt(currentPanelFrame, scoreX, scoreY);
    }

    /**
     * True when every crate's placed flag is set, and also true when there are no crates.
     */
    protected boolean allCratesPlaced() {
        boolean done = true;
        for (int i = 0; i < crateCount; i++) {
            if (crates[i].getPlaced() == 0) {
                done = false;
            }
        }
        return done;
    }

    /**
     * Sets each crate's placed flag by whether its cell matches a target. Only the first
     * crateCount targets are compared, and setting j to crateCount ends the scan at the first
     * match. Any exception is ignored.
     */
    protected void updateCrates() {
        try {
            for (int i = 0; i < crateCount; i++) {
                int x = crates[i].getCol();
                int y = crates[i].getRow();
                boolean onTarget = false;
                for (int j = 0; j < crateCount; j++) {
                    if (targets[j].isAt(x, y)) {
                        onTarget = true;
                        j = crateCount;
                    }
                }
                if (onTarget) {
                    crates[i].setPlaced(1);
                } else {
                    crates[i].setPlaced(0);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts at most one move per 60 ms step, and only when the player is not already moving. A
     * plain step needs a walkable cell ahead (tile 4 or less). A push also needs the cell beyond
     * the crate walkable and free of crates. Player codes are 7 left, 6 right, 4 up and 5 down for
     * plain steps, and 2, 3, 0 and 1 for pushes, the same codes the pushed crate gets.
     */
    protected void movePlayer() {
        int crate = -1;
        if (player.isBusy()) {    //<< no control if still moving
            return;
        }
        int pcol = player.getCol();
        int prow = player.getRow();
        // With fire held and input queued, the player gets code 32. The crate beside it, in the
        // direction peekInput() gives, is started the opposite way, toward the player: a crate
        // above (input 0) gets 1, the down code.
        if (fireHeld == 1 && player.getQueueLength() > 0) {
            player.move(32, true);
            switch (player.peekInput()) {
                case 0:
                    for (int i1 = 0; i1 < crateCount; i1++) {
                        if (crates[i1].isAtCell(pcol, prow - 1)) {
                            crate = i1;
                            break;
                        }
                    }
                    crates[crate].startMove(1, true);
                    break;
                case 1:
                    for (int i1 = 0; i1 < crateCount; i1++) {
                        if (crates[i1].isAtCell(pcol, prow + 1)) {
                            crate = i1;
                            break;
                        }
                    }
                    crates[crate].startMove(0, true);
                    break;
                case 2:
                    for (int i1 = 0; i1 < crateCount; i1++) {
                        if (crates[i1].isAtCell(pcol - 1, prow)) {
                            crate = i1;
                            break;
                        }
                    }
                    crates[crate].startMove(3, true);
                    break;
                case 3:
                    for (int i1 = 0; i1 < crateCount; i1++) {
                        if (crates[i1].isAtCell(pcol + 1, prow)) {
                            crate = i1;
                            break;
                        }
                    }
                    crates[crate].startMove(2, true);
                    break;
            }
            return;
        }
        if (moveDir == 1) {     //LEFT
            int px = player.getCol();
            int py = player.getRow();
            // tileAt reads cells outside the grid array as 5, so those count as blocked.
            if (tileAt(px - 1, py) <= 4) {   //<<< floor and target tile
                for (int i1 = 0; i1 < crateCount; i1++) {
                    if (crates[i1].isAtCell(px - 1, py)) {
                        crate = i1;
                        break;
                    }
                }
                if (crate != -1) {
                    int cx = crates[crate].getCol();
                    int cy = crates[crate].getRow();
                    if (tileAt(cx - 1, cy) <= 4) { //<< tile to push into, also that not occupied:
                        for (int i1 = 0; i1 < crateCount; i1++) {
                            if (crates[i1].isAtCell(cx - 1, cy)) {
                                // Another crate in the way cancels the push and ends this step.
                                return;
                            }
                        }
                        crates[crate].startMove(2, true);
                        player.move(2, true);
                    }
                } else {
                    // No crate ahead, so the player takes a plain step.
                    player.move(7, true);  //<< free to merely move
                }
            }
        }
        if (moveDir == 2) {     //RIGHT
            int px = player.getCol();
            int py = player.getRow();
            if (tileAt(px + 1, py) <= 4) {   //<<< floor and target tile
                for (int i1 = 0; i1 < crateCount; i1++) {
                    if (crates[i1].isAtCell(px + 1, py)) {
                        crate = i1;
                        break;
                    }
                }
                if (crate != -1) {
                    int cx = crates[crate].getCol();
                    int cy = crates[crate].getRow();
                    if (tileAt(cx + 1, cy) <= 4) { //<< tile to push into, also that not occupied:
                        for (int i1 = 0; i1 < crateCount; i1++) {
                            if (crates[i1].isAtCell(cx + 1, cy)) {
                                return;
                            }
                        }
                        crates[crate].startMove(3, true);
                        player.move(3, true);
                    }
                } else {
                    player.move(6, true);  //<< free to merely move
                }
            }
        }
        if (moveDir == 8) {     //UP
            int px = player.getCol();
            int py = player.getRow();
            if (tileAt(px, py - 1) <= 4) {   //<<< floor and target tile
                for (int i1 = 0; i1 < crateCount; i1++) {
                    if (crates[i1].isAtCell(px, py - 1)) {
                        crate = i1;
                        break;
                    }
                }
                if (crate != -1) {
                    int cx = crates[crate].getCol();
                    int cy = crates[crate].getRow();
                    if (tileAt(cx, cy - 1) <= 4) {  //<< tile to push into, also that not occupied:
                        for (int i1 = 0; i1 < crateCount; i1++) {
                            if (crates[i1].isAtCell(cx, cy - 1)) {
                                return;
                            }
                        }
                        player.move(0, true);
                        crates[crate].startMove(0, true);
                    }
                } else {
                    player.move(4, true);  //<< free to merely move
                }
            }
        }
        if (moveDir == 4) {     //DOWN
            int px = player.getCol();
            int py = player.getRow();
            if (tileAt(px, py + 1) <= 4) {   //<<< floor and target tile
                for (int i1 = 0; i1 < crateCount; i1++) {
                    if (crates[i1].isAtCell(px, py + 1)) {
                        crate = i1;
                        break;
                    }
                }
                if (crate != -1) {
                    int cx = crates[crate].getCol();
                    int cy = crates[crate].getRow();
                    if (tileAt(cx, cy + 1) <= 4) { //<< tile to push into, also that not occupied:
                        for (int i1 = 0; i1 < crateCount; i1++) {
                            if (crates[i1].isAtCell(cx, cy + 1)) {
                                return;
                            }
                        }
                        player.move(1, true);
                        crates[crate].startMove(1, true);
                    }
                    return;
                }
                player.move(5, true);  //<< free to merely move
                return;
            }
        }
    }

    /**
     * Reads the cell at column x, row y of the flat grid. An index outside the 128-byte array
     * throws and reads as 5, above the walkable limit of 4.
     */
    protected byte tileAt(int x, int y) {
        //tiles outside the map count as walls
        try {
            y *= mapCols;
            y = y + x;
            return tiles[y];
        } catch (Exception e) {
            return 5;
        }
    }

    /**
     * Draws the play screen in order: the map from levelOriginX/Y, the crates, then the player,
     * then the two HUD icons with the move count and time. A centered, boxed banner marks the
     * ready, time-up and solved steps. The method is synchronized on this object.
     */
    protected synchronized void paintLevel(Graphics graphics) {
        lastPaintTime = currentTime();
        if (needRedraw) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            needRedraw = false;
        }
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        //map
        int rowStart = 0;
        int ty = levelOriginY;
        for (int y = 0; y < mapRows; y++) {
            int tx = levelOriginX;
            for (int x = 0; x < mapCols; x++) {
                int index = rowStart + x;
                // Cell 0 draws one of five floor images (23 to 27) by its variant, 4 draws image
                // 22, and any other value draws image 21.
                int tile = 21;
                switch (tiles[index]) {
                    case 0:
                        tile = 23 + tileVariants[index];
                        break;
                    case 4:
                        tile = 22;
                        break;
                }
                drawTileAt(tile, tx, ty);
                tx += cellX;
            }
            rowStart += mapCols;
            ty += cellY;
        }
        // Walkers are drawn after the map so they cover it, with the player last.
        for (int i = 0; i < crateCount; i++) {
            crates[i].draw(levelOriginX, levelOriginY);
        }
        player.draw(levelOriginX, levelOriginY);

        setClipRect(movesIconX, movesIconY, movesIconWidth, movesIconHeight);
        // Both icons come from hudFrame. The time icon is its first 11 columns; the moves icon,
        // drawn 11 px further left, shows columns 11 to 30.
        drawTileAt(hudFrame, movesIconX - timeIconWidth, movesIconY);
        setClipRect(timeIconX, timeIconY, timeIconWidth, timeIconHeight);
        drawTileAt(hudFrame, timeIconX, timeIconY);
        // Each number sits 2 px right of its icon.
        leftX = movesIconX + movesIconWidth + 2;
        rightX = timeIconX + timeIconWidth + 2;
        textY = movesIconY + 1;
        setClipRect(0, 0, screenWidth, screenHeight);
        drawText(Integer.toString(player.getMoveCount()), leftX, textY + 2, graphics);
        drawText(Integer.toString(timeLeft), rightX, textY + 2, graphics);
        switch (stepIndex) {
            case 0:
                textWidth = stringWidth(messages[74]);
                textX = screenWidth - textWidth >> 1;
                // Banners are centered in the area above the bottom cell row: (screenHeight - 11 -
                // cellY) >> 1.
                textY = screenHeight - lineSpacing - cellY >> 1;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(textX - 2, textY - 2, textWidth + 2, lineSpacing + 2);
                graphics.setColor(0xADFFAD);
                graphics.drawRect(textX - 2, textY - 2, textWidth + 2, lineSpacing + 2);
                drawText(messages[74], textX, textY, graphics);
                break;
            case 2:
                textWidth = stringWidth(messages[75]);
                textX = screenWidth - textWidth >> 1;
                textY = screenHeight - lineSpacing - cellY >> 1;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(textX - 2, textY - 2, textWidth + 2, lineSpacing + 2);
                graphics.setColor(0xADFFAD);
                graphics.drawRect(textX - 2, textY - 2, textWidth + 2, lineSpacing + 2);
                drawText(messages[75], textX, textY, graphics);
                break;
            case 3:
                textWidth = stringWidth(messages[76]);
                textX = screenWidth - textWidth >> 1;
                textY = screenHeight - lineSpacing - cellY >> 1;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(textX - 2, textY - 2, textWidth + 2, lineSpacing + 2);
                graphics.setColor(0xADFFAD);
                graphics.drawRect(textX - 2, textY - 2, textWidth + 2, lineSpacing + 2);
                drawText(messages[76], textX, textY, graphics);
                break;
        }
    }

    /**
     * Undoes keyDownGame during play: a direction key clears moveDir and fire clears fireHeld,
     * which stops held movement. The star key during play opens optionsMenu (gamePhase 8) and
     * stops updates. In high-score state 3, any key returns to mainMenu.
     */
    protected void handleGameKey(int code) {
        //'*' while playing opens the options menu
        if (code == Canvas.KEY_STAR && gamePhase == 3 && stepIndex == 1) {
            repaintPending = false;
            gamePhase = 8;
            Display.getDisplay(this).setCurrent(optionsMenu);
        } else if (gamePhase == 3 && stepIndex == 1) {
            switch (canvas.getGameAction(code)) {
                case Canvas.UP:
                    moveDir = 0;
                    break;
                case Canvas.LEFT:
                    moveDir = 0;
                    break;
                case Canvas.RIGHT:
                    moveDir = 0;
                    break;
                case Canvas.DOWN:
                    moveDir = 0;
                    break;
                case Canvas.FIRE:
                    fireHeld = 0;
                    break;
            }
        } else if (state == 3) {
            repaintPending = false;
            gamePhase = 8;
            state = 2;
            Display.getDisplay(this).setCurrent(mainMenu);
        }
    }

    /**
     * Moves are taken only during play (gamePhase 3, stepIndex 1). inputFlag marks a press until
     * the next 60 ms step clears it.
     */
    protected void keyDownGame(int code) {
        // The star key is left to handleGameKey; other keys act only during active play.
        if (code != Canvas.KEY_STAR && gamePhase == 3 && stepIndex == 1) {
            switch (canvas.getGameAction(code)) {
                case Canvas.UP:
                    // These codes must match the checks in movePlayer: 8 up, 1 left, 2 right, 4
                    // down.
                    moveDir = 8;
                    inputFlag = 1;
                    break;
                case Canvas.LEFT:
                    moveDir = 1;
                    inputFlag = 1;
                    break;
                case Canvas.RIGHT:
                    moveDir = 2;
                    inputFlag = 1;
                    break;
                case Canvas.DOWN:
                    moveDir = 4;
                    inputFlag = 1;
                    break;
                case Canvas.FIRE:
                    fireHeld = 1;
                    fireFlag = 1;
                    inputFlag = 1;
                    break;
            }
        }
    }

    /**
     * A tie does not qualify. selectedSlot is left at the first entry the score exceeds and
     * newHighScore is set to the score; on failure newHighScore is 0.
     */
    public boolean hasBeatenScore() {
        // Scans from the first entry. With scores 900, 500 and 100, a score of 600 stops at slot
        // 1.
        selectedSlot = 0;
        while (selectedSlot < playerNames.length) {
            if (playerScore > playerScores[selectedSlot]) {
                newHighScore = playerScore;
                return true;
            }
            selectedSlot++;
        }
        newHighScore = 0;
        return false;
    }

    /**
     * Ends the level as if time ran out. With timeLeft at 0 and play at step 1, the next update
     * goes to the time-up step unless every crate is already placed.
     */
    public void giveUp() {
        repaintPending = true;
        needRedraw = true;
        gamePhase = 3;
        timeLeft = 0;
        Display.getDisplay(this).setCurrent(canvas);
        canvas.repaint();
        display.callSerially(this);
    }

    /**
     * Replays the current level as a saved start: no access check and no loading bar. Case 1 of
     * updateFrame then takes 500 points off the score.
     */
    public void restartLevel() {
        enterLevel(level, true, false);
    }

    /**
     * Returns to the play phase on the canvas with the level state as it was, and restarts
     * updates.
     */
    public void returnToGame() {
        repaintPending = true;
        needRedraw = true;
        gamePhase = 3;
        Display.getDisplay(this).setCurrent(canvas);
        canvas.repaint();
        display.callSerially(this);
    }
}
