/*
 * Starts a quick match, opens screen 32 with the right soft key, takes its fourth row, confirms
 * with the left soft key, then checks the app keeps running on screen 9.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitToMenuTest {
    @Test
    public void pauseMenuQuitConfirmsAndReturnsToMainMenu() throws Exception {
        Phone.toMenu();
        Phone.quickMatch(0, 0);
        Phone.press(Phone.RSK);
        Phone.waitScreen(32);
        Phone.choose(3);
        Phone.waitScreen(16);
        Phone.press(Phone.LSK);
        Phone.waitScreen(9);
        assertTrue(GameCanvas.appRunning);
    }
}
