import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;

/**
 * Runs GameMidlet headless in MicroEmulator on a thread of the test, with the record stores in
 * files under a fresh folder, and presses its keys through the canvas.
 */
public class Phone {

    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    // state() once the MIDlet is destroyed
    public static final int CLOSED = -100;
    static File home;

    // the JAD's lines beside the base ones; a second start keeps the record stores
    public static void start(String... properties) throws Exception
    {
        // The folder is made once per JVM, so later starts reuse the same record stores.
        if(home == null) {
            home = File.createTempFile("phone", "");
            // The temp file only reserves a unique name. It is deleted and made again as a folder.
            home.delete();
            home.mkdirs();
            // Set before the emulator starts so its file record stores land in this folder.
            System.setProperty("user.home", home.getPath());
        }
        File jad = new File(home, "test.jad");
        // The JAD is rewritten on each start, so properties from an earlier start don't carry
        // over.
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-1: GameMidlet, , GameMidlet\nMIDlet-Name: GameMidlet\nMIDlet-Vendor: test\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        for(String line : properties) {
            writer.write(line + "\n");
        }
        writer.close();
        // The system class loader lets the tests read the same statics the MIDlet uses.
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--rms", "file",
            "--propertiesjad", jad.getPath(), "GameMidlet"});
    }

    public static int state()
    {
        GameMidlet midlet = GameMidlet.instance;
        return midlet == null ? CLOSED : midlet.currentState;
    }

    public static void waitFor(int state) throws Exception
    {
        // Polls every 20 ms and fails after 15 s, naming the state it found.
        long end = System.currentTimeMillis() + 15000;
        while(state() != state) {
            if(System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + state);
            }
            Thread.sleep(20);
        }
    }

    public static void press(int keyCode) throws Exception
    {
        GameCanvas canvas = GameMidlet.gameCanvas;
        // Press and release go straight to the canvas on this thread, with no gap between them.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    public static void press(int keyCode, int state) throws Exception
    {
        press(keyCode);
        waitFor(state);
    }

    public static int gameKey(int action)
    {
        // Game actions are turned into the canvas's own key codes, so tests don't rely on a fixed
        // layout.
        return GameMidlet.gameCanvas.getKeyCode(action);
    }

    // moves the selection to the entry with this text id and selects it with fire
    public static void choose(int textId, int state) throws Exception
    {
        String label = GameCanvas.getString(textId);
        // At most 30 presses. If the label never shows, fire still hits whatever is selected and
        // the wait for the state fails.
        for(int i = 0; i < 30 && !label.equals(GameMidlet.gameCanvas.getSelectedLabel()); i++) {
            press(gameKey(Canvas.DOWN));
        }
        press(gameKey(Canvas.FIRE), state);
    }

    // from the sound prompt through the title to the main menu
    public static void toMenu() throws Exception
    {
        // The left soft key answers the prompt so that settingFlags[0] ends up true. StartTest
        // shows that the right soft key leaves it false.
        waitFor(101);
        press(LEFT_SOFT);
        waitFor(1);
    }

    // New game, the first stage, easy: the first round
    public static void playFirstRound() throws Exception
    {
        // Each fire waits for the next screen: 50, then 43, then play at 24.
        choose(138, 50);
        press(gameKey(Canvas.FIRE), 43);
        press(gameKey(Canvas.FIRE), 24);
    }

    // moves the marker onto the round's sprite, or beside it, and places a mark
    public static void mark(boolean onTarget) throws Exception
    {
        // Aims 4 px into the sprite, or 30 px right of its corner, after taking off the sprite
        // offsets.
        int x = GameLogic.target.x - SpriteRenderer.spriteOffsets[0] + (onTarget ? 4 : 30);
        int y = GameLogic.target.y - SpriteRenderer.spriteOffsets[1] + 4;
        // The marker only has to reach the window x to x+7, so these loops end as long as one step
        // moves at most 8.
        while(GameLogic.markerX < x) {
            press(gameKey(Canvas.RIGHT));
        }
        while(GameLogic.markerX > x + 7) {
            press(gameKey(Canvas.LEFT));
        }
        while(GameLogic.markerY < y) {
            press(gameKey(Canvas.DOWN));
        }
        while(GameLogic.markerY > y + 7) {
            press(gameKey(Canvas.UP));
        }
        // Only places the mark. Callers wait for the result themselves.
        press(gameKey(Canvas.FIRE));
    }
}
