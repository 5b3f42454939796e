import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class BootTest {
    @Test
    public void canvasBecomesCurrentAndPaints() throws Exception {
        Phone.start();
        Phone.waitFor("a paint", () -> GameCanvas.graphics != null);
        assertNotNull(Phone.canvas);
    }
}
