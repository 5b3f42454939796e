import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One boot; the broken sequence runs first, while the cheat is still off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMenu();
    }

    @Test
    public void a_brokenSequenceLeavesCheatOff() throws Exception {
        // '3' where '7' is due restarts the sequence, so the rest "7 3 #" completes nothing
        Phone.press("*193" + "73#");
        assertFalse((Boolean) Phone.get("cheatsEnabled"));
        assertEquals(9, GameCanvas.screenId);
    }

    @Test
    public void b_cheatOpensDebugMenuOnNumbersBoardAndRow2GivesRound9to6() throws Exception {
        Phone.press("*1973#");
        Phone.quickMatch(0, 0);
        Phone.press('*');
        Phone.waitScreen(79);
        Phone.choose(2);
        Phone.waitScreen(59);
        assertArrayEquals(new int[] {9, 6}, GameCanvas.roundScores);
        assertArrayEquals(new int[] {9, 6}, GameCanvas.totalScores);
    }
}
