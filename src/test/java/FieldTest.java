/*
 * Plays field 1 on its own (playMode 2). Three misses fail it in state 61 and store no record. A
 * replay cleared with one mark stores its points as the field's best record.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FieldTest {

    @Test
    public void aFieldIsPlayedAloneAndKeepsItsRecord() throws Exception
    {
        Phone.start("BYPASS_INTRO: true");
        Phone.toMenu();
        Phone.choose(139, 51);
        Phone.press(Phone.gameKey(Canvas.DOWN));
        Phone.press(Phone.gameKey(Canvas.FIRE), 24);
        assertEquals(1, GameCanvas.currentSlot);
        Phone.mark(false);
        Phone.mark(false);
        Phone.mark(false);
        Phone.waitFor(61);
        assertFalse(GameCanvas.isCleared);
        Phone.press(Phone.LEFT_SOFT, 24);
        Phone.mark(true);
        Phone.waitFor(61);
        assertTrue(GameCanvas.isCleared);
        // A field's record is its round points, and this matches scoreValue because the failed
        // round added nothing.
        assertEquals(GameCanvas.scoreValue, GameLogic.fieldRecords[1][0]);
        Phone.press(Phone.LEFT_SOFT, 1);
    }
}
