/*
 * Turns the second setting off, restarts on the same record stores and checks that settingFlags
 * keeps it off while the first stays on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void soundAndVibrationAreKeptAcrossARestart() throws Exception
    {
        Phone.start("BYPASS_INTRO: true");
        Phone.toMenu();
        Phone.choose(143, 4);
        Phone.press(Phone.gameKey(javax.microedition.lcdui.Canvas.DOWN));
        // Left soft toggles the highlighted entry and stays in state 4.
        Phone.press(Phone.LEFT_SOFT, 4);
        assertFalse(GameMidlet.settingFlags[1]);
        Phone.press(Phone.RIGHT_SOFT, 1);
        GameMidlet.instance.destroyApp(true);
        Phone.start("BYPASS_INTRO: true");
        Phone.waitFor(101);
        assertFalse(GameMidlet.settingFlags[1]);
        assertTrue(GameMidlet.settingFlags[0]);
    }
}
