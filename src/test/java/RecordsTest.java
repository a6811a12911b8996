/*
 * Plays all six rounds to the end, then checks that no continue point is left and that a stage
 * record and a larger overall record were stored. After destroyApp and a restart on the same
 * record stores, each record heads the list the menu shows.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RecordsTest {

    @Test
    public void theLastRoundOfTheLastStageEndsTheGameAndItsRecordsSurviveARestart() throws Exception
    {
        Phone.start("BYPASS_INTRO: true");
        Phone.toMenu();
        Phone.playFirstRound();
        for(int round = 0; round < 6; round++) {
            Phone.mark(true);
            Phone.waitFor(60);
            // Left soft dismisses notices until play resumes in state 24 or the game ends in the
            // main menu.
            while(Phone.state() != 24 && Phone.state() != 1) {
                Phone.press(Phone.LEFT_SOFT);
            }
        }
        Phone.waitFor(1);
        assertEquals(-1, GameLogic.continueLevel);
        int stage = GameLogic.stageRecords[0][0];
        int overall = GameLogic.overallRecords[0];
        assertTrue(stage > 0 && overall > stage);
        GameMidlet.instance.destroyApp(true);
        Phone.start("BYPASS_INTRO: true");
        Phone.toMenu();
        Phone.choose(142, 30);
        Phone.choose(138, 80);
        Phone.press(Phone.gameKey(Canvas.FIRE), 46);
        // commandArg holds the list shown in state 46, one ranked entry per line.
        assertTrue(GameMidlet.instance.commandArg.startsWith("1. " + stage + "\n"));
        Phone.press(Phone.RIGHT_SOFT, 80);
        Phone.press(Phone.RIGHT_SOFT, 30);
        Phone.choose(141, 46);
        assertTrue(GameMidlet.instance.commandArg.startsWith("1. " + overall + "\n"));
    }
}
