/*
 * Clearing the first round opens an item through unlockItem, and that entry is then played. Its
 * flag 1 sets lives to 1, so one miss fails it in state 62 without a record. A clear records its
 * score under stageRecords[stageCount].
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ItemTest {

    @Test
    public void anOpenedItemShowsItsFlagsAndIsPlayed() throws Exception
    {
        Phone.start("BYPASS_INTRO: true");
        Phone.toMenu();
        Phone.playFirstRound();
        Phone.mark(true);
        Phone.waitFor(60);
        Phone.press(Phone.RIGHT_SOFT, 1);
        Phone.choose(140, 52);
        assertEquals(1, GameMidlet.gameCanvas.itemStates[1]);
        Phone.choose(157, 53);
        Phone.choose(22, 56);
        Phone.press(Phone.LEFT_SOFT, 24);
        // the flag "One life only"
        assertEquals(1, GameLogic.lives);
        Phone.mark(false);
        Phone.waitFor(62);
        assertFalse(GameCanvas.isCleared);
        Phone.press(Phone.LEFT_SOFT, 24);
        Phone.mark(true);
        Phone.waitFor(62);
        assertTrue(GameLogic.stageRecords[GameCanvas.stageCount][0] > 0);
        Phone.press(Phone.LEFT_SOFT, 1);
    }
}
