/*
 * Opens the exit row from the main menu twice. The first time, RSK on confirmation screen 16
 * returns to the menu with appRunning still set. The second time, LSK destroys the MIDlet, clears
 * appRunning, and nulls the static instance and canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;

public class ExitTest {
    @Test
    public void exitRowConfirmsThenDestroysTheMidlet() throws Exception {
        Phone.toMenu();
        MIDlet midlet = GloftCYL.instance;
        Phone.press(Phone.UP);
        // UP from row 0 moves the cursor to the menu row whose id is 8, the exit entry.
        assertEquals(8, ((int[]) Phone.get("mainMenuIds"))[Phone.getInt("menuCursor")]);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(16);
        Phone.press(Phone.RSK);
        Phone.waitScreen(9);
        assertTrue(GameCanvas.appRunning);

        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(16);
        Phone.press(Phone.LSK);
        Phone.waitFor("the MIDlet destroyed", () -> GloftCYL.instance == null);
        assertFalse(GameCanvas.appRunning);
        // MIDlet keeps its destroyed flag private, so it is read by reflection on the instance
        // captured before shutdown.
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(midlet));
        assertNull(GloftCYL.gameCanvas);
    }
}
