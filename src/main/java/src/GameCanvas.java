/*
 * Turns the latest key code into game actions, one screen at a time. processScreen reads lastKey2
 * and branches on screenId. Depending on the screen, it moves a menu cursor, toggles sound, edits
 * a typed name, reveals timed text or asks setScreen for another screen. Nearly all state lives in
 * public static fields shared with the rest of the program, so the selection, stage, text and
 * redraw flags set here are read elsewhere. While busy is set, the method does nothing, and most
 * branches set busy again after they act. Branches that leave the switch with break, rather than
 * return, end by setting animating.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs as both a Canvas and a Runnable. All state here is static except endReached, firstDraw,
 * debugMode, keySequence and pendingKey, which belong to the instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean soundOn = true;
    public static boolean activated;
    /**
     * While true, processScreen returns at once without reading any input. Most branches that
     * change the screen or the selection set it back to true.
     */
    public static boolean busy;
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
    private static Sprite sprite;
    public static boolean animating;
    public static boolean clearPending;
    public static boolean hasAudio;
    public static boolean fullRedraw = true;
    /**
     * Indexed by the confirmed character slot 0..7. In multiplayer, the picked entry, upper-cased,
     * becomes playerName.
     */
    public static String[] presetNames = {"", "", "", "", "", "", "", ""};
    /**
     * Index 0 is zeroed when a character is confirmed. Index 1 is zeroed then and also on every
     * cursor move on screen 48. Index 2 is set to 1 by screen 58 and to 0 by screen 78.
     */
    public static int[] counters = {0, 0, 0};
    public static int charIndex = 0;
    /**
     * The debug screen 79 can set either entry to the other entry plus 40.
     */
    public static int[] scores = {0, 0};
    public static long phaseStartTime = 0L;
    public static int currentPlayer = 0;
    /**
     * Stays -1 until a character is confirmed on screen 48, which copies selectedIndex into it.
     */
    public static int selectedCharacter = -1;
    public static int phase;
    public static int gameMode;
    public static String inputText;
    public static int stage;
    public static long phaseDuration;
    /**
     * Two slot numbers in 0..7 that screen 48 skips and refuses. The first is refused unless
     * flags[7] is set, the second unless flags[8] is set.
     */
    public static int[] lockedCharacters;
    public static int correctCount;
    public static int score;
    public static int bonusCount;
    public static boolean[] flags;
    /**
     * Added to scrollOffset when bounding help scrolling. The sum may not exceed the first element
     * of the help text being shown.
     */
    public static int hSlot;
    public static boolean autoRepeat;
    public static char pendingChar;
    public static String enteredText;
    public static String displayText;
    public static int caretPos;
    /**
     * Decremented each time screen 24 actually removes a character from enteredText.
     */
    public static int enteredCount;
    /**
     * Screen 24 removes the last character of enteredText on key 19 only when this is already -1.
     * A pending character therefore costs one extra press to clear before deleting starts.
     */
    public static int lastKey;
    public static boolean inputFresh;
    public static int frames;
    /**
     * Set on screen 66 when its text finishes while stage is 4, 7 or 10.
     */
    public boolean endReached = false;
    public static boolean playerChosen;
    public static Random random;
    public static int blinkTimer;
    /**
     * Screen restored when key 19 or the first row leaves pause screen 32, and when key 19 leaves
     * debug screen 79.
     */
    public static int previousScreen;
    public static boolean gameOverFlag;
    public static boolean exitRequested;
    /**
     * The first element is read as a number and bounds how far screen 21 can scroll.
     * secondHelpText does the same for screen 22.
     */
    public static char[] firstHelpText;
    public static char[] secondHelpText;
    private static Sprite background;
    private static Image cachedScreen;
    private static Sprite menuSprite;
    private static Sprite logoSprite;
    private static Sprite menuIconSprite;
    private static Sprite menuFrameSprite;
    private static Sprite[] sprites;
    public static int animFrame;
    public static int animSpeed;
    public boolean firstDraw = true;
    /**
     * Holds entry ids, not row numbers. On screen 9 the confirmed row indexes this array, shifted
     * one place once menuEntryHidden is set, and the id picks the action.
     */
    public static int[] mainMenu;
    public static final int[] modeMenu;
    public static final int[] gameMenu;
    public static final int[] levelMenu;
    /**
     * Only its length is used here, as the wraparound range for the cursor on pause screen 32.
     */
    public static final int[] pauseMenu;
    public static final int[] optionsMenu;
    public static final int[] helpMenu;
    /**
     * Only its length is used here, as the wraparound range for the cursor on debug screen 79.
     */
    public static final int[] cheatMenu;
    /**
     * When set, main-menu rows 4 and later read the next entry of mainMenu, so mainMenu[4] is
     * never chosen.
     */
    private static boolean menuEntryHidden;
    /**
     * Cursor row of the menu being shown, or the character slot 0..7 on screen 48. Several
     * branches reset it to 0 when changing screen.
     */
    private static int selectedIndex;
    /**
     * Set on screen 20 to the chosen level row plus 3, so row 0 gives 3 and row 2 gives 5.
     */
    private static int difficulty;
    public static boolean multiplayer;
    /**
     * On screen 49, key 19 goes to screen 11 after persisting if this is set, otherwise back to
     * 48. It is cleared in both cases.
     */
    public static boolean returnToGameMenu;
    public static String playerName;
    public static boolean rankingOpened;
    public static int lineCount;
    public static int[] lastValues;
    /**
     * chunks[0][0] other than -1 lets row 1 of screen 14 open screen 35 even when playerName fails
     * the name test.
     */
    public static byte[][] chunks;
    /**
     * Key code to act on, with -1 meaning none. The text, character, cheat, match and quiz screens
     * set it back to -1 once they have used it.
     */
    public static int lastKey2;
    /**
     * Page of help screens 21 and 22: key 18 toggles it between 0 and 1, and leaving resets it to
     * 0.
     */
    public static int introStep;
    public static Graphics graphics;
    public static boolean needsRedraw;
    /**
     * Chooses which case of processScreen handles the key.
     */
    public static int screenId;
    /**
     * Compared with 9, 12, 14, 28 and 32 to decide where back navigation and confirmation lead on
     * several screens.
     */
    public static int index;
    public static boolean scrolling;
    public static String[] gameText2;
    /**
     * When set, screens 23 and 15 lead back toward screens 15 and 8 instead of the main flow. Key
     * 19 on screen 15 clears it.
     */
    public static boolean helpFromGame;
    /**
     * Set once the whole keySequence is entered on screen 9. It gates key 11 on screen 55 and
     * stops further sequence checks.
     */
    public boolean debugMode = false;
    // Key sequence that unlocks the debug menu on the main menu
    public int[] keySequence = {11, 2, 10, 8, 4, 12};
    /**
     * Number of keySequence entries matched so far, from 0 up to keySequence.length. A wrong key
     * from the sequence set resets it to 0.
     */
    public int pendingKey = 0;
    /**
     * Sound id that the options and pause screens stop when the player turns sound off.
     */
    public static int currentSound;

    /**
     * Called with lastKey2 holding a key code. It handles that code for the current screenId and
     * usually sets needsRedraw, animating and busy to signal a change. Cases 23 and 15 fall
     * through into case 16 when their own checks do not return.
     */
    private void processScreen() {
        // The whole switch is skipped while busy is set, so a key waiting in lastKey2 is not acted
        // on until busy is cleared.
        if (!busy) {
            switch (screenId) {
                case 0:
                    animating = true;
                    return;
                case 1:
                    return;
                case 2:
                    return;
                case 4:
                    // Screen 4 asks for the sound setting. Code 18 turns sound on and starts sound
                    // 0; code 19 turns it off. Both move to screen 7 and set busy.
                    if (lastKey2 == 18) {
                        soundOn = true;
                        needsRedraw = true;
                        setScreen(7);
                        animating = true;
                        busy = true;
                        playSound(0);
                    } else if (lastKey2 == 19) {
                        needsRedraw = true;
                        soundOn = false;
                        setScreen(7);
                        animating = true;
                        busy = true;
                    }
                    // The soft keys are redrawn only when one of the two answers was actually
                    // taken.
                    if (lastKey2 == 18 || lastKey2 == 19) {
                        drawSoftKeys(189, 189);
                    }
                    animating = true;
                    return;
                case 7:
                    // On screen 7, any real key except 20 goes to the main menu. Sound 0 is
                    // started only if it is not already playing, so a running sound 0 is not
                    // restarted.
                    if (lastKey2 != -1 && lastKey2 != 20) {
                        setScreen(9);
                        if (!isPlaying(0)) {
                            playSound(0);
                        }
                        animating = true;
                        // The logo sprite is dropped here. The clip is then reset to the 208 by
                        // 208 region from the origin before the menu is drawn.
                        logoSprite = null;
                        needsRedraw = true;
                        busy = true;
                        graphics.setClip(0, 0, 208, 208);
                        graphics.clipRect(0, 0, 208, 208);
                        return;
                    }
                    return;
                case 9:
                    {
                        // moveCursor gets the first look at the key. When it returns true, the key
                        // was a cursor move and only sound 20 follows.
                        if (moveCursor(mainMenu)) {
                            playSound(20);
                            return;
                        }
                        // Keys other than 17, 6 and 18 matter only if they are one of the six
                        // sequence codes and debugMode is still off. Everything else is ignored.
                        if (lastKey2 != 17 && lastKey2 != 6 && lastKey2 != 18) {
                            if (lastKey2 != 11 && lastKey2 != 2 && lastKey2 != 10 && lastKey2 != 8 && lastKey2 != 4 && lastKey2 != 12 || debugMode) {
                                return;
                            }
                            // Advance through the unlock sequence, restart on a wrong key
                            if (keySequence[pendingKey] == lastKey2) {
                                pendingKey++;
                                if (pendingKey >= keySequence.length) {
                                    debugMode = true;
                                    return;
                                }
                                return;
                            }
                            // A mismatching key resets the count without being tested as a new
                            // start. For example, pressing 11 then 11 leaves pendingKey at 0
                            // because the second 11 fails against keySequence[1]. Only 11, 2, 10,
                            // 8, 4, 12 in an unbroken run reaches 6 and sets debugMode.
                            pendingKey = 0;
                            return;
                        }
                        if (background != null) {
                            background = null;
                        }
                        sprite.setFrame(1);
                        int slot = 0;
                        int choice = selectedIndex;
                        // Maps the cursor row to an array slot. With menuEntryHidden set, row 4
                        // reads mainMenu[5] and row 5 reads mainMenu[6].
                        if (menuEntryHidden && choice >= 4) {
                            choice++;
                        }
                        // Rows 0 and 1 skip this shared confirm sound. Entries 2 and 3 play it
                        // inside their own branches.
                        if (choice != 1 && choice != 0) {
                            playSound(5);
                        }
                        // Acts on the entry id stored at the mapped slot, so reordering mainMenu
                        // changes which row does what without touching this switch.
                        switch (mainMenu[choice]) {
                            case 2:
                                playSound(5);
                                setScreen(10);
                                needsRedraw = true;
                                // Entry 2 starts the multiplayer path through mode menu 10 and
                                // sets phase to 1.
                                multiplayer = true;
                                phase = 1;
                                animating = true;
                                break;
                            case 3:
                                {
                                    playSound(5);
                                    // Entry 3 is single player. It calls reset(false), then
                                    // persistStatus(false), and only then switches to game menu 11
                                    // with multiplayer cleared.
                                    reset(false);
                                    persistStatus(false);
                                    setScreen(11);
                                    multiplayer = false;
                                    needsRedraw = true;
                                    animating = true;
                                    break;
                                }
                            case 4:
                                setScreen(12);
                                needsRedraw = true;
                                break;
                            case 5:
                                setScreen(14);
                                selectedIndex = 0;
                                needsRedraw = true;
                                break;
                            case 6:
                                {
                                    // Entry 6 stops sound 0, passes gameText2[167] to
                                    // GameMain.launch and marks rankingOpened. It then calls
                                    // persistStatus(true) and initExtras before showing screen 13.
                                    stopSoundById(0);
                                    GameMain.launch(new StringBuffer().append("").append(gameText2[167]).toString());
                                    rankingOpened = true;
                                    persistStatus(true);
                                    initExtras();
                                    setScreen(13);
                                    needsRedraw = true;
                                    break;
                                }
                            case 7:
                                setScreen(15);
                                needsRedraw = true;
                                break;
                            case 8:
                                stopSoundById(0);
                                setScreen(16);
                                needsRedraw = true;
                                break;
                            default:
                                break;
                        }
                        animating = true;
                        return;
                    }
                case 10:
                    // Mode menu 10: key 19 returns to the main menu, and the confirm keys pick a
                    // mode.
                    sprite.setFrame(1);
                    if (moveCursor(modeMenu)) {
                        playSound(20);
                        return;
                    }
                    if (lastKey2 == 19) {
                        setScreen(9);
                        needsRedraw = true;
                        break;
                    }
                    if (lastKey2 != 17 && lastKey2 != 6 && lastKey2 != 18) {
                        return;
                    }
                    animating = true;
                    // gameMode is one-based: row 0 gives mode 1 and row 1 gives mode 2. Screen 78
                    // later reads these values.
                    gameMode = 1 + selectedIndex;
                    fullRedraw = true;
                    playSound(5);
                    setScreen(48);
                    animating = true;
                    needsRedraw = true;
                    playerChosen = true;
                    needsRedraw = true;
                    break;
                case 11:
                    // Game menu 11. The name test used here and on screens 14 and 35 is a
                    // playerName of at least three characters whose second character is not '#'.
                    if (moveCursor(gameMenu)) {
                        playSound(20);
                        return;
                    }
                    if (lastKey2 == 19) {
                        setScreen(9);
                        needsRedraw = true;
                        break;
                    }
                    if (lastKey2 != 17 && lastKey2 != 6 && lastKey2 != 18) {
                        return;
                    }
                    switch (selectedIndex) {
                        case 0:
                            // Row 0 continues only when playerName passes the test. It takes
                            // currentPlayer from lastValues[correctCount], drops the menu sprites
                            // and goes to screen 6. Otherwise the key only causes a redraw.
                            if (playerName.length() > 2 && playerName.charAt(1) != '#') {
                                currentPlayer = lastValues[correctCount];
                                playSound(5);
                                setScreen(6);
                                animating = true;
                                menuSprite = null;
                                menuIconSprite = null;
                                menuFrameSprite = null;
                                needsRedraw = true;
                            }
                            break;
                        case 1:
                            playSound(5);
                            // Row 1 goes to confirmation screen 35 when a name passes the test, or
                            // to name entry screen 24 when it does not.
                            if (playerName.length() > 2 && playerName.charAt(1) != '#') {
                                setScreen(35);
                                break;
                            }
                            setScreen(24);
                            break;
                        case 2:
                            playSound(5);
                            setScreen(20);
                            break;
                        case 3:
                            playSound(5);
                            setScreen(23);
                            break;
                        default:
                            break;
                    }
                    sprite.setFrame(1);
                    needsRedraw = true;
                    break;
                case 12:
                    // Help menu 12: row 0 opens help text 21 and any other row opens 22.
                    if (moveCursor(helpMenu)) {
                        playSound(20);
                        return;
                    }
                    if (lastKey2 == 19) {
                        setScreen(9);
                        needsRedraw = true;
                        break;
                    }
                    if (lastKey2 != 17 && lastKey2 != 6 && lastKey2 != 18) {
                        return;
                    }
                    sprite.setFrame(1);
                    playSound(5);
                    if (selectedIndex == 0) {
                        setScreen(21);
                        return;
                    }
                    setScreen(22);
                    return;
                case 14:
                    if (moveCursor(optionsMenu)) {
                        playSound(20);
                        return;
                    }
                    if (lastKey2 == 19) {
                        // Key 19 on the options screen returns to pause screen 32 when index is
                        // 32, otherwise to the main menu, and the cursor resets to row 0.
                        if (index != 32) {
                            setScreen(9);
                        } else {
                            setScreen(32);
                        }
                        needsRedraw = true;
                        animating = true;
                        busy = true;
                        selectedIndex = 0;
                        return;
                    }
                    if (lastKey2 != 18 && lastKey2 != 17 && lastKey2 != 6) {
                        return;
                    }
                    sprite.setFrame(1);
                    // Row 0 toggles sound. Turning it on plays sound 5 as feedback. Turning it off
                    // stops currentSound before soundOn is cleared.
                    if (selectedIndex == 0) {
                        if (!soundOn) {
                            soundOn = true;
                            playSound(5);
                        } else {
                            stopSoundById(currentSound);
                            soundOn = false;
                        }
                    }
                    // Row 1 opens confirmation screen 35 when playerName passes the test or when
                    // chunks[0][0] is not -1. Otherwise it does nothing but redraw.
                    if (selectedIndex == 1 && (playerName.length() >= 3 && playerName.charAt(1) != '#' || chunks[0][0] != -1)) {
                        setScreen(35);
                    }
                    needsRedraw = true;
                    animating = true;
                    busy = true;
                    return;
                case 23:
                    // Reached from inside a game, screen 23 leaves to screen 15 on 6 or 17. Other
                    // keys fall through into the screen 15 and 16 handling below.
                    if (helpFromGame) {
                        if (lastKey2 != 6 && lastKey2 != 17) {
                            return;
                        }
                        setScreen(15);
                        needsRedraw = true;
                        animating = true;
                        busy = true;
                        return;
                    }
                case 15:
                    // Screen 15 opened from a game returns to screen 8 on key 19 and clears
                    // helpFromGame. Without that flag, it falls through to the shared handler.
                    if (helpFromGame && lastKey2 == 19) {
                        setScreen(8);
                        needsRedraw = true;
                        animating = true;
                        busy = true;
                        helpFromGame = false;
                        return;
                    }
                case 16:
                    // Shared by screens 16, 15 and 23. On screen 15, key 18 advances animFrame and
                    // wraps it once animFrame * animSpeed exceeds 150. With animSpeed 10, frames 1
                    // to 15 show and frame 16 (160) wraps to 0.
                    if (lastKey2 == 18) {
                        if (screenId != 10 && screenId != 14 && screenId != 13) {
                            if (screenId == 15) {
                                animFrame++;
                                int slot = 0;
                                if (animFrame * animSpeed > 150) {
                                    animFrame = 0;
                                }
                            } else if (screenId == 16) {
                                // On screen 16, key 18 goes to screen 8 only when index is 32 and
                                // gameOverFlag is set. Otherwise it just clears scrolling.
                                if (index == 32 && gameOverFlag) {
                                    setScreen(8);
                                } else {
                                    scrolling = false;
                                }
                            }
                        }
                        animating = true;
                        return;
                    }
                    if (lastKey2 == 19) {
                        if (screenId == 12) {
                            introStep = 0;
                        }
                        // Key 19 goes back to screen 9 or 32 according to index. Failing that,
                        // screen 23 returns to game menu 11 and screen 15 only rewinds animFrame.
                        if (index == 9) {
                            setScreen(9);
                        } else if (index == 32) {
                            setScreen(32);
                        } else if (screenId == 23) {
                            setScreen(11);
                        } else if (screenId == 15) {
                            animFrame = 0;
                        }
                        needsRedraw = true;
                        animating = true;
                        busy = true;
                        return;
                    }
                    return;
                case 20:
                    if (moveCursor(levelMenu)) {
                        playSound(20);
                        return;
                    }
                    if (lastKey2 == 19) {
                        // Back from the level menu goes to character select 48 in multiplayer,
                        // clearing activated. In single player it goes back to game menu 11.
                        if (multiplayer) {
                            setScreen(48);
                            activated = false;
                        } else {
                            setScreen(11);
                        }
                        animating = true;
                        needsRedraw = true;
                        return;
                    }
                    if (lastKey2 != 17 && lastKey2 != 6 && lastKey2 != 18) {
                        return;
                    }
                    sprite.setFrame(1);
                    difficulty = selectedIndex + 3;
                    playSound(5);
                    // In multiplayer, the level choice starts play on screen 6 and drops the menu
                    // sprites. In single player it only records difficulty and returns to menu 11.
                    if (multiplayer) {
                        setScreen(6);
                        animating = true;
                        menuSprite = null;
                        menuIconSprite = null;
                        menuFrameSprite = null;
                        needsRedraw = true;
                    } else {
                        setScreen(11);
                    }
                    needsRedraw = true;
                    break;
                case 21:
                case 22:
                    // On help text screens, key 18 flips between page 0 and page 1 and scrolls
                    // back to the top.
                    if (lastKey2 == 18) {
                        if (introStep >= 1) {
                            introStep = 0;
                        } else {
                            introStep++;
                        }
                        needsRedraw = true;
                        busy = true;
                        scrollOffset = 0;
                        return;
                    }
                    if (lastKey2 == 19) {
                        introStep = 0;
                        // Back goes to help menu 12 or 28 according to index. For any other index
                        // the screen stays, but introStep and scrollOffset are still reset.
                        if (index == 12) {
                            setScreen(12);
                        } else if (index == 28) {
                            setScreen(28);
                        }
                        needsRedraw = true;
                        animating = true;
                        busy = true;
                        scrollOffset = 0;
                        return;
                    }
                    // Codes 13 and 3 scroll up; codes 14 and 9 scroll down; every other key is
                    // ignored.
                    if (lastKey2 != 13 && lastKey2 != 3) {
                        if (lastKey2 != 14 && lastKey2 != 9) {
                            return;
                        }
                        scrollOffset++;
                        // A step down is undone when it would push scrollOffset + hSlot past the
                        // first element of the text. For example, with hSlot 8 and a first element
                        // of 20, scrollOffset stops at 12, because 13 + 8 = 21 is rejected.
                        if (screenId == 21 && scrollOffset + hSlot > firstHelpText[0]) {
                            scrollOffset--;
                        }
                        if (screenId == 22 && scrollOffset + hSlot > secondHelpText[0]) {
                            scrollOffset--;
                        }
                        needsRedraw = true;
                        busy = true;
                        return;
                    }
                    // Scrolling up stops at 0.
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    needsRedraw = true;
                    busy = true;
                    return;
                case 24:
                    if (lastKey2 == 19) {
                        // Name entry 24: key 19 deletes, or leaves once the text is empty. With
                        // enteredText "AB" and lastKey not -1, the first press keeps "AB", drops
                        // the pending character and sets lastKey to -1. The next press removes 'B'
                        // and decrements enteredCount.
                        if (enteredText.length() > 0) {
                            inputFresh = false;
                            if (lastKey == -1) {
                                enteredText = enteredText.substring(0, enteredText.length() - 1);
                                enteredCount--;
                            }
                            lastKey = -1;
                            pendingChar = ' ';
                            caretPos = 0;
                            displayText = new StringBuffer().append(enteredText).append(pendingChar).toString();
                        } else {
                            // With nothing typed, key 19 leaves to mode menu 10 in multiplayer or
                            // to game menu 11 otherwise, and clears the input state.
                            if (multiplayer) {
                                setScreen(10);
                            } else {
                                setScreen(11);
                            }
                            resetInput();
                            needsRedraw = true;
                            animating = true;
                        }
                    } else if (lastKey2 == 18) {
                        // Key 18 accepts only three or more entered characters. playerName is
                        // copied from displayText, not enteredText, before resetInput runs.
                        if (enteredText.length() >= 3) {
                            setScreen(48);
                            playerName = displayText;
                            resetInput();
                            animating = true;
                            needsRedraw = true;
                        }
                    } else if (lastKey2 != -1) {
                        handleKey(lastKey2);
                    }
                    // The key is consumed so the same code is not handled twice.
                    lastKey2 = -1;
                    return;
                case 28:
                    // Help menu reached from pause: it works like screen 12 but returns to 32. It
                    // also sets firstDraw.
                    firstDraw = true;
                    if (moveCursor(helpMenu)) {
                        playSound(20);
                        return;
                    }
                    if (lastKey2 == 19) {
                        setScreen(32);
                        needsRedraw = true;
                        break;
                    }
                    if (lastKey2 != 17 && lastKey2 != 6 && lastKey2 != 18) {
                        return;
                    }
                    playSound(5);
                    if (selectedIndex == 0) {
                        setScreen(21);
                        return;
                    }
                    setScreen(22);
                    return;
                case 32:
                    firstDraw = true;
                    // Key 19 on pause screen 32 resumes previousScreen with activated and
                    // autoRepeat set.
                    if (lastKey2 == 19) {
                        setScreen(previousScreen);
                        activated = true;
                        autoRepeat = true;
                        needsRedraw = true;
                        busy = true;
                        return;
                    }
                    if (lastKey2 != 13 && lastKey2 != 3) {
                        if (lastKey2 != 14 && lastKey2 != 9) {
                            if (lastKey2 != 17 && lastKey2 != 6 && lastKey2 != 18) {
                                return;
                            }
                            // Rows 0 and 2 skip the confirm sound. Row 0 resumes, row 1 opens help
                            // 28, row 2 toggles sound, and row 3 leaves to screen 16 with
                            // gameOverFlag set. Any later row leaves with gameOverFlag cleared.
                            // All leaving paths set exitRequested.
                            busy = false;
                            int slot = 0;
                            int choice;
                            if ((choice = selectedIndex) != 2 && choice != 0) {
                                playSound(5);
                            }
                            if (choice == 0) {
                                setScreen(previousScreen);
                                activated = true;
                                autoRepeat = true;
                            } else if (choice == 1) {
                                setScreen(28);
                            } else if (choice == 2) {
                                if (!soundOn) {
                                    soundOn = true;
                                    playSound(5);
                                } else {
                                    stopSoundById(currentSound);
                                    soundOn = false;
                                }
                            } else if (choice == 3) {
                                gameOverFlag = true;
                                setScreen(16);
                                exitRequested = true;
                            } else {
                                gameOverFlag = false;
                                setScreen(16);
                                exitRequested = true;
                            }
                            needsRedraw = true;
                            busy = true;
                            return;
                        }
                        // Moving down past the last pause entry wraps to row 0. With five entries,
                        // row 4 goes to 0. Moving up from row 0 wraps to the last row.
                        playSound(20);
                        selectedIndex++;
                        if (selectedIndex > pauseMenu.length - 1) {
                            selectedIndex = 0;
                        }
                        needsRedraw = true;
                        busy = true;
                        return;
                    }
                    playSound(20);
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = pauseMenu.length - 1;
                    }
                    needsRedraw = true;
                    busy = true;
                    return;
                case 35:
                    // Confirmation 35: index 14 means it was opened from options. Key 19 goes back
                    // to options 14 in that case, or to game menu 11 otherwise.
                    if (lastKey2 == 19) {
                        if (index != 14) {
                            setScreen(11);
                        } else {
                            setScreen(14);
                        }
                        needsRedraw = true;
                    } else if (lastKey2 == 18) {
                        playSound(5);
                        // Outside options, key 18 clears score, calls reset(false) and persists,
                        // then goes to name entry 24. From options it clears score, calls
                        // reset(true), restoreProgress and persistStatus(true), then returns to
                        // 14.
                        if (index != 14) {
                            setScreen(24);
                            score = 0;
                            reset(false);
                            persistStatus(true);
                        } else {
                            score = 0;
                            reset(true);
                            restoreProgress();
                            persistStatus(true);
                            setScreen(14);
                        }
                    }
                    animating = true;
                    return;
                case 38:
                    if (lastKey2 != 17 && lastKey2 != 6 && lastKey2 != 18) {
                        return;
                    }
                    // On screen 38 at stage 1, key 18 persists status in single player only.
                    // Either way the branch only sets animating.
                    if (stage == 1) {
                        if (lastKey2 == 18 && !multiplayer) {
                            persistStatus(true);
                        }
                        animating = true;
                        return;
                    }
                    if (lastKey2 == 19) {
                        break;
                    }
                    return;
                case 48:
                    // Back from character select leads to name entry 24 in single player. In
                    // multiplayer it clears playerName and returns to mode menu 10 at row 0.
                    if (lastKey2 == 19) {
                        if (!multiplayer) {
                            setScreen(24);
                        } else {
                            playerName = "";
                            setScreen(10);
                            selectedIndex = 0;
                        }
                        animating = true;
                    } else if (lastKey2 != 18 && lastKey2 != 17 && lastKey2 != 6) {
                        if (lastKey2 != 15 && lastKey2 != 5) {
                            if (lastKey2 != 16 && lastKey2 != 7) {
                                if (lastKey2 != 13 && lastKey2 != 3) {
                                    if (lastKey2 == 14 || lastKey2 == 9) {
                                        selectedIndex = (selectedIndex + 4) % 8;
                                        // Landing on a locked slot moves one more step in the same
                                        // direction. Slot 2 moving down reaches 6, or reaches 2
                                        // again if 6 is locked and its flag is off.
                                        if (lockedCharacters[0] == selectedIndex && !flags[7] || lockedCharacters[1] == selectedIndex && !flags[8]) {
                                            selectedIndex = (selectedIndex + 4) % 8;
                                        }
                                        clearPending = true;
                                        counters[1] = 0;
                                    }
                                } else {
                                    // Adding 8 before subtracting keeps the operand non-negative,
                                    // so % stays within 0..7. Slot 1 moving up becomes (1 + 8 - 4)
                                    // % 8 = 5.
                                    selectedIndex = (selectedIndex + 8 - 4) % 8;
                                    if (lockedCharacters[0] == selectedIndex && !flags[7] || lockedCharacters[1] == selectedIndex && !flags[8]) {
                                        selectedIndex = (selectedIndex + 8 - 4) % 8;
                                    }
                                    clearPending = true;
                                    counters[1] = 0;
                                }
                            } else {
                                selectedIndex = (selectedIndex + 1) % 8;
                                if (lockedCharacters[0] == selectedIndex && !flags[7] || lockedCharacters[1] == selectedIndex && !flags[8]) {
                                    selectedIndex = (selectedIndex + 1) % 8;
                                }
                                clearPending = true;
                                counters[1] = 0;
                            }
                        } else {
                            // Slot 0 moving left becomes (0 + 8 - 1) % 8 = 7 rather than a
                            // negative remainder.
                            selectedIndex = (selectedIndex + 8 - 1) % 8;
                            if (lockedCharacters[0] == selectedIndex && !flags[7] || lockedCharacters[1] == selectedIndex && !flags[8]) {
                                selectedIndex = (selectedIndex + 8 - 1) % 8;
                            }
                            clearPending = true;
                            counters[1] = 0;
                        }
                    } else if (!flags[7] && selectedIndex == lockedCharacters[0] || !flags[8] && selectedIndex == lockedCharacters[1]) {
                        // Locked character cannot be picked
                        playSound(21);
                    } else {
                        // Confirming an open slot records it and calls selectCharacter in single
                        // player or selectOpponent in multiplayer. Both counters are zeroed, and
                        // then the character confirm screen 49 opens.
                        playSound(11);
                        selectedCharacter = selectedIndex;
                        if (!multiplayer) {
                            selectCharacter();
                        } else {
                            selectOpponent();
                        }
                        animating = true;
                        needsRedraw = true;
                        if (multiplayer) {
                            playerName = presetNames[selectedCharacter].toUpperCase();
                        }
                        counters[0] = 0;
                        counters[1] = 0;
                        setScreen(49);
                        playerChosen = true;
                    }
                    lastKey2 = -1;
                    return;
                case 49:
                    // Screen 49 confirms the character. Key 19 returns to 48, or to 11 after
                    // persisting when returnToGameMenu is set, and clears activated.
                    if (lastKey2 != 18 && lastKey2 != 6 && lastKey2 != 17) {
                        if (lastKey2 == 19) {
                            if (returnToGameMenu) {
                                persistStatus(true);
                                setScreen(11);
                            } else {
                                setScreen(48);
                            }
                            activated = false;
                            animating = true;
                            needsRedraw = true;
                            returnToGameMenu = false;
                            return;
                        }
                        return;
                    }
                    playSound(5);
                    // Confirming in multiplayer goes on to level menu 20. Single player persists
                    // status, takes currentPlayer from lastValues[correctCount] unless
                    // playerChosen is set, and starts screen 6.
                    if (multiplayer) {
                        setScreen(20);
                    } else {
                        persistStatus(true);
                        if (!playerChosen) {
                            currentPlayer = lastValues[correctCount];
                        }
                        setScreen(6);
                        animating = true;
                        needsRedraw = true;
                    }
                    animating = true;
                    return;
                case 50:
                    // Timed text screens share one rule: the first confirm jumps charIndex to the
                    // end of inputText so all of it shows. A second confirm zeroes phaseDuration
                    // and sets animating. With a 40-character text at charIndex 12, the first
                    // press sets 40.
                    if (lastKey2 == 17 || lastKey2 == 6) {
                        if (charIndex < inputText.length()) {
                            charIndex = inputText.length();
                        } else {
                            animating = true;
                            phaseDuration = 0L;
                        }
                    }
                    // Key 19 pauses to screen 32. On this screen stage is left as it is, while
                    // most other text screens step it back by one.
                    if (lastKey2 == 19) {
                        setScreen(32);
                        break;
                    }
                    return;
                case 51:
                    if (lastKey2 == 17 || lastKey2 == 6) {
                        if (charIndex < inputText.length()) {
                            charIndex = inputText.length();
                        } else {
                            animating = true;
                            phaseDuration = 0L;
                        }
                    }
                    if (lastKey2 == 19) {
                        setScreen(32);
                        stage--;
                        break;
                    }
                    return;
                case 52:
                    // Same reveal rule as screen 50. Key 19 here returns directly after resetting
                    // the clip to the 208 by 208 region, setting animating itself.
                    if (lastKey2 != 17 && lastKey2 != 6) {
                        if (lastKey2 == 19) {
                            setScreen(32);
                            stage--;
                            animating = true;
                            graphics.setClip(0, 0, 208, 208);
                            graphics.clipRect(0, 0, 208, 208);
                            return;
                        }
                        return;
                    }
                    if (charIndex < inputText.length()) {
                        charIndex = inputText.length();
                        return;
                    }
                    animating = true;
                    phaseDuration = 0L;
                    return;
                case 53:
                    if (lastKey2 == 17 || lastKey2 == 6) {
                        if (charIndex < inputText.length()) {
                            charIndex = inputText.length();
                        } else {
                            animating = true;
                            phaseDuration = 0L;
                            // Finishing the text at stage 3 or 5 also advances stage by one.
                            if (stage == 3 || stage == 5) {
                                stage++;
                            }
                        }
                    }
                    if (lastKey2 == 19) {
                        setScreen(32);
                        stage--;
                        break;
                    }
                    return;
                case 54:
                    // Screen 54 has no text to reveal. Confirm sets stage to 1, and key 19 pauses
                    // with stage reset to 0.
                    if (lastKey2 == 17 || lastKey2 == 6) {
                        stage = 1;
                    }
                    if (lastKey2 == 19) {
                        setScreen(32);
                        stage = 0;
                        break;
                    }
                    return;
                case 55:
                    if (lastKey2 == 19) {
                        setScreen(32);
                        animating = true;
                    } else if (lastKey2 == 11) {
                        if (debugMode) {
                            setScreen(79);
                            animating = true;
                        }
                    } else if (lastKey2 != -1) {
                        handleCheatKey(lastKey2);
                    }
                    lastKey2 = -1;
                    // a press that left the screen keeps its animation step
                    animating = screenId != 55;
                    busy = true;
                    return;
                case 56:
                    if (lastKey2 == 17 || lastKey2 == 6) {
                        if (charIndex < inputText.length()) {
                            charIndex = inputText.length();
                        } else {
                            animating = true;
                            phaseDuration = 0L;
                        }
                    }
                    if (lastKey2 == 19) {
                        setScreen(32);
                        stage--;
                        break;
                    }
                    return;
                case 57:
                    if (lastKey2 == 17 || lastKey2 == 6) {
                        if (charIndex < inputText.length()) {
                            charIndex = inputText.length();
                        } else {
                            animating = true;
                            phaseDuration = 0L;
                        }
                    }
                    if (lastKey2 == 19) {
                        setScreen(32);
                        stage--;
                        break;
                    }
                    return;
                case 58:
                    // Codes 6 and 18 toggle hasAudio. Switching it off also moves phaseStartTime
                    // 10000 earlier and sets counters[2] to 1. Key 19 forces hasAudio back on and
                    // resets stage to 0 before pausing.
                    if (lastKey2 == 6 || lastKey2 == 18) {
                        if (hasAudio) {
                            hasAudio = false;
                            phaseStartTime -= 10000L;
                            counters[2] = 1;
                        } else {
                            hasAudio = true;
                        }
                    }
                    if (lastKey2 == 19) {
                        hasAudio = true;
                        setScreen(32);
                        stage = 0;
                        break;
                    }
                    return;
                case 59:
                case 67:
                    // Screens 59 and 67 use the reveal rule with codes 6 and 18 instead of 17 and
                    // 6.
                    if (lastKey2 == 6 || lastKey2 == 18) {
                        if (charIndex < inputText.length()) {
                            charIndex = inputText.length();
                        } else {
                            animating = true;
                            phaseDuration = 0L;
                        }
                    }
                    if (lastKey2 == 19) {
                        setScreen(32);
                        stage--;
                        break;
                    }
                    return;
                case 60:
                    if (lastKey2 == 17 || lastKey2 == 6) {
                        if (charIndex < inputText.length()) {
                            charIndex = inputText.length();
                        } else {
                            animating = true;
                            phaseDuration = 0L;
                            if (stage == 3 || stage == 5) {
                                stage++;
                            }
                        }
                    }
                    if (lastKey2 == 19) {
                        setScreen(32);
                        stage--;
                        break;
                    }
                    return;
                case 61:
                    if (lastKey2 == 17 || lastKey2 == 6) {
                        // Like screen 54, but confirm here also sets animating.
                        stage = 1;
                        animating = true;
                    }
                    if (lastKey2 == 19) {
                        setScreen(32);
                        stage = 0;
                        break;
                    }
                    return;
                case 62:
                    if (lastKey2 == 19) {
                        setScreen(32);
                        animating = true;
                    } else if (lastKey2 != -1) {
                        // Every non-back key is passed to handleMatchKey and then consumed.
                        handleMatchKey(lastKey2);
                    }
                    lastKey2 = -1;
                    return;
                case 63:
                    if (lastKey2 == 19) {
                        setScreen(32);
                        animating = true;
                    } else if (lastKey2 != -1) {
                        // Every non-back key is passed to handleQuizKey and then consumed.
                        handleQuizKey(lastKey2);
                    }
                    lastKey2 = -1;
                    return;
                case 64:
                    if (lastKey2 == 17 || lastKey2 == 6) {
                        if (charIndex < inputText.length()) {
                            charIndex = inputText.length();
                        } else {
                            animating = true;
                            phaseDuration = 0L;
                        }
                    }
                    // Key 19 pauses but returns before the closing animating update, and stage is
                    // left unchanged.
                    if (lastKey2 == 19) {
                        setScreen(32);
                        return;
                    }
                    return;
                case 66:
                    if (lastKey2 == 17 || lastKey2 == 6) {
                        if (charIndex < inputText.length()) {
                            charIndex = inputText.length();
                        } else {
                            // When the fully shown text is dismissed at stage 4, 7 or 10,
                            // endReached is set before the phase ends.
                            if (stage == 4 || stage == 7 || stage == 10) {
                                endReached = true;
                            }
                            animating = true;
                            phaseDuration = 0L;
                        }
                    }
                    if (lastKey2 == 19) {
                        setScreen(32);
                        return;
                    }
                    return;
                case 76:
                    // busy is cleared even when the key is ignored, so the next call to
                    // processScreen reads input again. Only the reveal rule applies, and there is
                    // no way back to pause.
                    busy = false;
                    if (lastKey2 != 17 && lastKey2 != 6) {
                        return;
                    }
                    if (charIndex < inputText.length()) {
                        charIndex = inputText.length();
                        return;
                    }
                    animating = true;
                    phaseDuration = 0L;
                    return;
                case 77:
                    // Screen 77 only reacts to the confirm codes, which fall to the closing
                    // animating update.
                    if (lastKey2 != 17 && lastKey2 != 6 && lastKey2 != 18) {
                        return;
                    }
                    break;
                case 78:
                    if (lastKey2 != 6 && lastKey2 != 17) {
                        if (lastKey2 == 19) {
                            setScreen(32);
                            stage = 0;
                            break;
                        }
                        return;
                    }
                    // Confirm starts the mode chosen on screen 10. Mode 2 opens match screen 62
                    // and mode 1 opens screen 54, each with stage -1 and counters[2] zeroed. Any
                    // other mode ignores the key.
                    if (gameMode == 2) {
                        setScreen(62);
                        stage = -1;
                        animating = true;
                        counters[2] = 0;
                        return;
                    }
                    if (gameMode == 1) {
                        setScreen(54);
                        stage = -1;
                        animating = true;
                        counters[2] = 0;
                        return;
                    }
                    return;
                case 79:
                    if (lastKey2 == 19) {
                        setScreen(previousScreen);
                        needsRedraw = true;
                        busy = true;
                        return;
                    }
                    if (lastKey2 != 13 && lastKey2 != 3) {
                        if (lastKey2 != 14 && lastKey2 != 9) {
                            if (lastKey2 != 17 && lastKey2 != 6 && lastKey2 != 18) {
                                return;
                            }
                            int slot = 0;
                            int choice;
                            // Debug row 0 sets scores[0] 40 above scores[1] and row 1 does the
                            // reverse, for example {10, 25} becomes {65, 25}. Both then open
                            // screen 76 with bonusCount 0. Row 2 stops currentSound and calls
                            // applyKeyBonus.
                            if ((choice = selectedIndex) == 0) {
                                scores[0] = scores[1] + 40;
                                setScreen(76);
                                bonusCount = 0;
                            } else if (choice == 1) {
                                scores[1] = scores[0] + 40;
                                setScreen(76);
                                bonusCount = 0;
                            } else if (choice == 2) {
                                stopSoundById(currentSound);
                                applyKeyBonus();
                            }
                            needsRedraw = true;
                            busy = true;
                            return;
                        }
                        // Moving down wraps at cheatMenu.length, and moving up from row 0 wraps to
                        // the last row. Unlike the pause menu, no sound plays.
                        selectedIndex++;
                        if (selectedIndex > cheatMenu.length - 1) {
                            selectedIndex = 0;
                        }
                        needsRedraw = true;
                        busy = true;
                        return;
                    }
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = cheatMenu.length - 1;
                    }
                    needsRedraw = true;
                    busy = true;
                    return;
                // Screens without a case ignore input entirely.
                default:
                    return;
            }
            // Reached only by cases that break out of the switch, which ask for another animation
            // step after their screen change.
            animating = true;
        }
    }
}
