/*
 * Checks that the second choice of the exit confirmation closes the MIDlet, which leaves
 * GameMidlet.instance null.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksAndYesClosesTheMidlet() throws Exception
    {
        Phone.start("BYPASS_INTRO: true");
        Phone.toMenu();
        Phone.press(Phone.RIGHT_SOFT, 0);
        Phone.press(Phone.gameKey(Canvas.FIRE), 1);
        Phone.choose(249, 0);
        Phone.press(Phone.gameKey(Canvas.DOWN));
        Phone.press(Phone.gameKey(Canvas.FIRE));
        assertNull(GameMidlet.instance);
    }
}
