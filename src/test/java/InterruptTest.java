/*
 * Hides the canvas during a numbers board and checks that the game switches to pause screen 32 and
 * stays there after showNotify. Resuming with RSK must continue the board clock from where it
 * stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterruptTest {
    @Test
    public void hideAndShowNotifyPauseTheBoardAndKeepItsTime() throws Exception {
        Phone.toMenu();
        Phone.quickMatch(0, 0);
        Thread.sleep(300);
        Phone.canvas.hideNotify();
        assertEquals(32, GameCanvas.screenId);
        long hidden = GameCanvas.elapsedTime;
        Thread.sleep(2500);
        int frame = GameCanvas.frameCounter;
        Phone.canvas.showNotify();
        Phone.waitFor("the pause menu redrawn", () -> GameCanvas.frameCounter > frame);
        assertEquals(32, GameCanvas.screenId);
        Phone.press(Phone.RSK);
        Phone.waitScreen(55);
        Phone.waitFor("a board frame", () -> GameCanvas.elapsedTime > hidden);
        // The 2.5 s spent hidden must not count, so after resuming the clock has moved on by less
        // than one second.
        assertTrue("elapsed " + GameCanvas.elapsedTime + " after " + hidden, GameCanvas.elapsedTime < hidden + 1000);
    }
}
