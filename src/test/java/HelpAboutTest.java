/*
 * Opens help, checks it uses display type 6, scrolls it and leaves it, then opens about and leaves
 * it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void helpAndAboutShowScrollingTexts() throws Exception
    {
        Phone.start("BYPASS_INTRO: true");
        Phone.toMenu();
        Phone.choose(144, 5);
        assertEquals(6, GameMidlet.gameCanvas.displayType);
        Phone.press(Phone.gameKey(Canvas.DOWN));
        Phone.press(Phone.RIGHT_SOFT, 1);
        Phone.choose(145, 9);
        Phone.press(Phone.RIGHT_SOFT, 1);
    }
}
