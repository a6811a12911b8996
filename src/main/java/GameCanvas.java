/*
 * Runs the game's screen and its loop thread on a MIDP canvas, with static state shared with
 * GameMidlet and GameLogic. runLoop shows the splash, then loadFiles parses levels.dat into
 * levelData and test-loads the images it names. It passes 0, 1 or 2 to onLoadComplete, after which
 * loadResources and prepareGame build the names and menu arrays from levelData and the text table.
 * The loop then polls timed transitions and, while a round is live, advances GameLogic under the
 * midlet's monitor; paint clears its painting flag and notifies on that same monitor. Key events
 * set GameLogic key bits, move a menu selection or scroll a text, and then reach midlet.handleKey.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas and the loop thread. It loads the texts, level data and images, keeps
 * the record-store helpers, draws the loading, title, menu, text and play screens and turns key
 * presses into GameLogic key bits and GameMidlet.handleKey calls.
 */
public class GameCanvas
    extends Canvas {

    // the loading runs in two steps: the files (0 to 1) and the game parts (1 to 2)
    public static final int LOADING_STEPS = 2;
    // the level data's play field is 160 x 160
    public static final int FIELD_SIZE = 160;

    /**
     * Set by the constructor or attachMidlet; its monitor is the lock that the loop, the key
     * handler and paint all share.
     */
    private static GameMidlet midlet;
    private static Random random = new Random();
    /**
     * Cache of loaded images keyed by Integer id: getImage fills it on first use, and freeImage
     * and release empty it.
     */
    private static Hashtable images = new Hashtable();
    /**
     * While this is true, runLoop waits in 50 ms steps after loadFiles, so onLoadComplete is held
     * back until the flag clears.
     */
    private static boolean loaderPaused = false;
    /**
     * Passed as the second argument of every updateLoading call that showLoading makes.
     */
    private static int loadingFrom;
    // when the title ends and the main menu opens, 0 when nothing is scheduled
    private static long transitionTime = 0L;

    public static int canvasWidth;
    public static int canvasHeight;
    public static Image backBuffer;
    /**
     * Scratch argument array for formatText; loadResources sets slot 0 and clears it again after
     * building the field labels.
     */
    public static String[] formatArgs = new String[3];
    /**
     * Empty until loadLanguageData runs, so any getString before that returns "".
     */
    public static String[] strings = new String[0];
    public static String errorText;

    public static String[] yesNoItems;
    public static String[] mainMenuItems;
    public static byte[] mainMenuStates;
    public static String[] settingOnLabels;
    public static String[] settingOffLabels;
    public static String[] resumeMenuItems;
    public static String[] pauseMenuItems;
    public static byte[] pauseMenuStates;
    public static String[] recordMenuItems;
    public static byte[] recordMenuStates;
    public static String[] levelMenuItems;
    public static byte[] levelMenuStates;
    public static String[] fieldMenuItems;
    public static byte[] fieldMenuStates;
    public static String[] itemMenuItems;
    public static byte[] itemMenuStates;
    public static String[] slotMenuItemsA;
    public static byte[] slotMenuStatesA;
    public static String[] slotMenuItemsB;
    public static byte[] slotMenuStatesB;
    public static String[] slotMenuItemsC;
    public static byte[] slotMenuStatesC;

    /**
     * One row a stage, then one row an entry: short 0 is the name's text id, short 1 the entry's
     * item group (0 for stages), then four shorts a slot: sprite, item (the flag mask on an
     * entry's first slot), x and y on the play field.
     */
    public static short[][] levelData;
    /**
     * One renderer a sprite id; loadFiles sizes the array and loadResources fills it, so
     * loadResources must follow a loadFiles that returned 0.
     */
    public static SpriteRenderer[] sprites;
    /**
     * Read from the first line of levels.dat: levelData rows below this index are stages, and rows
     * from it on are entries.
     */
    public static int stageCount;
    /**
     * A name for every levelData row, stages and entries alike, at the same index as the row.
     */
    public static String[] stageNames;
    // three a slot for each stage row: item, x, y
    public static short[][] itemIds;
    /**
     * Number of entries in group 0; slotCountB counts group 1, and group 2 takes the rest.
     */
    public static int slotCountA;
    public static int slotCountB;
    /**
     * One bit an entry: with 6 entries it is (1 << 6) - 1 = 63, and it fits up to 31 entries.
     */
    public static int allItemsMask;

    public static int difficulty = 0;
    public static int currentStage;
    public static int currentSlot;
    public static int levelNumber;
    public static int timeSpent;
    public static int scoreValue;
    public static int bonusValue;
    public static int rankIndex;
    public static boolean isCleared;
    public static boolean advanceStage;
    public static boolean unlockNoticeStage;
    public static boolean unlockNoticeItem;
    public static boolean unlockNoticeGroup;
    // set when a round is shown again, so the loop restarts its frame clock
    public static boolean resetRequested;

    /**
     * 1 loading, 2 play, 3 menus and texts, 4 splash, 5 title.
     */
    public int canvasMode = 4;
    // 3 centres a text screen, 6 sets it left for long texts
    public int displayType = 3;
    // parts that want a repaint from the loop
    public int inputFlags = 0;
    /**
     * A nonzero state marks a locked entry, which moveSelection skips and paint draws in grey.
     */
    public byte[] itemStates;
    /**
     * Set by prepareLayout when the canvas is taller than 240 pixels; it also selects the medium
     * font.
     */
    public boolean largeLayout = false;
    /**
     * True while paint runs; paint's finally block clears it under the midlet's lock and wakes
     * threads waiting on that monitor.
     */
    public boolean painting = false;
    public int selectedItem = 0;
    private String title;
    private String[] menuItems;
    /**
     * The wrapped lines of the text screen; null while a menu is shown, so only one of menuItems
     * and textLines is drawn.
     */
    private Vector textLines;
    /**
     * Index of the first text line drawn; key handling keeps it between 0 and the last line.
     */
    private int scroll = 0;
    /**
     * Set by resetView and cleared by resetCanvas; when true the default screen draws the play
     * field under the menu or text.
     */
    private boolean overGame = false;
    /**
     * Two labels, drawn left and right in an order that GameMidlet.skPlacement can swap.
     */
    private String[] softkeys = {"", ""};
    /**
     * Replaced by prepareLayout; wrap measures with this font, so text wrapped before
     * prepareLayout can break at other widths than it is drawn with.
     */
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public GameCanvas(GameMidlet owner)
    {
        midlet = owner;
        // Full-screen mode gives the canvas the whole display, which prepare later reads as
        // canvasWidth and canvasHeight.
        setFullScreenMode(true);
    }

    public static final void attachMidlet(GameMidlet owner)
    {
        midlet = owner;
    }

    // reads a resource as lines of text
    private static Vector readLines(InputStream stream) throws IOException
    {
        // getResourceAsStream gives null for a missing resource; throwing here makes loadFiles
        // report that as result 1.
        if(stream == null) {
            throw new IOException();
        }
        // All the bytes are collected before decoding, so a multi-byte UTF-8 character is never
        // split between reads.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while((b = stream.read()) != -1) {
            bytes.write(b);
        }
        String text = new String(bytes.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        int end;
        // Splits on '\n' only, so a '\r' before it stays in the line. "a\n\nb" gives "a", "" and
        // "b", and a text ending in '\n' gets no empty last line because start then equals the
        // length.
        while((end = text.indexOf('\n', start)) != -1) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        if(start < text.length()) {
            lines.addElement(text.substring(start));
        }
        return lines;
    }

    /**
     * lang.dat is UTF-8 text with one text a line; the line number, from 0, is the id that
     * getString and formatText take. A backslash and n in a line stand for a line break.
     */
    public static final void loadLanguageData(DataInputStream stream) throws IOException
    {
        Vector lines = readLines(stream);
        strings = new String[lines.size()];
        for(int i = 0; i < strings.length; i++) {
            String line = (String) lines.elementAt(i);
            StringBuffer buffer = new StringBuffer();
            for(int c = 0; c < line.length(); c++) {
                // Only a backslash followed by n is turned into a break, so the line Hi\nthere
                // becomes two lines, and a lone or trailing backslash is kept as it is.
                if(line.charAt(c) == '\\' && c + 1 < line.length() && line.charAt(c + 1) == 'n') {
                    buffer.append('\n');
                    c++;
                } else {
                    buffer.append(line.charAt(c));
                }
            }
            strings[i] = buffer.toString();
        }
    }

    // the same String instance for the same id, so labels can be compared by reference
    public static final String getString(int id)
    {
        // Negative or too-large ids give "" instead of throwing.
        if(id >= 0 && id < strings.length) {
            return strings[id];
        }
        return "";
    }

    // puts args[n] in place of {n}
    public static final String formatText(int id, String[] args)
    {
        String text = getString(id);
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only a single digit between braces is a placeholder, so {0} to {9} are handled. For
            // "Field {0}" with args[0] = "3" the result is "Field 3".
            if(c == '{' && i + 2 < text.length() && text.charAt(i + 2) == '}') {
                int n = text.charAt(i + 1) - '0';
                // A non-digit between the braces gives n outside 0 to 9, and a digit beyond
                // args.length fails this test too; either way the brace is copied as plain text.
                if(n >= 0 && n < args.length) {
                    buffer.append(args[n]);
                    i += 2;
                    continue;
                }
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

    public static final String getFlagText(int flag)
    {
        // flag 1, 2 and 4 are texts 15, 16 and 17
        int bit = 0;
        // The loop stops at the highest set bit, so combined flags take the text of their highest
        // one: for 6, 6 >> 1 = 3 goes on and 6 >> 2 = 1 stops, giving bit 2 and text 17. A flag of
        // 0 or 1 gives text 15.
        while((flag >> bit) > 1) {
            bit++;
        }
        return getString(15 + bit);
    }

    // an item is an entry row, so its name is the entry's name
    public static final String getItemName(int item)
    {
        // Item 0 is row stageCount, so item numbers count from the first entry row.
        return stageNames[stageCount + item];
    }

    public static final String getRankName(int rank)
    {
        // Rank 0 is text 11, and each higher rank is the next text.
        return getString(11 + rank);
    }

    private static void closeStore(RecordStore store)
    {
        // Closing errors are swallowed, so the record helpers never throw from their finally
        // blocks.
        try {
            if(store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {}
    }

    public static final byte[] readRecord(String name, int id)
    {
        RecordStore store = null;
        try {
            // Opening with false does not create the store, so a missing store, like a missing
            // record, ends in the catch and gives null.
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(id);
        } catch (Exception ex) {
            return null;
        } finally {
            // The store is closed on every path, including after the return above has taken its
            // value.
            closeStore(store);
        }
    }

    public static final DataInputStream openInputRecord(String name, int id)
    {
        byte[] data = readRecord(name, id);
        // A missing store or record gives null here, so callers must check before reading.
        if(data == null) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static final boolean writeRecord(String name, int id, byte[] data)
    {
        RecordStore store = null;
        try {
            // Opening with true creates the store if it does not exist.
            store = RecordStore.openRecordStore(name, true);
            // Record ids are given in order from 1, so the ids below the wanted one are added
            // empty first.
            while(store.getNextRecordID() <= id) {
                store.addRecord(new byte[0], 0, 0);
            }
            // A null data array throws here, and the catch turns that into a false result.
            store.setRecord(id, data, 0, data.length);
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            closeStore(store);
        }
    }

    public static final void deleteRecord(String name)
    {
        try {
            // Deleting a store that is missing or still open throws a RecordStoreException, which
            // is ignored here.
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {}
    }

    // the room the store has: what it holds and what it can still take
    public static final int recordSize(String name)
    {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // getSize is what the store uses now and getSizeAvailable what it can still grow by; a
            // missing store gives 0.
            return store.getSize() + store.getSizeAvailable();
        } catch (Exception ex) {
            return 0;
        } finally {
            closeStore(store);
        }
    }

    // image id N is the resource "/iN.png"; only variant 0 exists
    public static final Image getImage(int id, int variant)
    {
        // The variant argument takes no part in the key, so every variant of an id shares one
        // cache entry.
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if(image == null) {
            try {
                // A missing resource leaves image null and nothing is cached, so the next call
                // tries the load again.
                image = Image.createImage("/i" + id + ".png");
                images.put(key, image);
            } catch (IOException ex) {}
        }
        return image;
    }

    public static final void freeImage(int id, int variant)
    {
        // After this, the next getImage for the id loads the resource anew.
        images.remove(new Integer(id));
    }

    // horizontal lines shading from colour from to colour to
    public static final void fillGradient(Graphics graphics, int from, int to, int x, int width, int y, int height)
    {
        for(int i = 0; i < height; i++) {
            // Each channel is a linear blend weighted by the row. With red going from 0 to 255
            // over 4 rows, the rows get 0, 63, 127 and 191, so the last row stops short of the to
            // colour. A height of 0 draws nothing and so never divides.
            int red = ((from >> 16 & 0xff) * (height - i) + (to >> 16 & 0xff) * i) / height;
            int green = ((from >> 8 & 0xff) * (height - i) + (to >> 8 & 0xff) * i) / height;
            int blue = ((from & 0xff) * (height - i) + (to & 0xff) * i) / height;
            graphics.setColor(red, green, blue);
            // drawLine includes both end points, so the right end is x + width - 1.
            graphics.drawLine(x, y + i, x + width - 1, y + i);
        }
    }

    public static final void paintArea(int x, int y, int width, int height)
    {
        // Repaints only that area of the canvas held by GameMidlet.
        GameMidlet.gameCanvas.repaint(x, y, width, height);
    }

    public static final int pickIndex(int count)
    {
        // Returns 0 to count - 1; count must be positive or Random.nextInt throws
        // IllegalArgumentException.
        return random.nextInt(count);
    }

    public static final boolean isKeyPressed(int bit)
    {
        // keysPressed is nonzero only inside keyPressed, which clears it after handleKey, so this
        // is true only for code that runs during that call.
        return (GameLogic.keysPressed & bit) != 0;
    }

    // the loader's own pause flag, set by pauseApp until onLoadComplete runs
    public static final void setPaused(boolean paused)
    {
        loaderPaused = paused;
    }

    public static final void setLoadingRange(int from, int to)
    {
        loadingFrom = from;
    }

    public static final void prepare()
    {
        // Must run before prepareLayout and before any painting, since both read these sizes.
        canvasWidth = GameMidlet.gameCanvas.getWidth();
        canvasHeight = GameMidlet.gameCanvas.getHeight();
    }

    public final void prepareLayout()
    {
        largeLayout = canvasHeight > 240;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, largeLayout ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        // Centres the 160-pixel field: a 240-pixel-wide screen gives an x of 40. The y is at least
        // a line height plus 2, so the field stays below the time and score line drawn at y = 1; a
        // 320-high screen gives (320 - 160) / 2 = 80.
        SpriteRenderer.spriteOffsets[0] = (canvasWidth - FIELD_SIZE) / 2;
        SpriteRenderer.spriteOffsets[1] = Math.max(font.getHeight() + 2, (canvasHeight - FIELD_SIZE) / 2);
    }

    private static void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {}
    }

    // updateLoading shows every tenth call, so ten calls show this progress now
    private static void showLoading(int progress)
    {
        // Passes the same progress ten times so that it reaches the screen at once.
        for(int i = 0; i < 10; i++) {
            GameMidlet.updateLoading(progress, loadingFrom);
        }
    }

    // step 0 of the loading: the level data and every image it names; 0 when all are there
    private static int loadFiles()
    {
        try {
            // levels.dat holds the stage count on its first line, then one row of space-separated
            // short values a line.
            Vector lines = readLines(GameCanvas.class.getResourceAsStream("/levels.dat"));
            stageCount = Integer.parseInt(((String) lines.elementAt(0)).trim());
            levelData = new short[lines.size() - 1][];
            for(int row = 0; row < levelData.length; row++) {
                // The added space ends the last value like the others, and empty runs between
                // spaces are skipped, so double spaces do no harm.
                String line = ((String) lines.elementAt(row + 1)).trim() + " ";
                Vector values = new Vector();
                int start = 0;
                int end;
                while((end = line.indexOf(' ', start)) != -1) {
                    if(end > start) {
                        values.addElement(line.substring(start, end));
                    }
                    start = end + 1;
                }
                levelData[row] = new short[values.size()];
                for(int i = 0; i < values.size(); i++) {
                    // A value that is not a short throws NumberFormatException, which the catch
                    // below turns into result 1.
                    levelData[row][i] = Short.parseShort((String) values.elementAt(i));
                }
                // Rows take the first half of this step's progress: with 10 rows it shows 0, 5 and
                // so on up to 45.
                showLoading(50 * row / levelData.length);
            }
            int spriteCount = 0;
            for(int row = 0; row < levelData.length; row++) {
                // Sprite ids sit at shorts 2, 6, 10 and so on, one a slot; spriteCount becomes the
                // largest id plus 1.
                for(int i = 2; i < levelData[row].length; i += 4) {
                    spriteCount = Math.max(spriteCount, levelData[row][i] + 1);
                }
            }
            // Id -1 stands for the background image, and 0 up to spriteCount - 1 for the sprites.
            // Each image is created and then let go, so an image that fails to load ends the step
            // with 1, and running out of memory ends it with 2.
            for(int id = -1; id < spriteCount; id++) {
                String name = "/i" + (id < 0 ? GameMidlet.backgroundImageId : id) + ".png";
                Image.createImage(name);
                // Images take the second half of the progress, from 50 up to 100 once the last one
                // loads.
                showLoading(50 + 50 * (id + 1) / (spriteCount + 1));
            }
            sprites = new SpriteRenderer[spriteCount];
            return 0;
        } catch (OutOfMemoryError ex) {
            return 2;
        } catch (Exception ex) {
            return 1;
        }
    }

    // step 1 of the loading: the sprites, names and menus of the level data
    public static final void loadResources()
    {
        for(int i = 0; i < sprites.length; i++) {
            sprites[i] = new SpriteRenderer(i);
        }
        int entryCount = levelData.length - stageCount;
        stageNames = new String[levelData.length];
        itemIds = new short[stageCount][];
        int fieldCount = 0;
        for(int row = 0; row < levelData.length; row++) {
            stageNames[row] = getString(levelData[row][0]);
            if(row < stageCount) {
                // The slots are counted by GameLogic.slotCount, so itemIds stays consistent with
                // it.
                int slots = GameLogic.slotCount(row);
                itemIds[row] = new short[3 * slots];
                for(int slot = 0; slot < slots; slot++) {
                    // Copies shorts 3 to 5 of each four-short slot, skipping the sprite: for slot
                    // 1 these are row shorts 7, 8 and 9, going to itemIds[row][3..5].
                    System.arraycopy(levelData[row], 3 + 4 * slot, itemIds[row], 3 * slot, 3);
                }
                // Fields are numbered across all stages in row order, which is the numbering
                // resolveSlot undoes.
                fieldCount += slots;
            }
            showLoading(100 * row / levelData.length);
        }
        levelMenuItems = new String[stageCount];
        System.arraycopy(stageNames, 0, levelMenuItems, 0, stageCount);
        levelMenuStates = new byte[stageCount];
        fieldMenuItems = new String[fieldCount];
        for(int i = 0; i < fieldCount; i++) {
            // Field labels come from text 10 with {0} set to the 1-based field number, so field 0
            // is shown as 1.
            formatArgs[0] = Integer.toString(i + 1);
            fieldMenuItems[i] = formatText(10, formatArgs);
        }
        formatArgs[0] = null;
        fieldMenuStates = new byte[fieldCount];
        // entries are ordered by their group, short 1 of the row
        int[] groupCounts = new int[3];
        for(int i = 0; i < entryCount; i++) {
            // An entry's group must be 0, 1 or 2; any other value throws
            // ArrayIndexOutOfBoundsException here.
            groupCounts[levelData[stageCount + i][1]]++;
        }
        slotCountA = groupCounts[0];
        slotCountB = groupCounts[1];
        allItemsMask = (1 << entryCount) - 1;
        slotMenuItemsA = new String[slotCountA];
        slotMenuItemsB = new String[slotCountB];
        slotMenuItemsC = new String[groupCounts[2]];
        // The three copies take consecutive runs of entry names, which is correct only while the
        // entries are sorted by group.
        System.arraycopy(stageNames, stageCount, slotMenuItemsA, 0, slotCountA);
        System.arraycopy(stageNames, stageCount + slotCountA, slotMenuItemsB, 0, slotCountB);
        System.arraycopy(stageNames, stageCount + slotCountA + slotCountB, slotMenuItemsC, 0, groupCounts[2]);
        slotMenuStatesA = new byte[slotCountA];
        slotMenuStatesB = new byte[slotCountB];
        slotMenuStatesC = new byte[groupCounts[2]];
        itemMenuItems = new String[]{getString(157), getString(158), getString(159)};
        itemMenuStates = new byte[3];
    }

    // the menus that do not come from the level data
    public static final void prepareGame()
    {
        Vector items = new Vector();
        // Demo mode swaps the first label, and the two optional items below make the main menu 9
        // to 11 entries long, so an entry's index depends on the modes.
        items.addElement(getString(GameMidlet.demoMode != 0 ? 320 : 138));
        items.addElement(getString(141));
        items.addElement(getString(139));
        items.addElement(getString(140));
        items.addElement(getString(142));
        items.addElement(getString(143));
        items.addElement(getString(144));
        items.addElement(getString(145));
        if(GameMidlet.demoMode != 0) {
            items.addElement(getString(317));
        }
        if(GameMidlet.upSellMode != 0) {
            items.addElement(getString(306));
        }
        items.addElement(getString(249));
        mainMenuItems = new String[items.size()];
        items.copyInto(mainMenuItems);
        // A new byte array is all zeros, so every main-menu entry starts unlocked.
        mainMenuStates = new byte[mainMenuItems.length];
        yesNoItems = new String[]{getString(259), getString(276)};
        // The on and off labels differ only in their first two entries; the last two are shared.
        settingOnLabels = new String[]{getString(4), getString(6), getString(8), getString(9)};
        settingOffLabels = new String[]{getString(5), getString(7), getString(8), getString(9)};
        resumeMenuItems = new String[]{getString(147), getString(148)};
        pauseMenuItems = new String[]{getString(265), getString(264), getString(143), getString(144), getString(251)};
        pauseMenuStates = new byte[pauseMenuItems.length];
        recordMenuItems = new String[]{getString(138), getString(139), getString(140), getString(141)};
        recordMenuStates = new byte[recordMenuItems.length];
    }

    // the stage row (stage true) or the slot in it of a field, counted over all stage slots
    public static final int resolveSlot(int field, boolean stage)
    {
        // With stages of 3 and 2 slots, field 4 fails 4 < 3 at row 0 and becomes 1, then passes at
        // row 1, giving row 1 or slot 1. A field past all slots gives -1.
        for(int row = 0; row < stageCount; row++) {
            int slots = GameLogic.slotCount(row);
            if(field < slots) {
                return stage ? row : field;
            }
            field -= slots;
        }
        return -1;
    }

    public static final void addScore(int points)
    {
        scoreValue += points;
    }

    // the stage's score went to its records when its last round was cleared; the game keeps it
    public static final void finishStage()
    {
        // Moves the stage score into the game total and zeroes it for the next stage.
        GameLogic.gameScore += scoreValue;
        scoreValue = 0;
    }

    public static final void loadStage(int stage)
    {
        // Sets the stage before GameLogic starts its slot 0.
        currentStage = stage;
        GameLogic.startSlot(0);
    }

    public static final void playTitleMusic()
    {
        GameMidlet.playSound(131073);
    }

    public static final void scheduleTransition(int delayMs)
    {
        // runLoop checks this every pass, about each 50 ms, so the main menu opens up to about
        // that long after the delay ends.
        transitionTime = System.currentTimeMillis() + delayMs;
    }

    // the loop thread: splash, loading, then the title transition, the phases and play
    public static final void runLoop()
    {
        GameCanvas canvas = GameMidlet.gameCanvas;
        // The splash, mode 4 from the field's start value, is painted and held for introDelayMs
        // unless the intro is bypassed.
        if(!GameMidlet.bypassIntro) {
            canvas.repaint();
            sleep(GameMidlet.introDelayMs);
        }
        // From here paint shows the progress bar while the files load on this thread.
        canvas.canvasMode = 1;
        setLoadingRange(0, 1);
        int result = loadFiles();
        while(loaderPaused) {
            sleep(50L);
        }
        // Receives 0 on success, 1 on a read or parse error and 2 when memory runs out.
        midlet.onLoadComplete(result, null);
        long last = System.currentTimeMillis();
        // runs until releaseResources lets the canvas go
        while(GameMidlet.gameCanvas == canvas) {
            long now = System.currentTimeMillis();
            // Keys blocked for a transition become usable again once its end time passes.
            if(GameMidlet.keysBlocked && now >= GameMidlet.transitionEndTime) {
                GameMidlet.keysBlocked = false;
            }
            // Zeroing the time first makes the transition fire just once.
            if(transitionTime != 0L && now >= transitionTime) {
                transitionTime = 0L;
                midlet.showMainMenu();
            }
            // Phase 20 is taken as a request for the main menu and reset to 0 so it acts once.
            if(GameLogic.phase == 20) {
                GameLogic.phase = 0;
                midlet.showMainMenu();
            }
            if(resetRequested) {
                resetRequested = false;
                // With last set to now, the next update gets 0 elapsed ms instead of the time the
                // round was not shown.
                last = now;
            }
            if(!midlet.paused && midlet.currentState == 24 && GameLogic.pendingLevel != -1) {
                synchronized(midlet) {
                    // Elapsed time is the span since the last pass, about 50 ms plus the work
                    // done. Holding the midlet's lock keeps this from interleaving with the
                    // update(0) that keyPressed runs.
                    GameLogic.update((int) (now - last));
                }
                midlet.waitRepaint(0);
            } else if(canvas.inputFlags != 0) {
                canvas.inputFlags = 0;
                canvas.repaint();
            }
            last = now;
            sleep(50L);
        }
    }

    public final void resetCanvas()
    {
        // Clears the screen's content, the over-game flag, the soft key labels and the selection.
        clearMenu(false);
        softkeys = new String[]{"", ""};
        selectedItem = 0;
    }

    public final void resetView()
    {
        // Keeps the soft keys and selection, and marks the next menu or text as drawn over the
        // play field.
        clearMenu(true);
    }

    public final void clearMenu(boolean inGame)
    {
        title = null;
        menuItems = null;
        textLines = null;
        scroll = 0;
        overGame = inGame;
    }

    public final void showMenu(String menuTitle, String[] items, byte[] flags, boolean unused, boolean reset)
    {
        title = menuTitle;
        // The flags array is kept by reference, so later changes to it show on the next paint;
        // null means all entries are unlocked.
        itemStates = flags != null ? flags : new byte[items.length];
        menuItems = items;
        textLines = null;
        // Starting at the last entry and moving forward lands on the first unlocked one. With
        // states {1, 0, 0, 0} this is (3 + 1 + 4) % 4 = 0, which is locked, then (3 + 2 + 8) % 4 =
        // 1, which is chosen. If every entry is locked, the selection stays on the last one.
        if(reset || selectedItem >= items.length) {
            selectedItem = items.length - 1;
            moveSelection(1);
        }
        repaint();
    }

    public final void showText(String textTitle, String text)
    {
        title = textTitle;
        menuItems = null;
        // The width leaves 4 pixels on each side, matching the x of 4 at which drawLines sets
        // left-aligned text.
        textLines = wrap(text, canvasWidth - 8);
        scroll = 0;
        repaint();
    }

    public final void setSoftkeys(String[] labels)
    {
        softkeys = labels;
    }

    public final void showTitle()
    {
        // Title mode ignores keys until some other part changes canvasMode.
        canvasMode = 5;
        repaint();
    }

    public final String getSelectedLabel()
    {
        String[] items = menuItems;
        // Gives null on a text screen or when the selection is out of range.
        if(items != null && selectedItem >= 0 && selectedItem < items.length) {
            return items[selectedItem];
        }
        return null;
    }

    // moves to the next entry in the direction that is not locked
    private void moveSelection(int direction)
    {
        for(int i = 1; i <= menuItems.length; i++) {
            // Adding the length times i keeps the sum from going negative when moving up: from 0
            // with 4 items, (0 - 1 + 4) % 4 = 3 wraps to the last entry.
            int index = (selectedItem + direction * i + menuItems.length * i) % menuItems.length;
            if(itemStates[index] == 0) {
                selectedItem = index;
                return;
            }
        }
    }

    public final void pauseCanvas()
    {
        SoundManager.stopAll();
        // Only a live round switches to state 25; in any other state the sounds stop and the state
        // stays as it is.
        if(midlet.currentState == 24 && GameLogic.pendingLevel != -1) {
            midlet.setState(25);
        }
    }

    public final void release()
    {
        SoundManager.stopAll();
        SoundManager.unloadSound(131073);
        SoundManager.unloadSound(131081);
        SoundManager.unloadSound(131082);
        // The next getImage calls load the images from their resources again.
        images.clear();
    }

    private Vector wrap(String text, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        // Using <= makes a trailing newline give a final empty line, so "a\n" becomes "a" and "",
        // and an empty text gives one empty line.
        while(start <= text.length()) {
            int end = text.indexOf('\n', start);
            if(end == -1) {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            // A too-wide paragraph is cut at the last space that lets the head fit, or shortened
            // one character at a time when no such space is left. cut stays at least 1, so even
            // one character wider than the width goes out alone and the loop ends.
            while(font.stringWidth(paragraph) > width) {
                int cut = paragraph.length();
                while(cut > 1 && font.stringWidth(paragraph.substring(0, cut)) > width) {
                    int space = paragraph.lastIndexOf(' ', cut - 1);
                    cut = space > 0 ? space : cut - 1;
                }
                lines.addElement(paragraph.substring(0, cut));
                // trim drops the space at the break but also any leading spaces the remainder has.
                paragraph = paragraph.substring(cut).trim();
            }
            lines.addElement(paragraph);
            start = end + 1;
        }
        return lines;
    }

    private int keyBit(int keyCode)
    {
        int action = 0;
        try {
            // getGameAction throws for a key code it does not know; that key then maps to no bit.
            action = getGameAction(keyCode);
        } catch (Exception ex) {}
        switch(action) {
            case UP:
                return GameLogic.KEY_UP;
            case DOWN:
                return GameLogic.KEY_DOWN;
            case LEFT:
                return GameLogic.KEY_LEFT;
            case RIGHT:
                return GameLogic.KEY_RIGHT;
            case FIRE:
                // Outside play, fire selects as the left soft key does.
                return canvasMode == 2 ? GameLogic.KEY_FIRE : 0x20000;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode)
    {
        // Keys wait for the splash, loading and title to end, and for the pause menu's 500 ms.
        if(canvasMode == 1 || canvasMode == 4 || canvasMode == 5 || GameMidlet.keysBlocked) {
            return;
        }
        synchronized(midlet) {
            int bit = keyBit(keyCode);
            // keysDown stays set until keyReleased, while keysPressed holds the bit only for this
            // call.
            GameLogic.keysDown |= bit;
            GameLogic.keysPressed |= bit;
            if(canvasMode == 2) {
                // A zero time step lets GameLogic act on the key at once without moving the
                // round's clock.
                GameLogic.update(0);
            } else if(menuItems != null && (bit == GameLogic.KEY_UP || bit == GameLogic.KEY_DOWN)) {
                moveSelection(bit == GameLogic.KEY_UP ? -1 : 1);
            } else if(textLines != null && bit == GameLogic.KEY_UP && scroll > 0) {
                scroll--;
            } else if(textLines != null && bit == GameLogic.KEY_DOWN && scroll < textLines.size() - 1) {
                scroll++;
            }
            // handleKey gets the raw key code after the canvas's own handling, including keys that
            // mapped to no bit.
            midlet.handleKey(keyCode);
            GameLogic.keysPressed = 0;
        }
        // Repainting after leaving the lock keeps paint's notify from waiting behind this method.
        repaint();
    }

    // a held arrow goes on moving; other keys act once
    protected void keyRepeated(int keyCode)
    {
        if((keyBit(keyCode) & (GameLogic.KEY_UP | GameLogic.KEY_DOWN | GameLogic.KEY_LEFT | GameLogic.KEY_RIGHT)) != 0) {
            keyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode)
    {
        // Clears only this key's bit; a key that maps to 0 leaves keysDown as it is.
        GameLogic.keysDown &= ~keyBit(keyCode);
    }

    private void drawLines(Graphics graphics, Vector lines, int first, int y, int bottom, boolean centre)
    {
        int lineHeight = font.getHeight();
        // Lines stop before one would pass bottom, so the soft key row below is never overdrawn.
        for(int i = first; i < lines.size() && y + lineHeight <= bottom; i++) {
            String line = (String) lines.elementAt(i);
            if(centre) {
                graphics.drawString(line, canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(line, 4, y, Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight;
        }
    }

    private void drawBackBuffer(Graphics graphics)
    {
        if(backBuffer == null) {
            // Without a back buffer a flat blue fill stands in for the gradient.
            graphics.setColor(0x0676C2);
            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            return;
        }
        // The back buffer is a quarter of the width; the gradient runs down, so it is laid four
        // times side by side.
        for(int x = 0; x < canvasWidth; x += backBuffer.getWidth()) {
            graphics.drawImage(backBuffer, x, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // the play field, the round's sprite, the marker and the time, lives and score
    private void drawPlay(Graphics graphics)
    {
        int x = SpriteRenderer.spriteOffsets[0];
        int y = SpriteRenderer.spriteOffsets[1];
        graphics.setColor(0x04508A);
        graphics.fillRect(x, y, FIELD_SIZE, FIELD_SIZE);
        if(GameLogic.target != null) {
            GameLogic.target.draw(graphics);
        }
        // The marker position is relative to the field's corner, so it follows the offsets that
        // prepareLayout sets.
        int markerX = x + GameLogic.markerX;
        int markerY = y + GameLogic.markerY;
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(markerX - 5, markerY, markerX + 5, markerY);
        graphics.drawLine(markerX, markerY - 5, markerX, markerY + 5);
        if(canvasMode != 2) {
            // a menu over the round leaves out its time, lives and score
            return;
        }
        // Time left counts down from 180000 ms: a timeSpent of 65500 gives 114 seconds, shown as
        // 1:54.
        int timeLeft = (180000 - timeSpent) / 1000;
        String hud = timeLeft / 60 + ":" + (timeLeft % 60 < 10 ? "0" : "") + timeLeft % 60 + "  x" + GameLogic.lives
                + "  " + scoreValue;
        graphics.drawString(hud, canvasWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
    }

    public void paint(Graphics graphics)
    {
        painting = true;
        try {
            int lineHeight = font.getHeight();
            graphics.setFont(font);
            switch(canvasMode) {
                case 1: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    int width = canvasWidth * 3 / 4;
                    // Two steps of 100 make the full bar: with step 1, progress 50 and a width of
                    // 180, the filled part is 180 * 150 / 200 = 135; Math.min keeps it within the
                    // bar.
                    int filled = width * (GameMidlet.loadingStep * 100 + GameMidlet.loadingProgress) / (LOADING_STEPS * 100);
                    GameMidlet.drawProgressBar(graphics, (canvasWidth - width) / 2, canvasHeight / 2, width, 8,
                            Math.min(filled, width), getString(232));
                    break;
                }
                case 4:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(getString(0), canvasWidth / 2, canvasHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
                    break;
                case 5: {
                    drawBackBuffer(graphics);
                    Image image = getImage(GameMidlet.backgroundImageId, 0);
                    if(image != null) {
                        graphics.drawImage(image, canvasWidth / 2, canvasHeight / 3, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(getString(0), canvasWidth / 2, canvasHeight * 2 / 3, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                default: {
                    drawBackBuffer(graphics);
                    if(canvasMode == 2 || overGame) {
                        drawPlay(graphics);
                    } else if(GameMidlet.currentSprite != null) {
                        GameMidlet.currentSprite.draw(graphics);
                    }
                    // The bottom line is kept free for the soft key labels.
                    int bottom = canvasHeight - lineHeight - 2;
                    int y = 4;
                    String[] items = menuItems;
                    byte[] states = itemStates;
                    Vector lines = textLines;
                    // In play, or with nothing to list, y starts at bottom so the title, menu and
                    // text are all skipped.
                    if(canvasMode == 2 || (items == null && lines == null)) {
                        y = bottom;
                    }
                    if(y < bottom && title != null) {
                        graphics.setColor(0xF2B700);
                        Vector titleLines = wrap(title, canvasWidth - 8);
                        drawLines(graphics, titleLines, 0, y, bottom, true);
                        // The title takes as many lines as it wraps to, plus a 4-pixel gap.
                        y += titleLines.size() * lineHeight + 4;
                    }
                    if(y < bottom && items != null) {
                        // first keeps the selection near the middle, clamped to the list. With 10
                        // items, 4 visible and entry 7 selected, it is min(5, 6) = 5, so rows 5 to
                        // 8 show. With fewer items than rows, the negative bound is lifted to 0.
                        int visible = (bottom - y) / (lineHeight + 2);
                        int first = Math.max(0, Math.min(selectedItem - visible / 2, items.length - visible));
                        for(int i = first; i < items.length && i < first + visible; i++) {
                            if(i == selectedItem) {
                                graphics.setColor(0x222299);
                                graphics.fillRect(8, y, canvasWidth - 16, lineHeight + 1);
                            }
                            // The length test allows a states array shorter than the items;
                            // missing states count as unlocked.
                            graphics.setColor(i < states.length && states[i] != 0 ? 0x7F9FBF : 0xFFFFFF);
                            graphics.drawString(items[i], canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                            y += lineHeight + 2;
                        }
                    } else if(y < bottom && lines != null) {
                        graphics.setColor(0xFFFFFF);
                        // displayType 6 draws lines left-aligned, and any other value centres
                        // them.
                        drawLines(graphics, lines, scroll, y, bottom, displayType != 6);
                    }
                    // soft key labels, each over the key that acts as it
                    graphics.setColor(0xFFFFFF);
                    String[] labels = softkeys;
                    // With skPlacement, label 1 goes on the left and label 0 on the right.
                    int left = GameMidlet.skPlacement ? 1 : 0;
                    graphics.drawString(labels[left], 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(labels[1 - left], canvasWidth - 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                }
            }
        } finally {
            // Running this in finally clears the flag and wakes the waiters even when drawing
            // throws.
            synchronized(midlet) {
                painting = false;
                midlet.notifyAll();
            }
        }
    }
}
