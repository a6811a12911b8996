/*
 * Runs the game as a MIDP MIDlet. The constructor reads JAD properties into static settings. The
 * first startApp loads the language file, builds the GameCanvas and starts a thread that runs
 * GameCanvas.runLoop, and onLoadComplete later finishes setup and opens the first prompt. From
 * then on the class is a numbered state machine: setState turns a state into a menu or text screen
 * plus two soft key labels, and handleKey turns soft key presses in the current state into game
 * calls or a next state. It shares static state with GameCanvas and GameLogic and stores data in
 * the record store s.dat (slot 1 a marker, 2 names and scores, 3 settings flags, 4 a 2048-byte
 * block) and a launch counter in demo_count.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet
    extends MIDlet
    implements CommandListener, Runnable {

    // blocks key handling while a transition is running
    public static boolean keysBlocked = false;
    /**
     * Set to 500 ms past the press time when the left soft key pauses play from state 24;
     * keysBlocked is raised at the same moment.
     */
    public static long transitionEndTime = -1L;
    public static Display display;
    public static boolean demoExpired = false;
    /**
     * Reset to 2000 by readAppProperties; no JAD key changes it.
     */
    public static int introDelayMs = 2000;
    public static int cellSize = 100;
    /**
     * True when JAD_SK_PLACEMENT is 1; handleKey then treats key code -7 as the left soft key and
     * -6 as the right one.
     */
    public static boolean skPlacement = false;
    /**
     * Starts at -4, one of the two states in which handleKey ignores every key; setState stores
     * each new state here.
     */
    public int currentState = -4;
    /**
     * Target of the right soft key. setState copies the old currentState here whenever the state
     * changes, and some cases then overwrite it, e.g. states 53 to 55 always go back to 52.
     */
    private int nextState;
    public static GameMidlet instance;
    public static GameCanvas gameCanvas;
    /**
     * Set by drawSprite and cleared by releaseSprite, which frees it first.
     */
    public static SpriteRenderer currentSprite = null;
    public static String version;
    public static boolean soundSuppressed = false;
    /**
     * Read from ms-demoMode; 0 turns the demo off, and readAppProperties lowers 2 to 1 when
     * ms-demoUrl is absent.
     */
    public static int demoMode;
    public static boolean demoActive = false;
    public static boolean demoOver = false;
    /**
     * Reset to -1 here whenever the main menu, state 1, is built.
     */
    public static long lastActionTime = -1L;
    /**
     * ms-demoDuration in seconds times 1000, e.g. 90 gives 90000; it stays -1 when the key is
     * absent, and state 188 then shows demoLevelCount instead.
     */
    public static long demoDurationMs = -1L;
    /**
     * Launch limit from ms-demoTime; startApp compares it with the demo_count counter, and 0
     * disables the check.
     */
    public static int demoTimeLimit = 0;
    /**
     * Value of ms-demoLevels, or 1 when that key is absent; only read when ms-demoDuration is
     * absent.
     */
    public static int demoLevelCount = -1;
    public static String demoUrl;
    /**
     * Read from ms-upSell, 0 when absent; 2 is lowered to 1 when ms-upSellUrl is absent.
     */
    public static int upSellMode;
    public static String upSellUrl;
    public static boolean cheatsEnabled = false;
    public boolean paused = false;
    public static boolean bypassIntro = false;
    /**
     * True until onLoadComplete runs; startApp and pauseApp use it to choose between the static
     * GameCanvas.setPaused and the canvas instance's pauseCanvas.
     */
    public static boolean initPending = true;
    /**
     * Tells states 20, 21 and 22 whether play starts a new game (startMode 0 with the chosen row)
     * or continues (startMode 1); resolveCommandState sets it.
     */
    private boolean newGame = true;
    /**
     * Index across all three slot groups, built in handleKey by adding slotCountA and slotCountB
     * to the row chosen in states 54 and 55.
     */
    public static int selectedIndex = -1;
    /**
     * Image id for the plain background; -1 means no image is fetched or freed.
     */
    public static int backgroundImageId = 243;
    /**
     * -1 means no header; otherwise drawBackground shortens the gradient by the header image's
     * height and releaseSprite frees it.
     */
    public static int headerImageId = -1;
    /**
     * Body text for states 34, 35 and 44 to 46, set through gotoStateWithArg or gotoStateWithText
     * before setState reads it.
     */
    public String commandArg;
    /**
     * Rows shown by state 43.
     */
    public String[] menuItems;
    public String commandTitle;
    /**
     * Title of the state 0 confirmation; handleKey compares it by reference with string 135 to
     * tell the quit prompt from the restart prompt.
     */
    public String screenTitle;
    /**
     * Index 0 is sound and 1 vibration; with cheats two more entries exist, whose toggles unlock
     * everything (2) or call saveProgress(true) (3). The array length also fixes how many booleans
     * slot 3 of s.dat holds.
     */
    public static boolean[] settingFlags;
    /**
     * Slot 2 contents of s.dat: 36 name and score pairs followed by one string, read by
     * readSaveData and written by writeSaveData.
     */
    private String savedText;
    private String[] savedNames;
    private int[] savedScores;
    /**
     * Loading screen values, stored by updateLoading only on every tenth call.
     */
    public static int loadingStep = 1;
    public static int loadingProgress;
    public static int repaintCounter = 0;

    public GameMidlet()
    {
        Font.getDefaultFont();
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

        // getProperty reads through instance, so it must be set before readAppProperties runs.
        instance = this;
        readAppProperties();
    }

    // first start runs initGame, later starts resume the canvas
    public final void startApp()
    {
        // Cleared first so the wait loop in onLoadComplete, which sleeps while paused is true, can
        // go on.
        this.paused = false;
        // A null display marks the first start, since initGame sets it and releaseResources clears
        // it.
        if(display == null) {
            // The launch counter is touched only for an active demo with a positive limit. E.g.
            // with ms-demoTime 3 and a stored count of 3, updateDemoCount returns 4, which exceeds
            // 3, so demoOver is set.
            if(demoActive && demoTimeLimit > 0 && updateDemoCount() > demoTimeLimit)
                demoOver = true;
            version = getProperty("MIDlet-Version");
            loadLanguage("lang.dat");
            initGame();
            return;
        }
        // After loading has finished initPending is false, and a restart only clears paused here.
        if(initPending)
            GameCanvas.setPaused(false);
    }

    public static final int updateDemoCount()
    {
        // Returns the stored launch count plus one and writes it back to slot 5 of demo_count,
        // e.g. stored 2 gives 3; a fresh store gives 1.
        int count = 0;

        try {
            DataInputStream stream = GameCanvas.openInputRecord("demo_count", 5);
            // A stream reporting exactly one available byte is treated as empty and restarts the
            // count at 1.
            if (stream != null && stream.available() != 1)
            {
                count = stream.readInt() + 1;
            } else
            {
                // A null stream also lands here. stream.close() then throws, the catch deletes
                // the record while count keeps 1, and 1 is written below.
                count = 1;
            }
            stream.close();
        }
        catch (Exception ex) {
            // If readInt fails, count is still 0, so the record is dropped and 0 is written back
            // below.
            GameCanvas.deleteRecord("demo_count");
        }

        try
        {
            // The count is written with writeInt as four big-endian bytes, the form readInt reads
            // above.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);

            output.writeInt(count);
            boolean result = GameCanvas.writeRecord("demo_count", 5, bytes.toByteArray());
            if(!result) // on failure drop the counter record
                GameCanvas.deleteRecord("demo_count");
            output.close();
            bytes.close();
        }
        catch (Exception ex) { }
        // The returned value is the same whether or not the write succeeded.
        return count;
    }

    public final void loadLanguage(String fileName)
    {
        try
        {
            // The leading slash makes the name absolute among the application's resources. Any
            // exception, including one from a missing resource, is swallowed, so startApp goes on
            // to initGame regardless.
            DataInputStream datastream = new DataInputStream(getClass().getResourceAsStream("/"+fileName));
            GameCanvas.loadLanguageData(datastream);
            datastream.close();
        }
        catch (Exception ex) { }
    }

    public static final void readAppProperties()
    {
        // Integer.parseInt throws NumberFormatException on a non-numeric value and nothing here
        // catches it, so it leaves the constructor.
        String carrierValueStr = getProperty("SWP-Carrier-Id");
        if(carrierValueStr != null) {
            // value is only validated
            Integer.parseInt(carrierValueStr);
        }
        String deviceValueStr = getProperty("SWP-Device-Id");
        if(deviceValueStr != null) {
            Integer.parseInt(deviceValueStr);
        }

        String t;
        introDelayMs = 2000;
        // Compared after toLowerCase, so TRUE and True also count; an absent key gives false.
        bypassIntro = (t = getProperty("BYPASS_INTRO")) != null ?
            t.toLowerCase().equals("true") : false;

        // Only the value 1 sets skPlacement; any other number leaves it as it was, and a
        // non-number throws.
        String skPlacementStr = getProperty("JAD_SK_PLACEMENT");
        if(skPlacementStr != null) {
            int skPlacementInt = Integer.parseInt(skPlacementStr);
            if(skPlacementInt == 1) { // 1 = soft keys swapped
                skPlacement = true;
            }
        }

        cheatsEnabled = (t = getProperty("CHEATS_ENABLED")) != null ?
            t.toLowerCase().equals("true") : false;

        // Integer.valueOf is unboxed into the int field; demoActive is true for any nonzero mode
        // and stays false when the key is absent.
        t = getProperty("ms-demoMode");
        if(t != null) {
            demoMode = Integer.valueOf(t);
            demoActive = demoMode != 0;
        } else {
            demoMode = 0;
        }
        // The other demo keys are read only in demo mode, so their fields keep their initial
        // values otherwise.
        if(demoMode != 0) {
            t = getProperty("ms-demoTime");
            if(t != null)
                demoTimeLimit = Integer.valueOf(t);
            else
                demoTimeLimit = 0;
            // A duration takes precedence: when ms-demoDuration is present, ms-demoLevels is not
            // read and demoLevelCount stays -1.
            t = getProperty("ms-demoDuration");
            if(t != null) {
                // Seconds to milliseconds, e.g. 120 gives 120000; the product is formed in int
                // before it is widened to long.
                demoDurationMs = Integer.valueOf(t).intValue() * 1000;
            } else {
                t = getProperty("ms-demoLevels");
                if(t != null)
                    demoLevelCount = Integer.valueOf(t);
                else
                    demoLevelCount = 1;
            }
            // An empty string, not null, marks a missing URL; states 87 and 187 test for both.
            t = getProperty("ms-demoUrl");
            if(t != null) {
                demoUrl = t.trim();
            } else {
                demoUrl = "";    // no url for purchase
                if(demoMode == 2)
                    demoMode = 1; // no url for upsell, force play state
            }
        }

        // Upsell keys are read whether or not the demo is on.
        t = getProperty("ms-upSell");
        if(t != null)
            upSellMode = Integer.parseInt(t);
        else
            upSellMode = 0;
        t = getProperty("ms-upSellUrl");
        if(t != null) {
            upSellUrl = t.trim();
            // The early return skips the downgrade below, so mode 2 stays 2 whenever ms-upSellUrl
            // is present, even if it is empty after trimming.
            return;
        }
        upSellUrl = "";    // no url for upsell
        if(upSellMode == 2)
            upSellMode = 1;
    }

    public static final String getProperty(String key)
    {
        String value;
        // Values are trimmed, and an absent property gives null. This reads through instance, so
        // a call after destroyApp throws NullPointerException.
        if((value = instance.getAppProperty(key)) != null) {
            return value.trim();
        }
        return null;
    }

    public final void initGame()
    {
        // The static display is assigned first because setScreen below prefers it.
        display = Display.getDisplay(this);
        SoundManager.init(display);
        // The flag array has 4 entries with cheats and 2 without, which sets both the settings
        // menu length and the number of booleans stored in slot 3.
        if(cheatsEnabled) {
            settingFlags = new boolean[]{true, true, false, false};
        } else {
            settingFlags = new boolean[]{true, true};
        }

        // canvasMode 4 holds until the first setState, which starts every state from mode 3.
        gameCanvas = new GameCanvas(this);
        GameCanvas.attachMidlet(this);
        gameCanvas.canvasMode = 4;
        setScreen(gameCanvas);
        // The save arrays must exist before initSaveData fills them with defaults and readSaveData
        // overwrites them.
        savedNames = new String[36];
        savedScores = new int[36];
        initSaveData();
        readSaveData();
        // The worker thread starts last, after the canvas, save data and GameCanvas.prepare are in
        // place; run hands it to GameCanvas.runLoop.
        GameCanvas.prepare();
        (new Thread(instance)).start();
    }

    public final void setScreen(Displayable d)
    {
        // Uses the cached Display while it exists and asks the platform for it otherwise, e.g.
        // after releaseResources cleared the field.
        if(GameMidlet.display != null) {
            GameMidlet.display.setCurrent(d);
            return;
        }
        Display.getDisplay(this).setCurrent(d);
    }

    public final void pauseApp()
    {
        // paused also holds onLoadComplete in its sleep loop until startApp clears it.
        paused = true;
        // Before loading completes the canvas is paused through the static GameCanvas.setPaused;
        // afterwards through the instance.
        if(initPending) {
            GameCanvas.setPaused(true);
            return;
        }
        gameCanvas.pauseCanvas();
    }

    public final void destroyApp(boolean unconditional)
    {
        // Resources go first. instance is cleared after notifyDestroyed, so getProperty cannot be
        // used afterwards.
        releaseResources();
        instance.notifyDestroyed();
        instance = null;
    }

    public final void releaseResources()
    {
        // The canvas is released and dropped, so later code that reads gameCanvas finds null.
        if(gameCanvas != null) {
            gameCanvas.release();
            gameCanvas = null;
        }
        GameMidlet.display = null;
    }

    // fills the back buffer with a two part vertical gradient
    public static final void drawBackground(boolean header)
    {
        // Draws into GameCanvas.backBuffer, which onLoadComplete creates, so this cannot run
        // before that point.
        Graphics graphics = GameCanvas.backBuffer.getGraphics();
        // The clip is reset to the whole buffer so an earlier clip cannot cut the gradient short.
        graphics.setClip(0, 0, GameCanvas.backBuffer.getWidth(), GameCanvas.backBuffer.getHeight());
        int height = GameCanvas.canvasHeight;

        if (header) {
            if(headerImageId > -1) GameCanvas.getImage(headerImageId, 0);
            // leave room for the header image
            if(headerImageId > -1) {
                height -= GameCanvas.getImage(headerImageId, 0).getHeight();
            }
        } else if(backgroundImageId > -1) {
            GameCanvas.getImage(backgroundImageId, 0);
        }

        // + binds tighter than >>, so the split row is (height + 1) >> 1, the upper half rounded
        // up. E.g. height 321 gives a top band of 161 rows and a bottom band of 160 starting at
        // row 161; the second call runs the colours in reverse so the bands mirror.
        GameCanvas.fillGradient(graphics, 0x0676C2, 0x178DDB, 0, GameCanvas.backBuffer.getWidth(), 0, height + 1 >> 1);
        GameCanvas.fillGradient(graphics, 0x178DDB, 0x0676C2, 0, GameCanvas.backBuffer.getWidth(), height + 1 >> 1, height - (height + 1 >> 1));
    }

    public static final void drawSprite()
    {
        // The header variant is drawn first, so the gradient stops above the header image.
        drawBackground(true);

        // pick a random sprite slot of the first level
        short levelData[];
        // levelData[0] holds two leading shorts and then four shorts per slot, so the slot count
        // is (length - 2) / 4. E.g. length 14 gives 3 slots, and pick 1 gives slotIndex 6: the
        // sprite index is read at 6 and the values at 8 and 9 go to placeSprite.
        int slotIndex = 2 + (GameCanvas.pickIndex(((levelData = GameCanvas.levelData[0]).length - 2) / 4)) * 4;
        currentSprite = GameCanvas.sprites[levelData[slotIndex]];
        SpriteRenderer.placeSprite(currentSprite, levelData[ slotIndex + 2 ],
            levelData[ slotIndex + 3 ], SpriteRenderer.spriteOffsets);
        SpriteRenderer.showSprite(currentSprite);
        GameCanvas.paintArea(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    }

    public static final void releaseSprite()
    {
        // Undoes drawSprite: the sprite and, when one is set, the header image are freed before gc
        // is requested.
        if (currentSprite != null) {
            SpriteRenderer.freeSprite(currentSprite);
            currentSprite = null;
        }
        if (headerImageId > -1) GameCanvas.freeImage(headerImageId, 0);
        System.gc();
    }

    private int resolveCommandState(int buttonKey, String buttonLabel)
    {
        // Returns -1 when the label matches nothing; handleKey passes that to setState, whose
        // default case builds no screen.
        int newState = -1;

        // Labels are matched with == against getString results, so a match needs the same String
        // object. The else branch is taken for string 138, and in demo mode also for 320; both
        // start a new game.
        if(buttonLabel != GameCanvas.getString(138) &&
                (demoMode == 0 || buttonLabel != GameCanvas.getString(320))) {
            if (buttonLabel == GameCanvas.getString(141)) {
                newGame = false;
                // With saved continues the resume screen 20 opens; otherwise play continues at
                // once, and -4 tells handleKey not to call setState.
                if(GameLogic.continueCount > 0)
                {
                    newState = 20;
                } else {
                    GameLogic.startMode(1, -1);
                    newState = -4;
                }
            }
            else if(buttonLabel == GameCanvas.getString(139)) {
                newState = 51;
            }
            else if(buttonLabel == GameCanvas.getString(140)) {
                newState = 52;
            }
            else if(buttonLabel == GameCanvas.getString(142)) {
                newState = 30;
            }
            else if(buttonLabel == GameCanvas.getString(143)) {
                newState = 4;
            }
            else if(buttonLabel == GameCanvas.getString(145)) {
                newState = 9;
            }
            else if(buttonLabel == GameCanvas.getString(144)) {
                newState = 5;
            }
            else if(buttonLabel == GameCanvas.getString(249)) {
                newState = 0;
            }
        } else {
            // A continue level of 0 or more opens the resume screen, a demo opens its prompt 188,
            // and otherwise the level menu 50 opens.
            newGame = true;
            if(!demoActive && GameLogic.continueLevel >= 0) {
                newState = 20;
            } else if(demoActive) {
                newState = 188;
            } else {
                newState = 50;
            }
        }
        // The demo and upsell checks run last and replace any state chosen above; in a demo,
        // strings 139, 140 and 141 all lead to the demo prompt 87.
        if(demoActive && (buttonLabel == GameCanvas.getString(139)
            || buttonLabel == GameCanvas.getString(141)
            || buttonLabel == GameCanvas.getString(140))) {
            newState = 87;
        } else if((demoMode == 2 && demoUrl != null || demoMode == 1)
            && buttonLabel.equals(GameCanvas.getString(317))) {
            newState = 187;
        } else if((upSellMode == 2 && upSellUrl != null || upSellMode == 1)
            && buttonLabel.equals(GameCanvas.getString(306))) {
            newState = 88;
        }

        return newState;
    }

    public final void gotoStateWithArg(int state, String arg)
    {
        // commandArg must be set before setState, because the text states read it while building
        // the screen.
        commandArg = arg;
        setState(state);
    }

    public final void gotoStateWithText(int state, String text, boolean isHidden, String title)
    {
        // Sets both fields read by states 44 to 46 and then switches; the last argument becomes
        // the screen title.
        commandArg = text;
        commandTitle = title;
        setState(state);
    }

    // formats level number and remaining time as minutes:seconds
    public static final String formatTimeText(int level, int timeMs)
    {
        // Integer division splits the time, e.g. 95000 ms gives minutes 1, rest 35000 and seconds
        // 35; 65000 ms gives seconds 5, padded to 05.
        int minutes = timeMs / 60000;
        int rest = timeMs - minutes * 60000;
        // The level goes into argument 0 of string 178, minutes into 1 and seconds into 2.
        GameCanvas.formatArgs[0] = Integer.toString(level);
        GameCanvas.formatArgs[1] = Integer.toString(minutes);
        int seconds;
        if ((seconds = rest / 1000) < 10) {
            GameCanvas.formatArgs[2] = "0" + seconds;
        } else {
            GameCanvas.formatArgs[2] = Integer.toString(seconds);
        }
        String text = GameCanvas.formatText(178, GameCanvas.formatArgs);
        // formatArgs is shared static storage, so its slots are cleared to keep these values out
        // of the next formatText call.
        GameCanvas.formatArgs[2] = null;
        GameCanvas.formatArgs[1] = null;
        GameCanvas.formatArgs[0] = null;
        return text;
    }

    public final synchronized void setState(int newState)
    {
        // The flags below pick soft key labels at the end; each case sets the ones it needs, and
        // backKey starts true so most screens get a back label.
        boolean demoPrompt = false;
        String items[] = null;
        byte menuFlags[] = null;
        String mainText = null;
        String mainTitle = null;
        boolean changeScreen = true;
        int displayType = 3;
        // Every state starts in canvas mode 3; only state 24 switches to mode 2.
        gameCanvas.canvasMode = 3;
        boolean quitKey = false;
        boolean noKey = false;
        boolean yesKey = false;
        boolean retryKey = false;
        boolean exitKey = false;
        boolean pauseKey = false;
        boolean selectKey = false;
        boolean backKey = true;

        // Re-entering the current state keeps nextState, so refreshing a screen such as the
        // settings list keeps its back target.
        if(newState != currentState) {
            nextState = currentState;
        }
        switch(newState) {
            // Shows GameCanvas.errorText; handleKey ignores keys in this state.
            case -3:
                mainText = GameCanvas.errorText;
                break;
            // Yes/no confirmation whose title comes from screenTitle, which handleKey sets before
            // switching here.
            case 0:
                mainTitle = screenTitle;
                items = GameCanvas.yesNoItems;
                selectKey = true;
                break;
            case 1:
                if(demoMode != 0) {
                    mainTitle = GameCanvas.getString(319);
                } else {
                    mainTitle = GameCanvas.getString(251);
                }
                items = GameCanvas.mainMenuItems;
                menuFlags = GameCanvas.mainMenuStates;
                exitKey = true;
                selectKey = true;
                backKey = false;
                // 0xe is binary 1110, setting bits 1 to 3 of the canvas input flags.
                gameCanvas.inputFlags |= 0xe;
                lastActionTime = -1L;
                break;
            case 4:
                mainTitle = GameCanvas.getString(143);
                // One label per setting, taken from the on or off table by the flag's value, so
                // the list length follows settingFlags.
                items = new String[settingFlags.length];
                for (int i = 0; i < items.length; i++)
                    items[i] = settingFlags[i] ? GameCanvas.settingOnLabels[i] : GameCanvas.settingOffLabels[i];
                selectKey = true;
                backKey = true;
                break;
            case 5:
                mainTitle = GameCanvas.getString(144);
                mainText = GameCanvas.getString(233);
                // Text screens with displayType 6, which becomes the canvas layout because no
                // items are set.
                displayType = 6;
                break;
            case 9:
                mainTitle = GameCanvas.getString(145);
                mainText = GameCanvas.getString(238);
                displayType = 6;
                break;
            // Resume screen; its right key leads to the main menu through nextState.
            case 20:
                mainTitle = GameCanvas.getString(152);
                items = GameCanvas.resumeMenuItems;
                nextState = 1;
                backKey = true;
                selectKey = true;
                break;
            // The confirmations 21 and 22 return to 20 and carry yes and no labels instead of
            // back.
            case 21:
                nextState = 20;
                mainTitle = GameCanvas.getString(149);
                mainText = GameCanvas.getString(150);
                backKey = false;
                noKey = true;
                yesKey = true;
                break;
            case 22:
                nextState = 20;
                mainTitle = GameCanvas.getString(149);
                mainText = GameCanvas.getString(151);
                backKey = false;
                noKey = true;
                yesKey = true;
                break;
            case 24:
                // When GameLogic.pendingLevel is not -1, the view is reset and a reset is
                // requested before play shows.
                if(GameLogic.pendingLevel != -1) {
                    gameCanvas.resetView();
                    GameCanvas.resetRequested = true;
                }
                // Gameplay: no items or text are set, so no menu is built, and only the pause
                // label shows.
                gameCanvas.canvasMode = 2;
                pauseKey = true;
                backKey = false;
                break;
            case 25: {
                stopSound();
                // menuFlags refers to GameCanvas.pauseMenuStates itself, so the assignment below
                // changes that shared array.
                items = GameCanvas.pauseMenuItems;
                menuFlags = GameCanvas.pauseMenuStates;
                // Entry 1 gets 2 when the difficulty is 1, or when it is 0 and no extra lives
                // remain, and 0 otherwise; e.g. difficulty 0 with extraLives 0 gives 2.
                int difficulty = 0;
                switch(GameCanvas.difficulty){
                    case 0:
                        if(GameLogic.extraLives < 1)
                            difficulty = 2;
                        break;
                    case 1:
                        difficulty = 2;
                        break;
                    default:
                        break;
                }
                menuFlags[1] = (byte) difficulty;
                mainTitle = GameCanvas.getString(243);
                nextState = 24;
                selectKey = true;
                break;
            }
            case 30:
                mainTitle = GameCanvas.getString(142);
                items = GameCanvas.recordMenuItems;
                menuFlags = GameCanvas.recordMenuStates;
                selectKey = true;
                // changeScreen is false, so only the canvas contents and labels change and
                // showScreen is not called.
                changeScreen = false;
                nextState = 1;
                break;
            // Message screen whose right key returns to the main menu.
            case 34:
                nextState = 1;
                mainText = commandArg;
                break;
            // Load error screen: its right key reads Exit, and handleKey then calls destroyApp.
            case 35:
                mainText = commandArg;
                backKey = false;
                exitKey = true;
                break;
            // Prompt built from menuItems and commandTitle; handleKey passes the chosen row to
            // GameLogic.handlePrompt.
            case 43:
                items = menuItems;
                mainTitle = commandTitle;
                selectKey = true;
                backKey = false;
                changeScreen = false;
                break;
            // 44 to 46 share the text in commandArg and commandTitle; 45 keeps layout 3 without a
            // back label, 46 uses layout 6 with back, and 44 uses layout 6 with select instead of
            // back.
            case 44:
            case 45:
            case 46:
                mainText = commandArg;
                mainTitle = commandTitle;
                if(newState == 45) {
                    backKey = false;
                    break;
                }
                if (newState == 46) {
                    displayType = 6;
                    break;
                }
                if (newState == 44) {
                    displayType = 6;
                    selectKey = true;
                    backKey = false;
                }
                break;
            case 50:
                mainTitle = GameCanvas.getString(138);
                items = GameCanvas.levelMenuItems;
                menuFlags = GameCanvas.levelMenuStates;
                nextState = 1;
                selectKey = true;
                break;
            case 51:
                mainTitle = GameCanvas.getString(139);
                items = GameCanvas.fieldMenuItems;
                menuFlags = GameCanvas.fieldMenuStates;
                selectKey = true;
                break;
            case 52:
                mainTitle = GameCanvas.getString(140);
                items = GameCanvas.itemMenuItems;
                menuFlags = GameCanvas.itemMenuStates;
                nextState = 1;
                selectKey = true;
                break;
            // Each slot group screen returns to the item menu 52.
            case 53:
                mainTitle = GameCanvas.getString(157);
                items = GameCanvas.slotMenuItemsA;
                menuFlags = GameCanvas.slotMenuStatesA;
                nextState = 52;
                selectKey = true;
                break;
            case 54:
                mainTitle = GameCanvas.getString(158);
                items = GameCanvas.slotMenuItemsB;
                menuFlags = GameCanvas.slotMenuStatesB;
                nextState = 52;
                selectKey = true;
                break;
            case 55:
                mainTitle = GameCanvas.getString(159);
                items = GameCanvas.slotMenuItemsC;
                menuFlags = GameCanvas.slotMenuStatesC;
                nextState = 52;
                selectKey = true;
                break;
            case 56: {
                // list the flag texts of every bit set in the entry
                int entry = selectedIndex + GameCanvas.stageCount;
                mainTitle = GameCanvas.stageNames[entry];
                mainText = "";
                // Element 3 of the entry is a bit mask, and bits 0 to 8 are tested. E.g. a mask of
                // 5 sets bits 0 and 2, adding the texts for flags 1 and 4, each after a newline,
                // so the text begins with a newline.
                short bitMask = GameCanvas.levelData[entry][3];
                for(int bit = 0; bit < 9; bit++) {
                    short flag;
                    if((flag = (short)(bitMask & 1 << bit)) != 0) {
                        mainText = mainText + "\n" + GameCanvas.getFlagText(flag);
                    }
                }
                selectKey = true;
                break;
            }
            case 60: {
                // Remaining time is 180000 ms minus the time spent, e.g. 45000 ms spent leaves
                // 135000, shown as 2:15.
                int timeMs = 180000 - GameCanvas.timeSpent;
                String timeFormatted = formatTimeText(GameCanvas.levelNumber + 1, timeMs);
                GameCanvas.formatArgs[0] = Integer.toString(GameCanvas.scoreValue);
                String scoreFormatted = GameCanvas.formatText(179, GameCanvas.formatArgs);
                GameCanvas.formatArgs[0] = Integer.toString(GameCanvas.bonusValue);
                String bonusFormatted = GameCanvas.formatText(180, GameCanvas.formatArgs);
                String stageName = GameCanvas.stageNames[GameCanvas.currentStage];
                // Same slot count formula as in drawSprite; marksPlaced counts slots from the
                // current one to the end, e.g. 3 slots with currentSlot 1 gives 2.
                int slotCount = (GameCanvas.levelData[GameCanvas.currentStage].length - 2) / 4;
                int marksPlaced = slotCount - GameCanvas.currentSlot;
                if(GameCanvas.isCleared) {
                    mainTitle = GameCanvas.getString(173);
                    GameCanvas.formatArgs[0] = GameCanvas.getRankName(GameCanvas.rankIndex);
                    String rankText = GameCanvas.formatText(176, GameCanvas.formatArgs);
                    GameCanvas.formatArgs[0] = GameCanvas.stageNames[GameCanvas.currentStage];
                    GameCanvas.formatArgs[1] = Integer.toString(marksPlaced);
                    String marksText = GameCanvas.formatText(181, GameCanvas.formatArgs);
                    backKey = false;
                    noKey = true;
                    yesKey = true;
                    // currentSlot equal to slotCount - 1 means the stage's last slot was cleared;
                    // on the last stage only a select label is offered, otherwise the text names
                    // the next stage.
                    if(GameCanvas.currentSlot == slotCount - 1) {
                        mainTitle = GameCanvas.getString(175);
                        GameCanvas.formatArgs[0] = stageName;
                        String completeText = GameCanvas.formatText(192, GameCanvas.formatArgs);
                        if(GameCanvas.currentStage == GameCanvas.stageCount - 1) {
                            mainText = completeText + "\n\n" + rankText + "\n" + timeFormatted + "\n" + scoreFormatted
                                    + "\n" + bonusFormatted + "\n" + marksText;
                            noKey = false;
                            yesKey = false;
                            selectKey = true;
                        } else {
                            GameCanvas.formatArgs[0] = GameCanvas.stageNames[GameCanvas.currentStage + 1];
                            String nextRoundText = GameCanvas.formatText(185, GameCanvas.formatArgs);
                            mainText = completeText + "\n\n" + rankText + "\n" + timeFormatted + "\n" + scoreFormatted
                                    + "\n" + bonusFormatted + "\n" + marksText + "\n\n" + nextRoundText;
                        }
                    } else if(GameCanvas.currentSlot == slotCount - 2) {
                        // Second-to-last slot cleared: text 184 with the stage name is appended.
                        GameCanvas.formatArgs[0] = stageName;
                        String lastSlotText = GameCanvas.formatText(184, GameCanvas.formatArgs);
                        mainText = rankText + "\n" + timeFormatted + "\n" + scoreFormatted + "\n" + bonusFormatted
                                + "\n" + marksText + "\n\n" + lastSlotText;
                    } else {
                        mainText = rankText + "\n" + timeFormatted + "\n" + scoreFormatted + "\n" + bonusFormatted
                                + "\n" + marksText + "\n\n" + GameCanvas.getString(182);
                    }
                } else {
                    // Failed attempt: marksPlaced is raised by one, so the count includes the
                    // failed slot.
                    mainTitle = GameCanvas.getString(174);
                    GameCanvas.formatArgs[0] = GameCanvas.getRankName(GameCanvas.rankIndex);
                    String rankText = GameCanvas.formatText(177, GameCanvas.formatArgs);
                    marksPlaced++;
                    GameCanvas.formatArgs[0] = stageName;
                    GameCanvas.formatArgs[1] = Integer.toString(marksPlaced);
                    String marksText = GameCanvas.formatText(181, GameCanvas.formatArgs);
                    // With extraLives 0 or more, retry and quit are offered and extraLives + 1 is
                    // shown; at -1 only a select label remains.
                    if(GameLogic.extraLives > -1) {
                        // The item for slot k is read at index 3 * k of the stage's itemIds row.
                        GameCanvas.formatArgs[0] = GameCanvas.getItemName(GameCanvas.itemIds[GameCanvas.currentStage][3 * GameCanvas.currentSlot]);
                        String itemText = GameCanvas.formatText(186, GameCanvas.formatArgs);
                        GameCanvas.formatArgs[0] = Integer.toString(GameLogic.extraLives + 1);
                        String livesText = GameCanvas.formatText(190, GameCanvas.formatArgs);
                        mainText = rankText + "\n" + timeFormatted + "\n" + scoreFormatted + "\n" + bonusFormatted
                                + "\n" + marksText + "\n\n" + itemText + "\n\n" + livesText;
                        backKey = false;
                        quitKey = true;
                        retryKey = true;
                    } else {
                        mainText = rankText + "\n" + timeFormatted + "\n" + scoreFormatted + "\n" + bonusFormatted
                                + "\n" + marksText + "\n\n" + GameCanvas.getString(188);
                        backKey = false;
                        selectKey = true;
                    }
                }
                // formatTimeText has already cleared its three slots; these lines clear the ones
                // this case filled.
                GameCanvas.formatArgs[1] = null;
                GameCanvas.formatArgs[0] = null;
                break;
            }
            case 61: {
                // The two resolveSlot calls, with true and with false, give the row and slot used
                // to look up the item name.
                int stageIndex = GameCanvas.resolveSlot(GameCanvas.currentSlot, true);
                int slotIndex = GameCanvas.resolveSlot(GameCanvas.currentSlot, false);
                String itemName = GameCanvas.getItemName(GameCanvas.itemIds[stageIndex][3 * slotIndex]);
                if(GameCanvas.isCleared) {
                    mainTitle = GameCanvas.getString(173);
                    GameCanvas.formatArgs[0] = itemName;
                    GameCanvas.formatArgs[1] = Integer.toString(GameCanvas.bonusValue);
                    mainText = GameCanvas.formatText(193, GameCanvas.formatArgs);
                    backKey = false;
                    selectKey = true;
                } else {
                    mainTitle = GameCanvas.getString(174);
                    GameCanvas.formatArgs[0] = GameCanvas.getRankName(GameCanvas.rankIndex);
                    String rankText = GameCanvas.formatText(177, GameCanvas.formatArgs);
                    int timeMs = 180000 - GameCanvas.timeSpent;
                    String timeFormatted = formatTimeText(GameCanvas.levelNumber + 1, timeMs);
                    GameCanvas.formatArgs[0] = itemName;
                    mainText = rankText + "\n" + timeFormatted + "\n\n" + GameCanvas.formatText(186, GameCanvas.formatArgs);
                    backKey = false;
                    quitKey = true;
                    retryKey = true;
                }
                GameCanvas.formatArgs[1] = null;
                GameCanvas.formatArgs[0] = null;
                break;
            }
            case 62: {
                int timeMs = 180000 - GameCanvas.timeSpent;
                String timeFormatted = formatTimeText(GameCanvas.levelNumber + 1, timeMs);
                if(GameCanvas.isCleared) {
                    mainTitle = GameCanvas.getString(195);
                    GameCanvas.formatArgs[0] = GameCanvas.stageNames[GameCanvas.currentStage];
                    String clearText = GameCanvas.formatText(197, GameCanvas.formatArgs);
                    GameCanvas.formatArgs[0] = Integer.toString(GameCanvas.scoreValue);
                    String scoreFormatted = GameCanvas.formatText(179, GameCanvas.formatArgs);
                    mainText = clearText + "\n" + timeFormatted + "\n" + scoreFormatted;
                    backKey = false;
                    selectKey = true;
                } else {
                    mainTitle = GameCanvas.getString(196);
                    GameCanvas.formatArgs[0] = GameCanvas.stageNames[GameCanvas.currentStage];
                    String missText = GameCanvas.formatText(198, GameCanvas.formatArgs);
                    GameCanvas.formatArgs[0] = GameCanvas.getRankName(GameCanvas.rankIndex);
                    String rankText;
                    // Ranks 0 to 2 use text 177 and higher ranks text 199.
                    switch(GameCanvas.rankIndex) {
                        case 0:
                        case 1:
                        case 2:
                            rankText = GameCanvas.formatText(177, GameCanvas.formatArgs);
                            break;
                        default:
                            rankText = GameCanvas.formatText(199, GameCanvas.formatArgs);
                            break;
                    }
                    mainText = missText + "\n\n" + rankText + "\n" + timeFormatted + "\n\n" + GameCanvas.getString(201);
                    backKey = false;
                    quitKey = true;
                    retryKey = true;
                }
                GameCanvas.formatArgs[1] = null;
                GameCanvas.formatArgs[0] = null;
                break;
            }
            case 63:
                // currentSlot becomes text 161's argument through string concatenation.
                GameCanvas.formatArgs[0] = "" + GameCanvas.currentSlot;
                mainTitle = GameCanvas.getString(160);
                mainText = GameCanvas.formatText(161, GameCanvas.formatArgs);
                GameCanvas.formatArgs[0] = null;
                selectKey = true;
                backKey = false;
                break;
            case 71:
            case 72:
            case 73:
                mainTitle = GameCanvas.getString(162);
                // Each notice state picks its own text: 71 gives string 163, 72 gives 164 and 73
                // gives 165.
                mainText = GameCanvas.getString(163 + (newState - 71));
                backKey = false;
                selectKey = true;
                break;
            // The record variants 80 to 85 reuse the browsing menus with a two-line title and
            // return to the records menu 30 or, for the slot groups, to 82.
            case 80:
                mainTitle = GameCanvas.getString(138) + "\n" + GameCanvas.getString(142);
                items = GameCanvas.levelMenuItems;
                menuFlags = GameCanvas.levelMenuStates;
                selectKey = true;
                nextState = 30;
                break;
            case 81:
                mainTitle = GameCanvas.getString(139) + "\n" + GameCanvas.getString(142);
                items = GameCanvas.fieldMenuItems;
                menuFlags = GameCanvas.fieldMenuStates;
                selectKey = true;
                nextState = 30;
                break;
            case 82:
                mainTitle = GameCanvas.getString(140) + "\n" + GameCanvas.getString(142);
                items = GameCanvas.itemMenuItems;
                menuFlags = GameCanvas.itemMenuStates;
                selectKey = true;
                nextState = 30;
                break;
            case 83:
                mainTitle = GameCanvas.getString(157) + " " + GameCanvas.getString(140) + "\n"
                        + GameCanvas.getString(142);
                items = GameCanvas.slotMenuItemsA;
                menuFlags = GameCanvas.slotMenuStatesA;
                selectKey = true;
                nextState = 82;
                break;
            case 84:
                mainTitle = GameCanvas.getString(158) + " " + GameCanvas.getString(140) + "\n"
                        + GameCanvas.getString(142);
                items = GameCanvas.slotMenuItemsB;
                menuFlags = GameCanvas.slotMenuStatesB;
                selectKey = true;
                nextState = 82;
                break;
            case 85:
                mainTitle = GameCanvas.getString(159) + " " + GameCanvas.getString(140) + "\n"
                        + GameCanvas.getString(142);
                items = GameCanvas.slotMenuItemsC;
                menuFlags = GameCanvas.slotMenuStatesC;
                selectKey = true;
                nextState = 82;
                break;
            case 87:
                mainTitle = GameCanvas.getString(318);
                // Showing the demo prompt lifts the key block.
                keysBlocked = false;
                if(demoMode != 0) {
                    demoPrompt = true;
                    // Mode 1 offers only the back label; mode 2 adds select only when a URL is
                    // set, and handleKey then opens it.
                    switch(demoMode) {
                        case 1:
                            mainText = GameCanvas.getString(313);
                            selectKey = false;
                            backKey = true;
                            break;
                        case 2:
                            if(demoUrl != null && !demoUrl.equals("")) {
                                mainText = GameCanvas.getString(314);
                                selectKey = true;
                            } else {
                                mainText = GameCanvas.getString(313);
                                selectKey = false;
                            }
                            backKey = true;
                            break;
                        default:
                            break;
                    }
                }
                displayType = 3;
                break;
            case 88:
                mainTitle = GameCanvas.getString(306);
                switch(upSellMode) {
                    case 1:
                        mainText = GameCanvas.getString(307);
                        break;
                    case 2:
                        // With a URL the main menu is set up first, then openUrl hands the URL to
                        // the platform and closes the app; the return skips the labels below.
                        if(upSellUrl != null && !upSellUrl.equals("")) {
                            setState(1);
                            openUrl(upSellUrl);
                            return;
                        }
                        mainText = GameCanvas.getString(307);
                        break;
                    default:
                        break;
                }
                displayType = 3;
                break;
            case 101:
                mainText = GameCanvas.getString(325);
                backKey = false;
                noKey = true;
                yesKey = true;
                break;
            // Same flow as 88 for the demo purchase URL; mode 1, and mode 2 without a URL, only
            // show text 313.
            case 187:
                mainTitle = GameCanvas.getString(317);
                switch(demoMode) {
                    case 1:
                        mainText = GameCanvas.getString(313);
                        break;
                    case 2:
                        if(demoUrl != null && !demoUrl.equals("")) {
                            setState(1);
                            openUrl(demoUrl);
                            return;
                        }
                        mainText = GameCanvas.getString(313);
                        break;
                    default:
                        break;
                }
                displayType = 3;
                break;
            case 188:
                if(demoActive) {
                    demoPrompt = true;
                    mainTitle = GameCanvas.getString(319);
                    if(demoDurationMs > -1L) {
                        // The duration is shown in whole seconds again, e.g. 120000 ms gives 120.
                        GameCanvas.formatArgs[0] = Integer.toString((int) (demoDurationMs / 1000L));
                        mainText = GameCanvas.formatText(316, GameCanvas.formatArgs);
                    } else {
                        GameCanvas.formatArgs[0] = Integer.toString(demoLevelCount);
                        mainText = GameCanvas.formatText(315, GameCanvas.formatArgs);
                    }
                    GameCanvas.formatArgs[2] = null;
                    GameCanvas.formatArgs[1] = null;
                    GameCanvas.formatArgs[0] = null;
                    selectKey = true;
                    backKey = true;
                    displayType = 3;
                }
                break;
            default:
                break;
        }

        // A screen is rebuilt only when the case produced items or text; states such as 24 keep
        // whatever the canvas holds.
        if(items != null || mainText != null) {
            // 44 and 45 are rebuilt even when unchanged, because gotoStateWithText can load new
            // text into the same state.
            if(newState != currentState || newState == 44 || newState == 45) {
                gameCanvas.clearMenu(GameLogic.pendingLevel != -1);
            }
            int layout = 3;
            // Menus use layout 3; text screens use the case's displayType.
            if(items == null) {
                layout = displayType;
            }
            gameCanvas.displayType = layout;
            if(items != null) {
                // The last argument is true only when the state changes.
                gameCanvas.showMenu(mainTitle, items, menuFlags, false, currentState != newState);
            } else {
                gameCanvas.showText(mainTitle, mainText);
            }
        }

        // soft key labels: [0] left, [1] right
        String[] softkeys = {"", ""};
        // The assignments below run in order and later ones win. exitKey replaces the label from
        // backKey, the yes, no, quit and retry flags replace both, and the demo labels replace
        // everything while a demo prompt is shown.
        if(pauseKey) {
            softkeys[0] = GameCanvas.getString(243);
        }
        if(selectKey) {
            if(newState == 4) {
                softkeys[0] = GameCanvas.getString(242);
            } else {
                softkeys[0] = GameCanvas.getString(261);
            }
        }
        if(backKey) {
            softkeys[1] = GameCanvas.getString(240);
        }
        if(exitKey) {
            softkeys[1] = GameCanvas.getString(249);
        }
        if(yesKey) {
            softkeys[0] = GameCanvas.getString(276);
        }
        if(noKey) {
            softkeys[1] = GameCanvas.getString(259);
        }
        if(quitKey) {
            softkeys[1] = GameCanvas.getString(263);
        }
        if(retryKey) {
            softkeys[0] = GameCanvas.getString(154);
        }
        if(demoActive && demoPrompt) {
            if(backKey) {
                softkeys[1] = GameCanvas.getString(321);
            }
            if(exitKey) {
                softkeys[1] = GameCanvas.getString(323);
            }
            if(selectKey) {
                if(newState == 188) {
                    softkeys[0] = GameCanvas.getString(322);
                } else if(newState == 87) {
                    softkeys[0] = GameCanvas.getString(324);
                }
            }
        }
        gameCanvas.setSoftkeys(softkeys);
        gameCanvas.repaint();
        // States 30 and 43 skip showScreen; currentState is still updated below.
        if(changeScreen) {
            showScreen(gameCanvas, newState);
        }
        this.currentState = newState;
    }

    private void showScreen(Displayable displayable, int state)
    {
        this.currentState = state;
        // setCurrent is called only when the canvas is not already current.
        if(displayable != display.getCurrent()) {
            setScreen(displayable);
        }
    }

    /**
     * Does nothing; soft keys are read as key codes in handleKey.
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {}

    public final synchronized void handleKey(int keyCode)
    {
        // keysBlocked is raised with a 500 ms deadline when play is paused, and setState lowers it
        // when it shows state 87; presses while it is set are dropped.
        if(keysBlocked) {
            return;
        }
        // The start-up state -4 and the error text state -3 take no keys.
        if(this.currentState != -3 && this.currentState != -4) {
            try {
                boolean handled = false;
                boolean done = false;
                int newState = this.currentState;
                // Selection and label are read before anything changes the screen, so they belong
                // to the screen the key was pressed on.
                int selected = gameCanvas.selectedItem;
                String label = gameCanvas.getSelectedLabel();
                boolean leftKey = false;
                boolean rightKey = false;
                // soft keys, swapped when skPlacement is set
                switch(keyCode) {
                    // Without skPlacement, -6 is the left soft key (bit 0x20000) and -7 the right
                    // one (bit 0x40000); each press sets its bit in both keysDown and keysPressed.
                    case -7:
                        if(skPlacement) {
                            GameLogic.keysDown |= 0x20000;
                            GameLogic.keysPressed |= 0x20000;
                            leftKey = true;
                            break;
                        }
                        GameLogic.keysDown |= 0x40000;
                        GameLogic.keysPressed |= 0x40000;
                        rightKey = true;
                        break;
                    case -6:
                        if(skPlacement) {
                            GameLogic.keysDown |= 0x40000;
                            GameLogic.keysPressed |= 0x40000;
                            rightKey = true;
                            break;
                        }
                        GameLogic.keysDown |= 0x20000;
                        GameLogic.keysPressed |= 0x20000;
                        leftKey = true;
                        break;
                    default:
                        break;
                }
                // 131072 is 0x20000, the left soft key bit, so a left press reported by
                // GameCanvas.isKeyPressed also counts.
                if(GameCanvas.isKeyPressed(131072)) {
                    leftKey = true;
                }
                if(leftKey || rightKey) {
                    // Result and notice screens are handled first; each sets leftKey to false so
                    // the general menu switch below is skipped.
                    switch(this.currentState) {
                        case 60:
                        case 71:
                        case 72:
                        case 73: {
                            // && binds tighter than ||: a right press on 60 with no extra life
                            // left, or on any notice 71 to 73, does nothing.
                            if(rightKey && (this.currentState == 60 && GameLogic.extraLives <= -1 || this.currentState == 71
                                    || this.currentState == 72 || this.currentState == 73)) {
                                done = true;
                                break;
                            }
                            int noticeState = -4;
                            if(this.currentState == 60) {
                                if(leftKey) {
                                    // advanceStage stays set while the stage, item and group notices
                                    // are shown one per key press, so the stage advance happens
                                    // after the last notice.
                                    GameCanvas.advanceStage = true;
                                }
                            }
                            // Pending notices are shown one per press in the order stage, item,
                            // group, each flag cleared as it is used.
                            if(GameCanvas.unlockNoticeStage) {
                                GameCanvas.unlockNoticeStage = false;
                                noticeState = 71;
                            } else if(GameCanvas.unlockNoticeItem) {
                                GameCanvas.unlockNoticeItem = false;
                                noticeState = 72;
                            } else if(GameCanvas.unlockNoticeGroup) {
                                GameCanvas.unlockNoticeGroup = false;
                                noticeState = 73;
                            }
                            // A right press on 60 is quit: a demo jumps to its prompt, otherwise
                            // any pending notice is dropped.
                            if(this.currentState == 60 && rightKey) {
                                if(demoActive) {
                                    setState(87);
                                    return;
                                }
                                noticeState = -4;
                            }
                            if(noticeState != -4) {
                                newState = noticeState;
                            } else if(GameCanvas.advanceStage) {
                                // A cleared slot moves on to the next. E.g. with 3 slots and
                                // currentSlot 2 cleared, slot becomes 3, so the next stage loads,
                                // or on the last stage play returns to state 24 with phase 20.
                                int slot = GameCanvas.currentSlot;
                                if(GameCanvas.isCleared) {
                                    slot++;
                                }
                                // A failed slot with no extra life left ends play the same way.
                                if(GameLogic.extraLives <= -1 && !GameCanvas.isCleared) {
                                    GameLogic.setPhase(20);
                                    newState = 24;
                                } else if(slot < (GameCanvas.levelData[GameCanvas.currentStage].length - 2) / 4) {
                                    GameLogic.startSlot(slot);
                                    done = true;
                                } else if(GameCanvas.currentStage < GameCanvas.stageCount - 1) {
                                    GameCanvas.finishStage();
                                    GameCanvas.loadStage(GameCanvas.currentStage + 1);
                                    done = true;
                                } else {
                                    GameLogic.setPhase(20);
                                    newState = 24;
                                }
                            } else {
                                GameLogic.setPhase(20);
                                newState = 24;
                            }
                            // handled marks the press as used even when done is false.
                            handled = true;
                            leftKey = false;
                            break;
                        }
                        case 61:
                        case 62: {
                            boolean toMenu = false;
                            // On a cleared screen left leaves to phase 20 and state 24 and right
                            // does nothing; on a failed one left retries the slot and right
                            // leaves.
                            if(GameCanvas.isCleared) {
                                if(leftKey) {
                                    GameLogic.setPhase(20);
                                    toMenu = true;
                                }
                            } else if(leftKey) {
                                GameLogic.startSlot(GameCanvas.currentSlot);
                            } else {
                                GameLogic.setPhase(20);
                                toMenu = true;
                            }
                            if(toMenu) {
                                newState = 24;
                            } else {
                                done = true;
                            }
                            handled = true;
                            leftKey = false;
                            break;
                        }
                        // Left leaves to state 24; right does nothing.
                        case 63:
                            if(leftKey) {
                                GameLogic.setPhase(20);
                                newState = 24;
                            } else {
                                done = true;
                            }
                            handled = true;
                            leftKey = false;
                            break;
                        default:
                            break;
                    }
                    // The remaining states read the left key as select, with the highlighted row
                    // in selected and its text in label.
                    if(!done && leftKey) {
                        handled = true;
                        switch(this.currentState) {
                            case 0:
                                // Row 0 sets the 0x40000 bits that a right soft key press sets;
                                // 262144, tested with isKeyPressed below, is that same value.
                                if(selected == 0) {
                                    GameLogic.keysDown |= 0x40000;
                                    GameLogic.keysPressed |= 0x40000;
                                    break;
                                }
                                // nextState 25 means the confirmation was opened from the pause
                                // menu. Title 135 is the quit prompt; any other title there is the
                                // restart prompt, which on difficulty 0 costs one extra life,
                                // refills lives to 3 and saves.
                                if(nextState == 25) {
                                    if(screenTitle == GameCanvas.getString(135)) {
                                        if(demoActive) {
                                            newState = 87;
                                            break;
                                        }
                                        GameLogic.setPhase(20);
                                        newState = 24;
                                        break;
                                    }
                                    if(GameCanvas.difficulty == 0) {
                                        GameLogic.extraLives--;
                                        GameLogic.lives = 3;
                                        GameLogic.saveProgress(false);
                                    }
                                    GameCanvas.addScore(-GameCanvas.scoreValue);
                                    GameLogic.startSlot(GameCanvas.currentSlot);
                                    newState = 24;
                                    break;
                                }
                                // Any other origin, such as the exit prompt from the main menu,
                                // closes the app.
                                destroyApp(true);
                                done = true;
                                break;
                            case 1:
                                SoundManager.stopAll();
                                // -4 means resolveCommandState already continued the game, so no
                                // screen is set.
                                if((newState = resolveCommandState(selected, label)) == -4) {
                                    done = true;
                                    break;
                                }
                                // State 0 opened from the main menu is the exit prompt, titled
                                // with string 133.
                                if(newState == 0) {
                                    screenTitle = GameCanvas.getString(133);
                                }
                                break;
                            case 4: {
                                newState = 4;
                                toggleSetting(selected);
                                // After a toggle inputFlags gets bit 2 on a large layout and bit 1
                                // otherwise.
                                int flags = 2;
                                if(gameCanvas.largeLayout) {
                                    flags = 4;
                                }
                                gameCanvas.inputFlags |= flags;
                                break;
                            }
                            case 20:
                                // Label 147 starts play; any other row asks for confirmation in
                                // state 21.
                                if(label == GameCanvas.getString(147)) {
                                    // A new game checks GameLogic.lives and a continue checks
                                    // continueLives; fewer than 1 opens state 22 instead.
                                    byte lives = GameLogic.lives;
                                    if(!newGame) {
                                        lives = GameLogic.continueLives;
                                    }
                                    if(lives < 1) {
                                        newState = 22;
                                        break;
                                    }
                                    done = true;
                                    GameLogic.loadSaved = false;
                                    if(newGame) {
                                        GameLogic.startMode(0, selected);
                                        break;
                                    }
                                    GameLogic.startMode(1, -1);
                                    break;
                                }
                                newState = 21;
                                break;
                            case 21:
                                // Yes on 21: a new game clears the continue level, saves and opens
                                // the level menu; a continue resets continueCount to 0, saves and
                                // resumes play.
                                newState = nextState;
                                if(newGame) {
                                    newState = 50;
                                    GameLogic.continueLevel = -1;
                                    GameLogic.saveProgress(false);
                                    break;
                                }
                                GameLogic.continueCount = 0;
                                GameLogic.saveProgress(false);
                                GameLogic.startMode(1, -1);
                                done = true;
                                break;
                            case 22:
                                // Yes on 22 starts anyway, with the same new or continue choice as
                                // state 20.
                                GameLogic.loadSaved = false;
                                if(newGame) {
                                    GameLogic.startMode(0, selected);
                                } else {
                                    GameLogic.startMode(1, -1);
                                }
                                done = true;
                                break;
                            case 24:
                                newState = 25;
                                // Pausing blocks keys and sets a deadline 500 ms ahead; the pause
                                // menu 25 is built at once.
                                keysBlocked = true;
                                transitionEndTime = System.currentTimeMillis() + 500L;
                                break;
                            case 25:
                                // The pause menu is matched with equals. String 265 acts as a
                                // right press, 251 opens the quit prompt titled 135, and 264 the
                                // restart prompt, titled 170 on difficulty 0 and 168 otherwise.
                                if(label.equals(GameCanvas.getString(265))) {
                                    GameLogic.keysDown |= 0x40000;
                                    GameLogic.keysPressed |= 0x40000;
                                    break;
                                }
                                if(label.equals(GameCanvas.getString(143))) {
                                    newState = 4;
                                    break;
                                }
                                if(label.equals(GameCanvas.getString(251))) {
                                    screenTitle = GameCanvas.getString(135);
                                    newState = 0;
                                    break;
                                }
                                if(label.equals(GameCanvas.getString(144))) {
                                    newState = 5;
                                    break;
                                }
                                if(label.equals(GameCanvas.getString(264))) {
                                    int titleId = 168;
                                    if(GameCanvas.difficulty == 0) {
                                        titleId = 170;
                                    }
                                    screenTitle = GameCanvas.getString(titleId);
                                    newState = 0;
                                }
                                break;
                            case 30:
                                // String 141 shows the overall records at once as state 46; labels
                                // 138, 139 and 140 open the record menus 80 to 82.
                                if(label == GameCanvas.getString(138)) {
                                    newState = 80;
                                }
                                if(label == GameCanvas.getString(139)) {
                                    newState = 81;
                                }
                                if(label == GameCanvas.getString(140)) {
                                    newState = 82;
                                }
                                if(label == GameCanvas.getString(141)) {
                                    gotoStateWithText(46, formatRecords(true, 1, -1), false,
                                            GameCanvas.getString(141) + "\n" + GameCanvas.getString(142));
                                    done = true;
                                }
                                break;
                            case 43:
                                // handlePrompt returns the next state; any value other than 24
                                // ends handling without calling setState.
                                if((newState = GameLogic.handlePrompt(selected)) != 24) {
                                    done = true;
                                }
                                break;
                            case 44:
                                newState = nextState;
                                break;
                            case 50:
                                // Only rows whose itemStates entry is 0 act; other rows end
                                // handling with no change.
                                if(gameCanvas.itemStates[selected] == 0) {
                                    GameLogic.loadSaved = false;
                                    GameLogic.startMode(0, selected);
                                }
                                done = true;
                                break;
                            case 51:
                                GameLogic.startMode(2, selected);
                                done = true;
                                break;
                            case 52:
                                if(gameCanvas.itemStates[selected] == 0) {
                                    // Rows 0 to 2 open slot groups 53 to 55.
                                    newState = 53 + selected;
                                    break;
                                }
                                done = true;
                                break;
                            case 53:
                            case 54:
                            case 55:
                                if(gameCanvas.itemStates[selected] == 0) {
                                    // Rows are offset into one combined index, e.g. with
                                    // slotCountA 4 and slotCountB 3, row 1 of 55 gives 1 + 3 + 4 =
                                    // 8 and row 1 of 54 gives 1 + 4 = 5; case 55 falls into 54 to
                                    // add both.
                                    selectedIndex = selected;
                                    switch(this.currentState) {
                                        case 55:
                                            selectedIndex += GameCanvas.slotCountB;
                                            // fall through
                                        case 54:
                                            selectedIndex += GameCanvas.slotCountA;
                                            break;
                                        default:
                                            break;
                                    }
                                    newState = 56;
                                    break;
                                }
                                done = true;
                                break;
                            case 56:
                                // Starts the chosen slot group entry with mode 3.
                                GameLogic.startMode(3, selectedIndex);
                                done = true;
                                break;
                            case 80:
                                if(gameCanvas.itemStates[selected] == 0) {
                                    gotoStateWithText(46, formatRecords(true, 0, selected), false,
                                            GameCanvas.levelMenuItems[selected] + "\n" + GameCanvas.getString(142));
                                }
                                done = true;
                                break;
                            case 81:
                                if(gameCanvas.itemStates[selected] == 0) {
                                    // Field records use text 202 as the title, with the field name
                                    // as argument 0.
                                    GameCanvas.formatArgs[0] = GameCanvas.fieldMenuItems[selected];
                                    gotoStateWithText(46, formatRecords(true, 2, selected), false,
                                            GameCanvas.formatText(202, GameCanvas.formatArgs));
                                    GameCanvas.formatArgs[0] = null;
                                }
                                done = true;
                                break;
                            case 82:
                                if(gameCanvas.itemStates[selected] == 0) {
                                    newState = 83 + selected;
                                    break;
                                }
                                done = true;
                                break;
                            case 83:
                            case 84:
                            case 85:
                                if(gameCanvas.itemStates[selected] == 0) {
                                    // entry uses the same offsets as states 53 to 55, so
                                    // formatRecords table 3 reaches the matching stageRecords row.
                                    int entry = selected;
                                    String[] names = null;
                                    switch(this.currentState) {
                                        case 83:
                                            names = GameCanvas.slotMenuItemsA;
                                            break;
                                        case 84:
                                            entry += GameCanvas.slotCountA;
                                            names = GameCanvas.slotMenuItemsB;
                                            break;
                                        case 85:
                                            entry += GameCanvas.slotCountB + GameCanvas.slotCountA;
                                            names = GameCanvas.slotMenuItemsC;
                                            break;
                                        default:
                                            break;
                                    }
                                    gotoStateWithText(46, formatRecords(true, 3, entry), false,
                                            names[selected] + "\n" + GameCanvas.getString(142));
                                }
                                done = true;
                                break;
                            case 87:
                                // In mode 2 the prompt is rebuilt and the URL opened, which closes
                                // the app.
                                if(demoMode == 2) {
                                    setState(87);
                                    openUrl(demoUrl);
                                    return;
                                }
                                done = true;
                                break;
                            case 101:
                                // Left on the opening prompt starts with sound on; right starts
                                // with it off.
                                startTitle(true);
                                done = true;
                                break;
                            case 188:
                                // Select on the demo prompt opens the level menu.
                                if(demoActive) {
                                    newState = 50;
                                    break;
                                }
                                done = true;
                                break;
                            default:
                                done = true;
                                break;
                        }
                    }
                }
                if(GameCanvas.isKeyPressed(262144)) {
                    rightKey = true;
                }
                if(!done && rightKey) {
                    // Right goes back to nextState unless one of the checks below picks another
                    // state.
                    newState = nextState;
                    // During play right does nothing.
                    if(this.currentState == 24) {
                        done = true;
                    }
                    if(this.currentState == 1) {
                        newState = 0;
                        screenTitle = GameCanvas.getString(133);
                    }
                    if(this.currentState == 4) {
                        // Leaving settings returns to the main menu, or to the pause menu while a
                        // level is pending, after saving and applying both flags.
                        if(GameLogic.pendingLevel == -1) {
                            newState = 1;
                        } else {
                            newState = 25;
                        }
                        saveSettings();
                        SoundManager.setVibrationEnabled(settingFlags[1]);
                        SoundManager.setSoundEnabled(settingFlags[0]);
                    }
                    if(this.currentState == 101) {
                        startTitle(false);
                        done = true;
                    }
                    if(this.currentState == 35) {
                        // the load error's Exit closes the application
                        destroyApp(true);
                        done = true;
                    }
                    if(this.currentState == 0) {
                        // No on a confirmation returns to the pause menu when it came from there,
                        // and to the main menu otherwise.
                        if(nextState == 25) {
                            newState = 25;
                        } else {
                            newState = 1;
                        }
                    }
                    if(this.currentState == 87) {
                        // Leaving the demo prompt returns to state 24 with phase 20 when
                        // pendingLevel is 3, and to the main menu otherwise.
                        if(GameLogic.pendingLevel == 3) {
                            GameLogic.setPhase(20);
                            newState = 24;
                        } else {
                            newState = 1;
                        }
                    }
                    if(this.currentState == 25) {
                        // the pause menu goes back to nextState
                    }
                } else if(!handled) {
                    // A key that is neither soft key, and that no result screen used, changes
                    // nothing.
                    done = true;
                }
                if(!done) {
                    setState(newState);
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    public final void openUrl(String url)
    {
        try {
            // platformRequest may fail or be refused; either way the app is closed afterwards.
            platformRequest(url);
        } catch (Exception ex) {}
        destroyApp(true);
    }

    private void resetLogic(int unused)
    {
        GameLogic.initialize();
    }

    // numbered list of the stored record values
    private String formatRecords(boolean unused, int table, int index)
    {
        StringBuffer buffer = new StringBuffer();
        int[] records = null;
        switch(table) {
            case 0:
                records = GameLogic.stageRecords[index];
                break;
            case 1:
                records = GameLogic.overallRecords;
                break;
            case 2:
                records = GameLogic.fieldRecords[index];
                break;
            case 3:
                records = GameLogic.stageRecords[index + GameCanvas.stageCount];
                break;
            default:
                break;
        }
        int length = records.length;
        for(int i = 0; i < length; i++) {
            buffer.append((i + 1) + ". " + records[i] + "\n");
        }
        return buffer.toString();
    }

    public final void toggleSound(boolean flip)
    {
        // flip true only inverts the flag; false saves it as it stands, which is how toggleSetting
        // calls it after flipping it itself.
        if(flip) {
            settingFlags[0] = !settingFlags[0];
        } else {
            saveSettings();
        }
        // Playback is stopped before sound is disabled.
        if(!settingFlags[0]) {
            SoundManager.stopAll();
        }
        SoundManager.setSoundEnabled(settingFlags[0]);
    }

    public final void toggleVibration(boolean flip)
    {
        if(flip) {
            settingFlags[1] = !settingFlags[1];
        } else {
            saveSettings();
        }
        SoundManager.setVibrationEnabled(settingFlags[1]);
    }

    // checks the marker record and builds a fresh save store when it is missing
    private boolean initSaveData()
    {
        boolean ready = false;
        byte[] marker;
        // The store counts as ready when slot 1 holds exactly four bytes, all equal to 1.
        if((marker = GameCanvas.readRecord("s.dat", 1)) != null && marker.length == 4 && marker[0] == 1
                && marker[1] == 1 && marker[2] == 1 && marker[3] == 1) {
            ready = true;
        } else {
            // Otherwise the store is deleted and rebuilt with 36 entries named XXX scoring 0 and
            // empty text.
            GameCanvas.deleteRecord("s.dat");
            for(int i = 0; i < 36; i++) {
                savedNames[i] = "XXX";
                savedScores[i] = 0;
            }
            savedText = "";
            // && stops at the first failed write. The marker goes in last, so a store whose build
            // was cut short fails the check and is rebuilt on the next start.
            if(writeSaveData() && saveSettings() && GameCanvas.writeRecord("s.dat", 4, new byte[2048])) {
                byte[] newMarker = new byte[4];
                newMarker[3] = 1;
                newMarker[2] = 1;
                newMarker[1] = 1;
                newMarker[0] = 1;
                if(GameCanvas.writeRecord("s.dat", 1, newMarker)) {
                    ready = true;
                }
            }
        }
        // When GameCanvas.recordSize reports under 5120, ready is false even with a valid marker.
        if(ready && GameCanvas.recordSize("s.dat") < 5120) {
            ready = false;
        }
        return ready;
    }

    private void readSaveData()
    {
        try {
            // Reads the layout writeSaveData writes. On any failure, such as a null stream or a
            // short record, entries already read keep their new values and the rest keep what they
            // held.
            DataInputStream stream = GameCanvas.openInputRecord("s.dat", 2);
            for(int i = 0; i < 36; i++) {
                savedNames[i] = stream.readUTF();
                savedScores[i] = stream.readInt();
            }
            savedText = stream.readUTF();
            stream.close();
        } catch (Exception ex) {
        }
    }

    private boolean writeSaveData()
    {
        boolean written = false;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            // writeUTF stores a two-byte length before each name and the int score follows; a null
            // name throws, leaving written false.
            for(int i = 0; i < 36; i++) {
                stream.writeUTF(savedNames[i]);
                stream.writeInt(savedScores[i]);
            }
            stream.writeUTF(savedText);
            written = GameCanvas.writeRecord("s.dat", 2, bytes.toByteArray());
        } catch (Exception ex) {}
        return written;
    }

    public final boolean saveSettings()
    {
        boolean written = false;
        ByteArrayOutputStream bytes = null;
        DataOutputStream stream = null;
        try {
            bytes = new ByteArrayOutputStream();
            stream = new DataOutputStream(bytes);
            // One byte per flag, so the record is 2 bytes without cheats and 4 with them.
            for(int i = 0; i < settingFlags.length; i++) {
                stream.writeBoolean(settingFlags[i]);
            }
            written = GameCanvas.writeRecord("s.dat", 3, bytes.toByteArray());
        } catch (Exception ex) {
        } finally {
            try {
                if(bytes != null) {
                    bytes.close();
                }
                if(stream != null) {
                    stream.close();
                }
            } catch (Exception ex) {}
        }
        return written;
    }

    private void loadSettings()
    {
        DataInputStream stream = null;
        try {
            // A record shorter than settingFlags makes readBoolean throw partway; e.g. 2 stored
            // bytes with 4 flags load flags 0 and 1 while 2 and 3 keep their values.
            if((stream = GameCanvas.openInputRecord("s.dat", 3)) != null) {
                for(int i = 0; i < settingFlags.length; i++) {
                    settingFlags[i] = stream.readBoolean();
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                if(stream != null) {
                    stream.close();
                }
            } catch (Exception ex) {}
        }
    }

    private void toggleSetting(int index)
    {
        // An index past the array is not flipped but still reaches the switch and the save at the
        // end.
        if(index < settingFlags.length) {
            settingFlags[index] = !settingFlags[index];
        }
        switch(index) {
            case 0:
                // toggleSound(false) saves and applies the flag already flipped above; turning
                // sound on plays a sample.
                toggleSound(false);
                if(settingFlags[index]) {
                    playSound(131082);
                }
                break;
            case 1:
                // Turning vibration on stops sound and vibrates for 500 ms.
                toggleVibration(false);
                if(settingFlags[index]) {
                    SoundManager.stopAll();
                    SoundManager.vibrate(500);
                }
                break;
            case 2:
                // cheat: unlock everything
                GameLogic.unlockedStages = (1 << GameCanvas.levelData.length) - 1;
                GameLogic.unlockedItems = GameCanvas.allItemsMask;
                GameLogic.saveProgress(false);
                break;
            case 3:
                GameLogic.saveProgress(true);
                break;
            default:
                break;
        }
        // Settings are saved again after every case.
        saveSettings();
    }

    public final void applySettings()
    {
        // Pushes both stored flags to SoundManager; onLoadComplete calls this right after
        // loadSettings.
        SoundManager.setSoundEnabled(settingFlags[0]);
        SoundManager.setVibrationEnabled(settingFlags[1]);
    }

    public final void waitRepaint(int unused)
    {
        synchronized (this) {
            // While painting is true the thread waits until another thread calls notify or
            // notifyAll on this MIDlet.
            if(gameCanvas.painting) {
                try {
                    wait();
                } catch (InterruptedException ex) {}
            }
        }
        gameCanvas.repaint();
        // serviceRepaints blocks until the pending repaint has been painted.
        gameCanvas.serviceRepaints();
    }

    public final void onLoadComplete(int result, String message)
    {
        // Cleared first so pause and resume go through the canvas instance from now on.
        initPending = false;
        if(result == 0) {
            GameCanvas.setLoadingRange(1, 2);
            gameCanvas.prepareLayout();
            GameCanvas.loadResources();
            GameLogic.attachMidlet(this);
            GameLogic.canvas = gameCanvas;
            // The back buffer is a quarter of the canvas width, rounded up, at full height, e.g.
            // 240 wide gives (240 + 3) >> 2 = 60.
            GameCanvas.backBuffer = Image.createImage(GameCanvas.canvasWidth + 3 >> 2, GameCanvas.canvasHeight);
            // Settings are loaded before they are applied.
            loadSettings();
            applySettings();
            // Waits in 50 ms steps while the MIDlet is paused; startApp clears the flag.
            while(paused) {
                try {
                    Thread.sleep(50L);
                } catch (Exception ex) {}
            }
            loadSound(131073);
            drawBackground(false);
            gameCanvas.resetCanvas();
            resetLogic(0);
            GameCanvas.prepareGame();
            GameLogic.initialize();
            // The first screen is state 101, a yes/no prompt whose answer sets the sound flag
            // through startTitle.
            setState(101);
            gameCanvas.repaint();
            return;
        }
        String errorMessage;
        // Results 1, 3 and 4 share text 266, 2 uses 123 and any other value 126; the text goes to
        // state 35, whose Exit key closes the app.
        switch(result) {
            case 1:
                errorMessage = GameCanvas.getString(266);
                break;
            case 2:
                errorMessage = GameCanvas.getString(123);
                break;
            case 3:
                errorMessage = GameCanvas.getString(266);
                break;
            case 4:
                errorMessage = GameCanvas.getString(266);
                break;
            default:
                errorMessage = GameCanvas.getString(126);
                break;
        }
        gotoStateWithArg(35, errorMessage);
    }

    public final void startTitle(boolean soundOn)
    {
        // The answer to the opening prompt becomes the sound flag; vibration keeps its loaded
        // value.
        settingFlags[0] = soundOn;
        SoundManager.setSoundEnabled(settingFlags[0]);
        SoundManager.setVibrationEnabled(settingFlags[1]);
        GameCanvas.playTitleMusic();
        GameCanvas.scheduleTransition(3250);
        gameCanvas.showTitle();
    }

    public static final void loadSound(int soundId)
    {
        SoundManager.loadSound(soundId);
    }

    public static final void unloadSound(int soundId)
    {
        SoundManager.unloadSound(soundId);
    }

    public static final void playSound(int soundId)
    {
        // Negative ids and sound off are ignored, and while soundSuppressed is set only id 131073
        // plays; anything playing is stopped through stopAll first.
        if(soundId >= 0 && settingFlags[0]) {
            if(soundSuppressed && soundId != 131073) {
                return;
            }
            stopSound();
            SoundManager.playSound(soundId, 0);
        }
    }

    public static final void stopSound()
    {
        SoundManager.stopAll();
    }

    public static final void vibrate(int durationMs)
    {
        // Honours the vibration flag, so callers need not check it.
        if(settingFlags[1]) {
            SoundManager.vibrate(durationMs);
        }
    }

    public final void showMainMenu()
    {
        // The background image and sound 131073 are released before two other sounds load, with gc
        // in between.
        if(backgroundImageId > -1) {
            GameCanvas.freeImage(backgroundImageId, 0);
        }
        SoundManager.unloadSound(131073);
        System.gc();
        SoundManager.loadSound(131081);
        SoundManager.loadSound(131082);
        drawBackground(true);
        gameCanvas.inputFlags |= 0xe;
        // Text 232 shows as state 45 while the sprite is drawn, then state 1 replaces it.
        gotoStateWithText(45, GameCanvas.getString(232), false, null);
        drawSprite();
        System.gc();
        Thread.yield();
        setState(1);
    }

    public final void run()
    {
        // Body of the thread started in initGame.
        GameCanvas.runLoop();
    }

    // repaints the loading screen on every tenth call
    public static final void updateLoading(int progress, int step)
    {
        // E.g. 25 calls repaint on the 10th and 20th; values passed on the other calls are not
        // stored.
        repaintCounter++;
        if(repaintCounter >= 10) {
            repaintCounter = 0;
            loadingProgress = progress;
            loadingStep = step;
            // repaint followed by serviceRepaints paints the new values before this returns.
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();
        }
    }

    public static final void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int filled, String text)
    {
        graphics.setColor(0x222299);
        // Both bars grow by one pixel on each side and use height as the arc size, so their ends
        // are round. E.g. x 10, y 50, width 100, height 8, filled 40: the frame covers 102 by 10
        // from 9,49, the fill 42 by 10 from the same corner, and the text top sits at 63.
        graphics.fillRoundRect(x - 1, y - 1, width + 2, height + 2, height, height);
        graphics.setColor(0xF2B700);
        graphics.fillRoundRect(x - 1, y - 1, filled + 2, height + 2, height, height);
        // The text uses the fill colour and is centred on the canvas, not on the bar.
        graphics.drawString(text, GameCanvas.canvasWidth / 2, y + height + 5, Graphics.TOP | Graphics.HCENTER);
    }
}
