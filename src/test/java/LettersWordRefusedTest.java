import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

/** A word the lists do not hold, left on the board until the hardest level's 30 s run out. */
public class LettersWordRefusedTest {
    @Test
    public void wordNotInListsScoresNothing() throws Exception {
        Phone.toMenu();
        Phone.quickMatch(1, 2);
        LettersRoundTest.pickLetters();
        long boardShown = System.currentTimeMillis();
        String word = new StringBuffer((String) Phone.get("seedWord")).reverse().toString();
        LettersRoundTest.spell(word);
        // '#' gives the last letter back; the cursor stays on its tile, so FIRE takes it again.
        Phone.press("#");
        assertEquals(word.substring(0, 8), Phone.get("typedWord"));
        Phone.press(Phone.FIRE);
        assertEquals(word, Phone.get("typedWord"));

        // No LSK: the time bar ends the entry on its own.
        Phone.waitFor("the time-out", () -> GameCanvas.screenId != 63);
        long shown = System.currentTimeMillis() - boardShown;
        assertTrue("30 s board, ended after " + shown + " ms", shown > 29000 && shown < 32000);
        Phone.skipTo(64);
        for (String entry : (String[]) Phone.get("longWords")) {
            assertFalse(word + " is not in the list", entry.matches(word + "[0-9]+"));
        }
        List<String> texts = LettersRoundTest.scoring();

        String verdict = LettersRoundTest.verdict(texts);
        assertTrue(verdict, verdict.startsWith(((String[]) Phone.get("messages"))[125]));
        assertEquals(0, ((int[]) Phone.get("roundScores"))[0]);
        assertEquals("the tally", 67, GameCanvas.screenId);
        assertEquals(0, ((int[]) Phone.get("totalScores"))[0]);
    }
}
