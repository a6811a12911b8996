import static org.junit.Assert.*;

import org.junit.Test;

public class GameRulesTest {

    @Test
    public void roundsAreScoredClearedOrFailedOnLivesAndTimeUntilTheGameIsOver() throws Exception
    {
        Phone.start("BYPASS_INTRO: true");
        Phone.toMenu();
        Phone.playFirstRound();
        // a miss costs a life; the mark on the sprite scores the lives kept and the time left
        Phone.mark(false);
        assertEquals(2, GameLogic.lives);
        Phone.mark(true);
        Phone.waitFor(60);
        int secondsLeft = (180000 - GameCanvas.timeSpent) / 1000;
        assertEquals(secondsLeft, GameCanvas.bonusValue);
        // The round kept 2 lives, worth 100 each.
        assertEquals(200 + secondsLeft, GameCanvas.scoreValue);
        // Rank 1 needs 250 to 399 points.
        assertEquals(1, GameCanvas.rankIndex);
        Phone.press(Phone.LEFT_SOFT, 72);
        Phone.press(Phone.LEFT_SOFT, 73);
        Phone.press(Phone.LEFT_SOFT, 24);
        // the lives the round kept go on, and run out after two more misses
        Phone.mark(false);
        Phone.mark(false);
        // Round 2 starts with the 2 lives left, so two misses fail it.
        Phone.waitFor(60);
        assertFalse(GameCanvas.isCleared);
        assertEquals(2, GameCanvas.rankIndex);
        // The failure uses one of the 2 extra lives.
        assertEquals(1, GameLogic.extraLives);
        Phone.press(Phone.LEFT_SOFT, 24);
        // The run had dropped to 0 lives, so the next round refills to 3.
        assertEquals(3, GameLogic.lives);
        // 3:00 spent fails the round
        GameCanvas.timeSpent = 179900;
        Phone.waitFor(60);
        assertEquals(3, GameCanvas.rankIndex);
        assertEquals(0, GameLogic.extraLives);
        Phone.press(Phone.LEFT_SOFT, 24);
        GameCanvas.timeSpent = 179900;
        Phone.waitFor(60);
        // no extra life is left: the game is over, and the right key does nothing
        assertEquals(-1, GameLogic.extraLives);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(60, Phone.state());
        Phone.press(Phone.LEFT_SOFT, 1);
        assertTrue(GameLogic.overallRecords[0] > 0);
    }
}
