/*
 * Boots to the main menu and checks that one DOWN press moves the menu cursor from row 0 to row 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootReachesMainMenuAndCursorMoves() throws Exception {
        Phone.toMenu();
        assertEquals(0, Phone.getInt("menuCursor"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.getInt("menuCursor"));
    }
}
