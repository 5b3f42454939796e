/*
 * Deals a numbers board and puts two dealt numbers that do not divide evenly on either side of
 * '/'. The equation must be refused: no equation counted, result tile 6 left at -1, both tiles
 * still free.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NumbersDivisionTest {
    @Test
    public void inexactDivisionIsNotTaken() throws Exception {
        Phone.toMenu();
        Phone.quickMatch(0, 0);
        int[] v = (int[]) Phone.get("tileValues");
        // a pair that does not divide, larger first where the deal has one (a small over a large always works)
        int a = -1, b = -1;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                // The first non-dividing pair is kept, unless a later pair has the larger value
                // first while the kept one does not. With 3 and 7, 3/7 is taken, then 7/3 replaces
                // it.
                if (i != j && v[i] % v[j] != 0 && (a < 0 || v[i] > v[j] && v[a] < v[b])) {
                    a = i;
                    b = j;
                }
            }
        }
        NumbersRoundTest.pick(0, a);
        NumbersRoundTest.pick(2, b);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP); // '/'
        assertEquals('/', ((char[]) Phone.get("operators"))[((int[]) Phone.get("selectedSlots"))[1]]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.getInt("equationCount"));
        assertEquals(-1, ((int[]) Phone.get("tileValues"))[6]);
        boolean[] free = (boolean[]) Phone.get("tileAvailable");
        assertTrue(free[a] && free[b]);
    }
}
