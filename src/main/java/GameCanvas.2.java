/*
 * Holds the game's shared interface state in static fields and turns one queued key code into
 * screen changes. updateScreen reads pendingKey, dispatches on screenId, and then moves a cursor,
 * edits text, pages, scrolls or calls changeScene to switch screens. Menu screens first offer the
 * key to navigateMenu with their own id array, then act on the highlighted row kept in animTick2.
 * Most branches end by setting stepPending, repaintNeeded and busy2, which the rest of the program
 * reads. While busy2 is set, updateScreen does nothing, and several shared screens use
 * returnScreen to decide where key 19 leads.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs as a Canvas and a Runnable, but almost all state is static, so every caller shares a single
 * copy of the cursor, screen, text and score values.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Set true by key 18 and false by key 19 on screen 4; on screens 14 and 32 it is toggled, with
     * turning it on playing sound 5 and turning it off stopping currentSound.
     */
    public static boolean choiceFlag = true;

    public static boolean needsRedraw;
    /**
     * Gate for updateScreen: while true, every incoming key is ignored; most branches that switch
     * scene or redraw set it again.
     */
    public static boolean busy2;
    public static boolean running = true;
    /** 屏幕滚动偏移量 */
    public static int scrollOffset = 0;
    public static int fontHeight = 13;
    public static int columns = 10;
    public static int arrowX = 125;
    public static int buttonY = 38;
    public static int bannerY = 39;
    public static int panelHeight = 145;
    /**
     * resetSequence(1) is called on it when a row is chosen on screens 9, 11, 12, 14 and 20, and
     * on every key that reaches screen 10.
     */
    private static SpriteAnimation cursorSprite;
    public static int frameCounter2 = 0;
    /**
     * Set by most handled keys; the assignment after the switch also sets it for every case that
     * leaves with break rather than return.
     */
    public static boolean stepPending;
    public static boolean cursorMoved;
    public static boolean firstRun;
    public static boolean showIntro = true;
    /**
     * Eight names, one per cell of the 8-cell grid on screen 48; when abortRequested is set, the
     * chosen one is upper-cased into playerName.
     */
    public static String[] playerNames = new String[]{"", "", "", "", "", "", "", ""};
    /**
     * counters[0] and counters[1] are cleared when a grid cell is chosen, counters[1] on every
     * grid move as well; counters[2] is set to 1 on screen 58 and 0 on screen 78.
     */
    public static int[] counters = new int[]{0, 0, 0};
    /**
     * How many characters of message2 are revealed; text screens jump it to the full length on the
     * first key and only advance once it already equals that length.
     */
    public static int charIndex = 0;
    public static int[] totalScores = new int[]{0, 0};
    public static long startTime = 0L;
    public static int currentPlayer = 0;
    /**
     * Starts at -1 and receives the grid cell 0..7 chosen on screen 48, which then indexes
     * playerNames.
     */
    public static int currentScreen = (-1);
    public static int difficulty;
    /**
     * One plus the row chosen on screen 10, so row 0 gives 1 and row 1 gives 2; screen 78 sends 1
     * to screen 54 and 2 to screen 62.
     */
    public static int chosenWordIndex;
    public static String message2;
    /**
     * Step counter for the scripted screens 50 to 78: key 19 usually decrements it or resets it to
     * 0, and screens 53 and 60 push it past 3 or 5.
     */
    public static int phase;
    public static long phaseDuration;
    /**
     * Two grid cells on screen 48 that are closed while flags[7] (first cell) or flags[8] (second
     * cell) is false; cursor moves hop over them and choosing one plays sound 21.
     */
    public static int[] blockedSlots;
    public static int bonus;
    public static int coins;
    public static int cursorPos;
    public static boolean[] flags;
    /**
     * Visible line count on screens 21 and 22; the scroll offset is kept so that offset plus this
     * value never exceeds the line total held in the first element of glyphsA or glyphsC.
     */
    public static int linesPerPage;
    public static boolean flashing;

    /**
     * Appended after emptyText to form inputPreview; a deletion on screen 24 resets it to a space.
     */
    public static char delimiter;
    /**
     * Committed text typed on screen 24; key 18 accepts it only once it holds at least three
     * characters.
     */
    public static String emptyText;
    /**
     * emptyText followed by delimiter; this string, not emptyText, is what becomes playerName on
     * accept.
     */
    public static String inputPreview;
    public static int charCycleIndex;
    public static int enteredLength;
    /**
     * -1 when no key is being cycled; in that state key 19 removes a committed character,
     * otherwise it only drops the pending one.
     */
    public static int lastKey;
    public static boolean entryFull;

    public boolean answerShown = false;
    /**
     * Set when leaving screen 10 or choosing a grid cell; while false, screen 49 takes
     * currentPlayer from bonusScores[bonus] before moving to screen 6.
     */
    public static boolean fixedTeam;
    public static Random random;
    public static int creditCount;
    /**
     * Passed to changeScene as a screen id when key 19 or row 0 leaves screen 32 and when key 19
     * leaves screen 79.
     */
    public static int frameDelay;
    /**
     * Chosen on screen 32 (true for row 3, false for rows above it); screen 16 goes to screen 8 on
     * key 18 only when this is true and returnScreen is 32.
     */
    public static boolean dataLoaded;
    public static boolean confirmed;
    /**
     * Its first element is read as a number: the total line count that bounds scrolling on screen
     * 21; glyphsC plays the same part for screen 22.
     */
    public static char[] glyphsA;

    public static char[] glyphsC;
    /**
     * On screen 7 the first key jumps this animation to its last frame and a later key moves on;
     * it must be non-null whenever screen 7 handles a key.
     */
    private static SpriteAnimation activeMenu;
    private static Image backgroundImage;
    private static SpriteAnimation buttonA;
    private static SpriteAnimation buttonB;
    private static SpriteAnimation buttonC;
    private static SpriteAnimation buttonD;
    /**
     * Page counter for screen 15, wrapping to 0 once aboutPageIndex times animSpeed exceeds 149.
     */
    public static int aboutPageIndex;
    public static int animSpeed;

    public boolean canvasVisible = true;

    /**
     * Row-to-id table for screen 9; the id under the cursor picks the action, with ids 2 through 8
     * handled.
     */
    public static int[] currentMenu;

    /**
     * Menu id tables passed to navigateMenu: group1Ids for screen 10, group2Ids for 11, group3Ids
     * for 20, group5Ids for 14 and group6Ids for 12 and 28; group4Ids and cycleSlots only bound
     * the cursor on screens 32 and 79.
     */
    public static final int[] group1Ids;
    public static final int[] group2Ids;

    public static final int[] group3Ids;

    public static final int[] group4Ids;

    public static final int[] group5Ids;
    public static final int[] group6Ids;
    public static final int[] cycleSlots;

    /**
     * When set, cursor rows 4 and above on screen 9 read one entry further in currentMenu, so
     * currentMenu[4] is never chosen.
     */
    private static boolean altMode;
    /**
     * Cursor row or grid cell shared by all menu screens; it carries over between screens unless a
     * branch resets it to 0.
     */
    private static int animTick2;
    /**
     * Row chosen on screen 20 plus 3, so row 0 gives 3 and row 2 gives 5.
     */
    private static int afterCount;
    /**
     * Selects between two flows: main-menu id 2 sets it and id 3 clears it, and screens 20, 24,
     * 38, 48 and 49 branch on it.
     */
    public static boolean abortRequested;
    public static boolean confirmPending;
    /**
     * Counted as present when longer than two characters and its second character is not '#';
     * screens 11 and 14 test exactly this.
     */
    public static String playerName;
    public static boolean hardMode;
    public static int[] bonusScores;
    /**
     * frameData[0][0] being anything other than -1 also lets row 1 of screen 14 open screen 35
     * without a stored name.
     */
    public static byte[][] frameData;
    /**
     * Key code to handle, with -1 meaning none; screens 24, 48, 55, 62 and 63 reset it to -1 after
     * use, the others leave it as is.
     */
    public static int pendingKey;
    /**
     * Toggles between 0 and 1 on screens 21 and 22 and returns to 0 when those screens or screen
     * 12 are left with key 19.
     */
    public static int subPage;
    public static Graphics graphics;
    public static boolean repaintNeeded;
    /**
     * Selects which case of updateScreen handles the key.
     */
    public static int screenId;
    /**
     * Tells shared screens where key 19 leads; the values tested are 9, 12, 14, 28 and 32.
     */
    public static int returnScreen;
    public static boolean fadeOut;

    public static String[] messages;
    /**
     * On screen 23 it limits handling to keys 6 and 17; on screen 15 it lets key 19 go to screen 8
     * and clears itself there.
     */
    public static boolean confirmed2;

    // Set once the key sequence in keyCodes has been entered on the main menu
    public boolean allStepsDone = false;

    /**
     * Must be entered on screen 9 in this exact order, one key per call. A key from this set that
     * does not match keyCodes[sequenceIndex] resets progress to 0, even when it equals the first
     * code: 11, 2, 10 reaches index 3, and a following 2 drops it back to 0. Keys outside the set
     * leave progress unchanged.
     */
    public int[] keyCodes = new int[]{11, 2, 10, 8, 4, 12};

    /**
     * Index of the next expected code in keyCodes; reaching keyCodes.length, six here, sets
     * allStepsDone.
     */
    public int sequenceIndex = 0;

    /**
     * Sound id stopped through stopSoundIfActive when choiceFlag is turned off or screen 79 row 2
     * is chosen.
     */
    public static int currentSound;

    /**
     * Handles the one key in pendingKey for the current screenId. Cases ending in break also get
     * stepPending set after the switch; cases ending in return get it only if they set it
     * themselves.
     */
    private void updateScreen() {
        if(!busy2)
        {
            switch(screenId)
            {
            case 0: // '\0'
                // Screen 0 only requests a step, whatever the key.
                stepPending = true;
                return;

            case 1: // '\001'
                return;

            case 2: // '\002'
                return;

            case 4: // '\004'
                // Key 18 turns choiceFlag on and plays sound 0; key 19 turns it off without a
                // sound; both lead to screen 7.
                if(pendingKey == 18)
                {

                    choiceFlag = true;
                    repaintNeeded = true;
                    changeScene(7);
                    stepPending = true;
                    busy2 = true;
                    playSound(0);
                } else
                if(pendingKey == 19)
                {
                    repaintNeeded = true;

                    choiceFlag = false;
                    changeScene(7);
                    stepPending = true;
                    busy2 = true;
                }
                // Labels are drawn only for the two keys that made a choice, while stepPending is
                // set for any key.
                if(pendingKey == 18 || pendingKey == 19)
                    drawChoiceLabels(189, 189);
                stepPending = true;
                return;

            case 7: // '\007'
                // No key (-1) and key 20 are ignored so screen 7 is not advanced by them.
                if(pendingKey == -1 || pendingKey == 20)
                    return;
                // The first key fast-forwards the animation to its last frame; only a key arriving
                // once it is already there moves on to screen 9.
                if(activeMenu.getFrameIndex(0) != activeMenu.getLastFrameIndex(0))
                    activeMenu.setFrameIndex(0, activeMenu.getLastFrameIndex(0));
                else
                    changeScene(9);
                // Sound 0 is restarted only when nothing is playing.
                if(!isSoundPlaying())
                    playSound(0);
                stepPending = true;
                buttonB = null;
                repaintNeeded = true;
                busy2 = true;
                // Clip is reset to the full 128 by 160 area before the next drawing.
                graphics.setClip(0, 0, 128, 160);
                return;

            case 9: // '\t'
                // A true result means navigateMenu used the key to move the cursor, so only the
                // move sound is played and nothing is selected.
                if(navigateMenu(currentMenu))
                {
                    playSound(20);
                    return;
                }
                if(pendingKey == 17 || pendingKey == 6|| pendingKey == 18)
                {
                    if(activeMenu != null)
                        activeMenu = null;
                    cursorSprite.resetSequence(1);
                    int menuIndex = 0;
                    int itemIndex = animTick2;
                    // Example with altMode set: cursor row 4 reads currentMenu[5], row 5 reads
                    // currentMenu[6]; rows 0 to 3 are unchanged.
                    if(altMode && itemIndex >= 4)
                        itemIndex++;
                    // Rows 0 and 1 skip this sound; ids 2 and 3 play sound 5 again inside their
                    // own branches.
                    if(itemIndex != 1 && itemIndex != 0)
                        playSound(5);
                    switch(currentMenu[itemIndex])
                    {
                    case 2: // '\002'
                        playSound(5);
                        changeScene(10);
                        repaintNeeded = true;
                        abortRequested = true;
                        // Id 2 starts the flow where abortRequested is true, with difficulty 1,
                        // via screen 10.
                        difficulty = 1;
                        stepPending = true;

                        break;

                    case 3: // '\003'
                        playSound(5);
                        // Id 3 calls resetSave and accessRecordStore, both with false, before
                        // opening screen 11 in the flow with abortRequested false.
                        resetSave(false);
                        accessRecordStore(false);
                        changeScene(11);
                        abortRequested = false;

                        repaintNeeded = true;
                        stepPending = true;

                        break;

                    case 5: // '\005'
                        changeScene(14);
                        animTick2 = 0;
                        repaintNeeded = true;
                        break;

                    case 6: // '\006'
                        stopSoundIfActive(0);
                        // Entry 167 of messages, concatenated onto an empty string, is passed to
                        // Launcher.open before the record store is written and sprites are
                        // cleared.
                        Launcher.open((new StringBuffer()).append("").append(messages[167]).toString());
                        hardMode = true;
                        accessRecordStore(true);
                        clearSprites();
                        changeScene(13);
                        repaintNeeded = true;
                        break;

                    case 4: // '\004'
                        changeScene(12);
                        repaintNeeded = true;
                        break;

                    case 7: // '\007'
                        changeScene(15);
                        repaintNeeded = true;
                        break;

                    case 8: // '\b'
                        stopSoundIfActive(0);
                        changeScene(16);
                        repaintNeeded = true;
                        break;

                    }
                    stepPending = true;
                    return;
                }
                // Code entry is checked only when the key was not a selection key and the sequence
                // is not yet complete.
                if((pendingKey == 11 || pendingKey == 2 || pendingKey == 10 || pendingKey == 8 || pendingKey == 4 || pendingKey == 12) && !allStepsDone)
                    if(keyCodes[sequenceIndex] == pendingKey)
                    {
                        sequenceIndex++;
                        if(sequenceIndex >= keyCodes.length)
                            allStepsDone = true;
                    } else
                    {
                        sequenceIndex = 0;
                    }
                return;

            case 10: // '\n'
                // Screen 10 resets the cursor sprite on every key, before navigation is tried.
                cursorSprite.resetSequence(1);
                if(navigateMenu(group1Ids))
                {
                    playSound(20);
                    return;
                }
                if(pendingKey == 19)
                {
                    changeScene(9);
                    repaintNeeded = true;
                } else
                if(pendingKey == 17 || pendingKey == 6|| pendingKey == 18)
                {
                    stepPending = true;
                    // Row 0 gives 1 and row 1 gives 2, the two values screen 78 tests.
                    chosenWordIndex = 1 + animTick2;
                    showIntro = true;
                    playSound(5);
                    changeScene(48);
                    stepPending = true;
                    repaintNeeded = true;
                    fixedTeam = true;
                    repaintNeeded = true;
                } else
                {
                    return;
                }
                break;

            case 11: // '\013'
                if(navigateMenu(group2Ids))
                {
                    playSound(20);
                    return;
                }
                if(pendingKey == 19)
                {
                    changeScene(9);
                    repaintNeeded = true;
                    break;
                }
                if(pendingKey != 17 && pendingKey != 6 && pendingKey != 18)
                    return;
                switch(animTick2)
                {
                case 0:
                    // Row 0 needs a stored name; without one, nothing happens except the sprite
                    // reset and redraw below.
                    if(playerName.length() > 2 && playerName.charAt(1) != '#')
                    {
                        currentPlayer = bonusScores[bonus];
                        playSound(5);
                        changeScene(6);
                        stepPending = true;
                        buttonA = null;
                        buttonC = null;
                        buttonD = null;
                        repaintNeeded = true;
                    }
                    break;

                case 1:
                    playSound(5);
                    // Row 1 asks for confirmation on screen 35 when a name exists, otherwise goes
                    // straight to name entry on screen 24.
                    if(playerName.length() > 2 && playerName.charAt(1) != '#')
                    {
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
                // Runs for every selected row, including row 0 when no name exists.
                cursorSprite.resetSequence(1);
                repaintNeeded = true;
                break;

            case 12: // '\f'
                if(navigateMenu(group6Ids))
                {
                    playSound(20);
                    return;
                }
                if(pendingKey == 19)
                {
                    changeScene(9);
                    repaintNeeded = true;
                    break;
                }
                if(pendingKey != 17 && pendingKey != 6 && pendingKey != 18)
                    return;
                cursorSprite.resetSequence(1);
                playSound(5);
                // Row 0 opens screen 21 and every other row opens screen 22.
                if(animTick2 == 0)
                {
                    changeScene(21);
                    return;
                }
                changeScene(22);
                return;

            case 14: // '\016'
                if(navigateMenu(group5Ids))
                {
                    playSound(20);
                    return;
                }
                if(pendingKey == 19)
                {
                    // Key 19 returns to screen 32 only when that is returnScreen, otherwise to
                    // screen 9, and the cursor is reset to row 0.
                    if(returnScreen != 32)
                        changeScene(9);
                    else
                        changeScene(32);
                    repaintNeeded = true;
                    stepPending = true;
                    busy2 = true;
                    animTick2 = 0;
                    return;
                }
                if(pendingKey != 18 && pendingKey != 17 && pendingKey != 6)
                    return;
                cursorSprite.resetSequence(1);
                // Row 0 toggles choiceFlag: on plays sound 5, off stops currentSound.
                if(animTick2 == 0)
                    if(!choiceFlag)
                    {
                        choiceFlag = true;
                        playSound(5);
                    } else
                    {
                        stopSoundIfActive(currentSound);
                        choiceFlag = false;
                    }
                // Row 1 opens screen 35 if a name is stored or frameData[0][0] is not -1;
                // otherwise the key only redraws.
                if(animTick2 == 1)
                    if((playerName.length() >= 3 && playerName.charAt(1) != '#') || frameData[0][0] != -1)
                        changeScene(35);
                repaintNeeded = true;
                stepPending = true;
                busy2 = true;
                return;

            case 23: // '\027'
                // With confirmed2 set, screen 23 handles only keys 6 and 17 and returns before the
                // shared code below; otherwise it continues into the screen 15 and 16 handling.
                if(confirmed2)
                {
                    if(pendingKey != 6 && pendingKey != 17)
                        return;
                    changeScene(15);
                    repaintNeeded = true;
                    stepPending = true;
                    busy2 = true;
                    return;
                }
                // fall through

            case 15: // '\017'
                // Reached from screen 23 and screen 15.
                if(confirmed2 && pendingKey == 19)
                {
                    changeScene(8);
                    repaintNeeded = true;
                    stepPending = true;
                    busy2 = true;
                    confirmed2 = false;
                    return;
                }
                // fall through

            case 16: // '\020'
                // Shared by screens 23, 15 and 16: key 18 turns a page on 15 and, on 16, either
                // goes to screen 8 or clears fadeOut.
                if(pendingKey == 18)
                {
                    if(screenId != 10 && screenId != 14 && screenId != 13)
                        if(screenId == 15)
                        {
                            aboutPageIndex++;
                            int step = 0;
                            // Example with animSpeed 30: pages 0 to 4 are shown, and page 5 gives
                            // 150, which wraps to 0.
                            if(aboutPageIndex * animSpeed > 149)
                                aboutPageIndex = 0;
                        } else
                        if(screenId == 16)
                            if(returnScreen == 32 && dataLoaded)
                                changeScene(8);
                            else
                                fadeOut = false;
                    stepPending = true;
                } else
                if(pendingKey == 19)
                {
                    // returnScreen is checked before screenId, so screen 23 goes to 11 only when
                    // returnScreen is neither 9 nor 32, and screen 15 otherwise just resets its
                    // page and stays.
                    if(screenId == 12)
                        subPage = 0;
                    if(returnScreen == 9)
                        changeScene(9);
                    else
                    if(returnScreen == 32)
                        changeScene(32);
                    else
                    if(screenId == 23)
                        changeScene(11);
                    else
                    if(screenId == 15)
                        aboutPageIndex = 0;

                    repaintNeeded = true;
                    stepPending = true;
                    busy2 = true;
                }
                return;

            case 20: // '\024'
                if(navigateMenu(group3Ids))
                {
                    playSound(20);
                    return;
                }
                if(pendingKey == 19)
                {
                    // Back leads to the grid on screen 48 in the abortRequested flow, and to
                    // screen 11 otherwise.
                    if(abortRequested)
                    {
                        changeScene(48);
                        needsRedraw = false;
                    } else
                    {
                        changeScene(11);
                    }
                    stepPending = true;
                    repaintNeeded = true;
                    return;
                }
                if(pendingKey != 17 && pendingKey != 6 && pendingKey != 18)
                    return;
                cursorSprite.resetSequence(1);
                // Example: row 1 gives afterCount 4.
                afterCount = animTick2 + 3;
                playSound(5);
                // In the abortRequested flow a choice here starts screen 6; otherwise it returns
                // to screen 11.
                if(abortRequested)
                {
                    changeScene(6);
                    stepPending = true;
                    buttonA = null;
                    buttonC = null;
                    buttonD = null;
                    repaintNeeded = true;
                } else
                {
                    changeScene(11);
                }
                repaintNeeded = true;
                break;

            case 21: // '\025'
            case 22: // '\026'
                if(pendingKey == 18)
                {
                    // subPage alternates 0, 1, 0 and scrolling restarts at the top of each page.
                    if(subPage >= 1)
                        subPage = 0;
                    else
                        subPage++;
                    repaintNeeded = true;
                    busy2 = true;
                    scrollOffset = 0;
                    return;
                }
                if(pendingKey == 19)
                {
                    subPage = 0;
                    if(returnScreen == 12)
                        changeScene(12);
                    else
                    if(returnScreen == 28)
                        changeScene(28);
                    repaintNeeded = true;
                    stepPending = true;
                    busy2 = true;
                    scrollOffset = 0;
                    return;
                }
                if(pendingKey == 13 || pendingKey == 3)
                {
                    // Scrolling up stops at offset 0.
                    scrollOffset--;
                    if(scrollOffset < 0)
                        scrollOffset = 0;
                    repaintNeeded = true;
                    busy2 = true;
                    return;
                }
                if(pendingKey == 14 || pendingKey == 9)
                {
                    scrollOffset++;
                    // The first char of glyphsA or glyphsC is compared by its numeric value; with
                    // 20 and linesPerPage 8, the offset stops at 12.
                    if(screenId == 21 && scrollOffset + linesPerPage > glyphsA[0])
                        scrollOffset--;
                    if(screenId == 22 && scrollOffset + linesPerPage > glyphsC[0])
                        scrollOffset--;
                    repaintNeeded = true;
                    busy2 = true;
                }
                return;

            case 24: // '\030'
                if(pendingKey == 19)
                {
                    // Screen 24 key 19 deletes: with a key being cycled it only drops the pending
                    // character, otherwise it removes the last committed one; the outer check
                    // guarantees the substring has a character to remove.
                    if(emptyText.length() > 0)
                    {
                        entryFull = false;
                        if(lastKey == -1)
                        {
                            emptyText = emptyText.substring(0, emptyText.length() - 1);
                            enteredLength--;
                        }
                        lastKey = -1;
                        delimiter = ' ';
                        charCycleIndex = 0;
                        inputPreview = (new StringBuffer()).append(emptyText).append(delimiter).toString();
                    } else
                    {
                        // On empty text key 19 leaves entry: to screen 10 in the abortRequested
                        // flow, else to screen 11.
                        if(abortRequested)
                            changeScene(10);
                        else
                            changeScene(11);
                        resetEntryState();
                        repaintNeeded = true;
                        stepPending = true;
                    }
                } else
                if(pendingKey == 18)
                {
                    // Fewer than three committed characters makes key 18 do nothing.
                    if(emptyText.length() >= 3)
                    {
                        changeScene(48);
                        // The name is copied from inputPreview, delimiter included, before
                        // resetEntryState is called.
                        playerName = inputPreview;
                        resetEntryState();
                        stepPending = true;
                        repaintNeeded = true;
                    }
                } else
                if(pendingKey != -1)
                    appendKeyChar(pendingKey);
                // The key is consumed so it is not handled again.
                pendingKey = -1;
                return;

            case 28: // '\034'
                canvasVisible  = true;
                if(navigateMenu(group6Ids))
                {
                    playSound(20);
                    return;
                }
                if(pendingKey == 19)
                {
                    changeScene(32);
                    repaintNeeded = true;
                    break;
                } else
                if(pendingKey == 17 || pendingKey == 6 || pendingKey == 18)
                {
                    playSound(5);
                    if(animTick2 == 0)
                    {
                        changeScene(21);
                        return;
                    } else
                    {
                        changeScene(22);
                        return;
                    }
                }
                return;

            case 32: // ' '
                canvasVisible = true;
                if(pendingKey == 19)
                {
                    // Leaving screen 32 resumes the screen stored in frameDelay with needsRedraw
                    // and flashing set.
                    changeScene(frameDelay);
                    needsRedraw = true;
                    flashing = true;
                    repaintNeeded = true;
                    busy2 = true;
                    return;
                }
                if(pendingKey == 13 || pendingKey == 3)
                {
                    playSound(20);
                    // Cursor wraps: with five entries in group4Ids, moving up from row 0 lands on
                    // row 4 and moving down from row 4 lands on row 0.
                    animTick2--;
                    if(animTick2 < 0)
                        animTick2 = group4Ids.length - 1;
                    repaintNeeded = true;
                    busy2 = true;
                    return;
                }
                if(pendingKey == 14 || pendingKey == 9)
                {
                    playSound(20);
                    animTick2++;
                    if(animTick2 > group4Ids.length - 1)
                        animTick2 = 0;
                    repaintNeeded = true;
                    busy2 = true;
                    return;
                }
                if(pendingKey == 18|| pendingKey == 17 || pendingKey == 6)
                {
                    busy2 = false;
                    int choice = 0;
                    choice = animTick2;
                    // Rows 0 and 2 play no selection sound; row 2 plays its own when switching
                    // choiceFlag on.
                    if(choice != 2 && choice != 0)
                        playSound(5);
                    if(choice == 0)
                    {
                        changeScene(frameDelay);
                        needsRedraw = true;
                        flashing = true;
                    } else
                    if(choice == 1)
                        changeScene(28);
                    else
                    if(choice == 2)
                    {
                        if(!choiceFlag)
                        {
                            choiceFlag = true;
                            playSound(5);
                        } else
                        {
                            stopSoundIfActive(currentSound);
                            choiceFlag = false;
                        }
                    } else
                    if(choice == 3)
                    {
                        // Row 3 and any higher row both open screen 16 with confirmed set and
                        // differ only in dataLoaded.
                        dataLoaded = true;
                        changeScene(16);
                        confirmed = true;
                    } else
                    {
                        dataLoaded = false;
                        changeScene(16);
                        confirmed = true;
                    }
                    repaintNeeded = true;
                    busy2 = true;
                    return;
                }
                return;

            case 35: // '#'
                if(pendingKey == 19)
                {
                    // Screen 35 returns to 14 only if that is returnScreen, otherwise to 11.
                    if(returnScreen != 14)
                        changeScene(11);
                    else
                        changeScene(14);
                    repaintNeeded = true;
                } else
                if(pendingKey == 18)
                {
                    playSound(5);
                    // Both paths zero coins and write the record store; from 14 the save is reset
                    // with true, slots are cleared and screen 14 reopens, while otherwise the
                    // reset uses false and name entry on screen 24 follows.
                    if(returnScreen != 14)
                    {
                        changeScene(24);
                        coins = 0;
                        resetSave(false);
                        accessRecordStore(true);
                    } else
                    {
                        coins = 0;
                        resetSave(true);
                        clearSlots();
                        accessRecordStore(true);
                        changeScene(14);
                    }
                }
                stepPending = true;
                return;

            case 38: // '&'
                if(pendingKey != 17 && pendingKey != 6 && pendingKey != 18)
                    return;
                // Screen 38 reacts only to keys 17, 6 and 18; in phase 1 key 18 writes the record
                // store unless abortRequested is set.
                if(phase == 1)
                {
                    if(pendingKey == 18 && !abortRequested)
                        accessRecordStore(true);
                    stepPending = true;
                    return;
                }
                if(pendingKey == 19)
                    break;
                return;

            case 48: // '0'
                if(pendingKey == 19)
                {
                    // Back from the grid: name entry in one flow, or clearing the name and
                    // returning to screen 10 with the cursor on row 0 in the abortRequested flow.
                    if(!abortRequested)
                        changeScene(24);
                    else
                    {
                        playerName = "";
                        changeScene(10);
                        animTick2 = 0;
                    }
                    stepPending = true;
                } else

                if(pendingKey == 18 ||pendingKey == 17 || pendingKey == 6)
                {
                    // A closed cell refuses the choice with sound 21 and keeps the cursor.
                    if((!flags[7] && animTick2 == blockedSlots[0]) || (!flags[8] && animTick2 == blockedSlots[1]))
                        playSound(21);
                    else
                    {
                        playSound(11);
                        // The cell is stored before buildTurnOrder or pickNewTarget runs and
                        // before it indexes playerNames.
                        currentScreen = animTick2;
                        if(!abortRequested)
                            buildTurnOrder();
                        else
                            pickNewTarget();
                        stepPending = true;
                        repaintNeeded = true;
                        if(abortRequested)
                            playerName = playerNames[currentScreen].toUpperCase();
                        counters[0] = 0;
                        counters[1] = 0;
                        changeScene(49);
                        fixedTeam = true;
                    }
                } else
                if(pendingKey == 15 || pendingKey == 5)
                {
                    // The grid is two rows of four: left from cell 0 gives 7, right from 7 gives
                    // 0, and up or down adds 4 modulo 8, so cell 1 goes to 5.
                    animTick2 = (animTick2 + 8 - 1) % 8;
                    if((!flags[7] && animTick2 == blockedSlots[0]) || !flags[8] && animTick2 == blockedSlots[1])
                        animTick2 = (animTick2 + 8 - 1) % 8;
                    cursorMoved = true;
                    counters[1] = 0;
                } else
                if(pendingKey == 16 || pendingKey == 7)
                {
                    animTick2 = (animTick2 + 1) % 8;
                    if((!flags[7] && animTick2 == blockedSlots[0]) || !flags[8] && animTick2 == blockedSlots[1])
                        animTick2 = (animTick2 + 1) % 8;
                    cursorMoved = true;
                    counters[1] = 0;
                } else
                if(pendingKey == 13 || pendingKey == 3)
                {
                    animTick2 = (animTick2 + 8 - 4) % 8;
                    if((!flags[7] && animTick2 == blockedSlots[0]) || !flags[8] && animTick2 == blockedSlots[1])
                        animTick2 = (animTick2 + 8 - 4) % 8;
                    cursorMoved = true;
                    counters[1] = 0;
                } else
                if(pendingKey == 14 || pendingKey == 9)
                {
                    animTick2 = (animTick2 + 4) % 8;
                    if((!flags[7] && animTick2 == blockedSlots[0]) || !flags[8] && animTick2 == blockedSlots[1])
                        animTick2 = (animTick2 + 4) % 8;
                    cursorMoved = true;
                    counters[1] = 0;
                }
                pendingKey = -1;
                return;

            case 49: // '1'
                // In the abortRequested flow a choice goes to screen 20; otherwise the record
                // store is written before screen 6.
                if(pendingKey == 18 || pendingKey == 6|| pendingKey == 17)
                {
                    playSound(5);
                    if(abortRequested)
                        changeScene(20);
                    else
                    {
                        accessRecordStore(true);
                        // currentPlayer is taken from bonusScores only when fixedTeam is false.
                        if(!fixedTeam)
                            currentPlayer = bonusScores[bonus];
                        changeScene(6);
                        stepPending = true;
                        repaintNeeded = true;
                    }
                    stepPending = true;
                    return;
                }
                if(pendingKey != 19)
                    return;
                // A pending confirmation writes the record store and returns to screen 11;
                // otherwise back returns to the grid, and the flag is always cleared.
                if(confirmPending)
                {
                    accessRecordStore(true);
                    changeScene(11);
                } else
                {
                    changeScene(48);
                }
                needsRedraw = false;
                stepPending = true;
                repaintNeeded = true;
                confirmPending = false;
                return;

            case 50: // '2'
                if(pendingKey == 17 || pendingKey == 6)
                {
                    // Typewriter rule shared by the text screens: the first key shows all of
                    // message2, and a key after that advances the step and zeroes phaseDuration.
                    if(charIndex < message2.length())
                        charIndex = message2.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                    }
                }
                // Checked separately, so key 19 leaves even in the same call as the reveal check,
                // which it does not match.
                if(pendingKey == 19)
                {
                    changeScene(32);
                    break;
                }
                return;

            case 51: // '3'
                if(pendingKey == 17|| pendingKey == 6)
                {
                    if(charIndex < message2.length())
                        charIndex = message2.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                    }
                }
                if(pendingKey == 19)
                {
                    changeScene(32);
                    break;
                }
                return;

            case 52: // '4'
                // Screen 52 returns right after a reveal or advance key.
                if(pendingKey == 17 || pendingKey == 6)
                {
                    if(charIndex < message2.length())
                        charIndex = message2.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                    }
                    return;
                }
                if(pendingKey == 19)
                {
                    changeScene(32);
                    // Going back also steps phase back by one.
                    phase--;
                    break;
                }
                return;

            case 53: // '5'
                if(pendingKey == 17 || pendingKey == 6)
                {
                    if(charIndex < message2.length())
                        charIndex = message2.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                        // Only when the text is complete: phase 3 becomes 4 and 5 becomes 6.
                        if(phase == 3 || phase == 5)
                            phase++;
                    }
                }
                if(pendingKey == 19)
                {
                    changeScene(32);
                    phase--;
                    break;
                }
                return;

            case 54: // '6'
                if(pendingKey == 17 || pendingKey == 6)
                    phase = 1;
                if(pendingKey == 19)
                {
                    changeScene(32);
                    phase = 0;
                    break;
                }
                return;

            case 55: // '7'
                if(pendingKey == 19)
                {
                    changeScene(32);
                    stepPending = true;
                } else if (pendingKey == 11) {
                    if (allStepsDone)
                    {
                        changeScene(79);
                        stepPending = true;
                    }
                } else if(pendingKey != -1) {
                    handleKey(pendingKey);
                }
                pendingKey = -1;
                return;

            case 56: // '8'
                if(pendingKey == 17|| pendingKey == 6)
                {
                    if(charIndex < message2.length())
                        charIndex = message2.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                    }
                }
                if(pendingKey == 19)
                {
                    changeScene(32);
                    phase--;
                    break;
                }
                return;

            case 57: // '9'
                if(pendingKey == 17 || pendingKey == 6)
                {
                    if(charIndex < message2.length())
                        charIndex = message2.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                    }
                }
                if(pendingKey == 19)
                {
                    changeScene(32);
                    phase--;
                    break;
                }
                return;

            case 58: // ':'
                // Keys 6 and 18 toggle firstRun; switching it off moves startTime back by 10000
                // and sets counters[2] to 1.
                if(pendingKey == 6 || pendingKey == 18)
                    if(firstRun)
                    {
                        firstRun = false;
                        startTime -= 10000L;
                        counters[2] = 1;
                    } else
                    {
                        firstRun = true;
                    }
                if(pendingKey == 19)
                {
                    firstRun = true;
                    changeScene(32);
                    phase = 0;
                    break;
                }
                return;

            case 59: // ';'
            case 67: // 'C'
                // Screens 59 and 67 advance on keys 6 and 18 rather than 6 and 17.
                if(pendingKey == 6 || pendingKey == 18)
                {
                    if(charIndex < message2.length())
                        charIndex = message2.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                    }
                }
                if(pendingKey == 19)
                {
                    changeScene(32);
                    phase--;
                    break;
                }
                return;

            case 60: // '<'
                if(pendingKey == 17 || pendingKey == 6)
                {
                    if(charIndex < message2.length())
                        charIndex = message2.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                        // Same phase rule as screen 53: 3 becomes 4 and 5 becomes 6 once the text
                        // is complete.
                        if(phase == 3 || phase == 5)
                            phase++;
                    }
                }
                if(pendingKey == 19)
                {
                    changeScene(32);
                    phase--;
                    break;
                }
                return;

            // Screen 61 sets phase 1 and requests a step on keys 17 and 6.
            case 61: // '='
                if(pendingKey == 17 || pendingKey == 6)
                {
                    phase = 1;
                    stepPending = true;
                }
                if(pendingKey == 19)
                {
                    changeScene(32);
                    phase = 0;
                    break;
                }
                return;

            case 62: // '>'
                if(pendingKey == 19)
                {
                    changeScene(32);
                    stepPending = true;
                } else
                if(pendingKey != -1)
                    handleSlotKey(pendingKey);
                pendingKey = -1;
                return;

            case 63: // '?'
                if(pendingKey == 19)
                {
                    changeScene(32);
                    stepPending = true;
                } else
                if(pendingKey != -1)
                    handleKey2(pendingKey);
                pendingKey = -1;
                return;

            case 64: // '@'
                if(pendingKey == 17 || pendingKey == 6)
                {
                    if(charIndex < message2.length())
                        charIndex = message2.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                    }
                }
                if(pendingKey == 19)
                {
                    // Screens 64 and 66 leave for 32 without touching phase or requesting a step.
                    changeScene(32);
                    return;
                }
                return;

            case 66: // 'B'
                if(pendingKey == 17 || pendingKey == 6)
                {
                    if(charIndex < message2.length())
                        charIndex = message2.length();
                    else
                    {
                        // Advancing past the text in phase 4, 7 or 10 also sets answerShown.
                        if(phase == 4 || phase == 7 || phase == 10)
                            answerShown = true;
                        stepPending = true;
                        phaseDuration = 0L;
                    }
                }
                if(pendingKey == 19)
                {
                    changeScene(32);
                    return;
                }
                return;

            case 76: // 'L'
                // busy2 is cleared first, so it ends up false even when the key is ignored.
                busy2 = false;
                if(pendingKey != 17 && pendingKey != 6)
                    return;
                if(charIndex < message2.length())
                {
                    charIndex = message2.length();
                    return;
                }
                stepPending = true;
                phaseDuration = 0L;
                return;

            case 77: // 'M'
                // Keys 17, 6 and 18 on screen 77 only reach the trailing stepPending.
                if(pendingKey != 17 && pendingKey != 6 && pendingKey != 18)
                    return;
                break;

            case 78: // 'N'
                if(pendingKey != 6 && pendingKey != 17)
                {
                    if(pendingKey == 19)
                    {
                        changeScene(32);
                        phase = 0;
                        break;
                    }
                    return;
                }
                // Only chosenWordIndex 1 or 2 moves on, resetting phase to -1 and counters[2] to
                // 0.
                if(chosenWordIndex == 2)
                {
                    changeScene(62);
                    phase = -1;
                    stepPending = true;
                    counters[2] = 0;
                    return;
                }
                if(chosenWordIndex == 1)
                {
                    changeScene(54);
                    phase = -1;
                    stepPending = true;
                    counters[2] = 0;
                    return;
                }
                return;

            case 79: // 'O'
                // Screen 79 is reached from screen 55 only after the key sequence is complete.
                if(pendingKey == 19)
                {
                    changeScene(frameDelay);
                    repaintNeeded = true;
                    busy2 = true;
                    return;
                }
                if(pendingKey == 13 || pendingKey == 3)
                {
                    animTick2--;
                    if(animTick2 < 0)
                        animTick2 = cycleSlots.length - 1;
                    repaintNeeded = true;
                    busy2 = true;
                    return;
                }
                if(pendingKey == 14 || pendingKey == 9)
                {
                    animTick2++;
                    if(animTick2 > cycleSlots.length - 1)
                        animTick2 = 0;
                    repaintNeeded = true;
                    busy2 = true;
                    return;
                }
                if(pendingKey == 17 || pendingKey == 6|| pendingKey == 18)
                {
                    int choice = 0;
                    choice = animTick2;
                    if(choice == 0)
                    {
                        // Example: totalScores[1] of 15 sets totalScores[0] to 55; row 1 does the
                        // reverse.
                        totalScores[0] = totalScores[1] + 40;
                        changeScene(76);
                        cursorPos = 0;
                    } else
                    if(choice == 1)
                    {
                        totalScores[1] = totalScores[0] + 40;
                        changeScene(76);
                        cursorPos = 0;
                    } else
                    if(choice == 2)
                    {
                        stopSoundIfActive(currentSound);
                        // Row 2 stops currentSound and calls applyReward without changing screen.
                        applyReward();
                    }

                    repaintNeeded = true;
                    busy2 = true;
                    return;
                }
                return;

            // These screens take no key input here.
            case 8: // '\b'
            case 13: // '\r'
            case 18: // '\022'
            case 19: // '\023'
            case 25: // '\031'
            case 26: // '\032'
            case 27: // '\033'
            case 29: // '\035'
            case 30: // '\036'
            case 31: // '\037'
            case 33: // '!'
            case 34: // '"'
            case 36: // '$'
            case 37: // '%'
            case 39: // '\''
            case 40: // '('
            case 41: // ')'
            case 42: // '*'
            case 43: // '+'
            case 44: // ','
            case 45: // '-'
            case 46: // '.'
            case 47: // '/'
            case 65: // 'A'
            case 68: // 'D'
            case 69: // 'E'
            case 70: // 'F'
            case 71: // 'G'
            case 72: // 'H'
            case 73: // 'I'
            case 74: // 'J'
            case 75: // 'K'
            default:
                return;
            }
            // Only reached by cases that leave the switch with break.
            stepPending = true;
        }
    }
}
