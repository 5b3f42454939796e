/*
 * Stand-in for the promotion module's launcher (see AppConfig): it hands the address to the
 * host through the MIDlet's platformRequest, as a phone would open it.
 */
import javax.microedition.io.ConnectionNotFoundException;

public class Launcher {
    public static void open(String address) {
        try {
            AppConfig.midlet.platformRequest(address);
        } catch (ConnectionNotFoundException e) {
        }
    }
}
