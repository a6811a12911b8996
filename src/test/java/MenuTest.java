/*
 * Drives the main menu of a fresh phone with arrow and soft keys, comparing the highlighted
 * entry's label with GameCanvas.getString texts; Phone.toMenu must run first so
 * GameMidlet.gameCanvas is set.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

    @Test
    public void upAndDownSkipLockedEntriesAndTheSoftKeysSelectAndGoBack() throws Exception
    {
        Phone.start("BYPASS_INTRO: true");
        Phone.toMenu();
        GameCanvas canvas = GameMidlet.gameCanvas;
        // Continue and Items are locked on a new phone
        Phone.press(Phone.gameKey(Canvas.DOWN));
        assertEquals(GameCanvas.getString(139), canvas.getSelectedLabel());
        Phone.press(Phone.gameKey(Canvas.DOWN));
        assertEquals(GameCanvas.getString(142), canvas.getSelectedLabel());
        Phone.press(Phone.gameKey(Canvas.UP));
        Phone.press(Phone.gameKey(Canvas.UP));
        assertEquals(GameCanvas.getString(138), canvas.getSelectedLabel());
        // Up from text 138, the first open entry, reaches text 249.
        Phone.press(Phone.gameKey(Canvas.UP));
        assertEquals(GameCanvas.getString(249), canvas.getSelectedLabel());
        Phone.press(Phone.gameKey(Canvas.DOWN));
        // Down brought the selection back to text 138, so left soft selects it like fire and
        // reaches state 50.
        Phone.press(Phone.LEFT_SOFT, 50);
        assertEquals(1, canvas.itemStates[1]);
        Phone.press(Phone.gameKey(Canvas.DOWN));
        // State 50 has its own list, whose next entry is text 20.
        assertEquals(GameCanvas.getString(20), canvas.getSelectedLabel());
        Phone.press(Phone.RIGHT_SOFT, 1);
    }
}
