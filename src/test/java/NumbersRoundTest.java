import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumbersRoundTest {
    @Test
    public void equationOfDealtNumbersScoresAgainstTheTarget() throws Exception {
        Phone.toMenu();
        Phone.quickMatch(0, 0);
        int[] dealt = ((int[]) Phone.get("tileValues")).clone();
        int target = Phone.getInt("targetNumber");
        int opponent = Phone.getInt("opponentAnswer");
        // the product of two dealt numbers nearest the target, short of it (a hit ends the round by itself)
        int a = 0, b = 1;
        for (int i = 0; i < 6; i++) {
            for (int j = i + 1; j < 6; j++) {
                int p = dealt[i] * dealt[j];
                if (p != target && p <= 9999 && Math.abs(p - target) < Math.abs(dealt[a] * dealt[b] - target)) {
                    a = i;
                    b = j;
                }
            }
        }
        int product = dealt[a] * dealt[b];
        pick(0, a);
        pick(2, b);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP); // '/'
        Phone.press(Phone.DOWN); // '*'
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.getInt("equationCount"));
        assertEquals(product, ((int[]) Phone.get("tileValues"))[6]);

        Phone.press(Phone.LSK); // finished?
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(56);
        // 56's first step reveals the opponent's answer and scores the round
        Phone.waitFor("the round's scores", () -> GameCanvas.roundScores[0] + GameCanvas.roundScores[1] > 0);
        // the player's value: the positive board value nearest the target
        int player = 0;
        for (int i = 0; i < 7; i++) {
            int v = i < 6 ? dealt[i] : product;
            if (Math.abs(v - target) < Math.abs(player - target)) {
                player = v;
            }
        }
        int[] points = opponent == target ? new int[] {0, 9}
                : Math.abs(player - target) < Math.abs(opponent - target) ? new int[] {6, 0} : new int[] {0, 6};
        assertArrayEquals(new int[] {player, opponent}, (int[]) Phone.get("closestValues"));
        assertArrayEquals(points, (int[]) Phone.get("roundScores"));
        while (GameCanvas.screenId >= 56 && GameCanvas.screenId <= 58) {
            Phone.press('5'); // 56-58 take '5'; 58 not FIRE
        }
        Phone.waitScreen(38); // 59 counts the totals up by itself; a key on 38 would start the next round
        assertArrayEquals(points, (int[]) Phone.get("totalScores"));
    }

    /** Moves to the operand slot and steps its card with DOWN until it holds the card. */
    static void pick(int slot, int card) throws Exception {
        while (Phone.getInt("slotCursor") != slot) {
            Phone.press(Phone.getInt("slotCursor") < slot ? Phone.RIGHT : Phone.LEFT);
        }
        for (int i = 0; i < 11 && ((int[]) Phone.get("selectedSlots"))[slot] != card; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(card, ((int[]) Phone.get("selectedSlots"))[slot]);
    }
}
