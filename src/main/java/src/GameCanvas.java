/*
 * Turns the latest key code into game actions, one screen at a time. updateScreen reads keyAction
 * and branches on screenId. Depending on the screen, it moves a menu cursor, toggles sound, edits
 * a typed name, reveals timed text or asks changeScene for another screen. Nearly all state lives in
 * public static fields shared with the rest of the program, so the selection, stage, text and
 * redraw flags set here are read elsewhere. While keysLocked is set, the method does nothing, and most
 * branches set keysLocked again after they act. Branches that leave the switch with break, rather than
 * return, end by setting stepPending.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs as both a Canvas and a Runnable. All state here is static except revealDone, canvasShown,
 * cheatsEnabled, cheatSequence and cheatProgress, which belong to the instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean soundOn = true;
    public static boolean needsRedraw;
    /**
     * While true, updateScreen returns at once without reading any input. Most branches that
     * change the screen or the selection set it back to true.
     */
    public static boolean keysLocked;
    /**
     * First visible line of the help text on screens 21 and 22. It never goes below 0 here and is
     * reset to 0 whenever those screens change page or are left.
     */
    public static int scrollOffset = 0;
    public static int spacing = 2;
    public static int cmdBack = 12;
    public static int rowHeight = 13;
    public static int cellSize = 6;
    public static int cmdSelect = 10;
    public static int cmdRecord = 175;
    public static int cmdHelp = 43;
    public static int buttonWidth = 44;
    public static int buttonHeight = 173;
    private static SpriteAnimation cursorSprite;
    public static boolean stepPending;
    public static boolean refreshPending;
    public static boolean showTextInstantly;
    public static boolean firstRound = true;
    /**
     * Indexed by the confirmed character slot 0..7. In multiplayer, the picked entry, upper-cased,
     * becomes playerName.
     */
    public static String[] playerNames = {"", "", "", "", "", "", "", ""};
    /**
     * Index 0 is zeroed when a character is confirmed. Index 1 is zeroed then and also on every
     * cursor move on screen 48. Index 2 is set to 1 by screen 58 and to 0 by screen 78.
     */
    public static int[] counters = {0, 0, 0};
    public static int charIndex = 0;
    /**
     * The debug screen 79 can set either entry to the other entry plus 40.
     */
    public static int[] totalScores = {0, 0};
    public static long startTime = 0L;
    public static int opponentIndex = 0;
    /**
     * Stays -1 until a character is confirmed on screen 48, which copies menuCursor into it.
     */
    public static int playerCharacter = -1;
    public static int level;
    public static int roundType;
    public static String narrationText;
    public static int phase;
    public static long phaseDuration;
    /**
     * Two slot numbers in 0..7 that screen 48 skips and refuses. The first is refused unless
     * unlockFlags[7] is set, the second unless unlockFlags[8] is set.
     */
    public static int[] lockedCharacters;
    public static int orderIndex;
    public static int coins;
    public static int roundIndex;
    public static boolean[] unlockFlags;
    /**
     * Added to scrollOffset when bounding help scrolling. The sum may not exceed the first element
     * of the help text being shown.
     */
    public static int linesPerPage;
    public static boolean redrawText;
    public static char pendingChar;
    public static String enteredText;
    public static String displayText;
    public static int keyCharIndex;
    /**
     * Decremented each time screen 24 actually removes a character from enteredText.
     */
    public static int charCount;
    /**
     * Screen 24 removes the last character of enteredText on key 19 only when this is already -1.
     * A pending character therefore costs one extra press to clear before deleting starts.
     */
    public static int lastKey;
    public static boolean inputFull;
    public static int lineIndex;
    /**
     * Set on screen 66 when its text finishes while phase is 4, 7 or 10.
     */
    public boolean revealDone = false;
    public static boolean fixedTeam;
    public static Random random;
    public static int blinkTimer;
    /**
     * Screen restored when key 19 or the first row leaves pause screen 32, and when key 19 leaves
     * debug screen 79.
     */
    public static int previousGameScene;
    public static boolean quitToMenu;
    public static boolean rewrapPending;
    /**
     * The first element is read as a number and bounds how far screen 21 can scroll.
     * meaningWrap does the same for screen 22.
     */
    public static char[] wrapBuffer;
    public static char[] meaningWrap;
    private static SpriteAnimation titleAnimation;
    private static Image newBadgeImage;
    private static SpriteAnimation menuSprite;
    private static SpriteAnimation loadingBar;
    private static SpriteAnimation characterSelectSprite;
    private static SpriteAnimation menuBackground;
    private static SpriteAnimation[] characterSprites;
    public static int aboutPageIndex;
    public static int aboutLinesPerPage;
    public boolean canvasShown = true;
    /**
     * Holds entry ids, not row numbers. On screen 9 the confirmed row indexes this array, shifted
     * one place once menuEntryHidden is set, and the id picks the action.
     */
    public static int[] mainMenuIds;
    public static final int[] modeMenuIds;
    public static final int[] gameMenuIds;
    public static final int[] timeMenuIds;
    /**
     * Only its length is used here, as the wraparound range for the cursor on pause screen 32.
     */
    public static final int[] pauseMenuIds;
    public static final int[] optionsMenuIds;
    public static final int[] helpMenuIds;
    /**
     * Only its length is used here, as the wraparound range for the cursor on debug screen 79.
     */
    public static final int[] cheatMenuIds;
    /**
     * When set, main-menu rows 4 and later read the next entry of mainMenuIds, so mainMenuIds[4] is
     * never chosen.
     */
    private static boolean menuEntryHidden;
    /**
     * Cursor row of the menu being shown, or the character slot 0..7 on screen 48. Several
     * branches reset it to 0 when changing screen.
     */
    private static int menuCursor;
    /**
     * Set on screen 20 to the chosen level row plus 3, so row 0 gives 3 and row 2 gives 5.
     */
    private static int timeSetting;
    public static boolean versusMode;
    /**
     * On screen 49, key 19 goes to screen 11 after persisting if this is set, otherwise back to
     * 48. It is cleared in both cases.
     */
    public static boolean continueCareer;
    public static String playerName;
    public static boolean newContentSeen;
    public static int lastScoreIndex;
    public static int[] opponentOrder;
    /**
     * highScoreData[0][0] other than -1 lets row 1 of screen 14 open screen 35 even when playerName fails
     * the name test.
     */
    public static byte[][] highScoreData;
    /**
     * Key code to act on, with -1 meaning none. The text, character, cheat, match and quiz screens
     * set it back to -1 once they have used it.
     */
    public static int keyAction;
    /**
     * Page of help screens 21 and 22: key 18 toggles it between 0 and 1, and leaving resets it to
     * 0.
     */
    public static int helpGroup;
    public static Graphics graphics;
    public static boolean repaintNeeded;
    /**
     * Chooses which case of updateScreen handles the key.
     */
    public static int screenId;
    /**
     * Compared with 9, 12, 14, 28 and 32 to decide where back navigation and confirmation lead on
     * several screens.
     */
    public static int previousScreen;
    public static boolean appRunning;
    public static String[] messages;
    /**
     * When set, screens 23 and 15 lead back toward screens 15 and 8 instead of the main flow. Key
     * 19 on screen 15 clears it.
     */
    public static boolean scoresAfterGame;
    /**
     * Set once the whole cheatSequence is entered on screen 9. It gates key 11 on screen 55 and
     * stops further sequence checks.
     */
    public boolean cheatsEnabled = false;
    // Key sequence that unlocks the debug menu on the main menu
    public int[] cheatSequence = {11, 2, 10, 8, 4, 12};
    /**
     * Number of cheatSequence entries matched so far, from 0 up to cheatSequence.length. A wrong key
     * from the sequence set resets it to 0.
     */
    public int cheatProgress = 0;
    /**
     * Sound id that the options and pause screens stop when the player turns sound off.
     */
    public static int currentSound;

    /**
     * Called with keyAction holding a key code. It handles that code for the current screenId and
     * usually sets repaintNeeded, stepPending and keysLocked to signal a change. Cases 23 and 15 fall
     * through into case 16 when their own checks do not return.
     */
    private void updateScreen() {
        // The whole switch is skipped while keysLocked is set, so a key waiting in keyAction is not acted
        // on until keysLocked is cleared.
        if (!keysLocked) {
            switch (screenId) {
                case 0:
                    stepPending = true;
                    return;
                case 1:
                    return;
                case 2:
                    return;
                case 4:
                    // Screen 4 asks for the sound setting. Code 18 turns sound on and starts sound
                    // 0; code 19 turns it off. Both move to screen 7 and set keysLocked.
                    if (keyAction == 18) {
                        soundOn = true;
                        repaintNeeded = true;
                        changeScene(7);
                        stepPending = true;
                        keysLocked = true;
                        playSound(0);
                    } else if (keyAction == 19) {
                        repaintNeeded = true;
                        soundOn = false;
                        changeScene(7);
                        stepPending = true;
                        keysLocked = true;
                    }
                    // The soft keys are redrawn only when one of the two answers was actually
                    // taken.
                    if (keyAction == 18 || keyAction == 19) {
                        drawChoiceLabels(189, 189);
                    }
                    stepPending = true;
                    return;
                case 7:
                    // On screen 7, any real key except 20 goes to the main menu. Sound 0 is
                    // started only if it is not already playing, so a running sound 0 is not
                    // restarted.
                    if (keyAction != -1 && keyAction != 20) {
                        changeScene(9);
                        if (!isPlaying(0)) {
                            playSound(0);
                        }
                        stepPending = true;
                        // The logo sprite is dropped here. The clip is then reset to the 208 by
                        // 208 region from the origin before the menu is drawn.
                        loadingBar = null;
                        repaintNeeded = true;
                        keysLocked = true;
                        graphics.setClip(0, 0, 208, 208);
                        graphics.clipRect(0, 0, 208, 208);
                        return;
                    }
                    return;
                case 9:
                    {
                        // navigateMenu gets the first look at the key. When it returns true, the key
                        // was a cursor move and only sound 20 follows.
                        if (navigateMenu(mainMenuIds)) {
                            playSound(20);
                            return;
                        }
                        // Keys other than 17, 6 and 18 matter only if they are one of the six
                        // sequence codes and cheatsEnabled is still off. Everything else is ignored.
                        if (keyAction != 17 && keyAction != 6 && keyAction != 18) {
                            if (keyAction != 11 && keyAction != 2 && keyAction != 10 && keyAction != 8 && keyAction != 4 && keyAction != 12 || cheatsEnabled) {
                                return;
                            }
                            // Advance through the unlock sequence, restart on a wrong key
                            if (cheatSequence[cheatProgress] == keyAction) {
                                cheatProgress++;
                                if (cheatProgress >= cheatSequence.length) {
                                    cheatsEnabled = true;
                                    return;
                                }
                                return;
                            }
                            // A mismatching key resets the count without being tested as a new
                            // start. For example, pressing 11 then 11 leaves cheatProgress at 0
                            // because the second 11 fails against cheatSequence[1]. Only 11, 2, 10,
                            // 8, 4, 12 in an unbroken run reaches 6 and sets cheatsEnabled.
                            cheatProgress = 0;
                            return;
                        }
                        if (titleAnimation != null) {
                            titleAnimation = null;
                        }
                        cursorSprite.resetSequence(1);
                        int slot = 0;
                        int choice = menuCursor;
                        // Maps the cursor row to an array slot. With menuEntryHidden set, row 4
                        // reads mainMenuIds[5] and row 5 reads mainMenuIds[6].
                        if (menuEntryHidden && choice >= 4) {
                            choice++;
                        }
                        // Rows 0 and 1 skip this shared confirm sound. Entries 2 and 3 play it
                        // inside their own branches.
                        if (choice != 1 && choice != 0) {
                            playSound(5);
                        }
                        // Acts on the entry id stored at the mapped slot, so reordering mainMenuIds
                        // changes which row does what without touching this switch.
                        switch (mainMenuIds[choice]) {
                            case 2:
                                playSound(5);
                                changeScene(10);
                                repaintNeeded = true;
                                // Entry 2 starts the multiplayer path through mode menu 10 and
                                // sets level to 1.
                                versusMode = true;
                                level = 1;
                                stepPending = true;
                                break;
                            case 3:
                                {
                                    playSound(5);
                                    // Entry 3 is single player. It calls resetPlayerStatus(false), then
                                    // saveOrLoadStatus(false), and only then switches to game menu 11
                                    // with versusMode cleared.
                                    resetPlayerStatus(false);
                                    saveOrLoadStatus(false);
                                    changeScene(11);
                                    versusMode = false;
                                    repaintNeeded = true;
                                    stepPending = true;
                                    break;
                                }
                            case 4:
                                changeScene(12);
                                repaintNeeded = true;
                                break;
                            case 5:
                                changeScene(14);
                                menuCursor = 0;
                                repaintNeeded = true;
                                break;
                            case 6:
                                {
                                    // Entry 6 stops sound 0, passes messages[167] to
                                    // GameMain.launch and marks newContentSeen. It then calls
                                    // saveOrLoadStatus(true) and clearSprites before showing screen 13.
                                    stopSoundIfActive(0);
                                    GameMain.launch(new StringBuffer().append("").append(messages[167]).toString());
                                    newContentSeen = true;
                                    saveOrLoadStatus(true);
                                    clearSprites();
                                    changeScene(13);
                                    repaintNeeded = true;
                                    break;
                                }
                            case 7:
                                changeScene(15);
                                repaintNeeded = true;
                                break;
                            case 8:
                                stopSoundIfActive(0);
                                changeScene(16);
                                repaintNeeded = true;
                                break;
                            default:
                                break;
                        }
                        stepPending = true;
                        return;
                    }
                case 10:
                    // Mode menu 10: key 19 returns to the main menu, and the confirm keys pick a
                    // mode.
                    cursorSprite.resetSequence(1);
                    if (navigateMenu(modeMenuIds)) {
                        playSound(20);
                        return;
                    }
                    if (keyAction == 19) {
                        changeScene(9);
                        repaintNeeded = true;
                        break;
                    }
                    if (keyAction != 17 && keyAction != 6 && keyAction != 18) {
                        return;
                    }
                    stepPending = true;
                    // roundType is one-based: row 0 gives mode 1 and row 1 gives mode 2. Screen 78
                    // later reads these values.
                    roundType = 1 + menuCursor;
                    firstRound = true;
                    playSound(5);
                    changeScene(48);
                    stepPending = true;
                    repaintNeeded = true;
                    fixedTeam = true;
                    repaintNeeded = true;
                    break;
                case 11:
                    // Game menu 11. The name test used here and on screens 14 and 35 is a
                    // playerName of at least three characters whose second character is not '#'.
                    if (navigateMenu(gameMenuIds)) {
                        playSound(20);
                        return;
                    }
                    if (keyAction == 19) {
                        changeScene(9);
                        repaintNeeded = true;
                        break;
                    }
                    if (keyAction != 17 && keyAction != 6 && keyAction != 18) {
                        return;
                    }
                    switch (menuCursor) {
                        case 0:
                            // Row 0 continues only when playerName passes the test. It takes
                            // opponentIndex from opponentOrder[orderIndex], drops the menu sprites
                            // and goes to screen 6. Otherwise the key only causes a redraw.
                            if (playerName.length() > 2 && playerName.charAt(1) != '#') {
                                opponentIndex = opponentOrder[orderIndex];
                                playSound(5);
                                changeScene(6);
                                stepPending = true;
                                menuSprite = null;
                                characterSelectSprite = null;
                                menuBackground = null;
                                repaintNeeded = true;
                            }
                            break;
                        case 1:
                            playSound(5);
                            // Row 1 goes to confirmation screen 35 when a name passes the test, or
                            // to name entry screen 24 when it does not.
                            if (playerName.length() > 2 && playerName.charAt(1) != '#') {
                                changeScene(35);
                                break;
                            }
                            changeScene(24);
                            break;
                        case 2:
                            playSound(5);
                            changeScene(20);
                            break;
                        case 3:
                            playSound(5);
                            changeScene(23);
                            break;
                        default:
                            break;
                    }
                    cursorSprite.resetSequence(1);
                    repaintNeeded = true;
                    break;
                case 12:
                    // Help menu 12: row 0 opens help text 21 and any other row opens 22.
                    if (navigateMenu(helpMenuIds)) {
                        playSound(20);
                        return;
                    }
                    if (keyAction == 19) {
                        changeScene(9);
                        repaintNeeded = true;
                        break;
                    }
                    if (keyAction != 17 && keyAction != 6 && keyAction != 18) {
                        return;
                    }
                    cursorSprite.resetSequence(1);
                    playSound(5);
                    if (menuCursor == 0) {
                        changeScene(21);
                        return;
                    }
                    changeScene(22);
                    return;
                case 14:
                    if (navigateMenu(optionsMenuIds)) {
                        playSound(20);
                        return;
                    }
                    if (keyAction == 19) {
                        // Key 19 on the options screen returns to pause screen 32 when previousScreen is
                        // 32, otherwise to the main menu, and the cursor resets to row 0.
                        if (previousScreen != 32) {
                            changeScene(9);
                        } else {
                            changeScene(32);
                        }
                        repaintNeeded = true;
                        stepPending = true;
                        keysLocked = true;
                        menuCursor = 0;
                        return;
                    }
                    if (keyAction != 18 && keyAction != 17 && keyAction != 6) {
                        return;
                    }
                    cursorSprite.resetSequence(1);
                    // Row 0 toggles sound. Turning it on plays sound 5 as feedback. Turning it off
                    // stops currentSound before soundOn is cleared.
                    if (menuCursor == 0) {
                        if (!soundOn) {
                            soundOn = true;
                            playSound(5);
                        } else {
                            stopSoundIfActive(currentSound);
                            soundOn = false;
                        }
                    }
                    // Row 1 opens confirmation screen 35 when playerName passes the test or when
                    // highScoreData[0][0] is not -1. Otherwise it does nothing but redraw.
                    if (menuCursor == 1 && (playerName.length() >= 3 && playerName.charAt(1) != '#' || highScoreData[0][0] != -1)) {
                        changeScene(35);
                    }
                    repaintNeeded = true;
                    stepPending = true;
                    keysLocked = true;
                    return;
                case 23:
                    // Reached from inside a game, screen 23 leaves to screen 15 on 6 or 17. Other
                    // keys fall through into the screen 15 and 16 handling below.
                    if (scoresAfterGame) {
                        if (keyAction != 6 && keyAction != 17) {
                            return;
                        }
                        changeScene(15);
                        repaintNeeded = true;
                        stepPending = true;
                        keysLocked = true;
                        return;
                    }
                case 15:
                    // Screen 15 opened from a game returns to screen 8 on key 19 and clears
                    // scoresAfterGame. Without that flag, it falls through to the shared handler.
                    if (scoresAfterGame && keyAction == 19) {
                        changeScene(8);
                        repaintNeeded = true;
                        stepPending = true;
                        keysLocked = true;
                        scoresAfterGame = false;
                        return;
                    }
                case 16:
                    // Shared by screens 16, 15 and 23. On screen 15, key 18 advances aboutPageIndex and
                    // wraps it once aboutPageIndex * aboutLinesPerPage exceeds 150. With aboutLinesPerPage 10, frames 1
                    // to 15 show and frame 16 (160) wraps to 0.
                    if (keyAction == 18) {
                        if (screenId != 10 && screenId != 14 && screenId != 13) {
                            if (screenId == 15) {
                                aboutPageIndex++;
                                int slot = 0;
                                if (aboutPageIndex * aboutLinesPerPage > 150) {
                                    aboutPageIndex = 0;
                                }
                            } else if (screenId == 16) {
                                // On screen 16, key 18 goes to screen 8 only when previousScreen is 32 and
                                // quitToMenu is set. Otherwise it just clears appRunning.
                                if (previousScreen == 32 && quitToMenu) {
                                    changeScene(8);
                                } else {
                                    appRunning = false;
                                }
                            }
                        }
                        stepPending = true;
                        return;
                    }
                    if (keyAction == 19) {
                        if (screenId == 12) {
                            helpGroup = 0;
                        }
                        // Key 19 goes back to screen 9 or 32 according to previousScreen. Failing that,
                        // screen 23 returns to game menu 11 and screen 15 only rewinds aboutPageIndex.
                        if (previousScreen == 9) {
                            changeScene(9);
                        } else if (previousScreen == 32) {
                            changeScene(32);
                        } else if (screenId == 23) {
                            changeScene(11);
                        } else if (screenId == 15) {
                            aboutPageIndex = 0;
                        }
                        repaintNeeded = true;
                        stepPending = true;
                        keysLocked = true;
                        return;
                    }
                    return;
                case 20:
                    if (navigateMenu(timeMenuIds)) {
                        playSound(20);
                        return;
                    }
                    if (keyAction == 19) {
                        // Back from the level menu goes to character select 48 in multiplayer,
                        // clearing needsRedraw. In single player it goes back to game menu 11.
                        if (versusMode) {
                            changeScene(48);
                            needsRedraw = false;
                        } else {
                            changeScene(11);
                        }
                        stepPending = true;
                        repaintNeeded = true;
                        return;
                    }
                    if (keyAction != 17 && keyAction != 6 && keyAction != 18) {
                        return;
                    }
                    cursorSprite.resetSequence(1);
                    timeSetting = menuCursor + 3;
                    playSound(5);
                    // In multiplayer, the level choice starts play on screen 6 and drops the menu
                    // sprites. In single player it only records timeSetting and returns to menu 11.
                    if (versusMode) {
                        changeScene(6);
                        stepPending = true;
                        menuSprite = null;
                        characterSelectSprite = null;
                        menuBackground = null;
                        repaintNeeded = true;
                    } else {
                        changeScene(11);
                    }
                    repaintNeeded = true;
                    break;
                case 21:
                case 22:
                    // On help text screens, key 18 flips between page 0 and page 1 and scrolls
                    // back to the top.
                    if (keyAction == 18) {
                        if (helpGroup >= 1) {
                            helpGroup = 0;
                        } else {
                            helpGroup++;
                        }
                        repaintNeeded = true;
                        keysLocked = true;
                        scrollOffset = 0;
                        return;
                    }
                    if (keyAction == 19) {
                        helpGroup = 0;
                        // Back goes to help menu 12 or 28 according to previousScreen. For any other previousScreen
                        // the screen stays, but helpGroup and scrollOffset are still reset.
                        if (previousScreen == 12) {
                            changeScene(12);
                        } else if (previousScreen == 28) {
                            changeScene(28);
                        }
                        repaintNeeded = true;
                        stepPending = true;
                        keysLocked = true;
                        scrollOffset = 0;
                        return;
                    }
                    // Codes 13 and 3 scroll up; codes 14 and 9 scroll down; every other key is
                    // ignored.
                    if (keyAction != 13 && keyAction != 3) {
                        if (keyAction != 14 && keyAction != 9) {
                            return;
                        }
                        scrollOffset++;
                        // A step down is undone when it would push scrollOffset + linesPerPage past the
                        // first element of the text. For example, with linesPerPage 8 and a first element
                        // of 20, scrollOffset stops at 12, because 13 + 8 = 21 is rejected.
                        if (screenId == 21 && scrollOffset + linesPerPage > wrapBuffer[0]) {
                            scrollOffset--;
                        }
                        if (screenId == 22 && scrollOffset + linesPerPage > meaningWrap[0]) {
                            scrollOffset--;
                        }
                        repaintNeeded = true;
                        keysLocked = true;
                        return;
                    }
                    // Scrolling up stops at 0.
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    repaintNeeded = true;
                    keysLocked = true;
                    return;
                case 24:
                    if (keyAction == 19) {
                        // Name entry 24: key 19 deletes, or leaves once the text is empty. With
                        // enteredText "AB" and lastKey not -1, the first press keeps "AB", drops
                        // the pending character and sets lastKey to -1. The next press removes 'B'
                        // and decrements charCount.
                        if (enteredText.length() > 0) {
                            inputFull = false;
                            if (lastKey == -1) {
                                enteredText = enteredText.substring(0, enteredText.length() - 1);
                                charCount--;
                            }
                            lastKey = -1;
                            pendingChar = ' ';
                            keyCharIndex = 0;
                            displayText = new StringBuffer().append(enteredText).append(pendingChar).toString();
                        } else {
                            // With nothing typed, key 19 leaves to mode menu 10 in multiplayer or
                            // to game menu 11 otherwise, and clears the input state.
                            if (versusMode) {
                                changeScene(10);
                            } else {
                                changeScene(11);
                            }
                            resetEntryState();
                            repaintNeeded = true;
                            stepPending = true;
                        }
                    } else if (keyAction == 18) {
                        // Key 18 accepts only three or more entered characters. playerName is
                        // copied from displayText, not enteredText, before resetEntryState runs.
                        if (enteredText.length() >= 3) {
                            changeScene(48);
                            playerName = displayText;
                            resetEntryState();
                            stepPending = true;
                            repaintNeeded = true;
                        }
                    } else if (keyAction != -1) {
                        handleTextKey(keyAction);
                    }
                    // The key is consumed so the same code is not handled twice.
                    keyAction = -1;
                    return;
                case 28:
                    // Help menu reached from pause: it works like screen 12 but returns to 32. It
                    // also sets canvasShown.
                    canvasShown = true;
                    if (navigateMenu(helpMenuIds)) {
                        playSound(20);
                        return;
                    }
                    if (keyAction == 19) {
                        changeScene(32);
                        repaintNeeded = true;
                        break;
                    }
                    if (keyAction != 17 && keyAction != 6 && keyAction != 18) {
                        return;
                    }
                    playSound(5);
                    if (menuCursor == 0) {
                        changeScene(21);
                        return;
                    }
                    changeScene(22);
                    return;
                case 32:
                    canvasShown = true;
                    // Key 19 on pause screen 32 resumes previousGameScene with needsRedraw and
                    // redrawText set.
                    if (keyAction == 19) {
                        changeScene(previousGameScene);
                        needsRedraw = true;
                        redrawText = true;
                        repaintNeeded = true;
                        keysLocked = true;
                        return;
                    }
                    if (keyAction != 13 && keyAction != 3) {
                        if (keyAction != 14 && keyAction != 9) {
                            if (keyAction != 17 && keyAction != 6 && keyAction != 18) {
                                return;
                            }
                            // Rows 0 and 2 skip the confirm sound. Row 0 resumes, row 1 opens help
                            // 28, row 2 toggles sound, and row 3 leaves to screen 16 with
                            // quitToMenu set. Any later row leaves with quitToMenu cleared.
                            // All leaving paths set rewrapPending.
                            keysLocked = false;
                            int slot = 0;
                            int choice;
                            if ((choice = menuCursor) != 2 && choice != 0) {
                                playSound(5);
                            }
                            if (choice == 0) {
                                changeScene(previousGameScene);
                                needsRedraw = true;
                                redrawText = true;
                            } else if (choice == 1) {
                                changeScene(28);
                            } else if (choice == 2) {
                                if (!soundOn) {
                                    soundOn = true;
                                    playSound(5);
                                } else {
                                    stopSoundIfActive(currentSound);
                                    soundOn = false;
                                }
                            } else if (choice == 3) {
                                quitToMenu = true;
                                changeScene(16);
                                rewrapPending = true;
                            } else {
                                quitToMenu = false;
                                changeScene(16);
                                rewrapPending = true;
                            }
                            repaintNeeded = true;
                            keysLocked = true;
                            return;
                        }
                        // Moving down past the last pause entry wraps to row 0. With five entries,
                        // row 4 goes to 0. Moving up from row 0 wraps to the last row.
                        playSound(20);
                        menuCursor++;
                        if (menuCursor > pauseMenuIds.length - 1) {
                            menuCursor = 0;
                        }
                        repaintNeeded = true;
                        keysLocked = true;
                        return;
                    }
                    playSound(20);
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = pauseMenuIds.length - 1;
                    }
                    repaintNeeded = true;
                    keysLocked = true;
                    return;
                case 35:
                    // Confirmation 35: previousScreen 14 means it was opened from options. Key 19 goes back
                    // to options 14 in that case, or to game menu 11 otherwise.
                    if (keyAction == 19) {
                        if (previousScreen != 14) {
                            changeScene(11);
                        } else {
                            changeScene(14);
                        }
                        repaintNeeded = true;
                    } else if (keyAction == 18) {
                        playSound(5);
                        // Outside options, key 18 clears coins, calls resetPlayerStatus(false) and persists,
                        // then goes to name entry 24. From options it clears coins, calls
                        // resetPlayerStatus(true), resetHighScores and saveOrLoadStatus(true), then returns to
                        // 14.
                        if (previousScreen != 14) {
                            changeScene(24);
                            coins = 0;
                            resetPlayerStatus(false);
                            saveOrLoadStatus(true);
                        } else {
                            coins = 0;
                            resetPlayerStatus(true);
                            resetHighScores();
                            saveOrLoadStatus(true);
                            changeScene(14);
                        }
                    }
                    stepPending = true;
                    return;
                case 38:
                    if (keyAction != 17 && keyAction != 6 && keyAction != 18) {
                        return;
                    }
                    // On screen 38 at phase 1, key 18 persists status in single player only.
                    // Either way the branch only sets stepPending.
                    if (phase == 1) {
                        if (keyAction == 18 && !versusMode) {
                            saveOrLoadStatus(true);
                        }
                        stepPending = true;
                        return;
                    }
                    if (keyAction == 19) {
                        break;
                    }
                    return;
                case 48:
                    // Back from character select leads to name entry 24 in single player. In
                    // multiplayer it clears playerName and returns to mode menu 10 at row 0.
                    if (keyAction == 19) {
                        if (!versusMode) {
                            changeScene(24);
                        } else {
                            playerName = "";
                            changeScene(10);
                            menuCursor = 0;
                        }
                        stepPending = true;
                    } else if (keyAction != 18 && keyAction != 17 && keyAction != 6) {
                        if (keyAction != 15 && keyAction != 5) {
                            if (keyAction != 16 && keyAction != 7) {
                                if (keyAction != 13 && keyAction != 3) {
                                    if (keyAction == 14 || keyAction == 9) {
                                        menuCursor = (menuCursor + 4) % 8;
                                        // Landing on a locked slot moves one more step in the same
                                        // direction. Slot 2 moving down reaches 6, or reaches 2
                                        // again if 6 is locked and its flag is off.
                                        if (lockedCharacters[0] == menuCursor && !unlockFlags[7] || lockedCharacters[1] == menuCursor && !unlockFlags[8]) {
                                            menuCursor = (menuCursor + 4) % 8;
                                        }
                                        refreshPending = true;
                                        counters[1] = 0;
                                    }
                                } else {
                                    // Adding 8 before subtracting keeps the operand non-negative,
                                    // so % stays within 0..7. Slot 1 moving up becomes (1 + 8 - 4)
                                    // % 8 = 5.
                                    menuCursor = (menuCursor + 8 - 4) % 8;
                                    if (lockedCharacters[0] == menuCursor && !unlockFlags[7] || lockedCharacters[1] == menuCursor && !unlockFlags[8]) {
                                        menuCursor = (menuCursor + 8 - 4) % 8;
                                    }
                                    refreshPending = true;
                                    counters[1] = 0;
                                }
                            } else {
                                menuCursor = (menuCursor + 1) % 8;
                                if (lockedCharacters[0] == menuCursor && !unlockFlags[7] || lockedCharacters[1] == menuCursor && !unlockFlags[8]) {
                                    menuCursor = (menuCursor + 1) % 8;
                                }
                                refreshPending = true;
                                counters[1] = 0;
                            }
                        } else {
                            // Slot 0 moving left becomes (0 + 8 - 1) % 8 = 7 rather than a
                            // negative remainder.
                            menuCursor = (menuCursor + 8 - 1) % 8;
                            if (lockedCharacters[0] == menuCursor && !unlockFlags[7] || lockedCharacters[1] == menuCursor && !unlockFlags[8]) {
                                menuCursor = (menuCursor + 8 - 1) % 8;
                            }
                            refreshPending = true;
                            counters[1] = 0;
                        }
                    } else if (!unlockFlags[7] && menuCursor == lockedCharacters[0] || !unlockFlags[8] && menuCursor == lockedCharacters[1]) {
                        // Locked character cannot be picked
                        playSound(21);
                    } else {
                        // Confirming an open slot records it and calls buildPlayerOrder in single
                        // player or pickNewTarget in multiplayer. Both counters are zeroed, and
                        // then the character confirm screen 49 opens.
                        playSound(11);
                        playerCharacter = menuCursor;
                        if (!versusMode) {
                            buildPlayerOrder();
                        } else {
                            pickNewTarget();
                        }
                        stepPending = true;
                        repaintNeeded = true;
                        if (versusMode) {
                            playerName = playerNames[playerCharacter].toUpperCase();
                        }
                        counters[0] = 0;
                        counters[1] = 0;
                        changeScene(49);
                        fixedTeam = true;
                    }
                    keyAction = -1;
                    return;
                case 49:
                    // Screen 49 confirms the character. Key 19 returns to 48, or to 11 after
                    // persisting when continueCareer is set, and clears needsRedraw.
                    if (keyAction != 18 && keyAction != 6 && keyAction != 17) {
                        if (keyAction == 19) {
                            if (continueCareer) {
                                saveOrLoadStatus(true);
                                changeScene(11);
                            } else {
                                changeScene(48);
                            }
                            needsRedraw = false;
                            stepPending = true;
                            repaintNeeded = true;
                            continueCareer = false;
                            return;
                        }
                        return;
                    }
                    playSound(5);
                    // Confirming in multiplayer goes on to level menu 20. Single player persists
                    // status, takes opponentIndex from opponentOrder[orderIndex] unless
                    // fixedTeam is set, and starts screen 6.
                    if (versusMode) {
                        changeScene(20);
                    } else {
                        saveOrLoadStatus(true);
                        if (!fixedTeam) {
                            opponentIndex = opponentOrder[orderIndex];
                        }
                        changeScene(6);
                        stepPending = true;
                        repaintNeeded = true;
                    }
                    stepPending = true;
                    return;
                case 50:
                    // Timed text screens share one rule: the first confirm jumps charIndex to the
                    // end of narrationText so all of it shows. A second confirm zeroes phaseDuration
                    // and sets stepPending. With a 40-character text at charIndex 12, the first
                    // press sets 40.
                    if (keyAction == 17 || keyAction == 6) {
                        if (charIndex < narrationText.length()) {
                            charIndex = narrationText.length();
                        } else {
                            stepPending = true;
                            phaseDuration = 0L;
                        }
                    }
                    // Key 19 pauses to screen 32. On this screen phase is left as it is, while
                    // most other text screens step it back by one.
                    if (keyAction == 19) {
                        changeScene(32);
                        break;
                    }
                    return;
                case 51:
                    if (keyAction == 17 || keyAction == 6) {
                        if (charIndex < narrationText.length()) {
                            charIndex = narrationText.length();
                        } else {
                            stepPending = true;
                            phaseDuration = 0L;
                        }
                    }
                    if (keyAction == 19) {
                        changeScene(32);
                        phase--;
                        break;
                    }
                    return;
                case 52:
                    // Same reveal rule as screen 50. Key 19 here returns directly after resetting
                    // the clip to the 208 by 208 region, setting stepPending itself.
                    if (keyAction != 17 && keyAction != 6) {
                        if (keyAction == 19) {
                            changeScene(32);
                            phase--;
                            stepPending = true;
                            graphics.setClip(0, 0, 208, 208);
                            graphics.clipRect(0, 0, 208, 208);
                            return;
                        }
                        return;
                    }
                    if (charIndex < narrationText.length()) {
                        charIndex = narrationText.length();
                        return;
                    }
                    stepPending = true;
                    phaseDuration = 0L;
                    return;
                case 53:
                    if (keyAction == 17 || keyAction == 6) {
                        if (charIndex < narrationText.length()) {
                            charIndex = narrationText.length();
                        } else {
                            stepPending = true;
                            phaseDuration = 0L;
                            // Finishing the text at phase 3 or 5 also advances phase by one.
                            if (phase == 3 || phase == 5) {
                                phase++;
                            }
                        }
                    }
                    if (keyAction == 19) {
                        changeScene(32);
                        phase--;
                        break;
                    }
                    return;
                case 54:
                    // Screen 54 has no text to reveal. Confirm sets phase to 1, and key 19 pauses
                    // with phase reset to 0.
                    if (keyAction == 17 || keyAction == 6) {
                        phase = 1;
                    }
                    if (keyAction == 19) {
                        changeScene(32);
                        phase = 0;
                        break;
                    }
                    return;
                case 55:
                    if (keyAction == 19) {
                        changeScene(32);
                        stepPending = true;
                    } else if (keyAction == 11) {
                        if (cheatsEnabled) {
                            changeScene(79);
                            stepPending = true;
                        }
                    } else if (keyAction != -1) {
                        handleEquationKey(keyAction);
                    }
                    keyAction = -1;
                    // a press that left the screen keeps its animation step
                    stepPending = screenId != 55;
                    keysLocked = true;
                    return;
                case 56:
                    if (keyAction == 17 || keyAction == 6) {
                        if (charIndex < narrationText.length()) {
                            charIndex = narrationText.length();
                        } else {
                            stepPending = true;
                            phaseDuration = 0L;
                        }
                    }
                    if (keyAction == 19) {
                        changeScene(32);
                        phase--;
                        break;
                    }
                    return;
                case 57:
                    if (keyAction == 17 || keyAction == 6) {
                        if (charIndex < narrationText.length()) {
                            charIndex = narrationText.length();
                        } else {
                            stepPending = true;
                            phaseDuration = 0L;
                        }
                    }
                    if (keyAction == 19) {
                        changeScene(32);
                        phase--;
                        break;
                    }
                    return;
                case 58:
                    // Codes 6 and 18 toggle showTextInstantly. Switching it off also moves startTime
                    // 10000 earlier and sets counters[2] to 1. Key 19 forces showTextInstantly back on and
                    // resets phase to 0 before pausing.
                    if (keyAction == 6 || keyAction == 18) {
                        if (showTextInstantly) {
                            showTextInstantly = false;
                            startTime -= 10000L;
                            counters[2] = 1;
                        } else {
                            showTextInstantly = true;
                        }
                    }
                    if (keyAction == 19) {
                        showTextInstantly = true;
                        changeScene(32);
                        phase = 0;
                        break;
                    }
                    return;
                case 59:
                case 67:
                    // Screens 59 and 67 use the reveal rule with codes 6 and 18 instead of 17 and
                    // 6.
                    if (keyAction == 6 || keyAction == 18) {
                        if (charIndex < narrationText.length()) {
                            charIndex = narrationText.length();
                        } else {
                            stepPending = true;
                            phaseDuration = 0L;
                        }
                    }
                    if (keyAction == 19) {
                        changeScene(32);
                        phase--;
                        break;
                    }
                    return;
                case 60:
                    if (keyAction == 17 || keyAction == 6) {
                        if (charIndex < narrationText.length()) {
                            charIndex = narrationText.length();
                        } else {
                            stepPending = true;
                            phaseDuration = 0L;
                            if (phase == 3 || phase == 5) {
                                phase++;
                            }
                        }
                    }
                    if (keyAction == 19) {
                        changeScene(32);
                        phase--;
                        break;
                    }
                    return;
                case 61:
                    if (keyAction == 17 || keyAction == 6) {
                        // Like screen 54, but confirm here also sets stepPending.
                        phase = 1;
                        stepPending = true;
                    }
                    if (keyAction == 19) {
                        changeScene(32);
                        phase = 0;
                        break;
                    }
                    return;
                case 62:
                    if (keyAction == 19) {
                        changeScene(32);
                        stepPending = true;
                    } else if (keyAction != -1) {
                        // Every non-back key is passed to handleSlotKey and then consumed.
                        handleSlotKey(keyAction);
                    }
                    keyAction = -1;
                    return;
                case 63:
                    if (keyAction == 19) {
                        changeScene(32);
                        stepPending = true;
                    } else if (keyAction != -1) {
                        // Every non-back key is passed to handleBoardKey and then consumed.
                        handleBoardKey(keyAction);
                    }
                    keyAction = -1;
                    return;
                case 64:
                    if (keyAction == 17 || keyAction == 6) {
                        if (charIndex < narrationText.length()) {
                            charIndex = narrationText.length();
                        } else {
                            stepPending = true;
                            phaseDuration = 0L;
                        }
                    }
                    // Key 19 pauses but returns before the closing stepPending update, and phase is
                    // left unchanged.
                    if (keyAction == 19) {
                        changeScene(32);
                        return;
                    }
                    return;
                case 66:
                    if (keyAction == 17 || keyAction == 6) {
                        if (charIndex < narrationText.length()) {
                            charIndex = narrationText.length();
                        } else {
                            // When the fully shown text is dismissed at phase 4, 7 or 10,
                            // revealDone is set before the phase ends.
                            if (phase == 4 || phase == 7 || phase == 10) {
                                revealDone = true;
                            }
                            stepPending = true;
                            phaseDuration = 0L;
                        }
                    }
                    if (keyAction == 19) {
                        changeScene(32);
                        return;
                    }
                    return;
                case 76:
                    // keysLocked is cleared even when the key is ignored, so the next call to
                    // updateScreen reads input again. Only the reveal rule applies, and there is
                    // no way back to pause.
                    keysLocked = false;
                    if (keyAction != 17 && keyAction != 6) {
                        return;
                    }
                    if (charIndex < narrationText.length()) {
                        charIndex = narrationText.length();
                        return;
                    }
                    stepPending = true;
                    phaseDuration = 0L;
                    return;
                case 77:
                    // Screen 77 only reacts to the confirm codes, which fall to the closing
                    // stepPending update.
                    if (keyAction != 17 && keyAction != 6 && keyAction != 18) {
                        return;
                    }
                    break;
                case 78:
                    if (keyAction != 6 && keyAction != 17) {
                        if (keyAction == 19) {
                            changeScene(32);
                            phase = 0;
                            break;
                        }
                        return;
                    }
                    // Confirm starts the mode chosen on screen 10. Mode 2 opens match screen 62
                    // and mode 1 opens screen 54, each with phase -1 and counters[2] zeroed. Any
                    // other mode ignores the key.
                    if (roundType == 2) {
                        changeScene(62);
                        phase = -1;
                        stepPending = true;
                        counters[2] = 0;
                        return;
                    }
                    if (roundType == 1) {
                        changeScene(54);
                        phase = -1;
                        stepPending = true;
                        counters[2] = 0;
                        return;
                    }
                    return;
                case 79:
                    if (keyAction == 19) {
                        changeScene(previousGameScene);
                        repaintNeeded = true;
                        keysLocked = true;
                        return;
                    }
                    if (keyAction != 13 && keyAction != 3) {
                        if (keyAction != 14 && keyAction != 9) {
                            if (keyAction != 17 && keyAction != 6 && keyAction != 18) {
                                return;
                            }
                            int slot = 0;
                            int choice;
                            // Debug row 0 sets totalScores[0] 40 above totalScores[1] and row 1 does the
                            // reverse, for example {10, 25} becomes {65, 25}. Both then open
                            // screen 76 with roundIndex 0. Row 2 stops currentSound and calls
                            // applyReward.
                            if ((choice = menuCursor) == 0) {
                                totalScores[0] = totalScores[1] + 40;
                                changeScene(76);
                                roundIndex = 0;
                            } else if (choice == 1) {
                                totalScores[1] = totalScores[0] + 40;
                                changeScene(76);
                                roundIndex = 0;
                            } else if (choice == 2) {
                                stopSoundIfActive(currentSound);
                                applyReward();
                            }
                            repaintNeeded = true;
                            keysLocked = true;
                            return;
                        }
                        // Moving down wraps at cheatMenuIds.length, and moving up from row 0 wraps to
                        // the last row. Unlike the pause menu, no sound plays.
                        menuCursor++;
                        if (menuCursor > cheatMenuIds.length - 1) {
                            menuCursor = 0;
                        }
                        repaintNeeded = true;
                        keysLocked = true;
                        return;
                    }
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = cheatMenuIds.length - 1;
                    }
                    repaintNeeded = true;
                    keysLocked = true;
                    return;
                // Screens without a case ignore input entirely.
                default:
                    return;
            }
            // Reached only by cases that break out of the switch, which ask for another animation
            // step after their screen change.
            stepPending = true;
        }
    }
}
