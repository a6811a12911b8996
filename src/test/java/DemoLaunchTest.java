/*
 * Starts the MIDlet three times with a demo time of 2 launches. demoOver is set only on the third
 * launch, so play stops at the purchase prompt (87), and buying closes the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DemoLaunchTest {

    private static final String[] JAD = {"BYPASS_INTRO: true", "ms-demoMode: 2", "ms-demoTime: 2",
        "ms-demoDuration: 60", "ms-demoUrl: http://localhost/buy"};

    @Test
    public void launchesPastTheDemoTimeEndPlayAndBuyOpensTheUrl() throws Exception
    {
        for(int launch = 1; launch <= 3; launch++) {
            Phone.start(JAD);
            Phone.toMenu();
            assertEquals(launch > 2, GameMidlet.demoOver);
            if(launch < 3) {
                // The MIDlet is ended between launches, so each loop pass is a fresh start.
                GameMidlet.instance.destroyApp(true);
            }
        }
        Phone.choose(320, 188);
        Phone.press(Phone.LEFT_SOFT, 50);
        Phone.press(Phone.LEFT_SOFT, 87);
        Phone.press(Phone.RIGHT_SOFT, 1);
        // the URL is opened and the MIDlet closes
        Phone.choose(317, Phone.CLOSED);
    }
}
