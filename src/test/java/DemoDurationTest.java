/*
 * With a demo duration of 1 ms, the first frame of a round starts the clock and a later frame
 * passes the limit. update then sets demoExpired and state 87, and any later start stops at 87.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DemoDurationTest {

    @Test
    public void playPastTheDemoDurationEndsAtThePurchasePrompt() throws Exception
    {
        Phone.start("BYPASS_INTRO: true", "ms-demoMode: 1", "ms-demoDuration: 1");
        Phone.toMenu();
        Phone.choose(320, 188);
        Phone.press(Phone.LEFT_SOFT, 50);
        Phone.press(Phone.LEFT_SOFT, 43);
        Phone.press(Phone.LEFT_SOFT, 24);
        Phone.waitFor(87);
        Phone.press(Phone.RIGHT_SOFT, 1);
        Phone.choose(320, 188);
        Phone.press(Phone.LEFT_SOFT, 50);
        Phone.press(Phone.LEFT_SOFT, 87);
    }
}
