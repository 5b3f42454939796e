/*
 * Calls two private static loaders of GameCanvas by reflection. It reads the seed table once, then
 * for each seed from 1 to 250 loads page seed+1 and looks for the seed word with 1 appended.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;

/** The word list the game loads on screen 65 for a seed word holds that seed word. */
public class LettersDictionaryTest {
    @Test
    public void everySeedPageHoldsItsSeed() throws Exception {
        String[] seeds = (String[]) call("readStringTable", String.class, "/Questions_Medium04.str");
        for (int seed = 1; seed <= 250; seed++) {
            String[] page = (String[]) call("loadDictionaryPage", int.class, seed + 1);
            assertTrue("seed " + seed + " " + seeds[seed], Arrays.asList(page).contains(seeds[seed] + "1"));
        }
    }

    /**
     * The null receiver works only because the invoked method is static.
     */
    static Object call(String name, Class<?> type, Object arg) throws Exception {
        Method method = GameCanvas.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(null, arg);
    }
}
