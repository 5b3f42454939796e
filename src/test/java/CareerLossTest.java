/*
 * Resumes a saved career at its fourth rung, loses that match through the debug menu, and checks
 * that the saved record keeps the rung, the opponent and the single score row.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CareerLossTest {
    @Test
    public void lossKeepsTheOpponentAndAddsNoPoints() throws Exception {
        Phone.toMenu();
        Phone.press("*1973#");
        byte[] r = CareerTest.career("ADG", 3);
        CareerTest.row(r, 0, "ADG", 200, 0);
        r[143] = 0;
        // career() saves block 1; 2 here means block 2 is done, so play resumes on block 3.
        r[9] = 2;
        r[10] = 4;
        CareerTest.continueSaved(r);
        // Rung 3 picks the fourth ladder entry of 4 6 1 2, which is opponent 2.
        assertEquals("fourth rung: opponent 2", 2, Phone.getInt("opponentIndex"));
        assertEquals("saved after block 2: block 3", 3, Phone.getInt("level"));
        CareerTest.endMatch(1);
        Phone.skipTo(49);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(6);
        assertEquals("same opponent again", 2, Phone.getInt("opponentIndex"));
        byte[] saved = CareerTest.record();
        assertEquals("rung", 3, saved[20]);
        assertEquals("ADG   ", new String(saved, 32, 6, "ISO-8859-1"));
        assertEquals("points", 200, CareerTest.u16(saved, 38));
        assertEquals("no second row", -1, saved[42]);
    }
}
