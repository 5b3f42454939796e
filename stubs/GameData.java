/*
 * Stand-in for the promotion module's content flag (see AppConfig): the module always reports new
 * content, so the menu's NEW badge shows until the game marks it seen.
 */
public class GameData {
    public static boolean hasNewContent = true;
}
