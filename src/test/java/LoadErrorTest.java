/*
 * Moves levels.dat out of target/classes so loading fails and the MIDlet reaches the error screen
 * (state 35) with string 266. The finally block puts the file back even if the start throws.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class LoadErrorTest {

    @Test
    public void aMissingFileEndsInTheErrorScreenAndRightExits() throws Exception
    {
        File levels = new File("target/classes/levels.dat");
        File moved = new File("target/classes/levels.dat.moved");
        assertTrue(levels.renameTo(moved));
        try {
            Phone.start("BYPASS_INTRO: true");
            Phone.waitFor(35);
        } finally {
            moved.renameTo(levels);
        }
        assertEquals(GameCanvas.getString(266), GameMidlet.instance.commandArg);
        // The left key leaves the error screen in place; only the right key closes the MIDlet.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(35, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(GameMidlet.instance);
    }
}
