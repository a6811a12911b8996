/*
 * Opens the pause menu from play with left soft (state 25) and tries resume, settings (state 4),
 * help (state 5), a confirmed restart and quitting to the main menu. Keys in the pause menu are
 * ignored for 500 ms after it opens, hence each 600 ms sleep.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void thePauseMenuResumesSetsHelpsRestartsAndQuits() throws Exception
    {
        Phone.start("BYPASS_INTRO: true");
        Phone.toMenu();
        Phone.playFirstRound();
        Phone.press(Phone.LEFT_SOFT, 25);
        // keys wait 500 ms
        Phone.press(Phone.RIGHT_SOFT);
        // Right soft came within the 500 ms, so the pause menu stays open.
        assertEquals(25, Phone.state());
        Thread.sleep(600);
        Phone.press(Phone.gameKey(Canvas.FIRE), 24);
        Phone.press(Phone.LEFT_SOFT, 25);
        Thread.sleep(600);
        Phone.choose(143, 4);
        Phone.press(Phone.RIGHT_SOFT, 25);
        Phone.choose(144, 5);
        Phone.press(Phone.RIGHT_SOFT, 25);
        // restart costs an extra life on easy
        Phone.choose(264, 0);
        // Restart first shows a screen titled with text 170; down then fire confirms it.
        assertEquals(GameCanvas.getString(170), GameMidlet.instance.screenTitle);
        Phone.press(Phone.gameKey(Canvas.DOWN));
        Phone.press(Phone.gameKey(Canvas.FIRE), 24);
        assertEquals(1, GameLogic.extraLives);
        Phone.press(Phone.LEFT_SOFT, 25);
        Thread.sleep(600);
        // Fire on the state-0 screen of text 251 returns to the pause menu; the second time, down
        // then fire quits to the main menu.
        Phone.choose(251, 0);
        Phone.press(Phone.gameKey(Canvas.FIRE), 25);
        Phone.choose(251, 0);
        Phone.press(Phone.gameKey(Canvas.DOWN));
        Phone.press(Phone.gameKey(Canvas.FIRE), 1);
    }
}
