/*
 * Loads a career on the last rung with the player second in the score table, then wins the final
 * match. It checks the high-score table on screen 23 and leaves through screen 15 to the main
 * menu. It then checks the reset career record and that the career menu drops its continue row.
 * Reopening the table shows it still holds two rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipTest {
    @Test
    public void beatingTheLastOpponentShowsScoresAndCreditsAndResetsTheCareer() throws Exception {
        Phone.toMenu();
        Phone.press("*1973#");
        byte[] r = CareerTest.career("ADG", 6);
        r[21 + 7] = 1;
        r[21 + 8] = 1;
        // Byte 30 is the coin count's low byte (OptionsTest's 44 and 1 make 300), so this gives
        // the 100 coins that the 602 bonus is added to.
        r[30] = 100;
        CareerTest.row(r, 0, "BOB", 700, 0);
        // The player's row starts at 690 points, so the win's 40 points lift it to 730, above
        // BOB's 700, and it moves to the top row.
        CareerTest.row(r, 1, "ADG", 690, 100);
        r[143] = 1;
        CareerTest.continueSaved(r);
        assertEquals("last rung: opponent 7", 7, Phone.getInt("opponentIndex"));
        CareerTest.endMatch(0);
        Phone.waitScreen(33);
        Phone.waitScreen(23);
        Phone.waitFor("the table", () -> Phone.get("highScoreNames") != null);
        String[] names = (String[]) Phone.get("highScoreNames");
        int[] points = (int[]) Phone.get("highScorePoints");
        assertEquals("ADG   730 BOB   700", names[0] + points[0] + " " + names[1] + points[1]);
        assertEquals("bonus 602 + 100", 702, ((int[]) Phone.get("highScoreCoins"))[0]);
        // 23 paints once; a key from this thread during that paint would lose its repaint request.
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(15);
        Phone.press(Phone.RSK);
        Phone.press(Phone.RSK);
        Phone.waitScreen(9);
        byte[] saved = CareerTest.record();
        assertEquals("name cleared", "######", new String(saved, 0, 6, "ISO-8859-1"));
        assertEquals("rung", 0, saved[20]);
        assertTrue("cells 3 and 7 stay unlocked", saved[21 + 7] == 1 && saved[21 + 8] == 1);
        Phone.choose(1);
        Phone.waitScreen(11);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("continue hidden: new, difficulty, scores", 3, Phone.getInt("menuCursor"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(23);
        Phone.waitFor("the table", () -> ((String[]) Phone.get("highScoreNames"))[0] != null);
        // Only the two rows present before the reset remain, so the first name is set and the
        // third row stays null.
        assertNull("third row ----", ((String[]) Phone.get("highScoreNames"))[2]);
    }
}
