import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** A quick-match letters round from the main menu: pick, spell the seed word, submit, score. */
public class LettersRoundTest {
    @Test
    public void seedWordIsValidAndScoresEighteen() throws Exception {
        Phone.toMenu();
        Phone.quickMatch(1, 0);
        pickLetters();
        String seed = (String) Phone.get("seedWord");
        char[] dealt = ((String) Phone.get("boardLetters")).toCharArray();
        char[] sorted = seed.toCharArray();
        Arrays.sort(dealt);
        Arrays.sort(sorted);
        assertEquals("the nine tiles are the seed word's letters", new String(sorted), new String(dealt));

        spell(seed);
        Phone.press(Phone.LSK);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        List<String> texts = scoring();

        assertEquals(seed, Phone.get("typedWord"));
        assertTrue("the opponent chose a word", ((String) Phone.get("opponentWord")).length() > 0);
        assertEquals("the quick match's first opponent turn plays level 1", 1, GameCanvas.opponentLevel);
        assertTrue(verdict(texts), verdict(texts).startsWith(((String[]) Phone.get("messages"))[124]));
        int[] round = (int[]) Phone.get("roundScores");
        assertEquals("nine letters score 18", 18, round[0]);
        assertEquals("the tally", 67, GameCanvas.screenId);
        int[] totals = (int[]) Phone.get("totalScores");
        assertEquals(18, totals[0]);
        assertEquals(round[1], totals[1]);
    }

    /** On 62, presses ← and → in turn whenever it is the player's pick, until the board opens. */
    static void pickLetters() throws Exception {
        int[] types = (int[]) Phone.get("tileTypes");
        for (int pick = 0; GameCanvas.screenId == 62; pick++) {
            // Keys are only taken between the flips, on the player's own slot.
            Phone.waitFor("the player's turn", () -> GameCanvas.screenId != 62 || Phone.getInt("tilesPlaced") < 9
                    && (Boolean) Phone.get("canAddSlot") && !(Boolean) Phone.get("slotAnimating")
                    && types[Phone.getInt("tilesPlaced")] == 2);
            if (GameCanvas.screenId == 62) {
                int slot = Phone.getInt("tilesPlaced");
                Phone.press(pick % 2 == 0 ? Phone.LEFT : Phone.RIGHT);
                assertEquals("slot " + slot, pick % 2, types[slot]);
            }
        }
        Phone.waitScreen(63);
        // The board's first frame clears the typed word, so keys go in after it.
        Phone.waitFor("the word board", () -> !(Boolean) Phone.get("stepPending"));
    }

    /** Moves the cursor with ← or →, the shorter way, to each letter of the word; FIRE takes it. */
    static void spell(String word) throws Exception {
        String letters = (String) Phone.get("boardLetters");
        boolean[] free = (boolean[]) Phone.get("tileAvailable");
        for (int i = 0; i < word.length(); i++) {
            int right = moves(letters, free, word.charAt(i), 1);
            int left = moves(letters, free, word.charAt(i), 8);
            assertTrue("letter " + word.charAt(i) + " on a free tile", right < 9);
            for (int k = Math.min(right, left); k > 0; k--) {
                Phone.press(right <= left ? Phone.RIGHT : Phone.LEFT);
            }
            Phone.press(Phone.FIRE);
        }
        assertEquals(word, Phone.get("typedWord"));
    }

    /** Steps of +1 or -1 (8) over the free tiles from the cursor to a free tile holding the letter. */
    static int moves(String letters, boolean[] free, char letter, int step) throws Exception {
        int at = Phone.getInt("tileCursor");
        int moves = 0;
        while (moves < 9 && (!free[at] || letters.charAt(at) != letter)) {
            do {
                at = (at + step) % 9;
            } while (!free[at]);
            moves++;
        }
        return moves;
    }

    /** The first verdict shown on 66 (msg[124] valid, msg[125] not), which judges the longer word. */
    static String verdict(List<String> texts) throws Exception {
        String[] messages = (String[]) Phone.get("messages");
        for (String text : texts) {
            if (text.startsWith(messages[124]) || text.startsWith(messages[125])) {
                return text;
            }
        }
        return "no verdict in " + texts;
    }

    /** Waits through the word lists (65) and the opponent (64); returns the texts shown on 66. */
    static List<String> scoring() throws Exception {
        Phone.skipTo(66);
        List<String> texts = new ArrayList<>();
        while (GameCanvas.screenId == 66) {
            texts.add((String) Phone.get("narrationText"));
            Phone.press(Phone.FIRE);
        }
        return texts;
    }
}
