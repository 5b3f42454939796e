import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless host and presses keys on its canvas. */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    public static GameCanvas canvas;
    /** The host's record store: "memory", or "file" under user.home/.microemulator/. */
    public static String rms = "memory";
    static long lastPress;

    public static void start() throws Exception {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
            "--propertiesjad", "GloftCYL.jad", "GloftCYL"});
        canvas = GloftCYL.gameCanvas;
        waitFor("the canvas", () -> canvas.isShown());
    }

    /** Starts the MIDlet and answers the boot screens until the main menu shows. */
    public static void toMenu() throws Exception {
        start();
        waitScreen(4);
        press(RSK);
        waitScreen(7);
        while (GameCanvas.screenId == 7) {
            press(FIRE);
        }
        waitScreen(9);
    }

    /**
     * From the main menu: quick match, game type row (0 numbers, 1 letters), the first free
     * character, difficulty row (0, 1, 2), then FIRE through the opening scenes to the round's
     * first board (55 numbers, 62 letters).
     */
    public static void quickMatch(int typeRow, int difficultyRow) throws Exception {
        press(FIRE);
        waitScreen(10);
        choose(typeRow);
        waitScreen(48);
        press(FIRE);
        waitScreen(49);
        press(FIRE);
        waitScreen(20);
        choose(difficultyRow);
        skipTo(typeRow == 0 ? 55 : 62);
    }

    /** Moves a menu cursor down to the row and selects it. */
    public static void choose(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Presses FIRE through text and intro scenes until the screen shows. */
    public static void skipTo(int id) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (GameCanvas.screenId != id) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("did not reach screen " + id + " (screen " + GameCanvas.screenId + ")");
            }
            int at = GameCanvas.screenId;
            if (at >= 50 && at != 55 && at != 62 && at != 63 && at != 65) {
                press(FIRE);
            } else {
                Thread.sleep(50);
            }
        }
    }

    /** One press as the platform delivers it, then the frames that take it in. */
    public static void press(int keyCode) throws Exception {
        long gap = 350 - (System.currentTimeMillis() - lastPress);
        if (gap > 0) {
            Thread.sleep(gap);
        }
        int frame = GameCanvas.frameCounter;
        key(keyCode);
        lastPress = System.currentTimeMillis();
        long end = lastPress + 1000;
        while (GameCanvas.frameCounter < frame + 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** A press and release through the host's event queue, as the phone delivers keys between paints. */
    public static void key(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GloftCYL.instance).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    public static void press(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            press((int) c);
        }
    }

    public static void waitScreen(int id) throws Exception {
        waitFor("screen " + id, () -> GameCanvas.screenId == id);
    }

    /** A field of the game canvas, private ones too. */
    public static Object get(String name) throws Exception {
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    public static int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screenId + ")");
            }
            Thread.sleep(20);
        }
    }
}
