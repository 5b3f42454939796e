/*
 * Moves the slot cursor on a numbers board and pauses with RSK. After 2.5 s on pause screen 32 it
 * resumes with FIRE, then checks that the board clock gained under a second and the cursor stayed
 * on slot 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseStopsTheBoardTimerAndResumeGoesOn() throws Exception {
        Phone.toMenu();
        Phone.quickMatch(0, 0);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameCanvas.slotCursor);
        Phone.press(Phone.RSK);
        Phone.waitScreen(32);
        long paused = GameCanvas.elapsedTime;
        Thread.sleep(2500);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(55);
        Phone.waitFor("a board frame", () -> GameCanvas.elapsedTime > paused);
        assertTrue("elapsed " + GameCanvas.elapsedTime + " after " + paused, GameCanvas.elapsedTime < paused + 1000);
        assertEquals(1, GameCanvas.slotCursor);
    }
}
