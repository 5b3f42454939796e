/*
 * Stand-in for the maker's "more games" promotion module, an ad service that is not part of this
 * project and is not rebuilt here. It keeps only the members the game calls: the menu row is
 * offered, the module has no view of its own to show, and update reports it finished at once, so
 * the game's screen 13 hands back to the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppConfig {
    /** True when the "more games" row is offered in the main menu. */
    public static boolean extendedMenu = true;
    /** The module's own view while it shows one; this stand-in never has one. */
    public static Object activeView = null;
    static MIDlet midlet;

    public static void init(MIDlet owner) {
        midlet = owner;
    }

    /** Takes one key action; returns true when the module is finished and the game goes on. */
    public static boolean update(int action) {
        return true;
    }

    public static void paint(Graphics g) {
    }
}
