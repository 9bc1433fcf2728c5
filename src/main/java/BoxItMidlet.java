/*
 * Runs the shell of a tile-based MIDP game. It loads a text table and images from JAR resources,
 * shows a two-step splash, builds the LCDUI menus and forms, keeps settings and a ten-entry score
 * table in record stores, and exchanges scores with a server over HTTP POST. The MIDlet drives
 * itself by queuing run() through Display.callSerially, and run() queues itself again only while
 * repaintPending is set. Most state is static and shared: the image loader and the network reader
 * both use the one input stream, so they must not run at the same time. Play, level changes and
 * board drawing are left to abstract hooks, which the state field routes painting and keys to.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply play through the abstract hooks. Menu commands call enterLevel, nextLevel,
 * restartLevel, giveUp and returnToGame, and paintScreen, keyDown and handleKey forward to the
 * game hooks by state.
 */
public abstract class BoxItMidlet extends MIDlet implements CommandListener, Runnable {
    /**
     * tileImages, tileFlags and tileState are parallel arrays indexed by tile id over 28 slots:
     * the decoded image, its packed resource/frame descriptor, and its load state.
     */
    protected static Image[] tileImages;

    /**
     * A positive value names one frame inside a numbered resource. Zero means the image is loaded
     * instead from the path in messages at the same index.
     */
    protected static int[] tileFlags;

    /**
     * 0 marks a tile queued for loadNextTile; -1 means idle, whether or not an image is held.
     */
    protected static int[] tileState;

    public static BoxItMidlet instance;

    /**
     * Text table read from the resource /l. Entries serve as titles, labels and status texts, and
     * as image paths for tiles whose descriptor is zero.
     */
    public static String[] messages;

    static GameScreen screen;

    static Canvas canvas;
    static Display display;
    static int screenWidth, screenHeight;
    static int cellX, cellY, cellWidth, cellHeight;

    static boolean gameReady = false;

    static boolean loaded = false;

    static Thread gameThread;

    /**
     * Ten-entry score table shared by the local record store and the server fetch, which
     * overwrites it in place.
     */
    static String[] playerNames = new String[10];

    static int[] playerScores = new int[10];

    static Image[] choiceImages;
    static List mainMenu, levelMenu, optionsMenu;
    static Form settingsForm, helpForm, aboutForm;
    static TextBox nameBox;
    static ChoiceGroup settingsChoices;
    static List confirmList;
    static Form resultForm, noteForm, noticeForm, statusForm;
    static TextBox phoneNumberBox;
    static Command exitCommand, backCommand, okCommand, yesCommand, noCommand;

    /**
     * Time of the last setScreen call; run() waits 1500 ms past it before each splash step.
     */
    static long lastTickTime;

    static boolean doubleBuffered;

    /**
     * True while the first splash image is up. paintScreen then fills white instead of black, and
     * run() uses it to tell the two splash steps apart.
     */
    static boolean flashing = false;

    /**
     * Set once the second splash is shown and the menus are built; the next tick after 1500 ms
     * switches to the main menu.
     */
    static boolean transitionPending = false;

    static boolean hintShown = false;

    static boolean musicOn = true;

    static boolean drawBoard = false;

    /**
     * Cleared on destroy and exit so that a run() already queued does nothing.
     */
    static boolean running = false;

    /**
     * While true, each run() tick calls updateFrame, repaints and queues itself again; clearing it
     * ends the loop after the current tick.
     */
    static boolean repaintPending = false;
    /**
     * Remembers across pauseApp that the loop was running, so startApp can restart it.
     */
    static boolean loopPaused = false;
    /**
     * False while updateFrame runs, so paintScreen skips that frame instead of drawing
     * half-updated state.
     */
    static boolean paintReady;

    /**
     * Chooses in showScreen case 5 between continuing with nextLevel and re-entering the saved
     * level.
     */
    static boolean resumeGame;

    static boolean soundOn = true;

    static SoundPlayer soundPlayer = new SoundPlayer();

    static boolean paused = false;

    static boolean vibrationOn = true;

    static boolean hardMode = false;
    static boolean onlineScores = true;
    static boolean fullScreen = false;
    static boolean extendedLevels = false;

    /**
     * maxLevels bounds the level menu when extendedLevels is off and is persisted by saveSettings.
     * newHighScore is the score stored into selectedSlot when a name is entered offline.
     */
    static int playerScore, maxLevels = 1, level = 1, newHighScore;
    static int selectedSlot;
    /**
     * Screen mode: 1 splash, 2 menus, 3 high-score board, 4 in game.
     */
    static int state;

    static int gamePhase;

    static int selectedIndex = 0;

    static Graphics graphics;

    private Random random;

    protected static boolean initialized = false;

    /**
     * Tile id of the splash image that paintScreen draws in state 1.
     */
    static int currentScreen;

    private static String settingsStore = "set", highScoreStore = "hs";

    /**
     * Resource id that loadNextTile has open, or -1 when none is open.
     */
    static int loadingTile;

    /**
     * Single stream shared by the resource readers and by readResponse for the HTTP body.
     */
    static InputStream input;

    static int frameIndex, loadedCount;

    /**
     * savedLevel and savedFlag are passed to enterLevel when showScreen case 5 runs without
     * resumeGame.
     */
    protected int savedLevel;

    protected boolean savedFlag;

    /**
     * With 0, the first yes on statusForm starts task 6. showScreen case 6 sets it to 1, so the
     * next yes starts task 7.
     */
    protected int pendingMode;

    static int httpStatus;

    /**
     * Server-assigned id, persisted with the settings. The one-character default keeps
     * requestServer from sending an id field.
     */
    static String playerId = Integer.toString(0);
    /**
     * contentLength is the request body size while writing and the response length while reading.
     * requestType records the last request, so a retry from resultForm can repeat it.
     */
    static int contentLength, requestType;
    static String statusText;
    /**
     * place is the rank from a submission, or -1 before any reply. scoreCount counts rows in a
     * fetch. phase is 0 while sizing a request body and 1 while writing it.
     */
    static int place, scoreCount, phase;
    static HttpConnection connection;
    static DataOutputStream output;

    /**
     * instance must be set before openResource, which loads through instance.getClass().
     */
    public BoxItMidlet() {
        instance = this;
        gameReady = true;
        state = 1;
        // Exactly 109 UTF strings are read in order. If the resource is short or missing, reading
        // stops there and the later entries stay null.
        messages = new String[109];
        try {
            openResource("/l");
            DataInputStream in = new DataInputStream(input);
            for (int i = 0; i < messages.length; i++) {
                messages[i] = in.readUTF();
            }
            closeResource();
        } catch (Exception e) {
        }
        // init tile images
        tileImages = new Image[28];
        tileFlags = new int[28];
        tileState = new int[28];
        // Every tile starts with no image and idle state, so nothing loads until resetTile queues
        // it.
        for (int i = 0; i < 28; i++) {
            tileImages[i] = null;
            tileState[i] = -1;
        }

        // Slots 7 to 27 get packed descriptors. Slots 0 to 6 keep 0 and so load by path from
        // messages.
        tileFlags[7] = 28770313;
        tileFlags[8] = 28442634;
        tileFlags[9] = 21037069;
        tileFlags[10] = 181272578;
        tileFlags[11] = 42926085;
        tileFlags[12] = 29556744;
        tileFlags[13] = 177799171;
        tileFlags[14] = 41287686;
        tileFlags[15] = 94437380;
        tileFlags[16] = 602865664;
        tileFlags[17] = 17956879;
        tileFlags[18] = 309592065;
        tileFlags[19] = 27262988;
        tileFlags[20] = 28246027;
        tileFlags[23] = 13303827;
        tileFlags[24] = 13238292;
        tileFlags[25] = 13959185;
        tileFlags[26] = 13565970;
        tileFlags[27] = 14221328;
        tileFlags[21] = 31457287;
        tileFlags[22] = 18481166;

        try {
            // load screen variables.
            screen = CanvasFactory.getCanvas();
            screen.setGame(this);
            canvas = (Canvas) screen;
            doubleBuffered = canvas.isDoubleBuffered();
            screenWidth = screen.getScreenWidth();
            screenHeight = screen.getScreenHeight();
        } catch (Exception e) {
        }

        cellX = 19;
        cellY = 19;
        cellWidth = 19;
        cellHeight = 19;
        // initScores reads messages[22..31], so it must run after the text table is loaded.
        initScores();
        random = new Random(currentTime());
    }

    protected void startApp() throws MIDletStateChangeException {
        try {
            // The guard stops a resume after pauseApp from rebuilding the screens; a resume
            // restarts the main loop if pauseApp stopped it.
            if (!initialized) {
                display = Display.getDisplay(this);
                Displayable dsb = display.getCurrent();
                // setScreen(0) queues tile 0. Its descriptor is zero, so it loads from the path in
                // messages[0] before the first paint.
                setScreen(0);
                flashing = true;
                repaintPending = true;
                paintReady = true;
                // The canvas is made current only when nothing else is on the display.
                if (dsb == null) {
                    Display.getDisplay(this).setCurrent(canvas);
                }
                running = true;
                display.callSerially(this);
            } else if (loopPaused) {
                loopPaused = false;
                repaintPending = true;
                display.callSerially(this);
            }
            initialized = true;
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the event thread through callSerially, one tick per call. The loop continues only
     * because the end of a tick queues run() again while repaintPending is true.
     */
    public void run() {
        try {
            if (running) {
                // The splash advances in two steps, each at least 1500 ms after the last
                // setScreen. The first swaps to tile 1 and loads everything; the second opens the
                // main menu.
                if (state == 1 && currentTime() - lastTickTime > 1500) {
                    // splash screen state
                    if (flashing) {
                        flashing = false;
                        // Tile 0 is dropped before tile 1 loads, so the two splash images are not
                        // held together.
                        unloadTile(0);
                        setScreen(1);
                        transitionPending = true;

                        // serviceRepaints makes the new splash appear before the slow loading
                        // below blocks the thread.
                        canvas.repaint();
                        canvas.serviceRepaints();

                        initLayout();

                        // load the menu icon strip
		        resetTile(5);
                        // Tile 5, queued just above, holds the menu icon strip. It must be loaded
                        // before buildMenus crops icons from it, and it is freed right after.
                        loadAllTiles();

                        // load game data

                        loadSettings();
                        loadScores();

                        buildMenus();

                        unloadTile(5);
                        System.gc();
                    } else {
                        // transition to main screen
                        if (transitionPending) {
                            transitionPending = false;
                            unloadTile(1);
                            System.gc();
                            state = 2;
                            // Clearing repaintPending ends the tick loop once the menu is shown.
                            repaintPending = false;
                            Display.getDisplay(this).setCurrent(mainMenu);
                        }
                    }
                }

                // paintReady is false during updateFrame, so any paint that arrives meanwhile is
                // skipped.
                paintReady = false;
                if (repaintPending) {
                    updateFrame();
                }

                paintReady = true;
                if (repaintPending) {
                    canvas.repaint();
                    display.callSerially(this);
                }
                Thread.sleep(1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Queues one tile, loads it synchronously and restarts the splash timer. For example,
     * setScreen(1) loads tile 1, and the next step waits 1500 ms from this call.
     */
    protected static void setScreen(int id) {
        currentScreen = id;
        resetTile(currentScreen);
        loadAllTiles();
        lastTickTime = currentTime();
    }

    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        saveSettings();
        repaintPending = false;
        running = false;
        Display.getDisplay(this).setCurrent(null);
    }

    /**
     * Stops the tick loop. The OR keeps loopPaused true through a second pause, when
     * repaintPending is already false.
     */
    protected void pauseApp() {
        loopPaused = loopPaused || repaintPending;
        repaintPending = false;
    }

    /**
     * destroyApp is called here because MIDP does not call it after notifyDestroyed. Clearing
     * running turns any queued run() into a no-op.
     */
    public void exitGame() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (MIDletStateChangeException msce) {
        }
        running = false;
        graphics = null;
        screen = null;
        canvas = null;
        display = null;
        gameThread = null;
    }

    /**
     * Performs one step of a server exchange or a return to play, chosen by id. The network cases
     * block inside requestServer, then update the form that is already showing.
     */
    public void showScreen(int id) {
        switch (id) {
        case 0:
            Display.getDisplay(this).setCurrent(mainMenu);
            break;
        case 1:
            // submit the score
            requestServer(0);
            if (httpStatus != HTTP_REQUEST_ERROR) {
                // place is the server's zero-based rank plus one, or -1 if the reply had no place
                // field.
                resultForm.set(0, new StringItem(null, (messages[82] + place)));
                // A task with id 0 is scheduled for 3000 ms later, matching case 0 here, which
                // returns to the main menu.
                new Timer().schedule(new GameTimerTask(this, 0), 3000);
            } else {
                resultForm.set(0, new StringItem(null, statusText + "\n"
                        + messages[88]));
                // Removing before adding leaves yes and no as the form's commands. In
                // commandAction, yes retries and no returns to the main menu.
                resultForm.removeCommand(exitCommand);
                resultForm.removeCommand(yesCommand);
                resultForm.removeCommand(noCommand);
                resultForm.addCommand(yesCommand);
                resultForm.addCommand(noCommand);
            }
            break;
        case 2:
            // fetch the score list
            requestServer(1);
            if (httpStatus != HTTP_REQUEST_ERROR && scoreCount > 0) {
                // On success the fetched rows are already written into playerNames and
                // playerScores, so the board draws them directly.
                drawBoard = true;
                gamePhase = 9;
                state = 3;
                showHighScores();
            } else {
                noteForm.set(0, new StringItem(null, statusText));
                noteForm.removeCommand(backCommand);
                noteForm.addCommand(backCommand);
            }
            break;
        case 3:
            // Phone-number entry of at most 16 characters; ok leads to request 6 through task 4 in
            // commandAction.
            phoneNumberBox = new TextBox(messages[94], new String(), 16,
                    TextField.PHONENUMBER);
            phoneNumberBox.addCommand(okCommand);
            phoneNumberBox.addCommand(backCommand);
            phoneNumberBox.setCommandListener(this);
            Display.getDisplay(this).setCurrent(phoneNumberBox);
            break;
        case 4:
            requestServer(6);
            if (httpStatus != HTTP_REQUEST_ERROR) {
                // Request 6 sends only the common fields. On success statusText still holds the
                // text set at the start of requestServer.
                resultForm.set(0, new StringItem(null, statusText));
                new Timer().schedule(new GameTimerTask(this, 0), 3000);
            } else {
                resultForm.set(0, new StringItem(null, statusText + "\n"
                        + messages[88]));
                resultForm.removeCommand(exitCommand);
                resultForm.removeCommand(yesCommand);
                resultForm.removeCommand(noCommand);
                resultForm.addCommand(yesCommand);
                resultForm.addCommand(noCommand);
            }
            break;

        // There is no break, so after sending request 8 this case continues into case 5.
        case 7:
            requestServer(8);
        case 5:
            // Nothing happens unless statusForm is still on screen, so a user who has left it is
            // not pulled back into play.
            if (Display.getDisplay(this).getCurrent() == statusForm) {
                if (resumeGame) {
                    Display.getDisplay(this).setCurrent(canvas);
                    nextLevel();
                    canvas.repaint();
                    display.callSerially(this);
                } else {
                    // enter a level
                    enterLevel(savedLevel, savedFlag, false);
                }
            }
            break;
        case 6:
            // Request 7's reply text is shown. On success yes and no ask the next question; on
            // failure only back is offered.
            requestServer(7);
            pendingMode = 1;
            statusForm.removeCommand(yesCommand);
            statusForm.removeCommand(noCommand);
            statusForm.removeCommand(backCommand);
            statusForm.set(0, new StringItem(null, statusText));
            if (httpStatus == HTTP_REQUEST_ERROR) {
                statusForm.addCommand(backCommand);
            } else {
                statusForm.addCommand(yesCommand);
                statusForm.addCommand(noCommand);
            }
            break;
        }
    }

    /**
     * Dispatches by displayable first and then by command. Order matters because the later
     * branches test only the command; for example, back from any form not tested earlier returns
     * to the main menu.
     */
    public void commandAction(Command command, Displayable dsb) {
        if (dsb == statusForm) {
            if (command == yesCommand) {
                if (pendingMode == 0) {
                    // With pendingMode 0, yes replaces statusForm with a waiting form and
                    // schedules task 6 to run 10 ms later, after the form is set current.
                    statusForm = new Form(messages[97]);
                    statusForm.append(messages[81]);
                    statusForm.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(statusForm);
                    new Timer().schedule(new GameTimerTask(this, 6), 10);
                } else {
                    // With pendingMode 1, yes shows a waiting text, removes the choices and
                    // schedules task 7.
                    statusForm.set(0, new StringItem(null, messages[107]));
                    statusForm.removeCommand(yesCommand);
                    statusForm.removeCommand(noCommand);
                    statusForm.removeCommand(backCommand);
                    new Timer().schedule(new GameTimerTask(this, 7), 10);
                }
            } else if (command == okCommand) {
                showScreen(5);
            } else if (command == backCommand || command == noCommand) {
                Display.getDisplay(this).setCurrent(mainMenu);
            }
        } else if (dsb == phoneNumberBox) {
            if (command == okCommand) {
                // A new result form shows a waiting text while task 4, running 10 ms later, sends
                // the phone-number request.
                resultForm = new Form(messages[91]);
                resultForm.append(messages[95]);
                resultForm.setCommandListener(this);
                Display.getDisplay(this).setCurrent(resultForm);
                new Timer().schedule(new GameTimerTask(this, 4), 10);
            } else {
                Display.getDisplay(this).setCurrent(mainMenu);
            }
        } else if (dsb == noticeForm) {
            if (command == okCommand) {
                showScreen(3);
            } else {
                Display.getDisplay(this).setCurrent(mainMenu);
            }
        } else if (dsb == noteForm) {
            Display.getDisplay(this).setCurrent(mainMenu);
        } else if (dsb == resultForm) {
            if (command == yesCommand) {
                // requestType tells which request failed: 6 repeats the phone-number request, and
                // anything else repeats the score submission.
                if (requestType == 6) {
                    resultForm.set(0, new StringItem(null, messages[95]));
                    new Timer().schedule(new GameTimerTask(this, 4), 10);
                } else {
                    resultForm.set(0, new StringItem(null, messages[81]));
                    new Timer().schedule(new GameTimerTask(this, 1), 10);
                }
            } else {
                Display.getDisplay(this).setCurrent(mainMenu);
            }
        } else if (dsb == confirmList) {
            // Index 0 is the yes entry. Anything else, including exit, returns to the main menu.
            selectedIndex = confirmList.getSelectedIndex();
            if (command == List.SELECT_COMMAND && selectedIndex == 0) {
                Display.getDisplay(this).setCurrent(nameBox);
            } else {
                Display.getDisplay(this).setCurrent(mainMenu);
            }
        } else if (command == backCommand && dsb != optionsMenu) {
            // Back from any screen other than the in-game options menu returns to the main menu,
            // after saving when it comes from the settings form.
            if (dsb == settingsForm) {
                // Settings are saved on leaving the form. With onlineScores off the local table is
                // reloaded, because a server fetch writes into the same score arrays.
                readSettingsFromForm();
                saveSettings();
                if (!onlineScores) {
                    loadScores();
                }
            }
            Display.getDisplay(this).setCurrent(mainMenu);
        } else if (command == backCommand && dsb == optionsMenu) {
            // Back from the in-game options menu resumes play.
            returnToGame();
        } else if (command == okCommand && dsb == nameBox) {
            // Online, the name goes to the server with the score through request 0. Offline, it is
            // stored locally.
            if (onlineScores) {
                resultForm = new Form(messages[80]);
                resultForm.append(messages[81]);
                resultForm.setCommandListener(this);
                Display.getDisplay(this).setCurrent(resultForm);
                new Timer().schedule(new GameTimerTask(this, 1), 10);
            } else {
                // The slot and score were chosen before the name box appeared. This branch fills
                // in the name, falling back to messages[32] when empty, and saves the whole table.
                if (nameBox.getString().length() > 0) {
                    playerNames[selectedSlot] = nameBox.getString();
                } else {
                    playerNames[selectedSlot] = messages[32];
                }
                playerScores[selectedSlot] = newHighScore;
                saveScores();
                drawBoard = true;
                gamePhase = 9;
                state = 3;
                showHighScores();
            }
        } else if (command == List.SELECT_COMMAND) {
            if (dsb == mainMenu) {
                selectedIndex = mainMenu.getSelectedIndex();
                // The cases follow the append order in buildMenus, so reordering the menu needs
                // the same change here.
                switch (selectedIndex) {
                // new game
                case 0:
                    enterLevel(1, false, true);
                    break;
                // choose level
                case 1:
                    // The level list is rebuilt on every visit, so it reflects the current
                    // maxLevels. With extendedLevels it always lists 20.
                    levelMenu = new List(messages[33], Choice.IMPLICIT);
                    if (extendedLevels) {
                        for (int i = 1; i <= 20; i++) {
                            levelMenu.append(messages[34] + i, null);
                        }
                    } else {
                        for (int i = 1; i <= maxLevels; i++) {
                            levelMenu.append(messages[34] + i, null);
                        }
                    }
                    levelMenu.addCommand(backCommand);
                    levelMenu.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(levelMenu);
                    System.gc();
                    break;
                // settings
                case 2:
                    writeSettingsToForm();
                    Display.getDisplay(this).setCurrent(settingsForm);
                    break;
                // high scores
                case 3:
                    // Online, the board is fetched first through task 2. Offline, the local table
                    // is drawn at once.
                    if (onlineScores) {
                        noteForm = new Form(messages[89]);
                        noteForm.append(messages[81]);
                        noteForm.setCommandListener(this);
                        Display.getDisplay(this).setCurrent(noteForm);
                        new Timer().schedule(new GameTimerTask(this, 2), 10);
                    } else {
                        drawBoard = true;
                        gamePhase = 9;
                        state = 3;
                        showHighScores();
                    }
                    break;
                // help
                case 4:
                    Display.getDisplay(this).setCurrent(helpForm);
                    break;
                // about
                case 5:
                    Display.getDisplay(this).setCurrent(aboutForm);
                    break;
                // exit
                case 6:
                    exitGame();
                    break;

                }
            } else if (dsb == levelMenu) {
                selectedIndex = 0;
                // The zero-based index becomes a one-based level; for example, the third entry
                // enters level 3.
                selectedIndex = levelMenu.getSelectedIndex();
                if (selectedIndex > 19) {
                    selectedIndex = 19; // at most 20 levels
                }
                enterLevel(selectedIndex + 1, false, true);
            } else if (dsb != settingsForm && dsb == optionsMenu
                    && command != backCommand) {
                selectedIndex = optionsMenu.getSelectedIndex();
                // The cases follow the four entries appended from messages[14..17] in buildMenus.
                switch (selectedIndex) {
                // continue
                case 0:
                    returnToGame();
                    break;
                // restart level
                case 1:
                    restartLevel();
                    break;
                // give up
                case 2:
                    giveUp();
                    break;
                // exit
                case 3:
                    exitGame();
                    break;
                }
            }
        } else if (command == exitCommand) {
            exitGame();
        }
    }

    /**
     * Creates each command and the fixed forms and lists once, after the text table and tile 5 are
     * loaded. commandAction compares displayables and commands by identity against these fields,
     * so anything replaced later must be stored back into the same field.
     */
    protected void buildMenus() {
        backCommand = new Command(messages[35], Command.BACK, 1);
        exitCommand = new Command(messages[36], Command.EXIT, 1);
        okCommand = new Command(messages[37], Command.OK, 1);
        yesCommand = new Command(messages[77], Command.OK, 1);
        noCommand = new Command(messages[78], Command.CANCEL, 1);
        // Player name entry, limited to 8 characters.
        nameBox = new TextBox(messages[38], new String(), 8, TextField.ANY);
        nameBox.addCommand(okCommand);
        nameBox.setCommandListener(this);
        helpForm = new Form(messages[39]);
        helpForm.append(messages[40]);
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
        aboutForm = new Form(messages[41]);
        aboutForm.append(messages[42]);
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);
        settingsForm = new Form(messages[43]);
        // The checkbox order is fixed: index 0 is hardMode and index 1 is onlineScores.
        // readSettingsFromForm and writeSettingsToForm rely on it.
        String[] labels = new String[2];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = messages[i + 20];
        }
        settingsChoices = new ChoiceGroup(new String(), Choice.MULTIPLE,
                labels, choiceImages);
        writeSettingsToForm();
        settingsForm.append(settingsChoices);
        settingsForm.addCommand(backCommand);
        settingsForm.setCommandListener(this);
        mainMenu = new List(messages[44], Choice.IMPLICIT);
        // Each icon is the 12x12 cell at column i of the tile 5 strip; for example, column 3
        // covers source pixels 36 to 47.
        int size = 12;
        mainMenu.append(messages[7], cropImage(tileImages[5], 0, 0, size, size,
                0, 0));
        mainMenu.append(messages[8], cropImage(tileImages[5], 1, 0, size, size,
                0, 0));
        mainMenu.append(messages[9], cropImage(tileImages[5], 2, 0, size, size,
                0, 0));
        mainMenu.append(messages[10], cropImage(tileImages[5], 3, 0, size, size,
                0, 0));
        mainMenu.append(messages[11], cropImage(tileImages[5], 4, 0, size, size,
                0, 0));
        mainMenu.append(messages[12], cropImage(tileImages[5], 5, 0, size, size,
                0, 0));
        mainMenu.append(messages[13], cropImage(tileImages[5], 6, 0, size, size,
                0, 0));
        mainMenu.addCommand(exitCommand);
        mainMenu.setCommandListener(this);
        // In-game menu whose back command resumes play instead of going to the main menu.
        optionsMenu = new List(messages[45], Choice.IMPLICIT);
        for (int i = 0; i <= 3; i++) {
            optionsMenu.append(messages[i + 14], null);
        }
        optionsMenu.addCommand(backCommand);
        optionsMenu.setCommandListener(this);
        // Yes/no prompt whose yes entry leads to the name box.
        confirmList = new List(messages[79], Choice.IMPLICIT);
        confirmList.append(messages[77], null);
        confirmList.append(messages[78], null);
        confirmList.setCommandListener(this);
        confirmList.addCommand(exitCommand);
    }

    /**
     * Uses the Graphics saved by paintScreen, so it works only during a paint call. A slot with no
     * image throws.
     */
    public static void drawTile(int id, int x, int y, int anchor) {
        graphics.drawImage(tileImages[id], x, y, anchor);
    }

    public static void drawTileAt(int id, int x, int y) {
        drawTile(id, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public static void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Stores g in the static graphics used by drawTile and setClipRect, then draws according to
     * state. Any exception ends the frame silently.
     */
    public void paintScreen(Graphics g) {
        if (!paintReady) {
            return;
        }
        graphics = g;
        try {
            if (state == 4) {
                paintGame(graphics);
                return;
            }
            if (state == 1) {
                graphics.setColor(flashing ? 0x00ffffff : 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The splash is centred horizontally. Vertically it is centred when shorter than
                // the screen and otherwise aligned to the bottom; for example, a screen height of
                // 208 and an image of 100 give y = 108 >> 1 = 54.
                int h = tileImages[currentScreen].getHeight();
                int y = screenHeight - h;
                if (h < screenHeight) {
                    y >>= 1;
                }
                drawTile(currentScreen, screenWidth >> 1, y, Graphics.TOP
                        | Graphics.HCENTER);
            } else if (state == 3) {
                if (drawBoard) {
                    paintHighScores(graphics);
                }
            } else {
                // State 2 and any other value not handled above clear to black.
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
        }
        catch (Exception e) {}
    }

    public void keyDown(int key) {
        if (state == 4) {
            keyDownGame(key);
        }
    }

    /**
     * In state 3 the board ignores up and down and passes other keys to handleGameKey. States
     * other than 3 and 4 ignore keys.
     */
    public void handleKey(int key) {
        if (state == 4) {
            handleGameKey(key);
        }
        else {
            switch (state) {
            case 3: {
                switch (canvas.getGameAction(key)) {
                case Canvas.UP:
                case Canvas.DOWN:
                    break;
                default:
                    handleGameKey(key);
                    break;
                }
                break;
            }
            }
        }
    }

    public abstract void initLayout();

    public abstract void restartLevel();

    public abstract void nextLevel();

    public abstract void returnToGame();

    public abstract void giveUp();

    public abstract void updateFrame() throws Exception;

    public abstract void enterLevel(int level, boolean saved, boolean fromMenu);

    public abstract void showHighScores();

    public abstract void paintHighScores(Graphics g);

    public abstract void paintGame(Graphics g);

    protected abstract void keyDownGame(int key);

    protected abstract void handleGameKey(int key);

    /**
     * Reads a whole resource into a byte array one byte at a time. A missing resource makes
     * getResourceAsStream return null, the read throws, and null is returned; the finally block
     * tolerates the null stream.
     */
    protected byte[] loadResource(String fileName) {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream(128);
            int ch;
            while ((ch = in.read()) != -1) {
                out.write(ch);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Cuts cell (x, y) of size w by h from a grid image by drawing the source shifted left and up
     * into a blank mutable image, with xoff and yoff adding a further shift. For example, x=2 and
     * w=12 draw at -24, exposing source columns 24 to 35. The result is an immutable copy.
     */
    protected static Image cropImage(Image img, int x, int y, int w, int h, int xoff,
            int yoff) {
        Image im = Image.createImage(w, h);
        im.getGraphics().drawImage(img, xoff - (x * w), yoff - (y * h),
                Graphics.TOP | Graphics.LEFT);
        return Image.createImage(im);
    }

    /**
     * Copies the checkboxes into the flags; the values then feed saveSettings and the
     * online/offline branches in commandAction.
     */
    protected void readSettingsFromForm() {
        boolean[] res = new boolean[settingsChoices.size()];
        settingsChoices.getSelectedFlags(res);
        hardMode = res[0];
        onlineScores = res[1];
        res = null;
        System.gc();
    }

    protected void writeSettingsToForm() {
        settingsChoices.setSelectedIndex(0, hardMode);
        settingsChoices.setSelectedIndex(1, onlineScores);
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Fills the default table in descending order, from 16500 down by 1500 to 3000 in slot 9, with
     * names from messages[22..31]. loadScores stores this table when no valid record exists.
     */
    protected void initScores() {
        int pts = 16500;
        for (int i = 0; i < 10; i++) {
            playerScores[i] = pts - (i * 1500);
            playerNames[i] = messages[22 + i];
        }
    }

    /**
     * Keeps the settings as record 1, adding it on the first save. Failures are swallowed, so the
     * settings then live only in memory.
     */
    public static void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore(settingsStore, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream(48);
            DataOutputStream data = new DataOutputStream(out);
            // The record holds a flag byte (1 vibration, 2 sound, 4 hardMode, 8 onlineScores), then
            // maxLevels as one byte, then playerId as UTF. loadSettings reads in the same order.
            // Sound and online scores on gives 10.
            byte flags = 0;
            if (vibrationOn) {
                flags = 1;
            }
            if (soundOn) {
                flags = (byte) (flags | 2);
            }
            if (hardMode) {
                flags = (byte) (flags | 4);
            }
            if (onlineScores) {
                flags = (byte) (flags | 8);
            }
            data.writeByte(flags);
            // writeByte keeps only the low 8 bits and loadSettings reads the byte back signed, so
            // maxLevels round-trips only within 0 to 127.
            data.writeByte(maxLevels);
            data.writeUTF(playerId);
            byte[] rec = out.toByteArray();
            out = null;
            data = null;
            System.gc();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, rec, 0, rec.length);
            } else {
                store.addRecord(rec, 0, rec.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Opens without creating, so on first run the missing store throws and the field defaults
     * stay. For example, a flag byte of 13 is 1 + 4 + 8: vibration, hardMode and onlineScores on,
     * sound off.
     */
    public static void loadSettings() {
        try {
            RecordStore store = RecordStore
                    .openRecordStore(settingsStore, false);
            if (store.getNumRecords() > 0) {
                byte[] rec = new byte[store.getRecordSize(1)];
                store.getRecord(1, rec, 0);
                ByteArrayInputStream in = new ByteArrayInputStream(rec);
                DataInputStream data = new DataInputStream(in);
                byte flags = data.readByte();
                maxLevels = data.readByte();
                playerId = data.readUTF();
                vibrationOn = (flags & 0x01) == 1;
                soundOn = (flags & 0x02) == 2;
                hardMode = (flags & 0x04) == 4;
                onlineScores = (flags & 0x08) == 8;
                data.close();
                in.close();
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The store must hold exactly one record of ten pairs, each an int score and a UTF name. Any
     * other record count deletes the store and recreates it with the table now in memory, which on
     * first run is the initScores defaults. Otherwise the stored record overwrites the table.
     */
    protected void loadScores() {
        try {
            RecordStore store = RecordStore.openRecordStore(highScoreStore,
                    true);
            if (store.getNumRecords() != 1) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(highScoreStore);
                store = RecordStore.openRecordStore(highScoreStore, true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(out);
                for (int i = 0; i < 10; i++) {
                    data.writeInt(playerScores[i]);
                    data.writeUTF(playerNames[i]);
                }
                byte[] rec = out.toByteArray();
                store.addRecord(rec, 0, rec.length);
                store.closeRecordStore();
            } else {
                ByteArrayInputStream in = new ByteArrayInputStream(store
                        .getRecord(1));
                DataInputStream data = new DataInputStream(in);
                for (int i = 0; i < 10; i++) {
                    playerScores[i] = data.readInt();
                    playerNames[i] = data.readUTF();
                }
                store.closeRecordStore();
                store = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the same format as loadScores. A non-empty store is deleted and recreated first, so
     * the table ends up as the store's only record and loadScores accepts it.
     */
    protected void saveScores() {
        try {
            RecordStore store = RecordStore.openRecordStore(highScoreStore,
                    true);
            if (store.getNumRecords() != 0) {
                store.closeRecordStore();
                store = null;
                RecordStore.deleteRecordStore(highScoreStore);
                store = RecordStore.openRecordStore(highScoreStore, true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(out);
                for (int i = 0; i < 10; i++) {
                    data.writeInt(playerScores[i]);
                    data.writeUTF(playerNames[i]);
                }
                byte[] rec = out.toByteArray();
                store.addRecord(rec, 0, rec.length);
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(out);
                for (int i = 0; i < 10; i++) {
                    data.writeInt(playerScores[i]);
                    data.writeUTF(playerNames[i]);
                }
                byte[] rec = out.toByteArray();
                store.addRecord(rec, 0, rec.length);
            }
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
        }
    }

    /**
     * Opens a JAR resource into the shared input field; readInt, readBytes, skipBytes and
     * closeResource all act on it.
     */
    public static void openResource(String resource) throws Exception {
        input = instance.getClass().getResourceAsStream(resource);
    }

    /**
     * Reads a big-endian int; for example, bytes 00 00 01 2C give 300. At end of stream each read
     * returns -1, whose low byte masks to 0xff, so four reads there yield 0xffffffff, which is -1,
     * the value loadNextTile treats as the end marker.
     */
    public static int readInt() throws Exception {
        return ((input.read() << 24) & 0xff000000)
                | ((input.read() << 16) & 0x00ff0000)
                | ((input.read() << 8) & 0x0000ff00)
                | (input.read() & 0x000000ff);
    }

    public static void closeResource() {
        try {
            input.close();
        } catch (Exception e) {
        }
        input = null;
        System.gc();
    }

    public static void skipBytes(int count) throws Exception {
        input.skip(count);
    }

    /**
     * Returns how many bytes were stored, which is less than count if the stream ends or fails
     * first.
     */
    public static int readBytes(byte[] data, int offset, int count) throws Exception {
        int actual = 0;
        try {
            for (; actual < count; actual++) {
                int ch = input.read();
                if (ch == -1) {
                    break;
                }
                data[offset + actual] = (byte) ch;
            }
        } catch (IOException e) {
        }
        return actual;
    }

    public static void unloadTile(int id) {
        tileImages[id] = null;
        tileState[id] = -1;
    }

    /**
     * Queues one tile and makes the next loadNextTile call scan for a resource from scratch.
     */
    public static void resetTile(int id) {
        tileState[id] = 0;
        loadingTile = -1;
        loadedCount = 0;
    }

    /**
     * Loads every queued tile synchronously. loadNextTile returns -1 only when nothing is left
     * queued, and an exception abandons the rest.
     */
    public static void loadAllTiles() {
        try {
            while (loadNextTile() != -1)
                ;
            loadedCount = 0;
        } catch (Exception e) {
        }
    }

    // tileFlags packs the resource id in bits 8-15 and the frame index in bits 0-7
    public static int loadNextTile() throws Exception {
        // With no resource open, this picks the first queued tile that has a descriptor and opens
        // its resource, named by the decimal id. An id above 40 opens id minus 40; for example, 45
        // opens "5".
        if (loadingTile == -1) {
            for (int i = 0; i < tileState.length && loadingTile == -1; i++) {
                if (tileState[i] == 0 && tileFlags[i] > 0) {
                    loadingTile = (tileFlags[i] >> 8) & 0x000000ff;
                    int resourceId = loadingTile;
                    if (loadingTile > 40) {
                        resourceId -= 40;
                    }
                    try {
                        openResource(Integer.toString(resourceId));
                    } catch (Exception e) {
                        loadingTile = -1;
                        throw e;
                    }
                    frameIndex = 0;
                }
            }
        }
        // Each record in a resource is a 4-byte size followed by that many image bytes, and a size
        // of -1 ends the resource. frameIndex is the position of the next record.
        if (loadingTile != -1) {
            int imgSize, i;
            while (true) {
                imgSize = readInt();
                if (imgSize == -1) {
                    loadingTile = -1;
                    // Returning 0 after closing makes the next call scan again for other queued
                    // tiles, possibly in another resource.
                    closeResource();
                    return 0;
                }
                // The first queued tile that asks for this resource and frame gets the image. One
                // image is decoded per call, so several tiles from one resource take several calls
                // while it stays open.
                for (i = 0; i < tileState.length; i++) {
                    if (tileState[i] == 0 && tileFlags[i] > 0) {
                        int targetTile = (tileFlags[i] >> 8) & 0x000000ff;
                        int targetFrame = tileFlags[i] & 0x000000ff;
                        if (targetTile == loadingTile
                                && targetFrame == frameIndex) {
                            byte[] imgData = new byte[imgSize];
                            readBytes(imgData, 0, imgSize);
                            try {
                                tileImages[i] = Image.createImage(imgData, 0,
                                        imgSize);
                            } catch (Exception e) {
                            }
                            imgData = null;
                            tileState[i] = -1;
                            loadedCount++;
                            frameIndex++;
                            return 0;
                        }
                    }
                }
                // No queued tile wants this frame, so its bytes are skipped.
                skipBytes(imgSize);
                frameIndex++;
            }
        }
        // Tiles without a descriptor load from the path in messages at their own index, one per
        // call. A decode failure still clears the queue mark.
        for (int i = 0; i < tileState.length; i++) {
            if (tileState[i] == 0 && tileFlags[i] == 0
                    && tileImages[i] == null) {
                try {
                    tileImages[i] = Image.createImage(messages[i]);
                } catch (Exception e) {
                }
                tileState[i] = -1;
                loadedCount++;
                return 0;
            }
        }
        // -1 tells loadAllTiles that nothing is queued.
        return -1;
    }

    public static int getFormatVersion() {
        return 2;
    }

    /**
     * httpStatus stays NONE until a response stream is opened, becomes CLEAN once it is, and
     * becomes ERROR after any failure. requestServer uses NONE to tell a connection failure from a
     * failed reply.
     */
    final static int HTTP_REQUEST_NONE = 0;
    final static int HTTP_REQUEST_CLEAN = 1;
    final static int HTTP_REQUEST_ERROR = 3;

    /**
     * Stores the connection in the shared field; the false argument asks for no timeout
     * exceptions.
     */
    static void openHttp(String url, String method) throws Exception {
        connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE,
                false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Language", "en-US");
        connection.setRequestProperty("User-Agent",
                "Profile/MIDP-1.0 Configuration/CLDC-1.0");
    }

    static void writeField(String name, String value) throws Exception {
        // Each request calls writeField twice with the same arguments. In phase 0 it only adds up
        // the body size; in phase 1 it writes the bytes. A field costs its name, one '=' byte, a
        // 4-byte length and the bytes of its value, hence the 5. For example, "mode" with "6"
        // adds 4 + 1 + 4 + 1 = 10.
        if (phase == 1) {
            output.write(name.getBytes());
            output.writeByte('=');
            output.writeInt(value.getBytes().length);
            output.write(value.getBytes());
        } else {
            // compute content length
            contentLength += name.length() + value.getBytes().length + 5;
        }
    }

    /**
     * Adds the common fields after the request-specific ones. The phase 0 pass is where the body
     * size becomes final, so Content-Length is set and the output stream opened there; phase 1
     * then writes into that stream. A missing JAD property gives a null value, and writeField then
     * throws, failing the request.
     */
    static int writeRequest(int type) throws Exception {
        writeField("mode", Integer.toString(type));
        writeField("ll", Integer.toString(289025));
        writeField("part", instance.getAppProperty("DEE-Part-KEY"));
        writeField("u", "SERVICE_USER");
        writeField("p", "SERVICE_PASSWORD");
        writeField("evt", "Box It!");
        writeField("cid", Integer.toString(0));
        writeField("v", instance.getAppProperty("MIDlet-Version"));
        if (phase == 0) {
            connection.setRequestProperty("Content-Length", Integer
                    .toString(contentLength));
            output = new DataOutputStream(connection.openOutputStream());
        }
        return contentLength;
    }

    // response: 3-digit status, then fields of name '=' 4-byte length value
    static int readResponse(int type) throws Exception {
        int stage;
        int byteCount, fieldCount;
        int contentIndex, fieldLength, errorCode, ch;
        StringBuffer name, value;
        stage = 0;
        contentIndex = byteCount = fieldLength = fieldCount = 0;
        name = new StringBuffer();
        value = new StringBuffer();
        try {
            // Closing output ends the request body. The HTTP code must then be 200 and the first
            // three bytes must parse as the application status; otherwise it throws with a text
            // from the table. Fields are read until contentLength bytes are counted, or until end
            // of stream when the length is unknown and getLength gives -1.
            output.close();
        } catch (Exception e) {
        }
        output = null;
        input = connection.openInputStream();
        httpStatus = HTTP_REQUEST_CLEAN;
        errorCode = connection.getResponseCode();
        if (errorCode != HttpConnection.HTTP_OK) {
            throw new Exception(messages[83]
                    + Integer.toString(errorCode));
        }
        contentLength = (int) connection.getLength();
        byte[] errorValue = new byte[3];
        input.read(errorValue, 0, 3);
        try {
            errorCode = Integer.parseInt(new String(errorValue));
            // byteCount starts at 3 because the status digits count toward the content length.
            byteCount = 3;
        } catch (Exception e) {
            throw new Exception(messages[84]);
        }
        while (contentLength <= 0 || byteCount < contentLength) {
            ch = input.read();
            if (ch == -1) {
                break;
            }
            switch (stage) {
            case 0:
                if (ch == '=') {
                    // field separator
                    fieldLength = contentIndex = 0;
                    value.setLength(0);
                    stage = 1;
                } else {
                    name.append((char) ch);
                }
                break;
            case 1:
                // The length is big-endian; bytes 00 00 00 05 give 5.
                fieldLength = (fieldLength << 8) | ch;
                contentIndex++;
                if (contentIndex >= 4) {
                    stage = 2;
                    contentIndex = 0;
                }
                // An empty value has no byte to wait for: it falls through and ends its field now.
                if (stage == 1 || fieldLength > 0) {
                    break;
                }
            case 2:
                if (contentIndex < fieldLength) {
                    // Each byte becomes one char, so values come through as single-byte text.
                    value.append((char) ch);
                }
                contentIndex++;
                if (contentIndex >= fieldLength) {
                    // For example, "place=" followed by 00 00 00 01 and '4' sets place to 5. In a
                    // fetch, each field is one row whose name is the player and whose value is the
                    // score; rows beyond ten are counted but not stored.
                    switch (type) {
                    case 0:
                        if (name.toString().equals("place")) {
                            place = Integer.parseInt(value.toString()) + 1;
                        }
                        if (name.toString().equals("id")) {
                            playerId = value.toString();
                            saveSettings();
                        }
                        break;
                    case 1:
                        if (scoreCount < playerScores.length) {
                            playerNames[scoreCount] = name.toString();
                            playerScores[scoreCount] = Integer.parseInt(value
                                    .toString());
                        }
                        scoreCount++;
                        break;
                    }
                    stage = 0;
                    name.setLength(0);
                    fieldCount++;
                }
                break;
            }
            byteCount++;
        }
        // A non-200 status still reads the whole body. Bytes after the last complete field gather
        // in name and become the error text.
        if (errorCode != 200) {
            throw new Exception(messages[87]
                    + name.toString());
        }
        return contentLength;
    }

    /**
     * Sends one POST and reads the reply, blocking the caller. It resets the shared status, then
     * builds the body in two passes, phase 0 to total the size and phase 1 to write it, so both
     * passes must emit the same fields. It returns CLEAN on success and ERROR otherwise, with
     * statusText holding the text to show. The finally block closes the stream and the connection
     * in every case.
     */
    public static int requestServer(int type) {
        try {
            requestType = type;
            place = -1;
            statusText = messages[85];
            httpStatus = HTTP_REQUEST_NONE;
            connection = null;
            output = null;
            contentLength = 0;
            BoxItMidlet.openHttp(instance
                    .getAppProperty("GServer-URL"), "POST");
            phase = 0;
            while (phase < 2) {
                switch (type) {
                case 0:
                    // The default id "0" is one character, so a first submission sends no id. The
                    // reply's id field then replaces it and is saved.
                    if (playerId.length() > 1) {
                        writeField("id", playerId);
                    }
                    writeField("ctrl", "0");
                    writeField("n", nameBox.getString().trim());
                    writeField("s0", Integer.toString(playerScore));
                    String hwInfo = instance.getAppProperty("HW-Info");
                    if (hwInfo != null) {
                        writeField("hw", hwInfo);
                    }
                    break;
                case 1:
                    // scoreCount is reset in each pass, so the row count from readResponse starts
                    // at zero.
                    scoreCount = 0;
                    writeField("count", Integer.toString(10));
                    break;
                }
                // Types other than 0 and 1 send only the common fields, with mode set to the type.
                writeRequest(type);
                phase++;
            }
            readResponse(type);
            // A fetch that returns no rows is treated as a failure with its own message.
            if (type == 1 && scoreCount < 1) {
                statusText = messages[90];
                httpStatus = HTTP_REQUEST_ERROR;
            }
        } catch (Exception e) {
            // NONE means the failure came before a response stream was opened, so a general
            // message is used; after that, the exception's own text is shown.
            if (httpStatus == HTTP_REQUEST_NONE) {
                statusText = messages[86];
            } else {
                statusText = e.getMessage();
            }
            httpStatus = HTTP_REQUEST_ERROR;
        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
            try {
                connection.close();
            } catch (Exception e) {
            }
            input = null;
            connection = null;
            System.gc();
        }
        return httpStatus;
    }

    /**
     * Clearing the sign bit keeps the remainder in 0 to max-1, and max must be positive, since
     * zero throws ArithmeticException. For example, nextInt -7 masks to 2147483641, which gives 1
     * for max 10.
     */
    public int randomInt(int max) {
        return (random.nextInt() & 0x7fffffff) % max;
    }
}
