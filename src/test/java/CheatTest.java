/*
 * Checks the cheat path. With CHEATS_ENABLED, the settings unlock every stage and item. An entry
 * run (playMode 3) then moves on to its next round after a clear, but ends in state 63 when a
 * later round fails.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CheatTest {

    @Test
    public void unlockEverythingOpensAllAndARunEndsAtItsFirstFailure() throws Exception
    {
        Phone.start("BYPASS_INTRO: true", "CHEATS_ENABLED: true");
        Phone.toMenu();
        Phone.choose(143, 4);
        assertEquals(4, GameMidlet.settingFlags.length);
        Phone.choose(8, 4);
        Phone.press(Phone.RIGHT_SOFT, 1);
        assertEquals(0, GameCanvas.levelMenuStates[1]);
        assertEquals(GameCanvas.allItemsMask, GameLogic.unlockedItems);
        // the second item of the first group has two rounds
        Phone.choose(140, 52);
        Phone.choose(157, 53);
        Phone.choose(23, 56);
        // Fire starts the entry's first round; a clear makes endRound call startSlot for the next
        // slot, so currentSlot becomes 1.
        Phone.press(Phone.gameKey(Canvas.FIRE), 24);
        Phone.mark(true);
        Phone.waitFor(24);
        assertEquals(1, GameCanvas.currentSlot);
        // The run's lives carry over, and three misses bring them below one. A failure after the
        // first round ends the run in state 63, where the right key does nothing.
        Phone.mark(false);
        Phone.mark(false);
        Phone.mark(false);
        Phone.waitFor(63);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(63, Phone.state());
        Phone.press(Phone.LEFT_SOFT, 1);
    }
}
