import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsToTheMainMenu() throws Exception
    {
        Phone.start("BYPASS_INTRO: true");
        Phone.toMenu();
        assertTrue(GameMidlet.settingFlags[0]);
    }
}
