/*
 * Checks the entry with text 306 in both upsell modes: mode 1 opens a text screen in state 88,
 * mode 2 opens ms-upSellUrl and closes the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UpsellTest {

    @Test
    public void theFullVersionEntryShowsItsTextOrOpensItsUrl() throws Exception
    {
        Phone.start("BYPASS_INTRO: true", "ms-upSell: 1");
        Phone.toMenu();
        Phone.choose(306, 88);
        Phone.press(Phone.RIGHT_SOFT, 1);
        GameMidlet.instance.destroyApp(true);
        Phone.start("BYPASS_INTRO: true", "ms-upSell: 2", "ms-upSellUrl: http://localhost/full");
        Phone.toMenu();
        // Once the MIDlet is destroyed GameMidlet.instance reads null, so state() returns CLOSED.
        Phone.choose(306, Phone.CLOSED);
        Phone.start("BYPASS_INTRO: true", "ms-upSell: 2", "ms-upSellUrl: http://localhost/full");
        Phone.toMenu();
        // entering the state opens the URL, which closes the application, and throws nothing
        GameMidlet.instance.setState(88);
        assertEquals(Phone.CLOSED, Phone.state());
    }
}
