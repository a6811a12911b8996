import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The play: a round places the slot's sprite on the play field, the player moves a marker with
 * the arrow keys and places a mark with fire. A mark on the sprite clears the round, a mark beside
 * it costs one of the lives, and the round fails when the lives run out or its 3:00 is spent.
 * Progress, the saved game and the records live in s.dat record 4.
 */
public class GameLogic {

    /**
     * Bit masks shared by keysDown and keysPressed; update reads keysPressed once per frame and
     * clears it, so each press moves the marker one step.
     */
    public static final int KEY_UP = 0x1;
    public static final int KEY_DOWN = 0x2;
    public static final int KEY_LEFT = 0x4;
    public static final int KEY_RIGHT = 0x8;
    public static final int KEY_FIRE = 0x10;
    // pendingLevel while a round is in play
    public static final int PLAYING = 3;
    public static final int RECORD_COUNT = 3;

    private static GameMidlet midlet;
    public static GameCanvas canvas;
    public static int keysDown = 0;
    public static int keysPressed = 0;

    public static int continueLevel = -1;
    public static int continueCount = 0;
    public static byte continueLives = 3;
    public static byte lives = 3;
    public static int extraLives = 2;
    public static boolean loadSaved = false;
    /**
     * PLAYING from the start of a round to its end, -1 otherwise.
     */
    public static int pendingLevel = -1;
    // 20 asks the loop to go back to the main menu
    public static int phase = 0;
    /**
     * 0 a stage from the level menu, 1 the saved game, 2 a field, 3 an entry.
     */
    public static int playMode = 0;
    public static int gameScore = 0;
    public static int unlockedStages = 1;
    public static int unlockedItems = 0;
    public static int[][] stageRecords;
    public static int[][] fieldRecords;
    public static int[] overallRecords;

    public static SpriteRenderer target;
    // the marker on the play field, in field coordinates
    public static int markerX;
    public static int markerY;
    // the flag mask of the entry in play, 0 for stages and fields
    private static int flags = 0;
    private static int promptStage = 0;

    public static final void attachMidlet(GameMidlet owner)
    {
        midlet = owner;
    }

    /**
     * A level data row holds two header shorts, then four shorts per slot: the sprite index, one
     * more short, and then x and y. For example, a row of 10 shorts holds 2 slots.
     */
    public static final int slotCount(int row)
    {
        return (GameCanvas.levelData[row].length - 2) / 4;
    }

    // the number of the first field of a stage row
    private static int firstField(int row)
    {
        // Fields are numbered on from one stage row to the next. With rows of 2 and 3 slots, row 2
        // starts at field 5.
        int field = 0;
        for(int i = 0; i < row; i++) {
            field += slotCount(i);
        }
        return field;
    }

    // reads the progress from s.dat record 4; a new store holds zeros there, which read as none
    public static final void initialize()
    {
        stageRecords = new int[GameCanvas.levelData.length][RECORD_COUNT];
        fieldRecords = new int[GameCanvas.fieldMenuItems.length][RECORD_COUNT];
        overallRecords = new int[RECORD_COUNT];
        unlockedStages = 1;
        unlockedItems = 0;
        continueLevel = -1;
        continueCount = 0;
        continueLives = 3;
        extraLives = 2;
        GameCanvas.difficulty = 0;
        try {
            // The reads must follow the order saveProgress writes in. If a read fails partway, the
            // values read before the failure stay and the rest keep the defaults set above.
            DataInputStream stream = GameCanvas.openInputRecord("s.dat", 4);
            if(stream.readByte() == 1) {
                // The or keeps the first stage open whatever was stored.
                unlockedStages = stream.readInt() | 1;
                unlockedItems = stream.readInt();
                continueLevel = stream.readInt();
                continueCount = stream.readInt();
                continueLives = stream.readByte();
                extraLives = stream.readInt();
                GameCanvas.difficulty = stream.readInt();
                readRecords(stream, stageRecords);
                readRecords(stream, fieldRecords);
                for(int i = 0; i < RECORD_COUNT; i++) {
                    overallRecords[i] = stream.readInt();
                }
            }
            stream.close();
        } catch (Exception ex) {}
        lives = continueLives;
        pendingLevel = -1;
        phase = 0;
        refreshMenus();
    }

    private static void readRecords(DataInputStream stream, int[][] records) throws java.io.IOException
    {
        for(int i = 0; i < records.length; i++) {
            for(int j = 0; j < RECORD_COUNT; j++) {
                records[i][j] = stream.readInt();
            }
        }
    }

    // position true also keeps the round in play as the saved game
    public static final void saveProgress(boolean position)
    {
        // Only stage play and the saved game are kept as the saved game; fields and entries never
        // overwrite it.
        if(position && pendingLevel != -1 && playMode < 2) {
            continueLevel = GameCanvas.currentStage;
            continueCount = GameCanvas.currentSlot;
            continueLives = lives;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeByte(1);
            stream.writeInt(unlockedStages);
            stream.writeInt(unlockedItems);
            stream.writeInt(continueLevel);
            stream.writeInt(continueCount);
            stream.writeByte(continueLives);
            stream.writeInt(extraLives);
            stream.writeInt(GameCanvas.difficulty);
            // overallRecords is wrapped as a single row so the same loop writes it. The table
            // sizes come from levelData and fieldMenuItems, so changing those moves every later
            // value in the record.
            int[][][] tables = {stageRecords, fieldRecords, {overallRecords}};
            for(int t = 0; t < tables.length; t++) {
                for(int i = 0; i < tables[t].length; i++) {
                    for(int j = 0; j < RECORD_COUNT; j++) {
                        stream.writeInt(tables[t][i][j]);
                    }
                }
            }
            GameCanvas.writeRecord("s.dat", 4, bytes.toByteArray());
        } catch (Exception ex) {}
        refreshMenus();
    }

    // greys the menu entries that progress has not opened yet
    private static void refreshMenus()
    {
        for(int row = 0; row < GameCanvas.stageCount; row++) {
            // Bit row of unlockedStages opens the stage: 0 is open, 1 greyed. The stage's fields
            // follow its state.
            byte locked = (byte) ((unlockedStages >> row & 1) != 0 ? 0 : 1);
            GameCanvas.levelMenuStates[row] = locked;
            for(int slot = 0; slot < slotCount(row); slot++) {
                GameCanvas.fieldMenuStates[firstField(row) + slot] = locked;
            }
        }
        byte[][] groups = {GameCanvas.slotMenuStatesA, GameCanvas.slotMenuStatesB, GameCanvas.slotMenuStatesC};
        // The item counter runs across the groups, so the bits of the second group start right
        // after those of the first.
        int item = 0;
        for(int group = 0; group < groups.length; group++) {
            // A group starts greyed and opens as soon as any one of its items is open.
            GameCanvas.itemMenuStates[group] = 1;
            for(int i = 0; i < groups[group].length; i++, item++) {
                groups[group][i] = (byte) ((unlockedItems >> item & 1) != 0 ? 0 : 1);
                if(groups[group][i] == 0) {
                    GameCanvas.itemMenuStates[group] = 0;
                }
            }
        }
        // In a demo Continue and Items stay open: they lead to the purchase prompt.
        String[] items = GameCanvas.mainMenuItems;
        for(int i = 0; items != null && i < items.length; i++) {
            if(items[i] == GameCanvas.getString(141)) {
                GameCanvas.mainMenuStates[i] = (byte) (continueLevel < 0 && !GameMidlet.demoActive ? 1 : 0);
            }
            if(items[i] == GameCanvas.getString(140)) {
                GameCanvas.mainMenuStates[i] = (byte) (unlockedItems == 0 && !GameMidlet.demoActive ? 1 : 0);
            }
        }
    }

    // keeps the best RECORD_COUNT scores, highest first
    private static void addRecord(int[] records, int score)
    {
        // Lower entries shift down and the last is dropped. A score equal to an entry goes below
        // it, and a score not above any entry is dropped, so 0 never enters a fresh table.
        for(int i = 0; i < records.length; i++) {
            if(score > records[i]) {
                System.arraycopy(records, i, records, i + 1, records.length - i - 1);
                records[i] = score;
                return;
            }
        }
    }

    // the trial: past its launches, its play time or its levels, play stops at the purchase prompt
    private static boolean demoBlocks(int level)
    {
        // demoLevelCount -1 means no level limit. With a limit of 1 only level 0 plays. A level of
        // -1 never trips the limit.
        if(GameMidlet.demoActive && GameMidlet.demoLevelCount > -1 && level >= GameMidlet.demoLevelCount) {
            GameMidlet.demoExpired = true;
        }
        if(GameMidlet.demoOver || GameMidlet.demoExpired) {
            midlet.setState(87);
            return true;
        }
        return false;
    }

    public static final void startMode(int mode, int index)
    {
        // Only the launch and time limits apply here; the level limit is checked per round in
        // startSlot.
        if(demoBlocks(-1)) {
            return;
        }
        playMode = mode;
        GameCanvas.scoreValue = 0;
        gameScore = 0;
        switch(mode) {
            case 0:
                // From the level menu the chosen stage; from the resume menu (20, 22) the saved
                // stage again from its first round. The prompt asks the difficulty.
                promptStage = index;
                if(midlet.currentState != 50 && continueLevel >= 0) {
                    promptStage = continueLevel;
                }
                midlet.menuItems = new String[]{GameCanvas.getString(1), GameCanvas.getString(2)};
                midlet.commandTitle = GameCanvas.getString(3);
                midlet.setState(43);
                break;
            case 1:
                // With no saved game this starts from stage 0.
                GameCanvas.currentStage = continueLevel < 0 ? 0 : continueLevel;
                lives = continueLives;
                startSlot(continueCount);
                break;
            case 2:
                lives = 3;
                startSlot(index);
                break;
            default:
                // Entry rows follow the stageCount stage rows in levelData.
                GameCanvas.currentStage = GameCanvas.stageCount + index;
                lives = 3;
                startSlot(0);
                break;
        }
    }

    // the difficulty prompt: 0 easy with two extra lives, 1 hard with none
    public static final int handlePrompt(int selected)
    {
        // The round starts at once, so the state returned is 24, or the purchase prompt when the
        // trial blocks it.
        GameCanvas.difficulty = selected;
        extraLives = selected == 0 ? 2 : 0;
        lives = 3;
        GameCanvas.currentStage = promptStage;
        startSlot(0);
        return midlet.currentState;
    }

    // starts a round: a slot of the current stage or entry, or in mode 2 a field
    public static final void startSlot(int slot)
    {
        int row = GameCanvas.currentStage;
        int rowSlot = slot;
        // In mode 2 the slot is a field number, which resolveSlot splits into its stage row and
        // the slot within that row.
        if(playMode == 2) {
            row = GameCanvas.resolveSlot(slot, true);
            rowSlot = GameCanvas.resolveSlot(slot, false);
        }
        int level = playMode == 3 ? slot : firstField(row) + rowSlot;
        if(demoBlocks(level)) {
            return;
        }
        GameMidlet.releaseSprite();
        short[] data = GameCanvas.levelData[row];
        // For entries, data[3] is read as the flag mask: bit 1 gives one life only, bit 2 doubles
        // the points, and bit 4 halves the marker step.
        flags = row >= GameCanvas.stageCount ? data[3] : 0;
        if((flags & 1) != 0) {
            lives = 1;
        } else if(lives < 1) {
            lives = 3;
        }
        GameCanvas.currentSlot = slot;
        GameCanvas.levelNumber = level;
        GameCanvas.timeSpent = 0;
        GameCanvas.isCleared = false;
        GameCanvas.advanceStage = false;
        target = GameCanvas.sprites[data[2 + 4 * rowSlot]];
        SpriteRenderer.placeSprite(target, data[4 + 4 * rowSlot], data[5 + 4 * rowSlot], SpriteRenderer.spriteOffsets);
        SpriteRenderer.showSprite(target);
        // The marker starts at the centre, 80, 80 on the 160 x 160 field.
        markerX = GameCanvas.FIELD_SIZE / 2;
        markerY = GameCanvas.FIELD_SIZE / 2;
        keysPressed = 0;
        pendingLevel = PLAYING;
        if(playMode < 2) {
            // The round just started becomes the resume point, with the lives it starts with.
            saveProgress(true);
        }
        midlet.setState(24);
    }

    public static final void setPhase(int newPhase)
    {
        phase = newPhase;
        if(newPhase == 20) {
            pendingLevel = -1;
            GameMidlet.stopSound();
            if(target != null) {
                SpriteRenderer.freeSprite(target);
            }
        }
    }

    // one frame of play: the trial time, the keys, the clock
    public static final void update(int elapsedMs)
    {
        if(pendingLevel != PLAYING) {
            return;
        }
        // demoDurationMs -1 means no time limit, and lastActionTime -1 means the clock has not
        // started yet.
        if(GameMidlet.demoActive && GameMidlet.demoDurationMs > -1L) {
            // play time counts from the first frame after the main menu
            long now = System.currentTimeMillis();
            if(GameMidlet.lastActionTime == -1L) {
                GameMidlet.lastActionTime = now;
            } else if(now - GameMidlet.lastActionTime > GameMidlet.demoDurationMs) {
                GameMidlet.demoExpired = true;
                midlet.setState(87);
                return;
            }
        }
        int keys = keysPressed;
        keysPressed = 0;
        int step = (flags & 4) != 0 ? 4 : 8;
        if((keys & KEY_LEFT) != 0) {
            markerX = Math.max(0, markerX - step);
        }
        if((keys & KEY_RIGHT) != 0) {
            markerX = Math.min(GameCanvas.FIELD_SIZE - 1, markerX + step);
        }
        if((keys & KEY_UP) != 0) {
            markerY = Math.max(0, markerY - step);
        }
        if((keys & KEY_DOWN) != 0) {
            markerY = Math.min(GameCanvas.FIELD_SIZE - 1, markerY + step);
        }
        if((keys & KEY_FIRE) != 0) {
            // target.x already holds the screen offset, so adding the offset to the marker gives
            // the marker's place inside the sprite. The hit test covers the whole image rectangle.
            int x = SpriteRenderer.spriteOffsets[0] + markerX - target.x;
            int y = SpriteRenderer.spriteOffsets[1] + markerY - target.y;
            if(x >= 0 && y >= 0 && x < target.getImage().getWidth() && y < target.getImage().getHeight()) {
                endRound(true);
                return;
            }
            lives--;
            GameMidlet.vibrate(200);
            if(lives < 1) {
                endRound(false);
                return;
            }
        }
        // The clock only advances on frames where the round did not end above.
        GameCanvas.timeSpent += elapsedMs;
        // 180000 ms is 3:00. The clamp makes secondsLeft come out as 0.
        if(GameCanvas.timeSpent >= 180000) {
            GameCanvas.timeSpent = 180000;
            endRound(false);
        }
    }

    // scores the round, opens what it unlocks, keeps the records and shows the result
    private static void endRound(boolean cleared)
    {
        pendingLevel = -1;
        SpriteRenderer.freeSprite(target);
        int row = GameCanvas.currentStage;
        int slot = GameCanvas.currentSlot;
        // For example, a timeSpent of 45500 leaves 134 seconds; the fraction is dropped.
        int secondsLeft = (180000 - GameCanvas.timeSpent) / 1000;
        // lives kept count only on a cleared round
        int points = (cleared ? 100 * lives : 0) + secondsLeft;
        if((flags & 2) != 0) {
            points *= 2;
        }
        // A clear with 2 lives and 134 s left scores 334, which gives rank 1. A timeout scores 0,
        // which gives rank 3.
        GameCanvas.rankIndex = points >= 400 ? 0 : points >= 250 ? 1 : points >= 100 ? 2 : 3;
        GameCanvas.isCleared = cleared;
        GameCanvas.bonusValue = 0;
        if(cleared) {
            GameCanvas.bonusValue = secondsLeft;
            GameCanvas.addScore(points);
            GameMidlet.playSound(131081);
        }
        switch(playMode) {
            case 2:
                if(cleared) {
                    addRecord(fieldRecords[slot], points);
                }
                saveProgress(false);
                midlet.setState(61);
                return;
            case 3:
                // An entry's rounds run one after another; a failure after the first ends the run.
                if(cleared && slot < slotCount(row) - 1) {
                    startSlot(slot + 1);
                    return;
                }
                // A failure in an entry's first round records nothing.
                if(cleared || slot > 0) {
                    addRecord(stageRecords[row], GameCanvas.scoreValue);
                }
                saveProgress(false);
                midlet.setState(!cleared && slot > 0 ? 63 : 62);
                return;
            default:
                break;
        }
        // The lives left carry into the next round and into the saved game.
        continueLives = lives;
        if(cleared) {
            unlockItem(GameCanvas.itemIds[row][3 * slot]);
            // The saved game resumes at the next slot. After the last slot it resumes at the next
            // stage's first round.
            continueCount = slot + 1;
            if(slot == slotCount(row) - 1) {
                addRecord(stageRecords[row], GameCanvas.scoreValue);
                continueCount = 0;
                continueLevel = row + 1;
                if(row + 1 < GameCanvas.stageCount) {
                    // The notice shows only when the stage was not open before.
                    GameCanvas.unlockNoticeStage = (unlockedStages >> row + 1 & 1) == 0;
                    unlockedStages |= 1 << row + 1;
                } else {
                    addRecord(overallRecords, gameScore + GameCanvas.scoreValue);
                    continueLevel = -1;
                }
            }
        } else if(--extraLives <= -1) {
            addRecord(overallRecords, gameScore + GameCanvas.scoreValue);
        }
        saveProgress(false);
        midlet.setState(60);
    }

    private static void unlockItem(int item)
    {
        if((unlockedItems >> item & 1) != 0) {
            return;
        }
        int group = GameCanvas.levelData[GameCanvas.stageCount + item][1];
        GameCanvas.unlockNoticeItem = true;
        // This has to be read before the bit is set: refreshMenus, run later through saveProgress,
        // opens the group. True means this is the group's first open item.
        GameCanvas.unlockNoticeGroup = GameCanvas.itemMenuStates[group] != 0;
        unlockedItems |= 1 << item;
    }
}
