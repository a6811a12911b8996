/*
 * Checks that the saved game lasts across a restart. After a miss and a clear of the first round,
 * continueCount is 1, and Continue resumes at slot 1 with the 2 lives kept.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void theSavedGameSurvivesARestartAndGoesOn() throws Exception
    {
        Phone.start("BYPASS_INTRO: true");
        Phone.toMenu();
        Phone.playFirstRound();
        Phone.mark(false);
        Phone.mark(true);
        Phone.waitFor(60);
        Phone.press(Phone.RIGHT_SOFT, 1);
        // The MIDlet is ended, so the values asserted after the next start come from what
        // saveProgress stored.
        GameMidlet.instance.destroyApp(true);
        Phone.start("BYPASS_INTRO: true");
        Phone.toMenu();
        assertEquals(1, GameLogic.continueCount);
        Phone.choose(141, 20);
        Phone.press(Phone.LEFT_SOFT, 24);
        assertEquals(1, GameCanvas.currentSlot);
        assertEquals(2, GameLogic.lives);
        // start over: the saved stage from its first round
        Phone.press(Phone.LEFT_SOFT, 25);
        Thread.sleep(600);
        Phone.choose(251, 0);
        Phone.press(Phone.gameKey(javax.microedition.lcdui.Canvas.DOWN));
        Phone.press(Phone.LEFT_SOFT, 1);
        Phone.choose(141, 20);
        // From the resume menu, startMode takes continueLevel instead of the chosen index, and the
        // round begins at slot 0 of the saved stage.
        Phone.choose(148, 21);
        Phone.press(Phone.LEFT_SOFT, 24);
        assertEquals(0, GameCanvas.currentSlot);
    }
}
