/*
 * With JAD_SK_PLACEMENT at 1 the soft keys swap: right soft accepts sound and selects, left soft
 * goes back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoftKeyPlacementTest {

    @Test
    public void placementOneSwapsTheSoftKeys() throws Exception
    {
        Phone.start("BYPASS_INTRO: true", "JAD_SK_PLACEMENT: 1");
        Phone.waitFor(101);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(1);
        assertTrue(GameMidlet.settingFlags[0]);
        Phone.press(Phone.RIGHT_SOFT, 50);
        Phone.press(Phone.LEFT_SOFT, 1);
    }
}
