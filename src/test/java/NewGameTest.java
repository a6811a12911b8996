/*
 * Plays the first stage of a new game by placing marks on or beside each round's sprite, then
 * follows the notices after each cleared round (states 71 to 73) back to play in state 24. It also
 * checks that a round failed by three off-target marks costs an extra life and is replayed in the
 * same slot.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void aStagePlayedThroughOpensTheNextWithItsNotices() throws Exception
    {
        Phone.start("BYPASS_INTRO: true");
        Phone.toMenu();
        Phone.playFirstRound();
        Phone.mark(true);
        Phone.waitFor(60);
        assertTrue(GameCanvas.isCleared);
        // the first item and its group open
        Phone.press(Phone.LEFT_SOFT, 72);
        Phone.press(Phone.LEFT_SOFT, 73);
        Phone.press(Phone.LEFT_SOFT, 24);
        assertEquals(1, GameCanvas.currentSlot);
        // a failed round is played again while extra lives last
        Phone.mark(false);
        Phone.mark(false);
        Phone.mark(false);
        Phone.waitFor(60);
        assertFalse(GameCanvas.isCleared);
        assertEquals(1, GameLogic.extraLives);
        Phone.press(Phone.LEFT_SOFT, 24);
        assertEquals(1, GameCanvas.currentSlot);
        Phone.mark(true);
        Phone.waitFor(60);
        Phone.press(Phone.LEFT_SOFT, 72);
        Phone.press(Phone.LEFT_SOFT, 24);
        Phone.mark(true);
        Phone.waitFor(60);
        // the stage, the item and its group open
        Phone.press(Phone.LEFT_SOFT, 71);
        Phone.press(Phone.LEFT_SOFT, 72);
        Phone.press(Phone.LEFT_SOFT, 73);
        Phone.press(Phone.LEFT_SOFT, 24);
        // The next stage has opened, and levelMenuStates[1] reads 0.
        assertEquals(1, GameCanvas.currentStage);
        assertEquals(0, GameCanvas.levelMenuStates[1]);
    }
}
