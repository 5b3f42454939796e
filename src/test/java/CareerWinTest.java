/*
 * Loads a saved career on rung 1 after entering the cheat sequence, then wins the match against
 * opponent 6. It then checks the rewritten PLAYER_STATUS record: the rung, two unlock flags, the
 * coins, the score rows and the player's row index.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CareerWinTest {
    @Test
    public void winMovesUpTheLadderUnlocksAndRecordsTheScore() throws Exception {
        Phone.toMenu();
        Phone.press("*1973#");
        byte[] r = CareerTest.career("ADG", 1);
        CareerTest.row(r, 0, "BOB", 100, 0);
        CareerTest.row(r, 1, "EVA", 10, 0);
        CareerTest.continueSaved(r);
        assertEquals("second rung: opponent 6", 6, Phone.getInt("opponentIndex"));
        CareerTest.endMatch(0);
        // skipTo presses FIRE only on screens numbered 50 and up, so it walks through the scenes
        // after the match and stops once screen 49 shows.
        Phone.skipTo(49);
        Phone.waitFor("the next opponent", () -> Phone.getInt("opponentIndex") == 1);
        byte[] saved = CareerTest.record();
        assertEquals("rung", 2, saved[20]);
        assertEquals("flag 5 (next opponent of the other group)", 1, saved[21 + 5]);
        assertEquals("flag 7 (cell 3 unlocked)", 1, saved[21 + 7]);
        assertEquals("coins", 602, CareerTest.u16(saved, 30));
        assertEquals("BOB   ", new String(saved, 32, 6, "ISO-8859-1"));
        assertEquals("ADG   ", new String(saved, 42, 6, "ISO-8859-1"));
        assertEquals("points: the opponent's 0 + 40", 40, CareerTest.u16(saved, 48));
        assertEquals(602, CareerTest.u16(saved, 50));
        assertEquals("EVA   ", new String(saved, 52, 6, "ISO-8859-1"));
        assertEquals("the player's row", 1, saved[143]);
    }
}
