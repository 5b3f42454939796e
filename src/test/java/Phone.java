import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless host and presses keys on its canvas. */
public class Phone {
    public static GameCanvas canvas;

    public static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftCYL"});
        waitFor("the canvas", () -> GloftCYL.gameCanvas != null && GloftCYL.gameCanvas.isShown());
        canvas = GloftCYL.gameCanvas;
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screenId + ")");
            }
            Thread.sleep(20);
        }
    }
}
