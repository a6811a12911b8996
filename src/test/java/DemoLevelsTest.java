/*
 * With ms-demoLevels 1, level 0 can be played and cleared. After that, demoBlocks sees level 1
 * reach the limit and sets demoExpired, so going on after the result and every later start end at
 * state 87.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DemoLevelsTest {

    @Test
    public void theDemoPlaysItsLevelsThenOnlyThePurchasePrompt() throws Exception
    {
        Phone.start("BYPASS_INTRO: true", "ms-demoMode: 1", "ms-demoLevels: 1");
        Phone.toMenu();
        assertEquals(GameCanvas.getString(320), GameMidlet.gameCanvas.getSelectedLabel());
        Phone.choose(139, 87);
        Phone.press(Phone.RIGHT_SOFT, 1);
        Phone.choose(320, 188);
        Phone.press(Phone.LEFT_SOFT, 50);
        Phone.press(Phone.LEFT_SOFT, 43);
        Phone.press(Phone.LEFT_SOFT, 24);
        Phone.mark(true);
        Phone.waitFor(60);
        // Left is pressed until starting the next round is refused with the purchase prompt.
        while(Phone.state() != 87) {
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.press(Phone.RIGHT_SOFT, 1);
        // no more play
        Phone.choose(320, 188);
        Phone.press(Phone.LEFT_SOFT, 50);
        Phone.press(Phone.LEFT_SOFT, 87);
    }
}
