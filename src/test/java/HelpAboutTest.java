import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help (main menu row 2: rules 21, glossary 22) and about (row 5, screen 15). */
public class HelpAboutTest {
    /** One key on 21/22, which paint a single frame per key (Phone.press waits for two). */
    static void tap(int keyCode) throws Exception {
        int frame = GameCanvas.frameCounter;
        Phone.key(keyCode);
        Phone.waitFor("a frame", () -> GameCanvas.frameCounter > frame && !GameCanvas.keysLocked);
    }

    /** Scrolls down until the page stops; returns the offset it stopped at. */
    static int scrollToEnd() throws Exception {
        int before;
        do {
            before = GameCanvas.scrollOffset;
            tap(Phone.DOWN);
        } while (GameCanvas.scrollOffset != before && before < 60);
        return before;
    }

    @Test
    public void pagesShowTheirLinesAndStopScrollingAtTheEnds() throws Exception {
        Phone.toMenu();

        Phone.choose(2);
        Phone.waitScreen(12);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(21);
        tap(Phone.UP);
        assertEquals(0, GameCanvas.scrollOffset);
        int last = scrollToEnd();
        assertTrue(last > 0);
        assertEquals(GameCanvas.wrapBuffer[0] - GameCanvas.linesPerPage, last); // last line at the bottom
        tap(Phone.LSK);
        assertEquals(1, GameCanvas.helpGroup);
        assertEquals(0, GameCanvas.scrollOffset);
        Phone.press(Phone.RSK);
        Phone.waitScreen(12);

        Phone.choose(1);
        Phone.waitScreen(22);
        last = scrollToEnd();
        assertTrue(last > 0);
        assertEquals(GameCanvas.meaningWrap[0] - GameCanvas.linesPerPage, last);
        Phone.press(Phone.RSK);
        Phone.waitScreen(12);
        Phone.press(Phone.RSK);
        Phone.waitScreen(9);

        Phone.choose(5);
        Phone.waitFor("the about text", () -> GameCanvas.screenId == 15 && GameCanvas.sceneStep == 1);
        assertEquals("VERSIÓN ", GameCanvas.aboutLines[8]);
        assertEquals("1.0.0", GloftCYL.instance.getAppProperty("MIDlet-Version")); // drawn after line 8
        Phone.press(Phone.LSK);
        assertEquals(1, GameCanvas.aboutPageIndex);
        assertEquals("CONTROLES~", GameCanvas.aboutLines[10]); // page 2 starts at entry 11
        Phone.press(Phone.RSK);
        Phone.waitScreen(9);
    }
}
