import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless host and presses keys on its canvas. */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    public static GameCanvas canvas;
    static long lastPress;

    public static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftCYL"});
        waitFor("the canvas", () -> GloftCYL.gameCanvas != null && GloftCYL.gameCanvas.isShown());
        canvas = GloftCYL.gameCanvas;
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

    /** One press as the platform delivers it, then the frames that take it in. */
    public static void press(int keyCode) throws Exception {
        long gap = 350 - (System.currentTimeMillis() - lastPress);
        if (gap > 0) {
            Thread.sleep(gap);
        }
        int frame = GameCanvas.frameCounter;
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        lastPress = System.currentTimeMillis();
        long end = lastPress + 1000;
        while (GameCanvas.frameCounter < frame + 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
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
