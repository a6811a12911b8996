/*
 * Follows a start without BYPASS_INTRO through canvas modes 4 and 5 and the title, state 101, to
 * the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashLoadingSoundPromptTitleThenMainMenu() throws Exception
    {
        Phone.start();
        assertEquals(4, GameMidlet.gameCanvas.canvasMode);
        Phone.waitFor(101);
        assertEquals(1, GameMidlet.loadingStep);
        // Right soft declines sound, so settingFlags[0] stays false, and the title holds for over
        // 2.5 s.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, GameMidlet.gameCanvas.canvasMode);
        assertFalse(GameMidlet.settingFlags[0]);
        Thread.sleep(2500);
        assertEquals(101, Phone.state());
        Phone.waitFor(1);
        assertEquals(GameCanvas.getString(138), GameMidlet.gameCanvas.getSelectedLabel());
    }
}
