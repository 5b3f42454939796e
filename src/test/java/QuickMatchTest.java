import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickMatchTest {
    /** Main menu → numbers → character grid → opponent → hard → first numbers board. */
    @Test
    public void quickMatchReachesBoardWithChosenTimeLimitAndAnotherOpponent() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.waitScreen(10);
        Phone.choose(0);
        Phone.waitScreen(48);
        // cell 7 is locked: the cursor passes over it both ways
        Phone.press(Phone.LEFT);
        assertEquals(6, Phone.getInt("menuCursor"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.getInt("menuCursor"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(49);
        // character 0 against an opponent drawn anew (the index starts at 0)
        assertEquals(0, Phone.getInt("playerCharacter"));
        assertNotEquals(0, Phone.getInt("opponentIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(20);
        Phone.choose(2);
        Phone.skipTo(55);
        Phone.waitFor("the board's clock", () -> GameCanvas.startTime > GameCanvas.sceneStartTime);

        // hard numbers: 45 s, not 60 or 75 (the board's clock is moved instead of waited for)
        GameCanvas.startTime = System.currentTimeMillis() - 44000;
        frames();
        assertFalse((Boolean) Phone.get("roundOver"));
        GameCanvas.startTime = System.currentTimeMillis() - 46000;
        frames();
        assertTrue((Boolean) Phone.get("roundOver"));
    }

    /** Waits until the board has been painted at least once more (the counter moves twice a frame there). */
    static void frames() throws Exception {
        int from = GameCanvas.frameCounter;
        Phone.waitFor("board frames", () -> GameCanvas.frameCounter >= from + 4);
    }
}
