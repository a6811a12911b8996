/*
 * Pauses the MIDlet during loading and during play, checking that loading holds at state -4 and
 * that timeSpent stays still until left soft leaves pause state 25.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseHoldsTheLoadingAndThePlay() throws Exception
    {
        Phone.start();
        GameMidlet midlet = GameMidlet.instance;
        midlet.pauseApp();
        Thread.sleep(2600);
        assertEquals(-4, Phone.state());
        midlet.startApp();
        Phone.toMenu();
        Phone.playFirstRound();
        midlet.pauseApp();
        Phone.waitFor(25);
        int spent = GameCanvas.timeSpent;
        midlet.startApp();
        Thread.sleep(300);
        assertEquals(spent, GameCanvas.timeSpent);
        Phone.press(Phone.LEFT_SOFT, 24);
        Thread.sleep(300);
        assertTrue(GameCanvas.timeSpent > spent);
    }
}
