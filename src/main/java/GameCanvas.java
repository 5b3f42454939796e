/*
 * Sets up a full-screen MIDP canvas that starts its own thread and turns hardware key presses into
 * small action numbers kept in a shared static field. Nearly all game state lives in static
 * fields, whose defaults the static initializer sets once when the class loads. The constructor
 * renews only the screen state, the timing value and the menu list. keyPressed filters presses
 * with a 300 ms gap on some screens and with a frame lock. It translates the key code through
 * keyToAction into keyAction and then calls updateScreen. keyReleased sets keyAction back to -1.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves as both the drawing surface and the Runnable handed to its own thread, so the key
 * callbacks and that thread work on the same static fields below.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Time of the last accepted press on the debounced screens; being static, one value covers
     * every instance and every debounced state alike.
     */
    public static long lastPressTime = 0L;
    /**
     * Set true by key 18 and false by key 19 on screen 4; on screens 14 and 32 it is toggled, with
     * turning it on playing sound 5 and turning it off stopping currentSound.
     */
    /**
     * Chooses whether messages[191] or messages[192] is appended to the toggle item on screens 14
     * and 32.
     */
    public static boolean soundOn = true;
    /**
     * Set when the whole screen must be rebuilt; scenes rerun a step for it, and each scene update
     * clears it before returning.
     */
    /**
     * When true at a full redraw, the round in progress is resumed instead of restarted;
     * drawEquationScreen sets it back to false at the end of every call.
     */
    // set when the current phase has to be drawn again from scratch
    /**
     * When true, the current page or frame is drawn again in place instead of moving on; each draw
     * method below sets it back to false before returning.
     */
    /**
     * When true on entry, each scene method repaints its background and rebuilds startTime from
     * elapsedTime; every scene method clears it before returning.
     */
    public static boolean needsRedraw;
    /**
     * Gate for updateScreen: while true, every incoming key is ignored; most branches that switch
     * scene or redraw set it again.
     */
    public static boolean keysLocked;
    /**
     * Starts true so that runLoading clears the screen only on its first frame, then sets this to
     * false.
     */
    public static boolean fullRedraw = true;
    /** 屏幕滚动偏移量 */
    /**
     * Holds the first wrapped line shown on a dictionary page. Any value above 0 makes the up arrow
     * appear.
     */
    public static int scrollOffset = 0;
    /**
     * bandX, bandY and bandHeight define the band that drawWordListLoading repaints. Its width is 128 -
     * bandX * 2 + 1, which is 107 pixels with the default bandX of 11.
     */
    public static int bandX = 11;
    public static int bandY = 117;
    public static int bandHeight = 42;
    /**
     * Frame of cursorSprite whose height sizes the bottom-left strip that drawNameEntry repaints.
     */
    public static int leftSoftKeyFrame = 12;
    public static int rightSoftKeyFrame = 13;
    /**
     * Clip width for the sliding banners, restarted at 0 by the title and versus steps and grown
     * by a quarter of a frame width each call until the banner is fully shown.
     */
    public static int revealWidth = 10;
    /**
     * Y position about which the two versus banners are placed, one above it and one below.
     */
    public static int versusY = 125;
    public static int bannerFrame = 38;
    public static int nameplateFrame = 39;
    /**
     * Y position of the title banner and its nameplate.
     */
    public static int titleBannerY = 145;
    /**
     * resetSequence(1) is called on it when a row is chosen on screens 9, 11, 12, 14 and 20, and
     * on every key that reaches screen 10.
     */
    private static SpriteAnimation cursorSprite;
    /**
     * Frame counter used for blinking: the name cursor shows when frameCounter % 4 is 2 or 3, the
     * menu prompt when frameCounter % 9 is 4 or more.
     */
    /**
     * Advanced only while the active equation slot is empty; it drives the cursor blink, the arrow
     * bob of 0 to 2 pixels and the result flicker on success.
     */
    public static int frameCounter = 0;
    /**
     * Set by most handled keys; the assignment after the switch also sets it for every case that
     * leaves with break rather than return.
     */
    /**
     * Set when the current step's time is up or a redraw needs it; the scene switches only run
     * while it is set.
     */
    /**
     * Requests a repaint of background, header, number tiles and target; cleared once that repaint
     * is done and set again whenever a round ends.
     */
    // set when the next step of the current phase is due
    /**
     * Asks for the screen's next step. The draw methods below consume it, though the paged ones
     * can leave it true again after their last page.
     */
    /**
     * Raised when the current step's time is up; a scene method then runs one switch case and
     * clears it again.
     */
    /**
     * One-shot flag: a scene handler does its setup drawing on the first frame where this is true,
     * then clears it, and the scene that hands over control sets it again.
     */
    /**
     * Set by showNotify and cleared by showResumeMessage, so the resume message is drawn once each
     * time the canvas returns to the foreground.
     */
    public static boolean stepPending;
    /**
     * Makes the next call redraw header frame 21 first; always set together with stepPending when
     * input is reset.
     */
    /**
     * True while a frame animation is running; drawVersusScreen clears it when its last stage ends, and
     * drawCharacterGrid clears it once animateCharacterGrid returns true.
     */
    public static boolean refreshPending;
    /**
     * Flipped by every resetBoard call, so rounds alternate; when true, tile 0 of the new board is
     * forced to be a consonant slot.
     */
    public static boolean opponentStarts;
    public static boolean playerWordValid;
    /**
     * Set by isValidWord when the matched dictionary entry contains the character '7' anywhere,
     * including its numeric suffix; nothing shown here clears it.
     */
    public static boolean bonusSoundPending;
    public static boolean opponentWordValid;
    /**
     * Set by hideNotify when the interruption falls in one of the play states it sends to state 32.
     */
    public static boolean showTextInstantly;
    public static boolean cheatHintShown;
    public static boolean firstRound = true;
    /**
     * True once the equation equals the target or time has run out; while true the progress bar is
     * not drawn, and only the new-round branch clears it.
     */
    /**
     * While set, handleEquationKey ignores equation editing and only lets the confirm keys jump the card
     * animation to its last frame.
     */
    /**
     * Makes the next drawVersusScreen call draw the finished layout at once; that call then clears it.
     */
    private static boolean roundOver;
    /**
     * Eight empty strings to start with, so any of the eight slots reads as an empty string rather
     * than null before text is put there.
     */
    /**
     * Eight names, one per cell of the 8-cell grid on screen 48; when versusMode is set, the
     * chosen one is upper-cased into playerName.
     */
    /**
     * Eight names indexed by opponentIndex, each shown opposite playerName.
     */
    /**
     * Indexed by opponentIndex to name the opponent in the round summary built by updateMatchEnd.
     */
    /**
     * After startup these hold messages 204, 206, ..., 218 in upper case, one per index 0 to 7.
     */
    public static String[] playerNames = {"", "", "", "", "", "", "", ""};
    /**
     * counters[0] and counters[1] are cleared when a grid cell is chosen, counters[1] on every
     * grid move as well; counters[2] is set to 1 on screen 58 and 0 on screen 78.
     */
    // animation state
    /**
     * counters[1] holds the current step of animateCharacterGrid (0 to 3) and counters[0] counts updates
     * within that step; resetAll and resetRound set both back to zero.
     */
    /**
     * counters[2] counts wipe-transition frames; steps that wipe keep running until it passes 6,
     * which is seven frames.
     */
    /**
     * Index 2 is the sub-step counter of the current phase: the fade count in the menu phase, and
     * the typing-finished flag in the credits scroll. Index 1 is reset when the credits hand over.
     */
    /**
     * counters[0] counts frames within a stage and counters[1] is the stage number of the running
     * animation.
     */
    /**
     * Only slot 2 is counted up in these methods, as a per-frame counter for the intro transition
     * and the eleven-frame pauses in scoring; slots 0 and 1 are only zeroed here.
     */
    /**
     * Index 0 counts the letter tiles placed by drawLetterPicking; index 2 counts wipe steps in
     * updateMatchEnd's phase 0 and is set back to 1 or 0 between sequences.
     */
    public static int[] counters = {0, 0, 0};
    /**
     * How many characters of narrationText are revealed; text screens jump it to the full length on the
     * first key and only advance once it already equals that length.
     */
    /**
     * The number of characters of narrationText that updateNarration has revealed so far. It grows by
     * two per update and is clamped to the message length.
     */
    /**
     * Number of characters of the current text line already revealed by the word-by-word typing in
     * updateSolutionPhase.
     */
    public static int charIndex = 0;
    /**
     * This holds the left x of the typed text, copied from the textX argument of
     * showText and used by every draw in updateNarration.
     */
    public static int textX = 0;
    /**
     * Score each player earned this round. The results animation first shows `totalScores` minus
     * this value, then counts this value back on.
     */
    /**
     * Index 0 holds the player's points and index 1 the opponent's points for this round. The
     * reveal phase adds them to totalScores when it ends.
     */
    /**
     * Index 0 holds the player's score and index 1 the opponent's; both are added into totalScores
     * when scoring ends.
     */
    public static int[] roundScores = {0, 0};
    /**
     * Running totals for the two players, which already include `roundScores`. Index 0 is drawn in
     * the left column and index 1 in the right.
     */
    /**
     * Scores of the two sides, printed under the player at x 32 and the opponent at x 96 on the
     * round panel.
     */
    /**
     * Index 0 is compared against index 1 to choose the win or loss branch of the results
     * sequence; both are zeroed once no round remains.
     */
    public static int[] totalScores = {0, 0};
    /**
     * startTime marks the start of the current step; elapsedTime is stored each frame so startTime
     * can be rebuilt as now minus elapsedTime after a redraw.
     */
    /**
     * Reference time in milliseconds; elapsed round time is always now minus this value, so moving
     * it back in time keeps elapsed time.
     */
    /**
     * Start of the current timed step. Steps compare the time elapsed since this value with
     * phaseDuration.
     */
    /**
     * startTime marks the start of the current step or board, and elapsedTime is the time since
     * then, saved each frame so a redraw can restore the timer.
     */
    /**
     * Time at which runIntroText drew its text; the intro scene ends 3500 ms after it.
     */
    public static long startTime = 0L;
    /**
     * Elapsed round time in milliseconds, recomputed on every call and used to restore startTime
     * when a round resumes.
     */
    /**
     * Time elapsed since startTime, saved every frame so that a full redraw can move
     * startTime forward and resume the timer where it stopped.
     */
    public static long elapsedTime = 0L;
    /**
     * Upper-cased and trimmed, this is drawn as the label above the left score column in
     * `animateResults`.
     */
    public static String typedWord = "";
    /**
     * Upper-cased and trimmed, this is drawn as the label above the right score column, at x 96.
     */
    public static String opponentWord = "";
    /**
     * First set by chooseWord to a word with the same length as the player's word; replaced by a
     * six-letter word when a hit happens on a word of four letters or fewer.
     */
    public static String solutionWord = "";
    public static boolean numbersHarderNext;
    /**
     * Counts exact answers in the reveal phase. It raises a flag on the fourth exact answer and
     * then starts again from 0.
     */
    public static int exactStreak = 0;
    /**
     * One-shot difficulty nudge: chooseWord adds 10 to its hit threshold and then clears the flag;
     * lettersEasierNext subtracts 10 in the same way.
     */
    public static boolean lettersHarderNext;
    /**
     * Counts from 0 to 3; the next win in the scoring branch that counts it resets it and sets
     * lettersHarderNext.
     */
    public static int playerStreak = 0;
    public static boolean numbersEasierNext;
    /**
     * Same counting as exactStreak, but for answers that missed the target.
     */
    public static int missStreak = 0;
    public static boolean lettersEasierNext;
    public static int opponentStreak = 0;
    /**
     * Text of stored equations, written at index equationCount; at most four rows are drawn.
     */
    /**
     * Text of each entered equation, indexed by equation number. Undo sets an entry back to an
     * empty string.
     */
    /**
     * Filled with five empty strings by generatePuzzle.
     */
    public static String[] equations;
    /**
     * Count of stored equations; it also selects the result index 6 + equationCount and the list row
     * that undoPending repaints.
     */
    /**
     * Number of equations entered so far. Equation n writes its result card at index 6 + n.
     */
    public static int equationCount = 0;
    /**
     * Adding 5 to this value gives the `portraitSprite` frame drawn on the right side of the results
     * screen.
     */
    /**
     * Index into playerNames and characterSprites for the opponent.
     */
    public static int opponentIndex = 0;
    /**
     * Starts at -1, outside the range of any index counted from 0.
     */
    /**
     * Starts at -1 and receives the grid cell 0..7 chosen on screen 48, which then indexes
     * playerNames.
     */
    /**
     * Adding 5 to this value gives the `portraitSprite` frame drawn on the left side of the results
     * screen. The initial -1 would select frame 4.
     */
    /**
     * -1 until a target is chosen; buildPlayerOrder indexes characterTypes with it.
     */
    /**
     * Indexes characterSprites for the picture drawn beside playerName.
     */
    /**
     * loadGameStep uses this value as a sprite index and keeps that animation loaded. It also uses
     * it to decide the playerAltVoice flag.
     */
    public static int playerCharacter = -1;
    /**
     * Nine cells, the same count as unlockFlags and as characterEntryIds, whose entries run from 0 to 8.
     */
    /**
     * Nine slots, zeroed together with tileAvailable whenever a new board starts.
     */
    /**
     * One slot per card: entry n holds the card index of the n-th typed letter, so a backspace can
     * show that card again.
     */
    public static int[] pickedTiles = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int menuSelection;
    public static int level;
    /**
     * One plus the row chosen on screen 10, so row 0 gives 1 and row 1 gives 2; screen 78 sends 1
     * to screen 54 and 2 to screen 62.
     */
    public static int roundType;
    /**
     * The seed word that the last dealLetters call drew its letters from; seedIndex holds that
     * word's index in seedWords.
     */
    public static String seedWord;
    /**
     * The index of the wrapped line that updateNarration is currently typing; showText sets it
     * back to 0.
     */
    public static int textLine;
    public static String narrationText;
    /**
     * Step counter for the scripted screens 50 to 78: key 19 usually decrements it or resets it to
     * 0, and screens 53 and 60 push it past 3 or 5.
     */
    /**
     * Index of the step a scene runs next; steps that must repeat decrement it before the common
     * increment.
     */
    /**
     * Page index for drawRoundStart and drawPlayerSetup. It is raised after each page is drawn, so
     * it names the page that the next step will draw.
     */
    /**
     * Index of the next switch case to run in the active scene method; cases that repeat undo the
     * shared increment with phase--.
     */
    /**
     * Shared by two meanings: while typing it equals the number of letters taken, and in
     * updateMatchEnd it is the index of the current timed step.
     */
    public static int phase;
    /**
     * Milliseconds the current step lasts before stepPending is set again; 0 makes the next step
     * run on the next call.
     */
    /**
     * Deadline for the current step, measured from startTime. Some steps do not reset
     * startTime, so in those cases the deadlines add up rather than run one after another.
     */
    /**
     * Milliseconds after startTime when stepPending is raised; some steps keep the previous value
     * and startTime, so they fire on the very next frame.
     */
    public static long phaseDuration;
    public static boolean quitDialogOpen;
    /**
     * Hold counter used in `animateNumbersReveal` while a finished tile stays on screen before the
     * next tile starts.
     */
    /**
     * Frame counter shared by the blinking prompt and the title banner; it is incremented on each
     * drawn frame and is not reset by changeScene.
     */
    public static int tileCursor;
    /**
     * Index 0 holds the player's final answer and index 1 the opponent's final answer.
     */
    /**
     * Entry 0 holds the closest value found so far by pickClosestValue and must be set before that
     * method runs.
     */
    public static int[] closestValues;
    /**
     * Numbers printed in the six tiles of `animateNumbersReveal`, so it needs at least six entries.
     */
    /**
     * Indices 0 to 5 hold the starting numbers, 6 to 9 the stored results (-1 when empty), and 11
     * the current equation's result.
     */
    /**
     * Indices 0-5 are the dealt cards, and 6 onward are the result cards of entered equations.
     * Index 11 is read as the value of the equation being entered.
     */
    /**
     * Entries 0 to 5 receive the puzzle numbers and entry 11 is cleared by generatePuzzle;
     * pickClosestValue scans entries 0 to 10.
     */
    public static int[] tileValues;
    /**
     * One flag per tile in the nine-letter row. False marks a letter already used by the guess and
     * selects the alternate layer when that tile is drawn. Needs at least nine entries.
     */
    /**
     * Whether each number can still be chosen; index 10 is a flag instead, and when set it resets
     * input and opens the menu.
     */
    /**
     * Marks which of the card indices 0-10 can still be picked. An entered equation clears its two
     * operands here and sets its result card.
     */
    /**
     * One flag per letter tile on the board; it must have at least nine entries, because drawBoard
     * indexes 0 to 8.
     */
    /**
     * One flag per letter card; the cursor skip loops in handleBoardKey need at least one true entry,
     * which holds because only the ninth letter hides the last card and that branch does not move
     * the cursor.
     */
    public static boolean[] tileAvailable;
    public static boolean[] slotFilled;
    /**
     * Requests a background repaint of the list row and result tile at the current equationCount.
     */
    public static boolean undoPending;
    public static char[] operators;
    /**
     * Entries 0 and 2 index tileValues, entry 1 indexes operators; -1 means nothing is chosen.
     */
    /**
     * Slots 0 and 2 hold card indices and slot 1 holds an index into operators. -1 means the slot
     * is empty.
     */
    public static int[] selectedSlots;
    /**
     * Number of guess letters revealed so far during step 1 of `revealWord`.
     */
    /**
     * Active equation slot from 0 to 2; the arrow switch draws nothing for other values.
     */
    /**
     * Equation slot under the cursor, kept in the range 0-2.
     */
    public static int slotCursor;
    /**
     * For each stored equation, the two tileValues indices it consumed.
     */
    /**
     * The two card indices used by each equation, stored so that undo can make those cards
     * available again.
     */
    public static int[][] equationOperands;
    /**
     * One sequence per difficulty, read as levelRounds[level - 1].
     */
    public static int[][] levelRounds;
    /**
     * Group id per player: 0 for firstGroup, 1 for secondGroup, 2 for the two-member lockedCharacters.
     */
    public static int[] characterTypes;
    public static int[] firstGroup;
    public static int[] secondGroup;
    /**
     * Two grid cells on screen 48 that are closed while unlockFlags[7] (first cell) or unlockFlags[8] (second
     * cell) is false; cursor moves hop over them and choosing one plays sound 21.
     */
    /**
     * Slot index, 0 to 7, of the locked slot in the top row (entry 0) and the bottom row (entry 1)
     * of the character grid; unlockFlags[7] and unlockFlags[8] unlock them.
     */
    public static int[] lockedCharacters;
    public static int orderIndex;
    public static int coins;
    public static int roundIndex;
    /**
     * Entries 0, 1, 5 and 6 drive the setup toggles below, and entries 7 and 8 unlock the grid
     * slots.
     */
    public static boolean[] unlockFlags;
    private static Random rangeRandom;
    public static boolean playerAltVoice;
    public static boolean opponentAltVoice;
    /**
     * Visible line count on screens 21 and 22; the scroll offset is kept so that offset plus this
     * value never exceeds the line total held in the first element of wrapBuffer or meaningWrap.
     */
    public static int linesPerPage;
    /**
     * Portrait frame chosen by the current phase step, or -1 in the menu phase.
     */
    public static int portraitFrame;
    /**
     * Set when hideNotify steps phase back by one while in state 76.
     */
    public static boolean redrawText;
    /**
     * A per-instance counter; unlike the static fields it starts again from 0 on each new canvas.
     */
    /**
     * The offset in narrationText where the line now being typed begins; updateNarration draws from
     * here up to charIndex.
     */
    public int lineStart = 0;
    /**
     * Appended after enteredText to form displayText; a deletion on screen 24 resets it to a space.
     */
    /**
     * Character shown for the active key before it is committed; a space when nothing is cycling.
     */
    public static char pendingChar;
    /**
     * Committed text typed on screen 24; key 18 accepts it only once it holds at least three
     * characters.
     */
    public static String enteredText;
    /**
     * enteredText followed by pendingChar; this string, not enteredText, is what becomes playerName on
     * accept.
     */
    /**
     * enteredText plus pendingChar as last built by handleTextKey; drawNameEntry compares it with
     * enteredText to tell whether a character is pending.
     */
    public static String displayText;
    /**
     * Number of characters on the active key, 0 until a press loads it from keypadChars.
     */
    public static int keyCharCount;
    /**
     * Index of the character the next press of the same key shows; wraps to 0 at keyCharCount.
     */
    public static int keyCharIndex;
    /**
     * Committed characters; passing 5 sets inputFull.
     */
    public static int charCount;
    /**
     * -1 when no key is being cycled; in that state key 19 removes a committed character,
     * otherwise it only drops the pending one.
     */
    /**
     * Key being cycled, or -1 when no character is pending.
     */
    public static int lastKey;
    /**
     * Time of the last press in milliseconds, -1 when nothing is pending.
     */
    public static long lastKeyTime;
    public static boolean inputFull;
    /**
     * Filled in the static initializer; each row ends with its own digit, so row n always has
     * digit n last, e.g. row 7 is P, Q, R, S, 7 and row 0 holds only '0'.
     */
    /**
     * Characters per key; key k uses row k - 1, so keys 1 to 10 need ten rows.
     */
    public static final char[][] keypadChars;
    public int coinFlip;
    public boolean headerDirty = false;
    /**
     * Text line being typed by updateSolutionPhase.
     */
    public static int lineIndex;
    public String shownWord = "";
    /**
     * Set once `revealWord` has drawn the complete guess. No code here sets it back to
     * false.
     */
    public boolean revealDone = false;
    /**
     * Answer selected in the confirm dialog. The toggle keys flip it, and the confirm keys act on
     * it.
     */
    /**
     * Picks which of the two end-of-board menu entries gets the ">>" marker and the highlight
     * layer.
     */
    public static boolean confirmChoice;
    /**
     * Makes the warning sound play once per round; only the new-round branch re-arms it.
     */
    public static boolean timeWarningPending;
    /**
     * Set when leaving screen 10 or choosing a grid cell; while false, screen 49 takes
     * opponentIndex from opponentOrder[orderIndex] before moving to screen 6.
     */
    public static boolean fixedTeam;
    /**
     * One entry per letter slot: 0 marks a vowel slot and 1 a consonant slot, and any value other
     * than 0 or 1 that is not 2 is also drawn as a consonant; 2 makes drawLetterPicking wait without
     * animating.
     */
    /**
     * One entry per tile (nine in all): 0 marks a vowel slot, 1 a consonant slot, and 2 an
     * unassigned slot, as resetBoard sets them.
     */
    public int[] tileTypes;
    /**
     * Number of letter slots already revealed, from 0 to 9; reaching 9 triggers the word reveal.
     */
    public int tilesPlaced = 0;
    public int lastSlotType = 0;
    /**
     * Value of tilesPlaced at the last accepted vowel or consonant choice; handleSlotKey allows the
     * next choice two slots later.
     */
    public int lastPickSlot = 0;
    /**
     * These two count the vowel and consonant choices; their sum may not pass tilesPlaced + 1.
     */
    /**
     * Counts the vowel and consonant slots handed out since the last resetBoard; nextSlotType uses
     * these counts to balance the slots three and three.
     */
    public int vowelCount = 0;
    public int consonantCount = 0;
    public boolean slotAnimating = false;
    /**
     * Cleared while a slot's flip animation plays so handleSlotKey ignores keys until it ends.
     */
    public boolean canAddSlot = true;
    public static Random random;
    /**
     * The six puzzle numbers: entries 0 to 3 are small, entry 4 is a multiple of 25, entry 5 is
     * either; shuffled in place while searching for a target.
     */
    public int[] numberPool;
    /**
     * One text line per arithmetic step of the generated solution, such as "8 / 4 = 2".
     */
    public String[] solutionLines;
    public static int solutionLineCount;
    /**
     * Value the seventh tile counts up to, in sixths, during stage 2 of `animateNumbersReveal`.
     */
    public static int targetNumber;
    public static int opponentAnswer;
    /**
     * Shuffled in place by shuffleOperators, so each search attempt starts from the previous
     * attempt's order.
     */
    public String[] operatorSymbols = {"+", "*", "-", "/"};
    /**
     * Difficulty passed to chooseWord in versus mode; it is changed before every opponent
     * turn.
     */
    public static int opponentLevel;
    public static int seedIndex;
    public String[] twoLetterWords;
    public String[] threeLetterWords;
    public String[] longWords;
    /**
     * The board's letters; drawBoard reads charAt(0) to charAt(8), so a shorter string throws
     * StringIndexOutOfBoundsException.
     */
    public static String boardLetters;
    public static boolean paintLatch;
    /**
     * Passed to changeScene as a screen id when key 19 or row 0 leaves screen 32 and when key 19
     * leaves screen 79.
     */
    /**
     * Last scene in the range 50..76, or scene 78, that was left through changeScene; applyReward
     * reads it to decide the reward.
     */
    public static int previousGameScene;
    /**
     * Chosen on screen 32 (true for row 3, false for rows above it); screen 16 goes to screen 8 on
     * key 18 only when this is true and previousScreen is 32.
     */
    public static boolean quitToMenu;
    public static boolean rewrapPending;
    /**
     * Its first element is read as a number: the total line count that bounds scrolling on screen
     * 21; meaningWrap plays the same part for screen 22.
     */
    /**
     * Result of `labelFont.wrapText`. `drawHelpScreen` passes it to `drawWrapped` and advances its
     * row offset by element 0 plus one.
     */
    /**
     * The result of wrapText. The code reads element 0 as the bound on the line count and element
     * 2k+1 as the end offset of line k.
     */
    /**
     * Wrap result passed to drawWrapped together with the very string that produced it.
     */
    public static char[] wrapBuffer;
    public static char[] termWrap;
    public static char[] meaningWrap;
    public int tipIndex;
    /**
     * Acts as the step counter for every staged loader. Step methods treat 0 as their first step
     * and add one on every call, even when their case does nothing. The draw methods compare it
     * with their completion threshold.
     */
    public static int loaderStep;
    public static int fadeAlpha;
    private static SpriteAnimation splashSprite;
    /**
     * On screen 7 the first key jumps this animation to its last frame and a later key moves on;
     * it must be non-null whenever screen 7 handles a key.
     */
    private static SpriteAnimation titleAnimation;
    private static Image newBadgeImage;
    private static SpriteAnimation menuSprite;
    private static SpriteAnimation loadingBar;
    private static SpriteAnimation characterSelectSprite;
    private static SpriteAnimation menuBackground;
    private static SpriteAnimation portraitSprite;
    /**
     * Nine character animations are loaded from the "/l" pack through characterEntryIds. loadGameStep
     * nulls every index below 8 except playerCharacter and opponentIndex, and unloadGameStep reloads
     * all nine.
     */
    private static SpriteAnimation[] characterSprites;
    private static SpriteAnimation titleSprite;
    private static SpriteAnimation bannerSprite;
    private static SpriteAnimation tileSprite;
    private static SpriteAnimation arrowSprite;
    private static Image whiteOverlay;
    private static Image blueOverlay;
    private static SpriteAnimation effectSprite;
    private static SpriteAnimation labelFont;
    private static SpriteAnimation bodyFont;
    private static SpriteAnimation menuLayout;
    private static SpriteAnimation versusLayout;
    private static SpriteAnimation setupLayout;
    private static SpriteAnimation tileFont;
    private static SpriteAnimation listFont;
    private static SpriteAnimation headerFont;
    private static SpriteAnimation scoreFont;
    public static String[] aboutRawLines;
    /**
     * Page counter for screen 15, wrapping to 0 once aboutPageIndex times aboutLinesPerPage exceeds 149.
     */
    public static int aboutPageIndex;
    public static int aboutLinesPerPage;
    public boolean canvasShown = true;
    /**
     * Row-to-id table for screen 9; the id under the cursor picks the action, with ids 2 through 8
     * handled.
     */
    /**
     * drawMenu compares this array by reference, not by content, to choose which pair of soft-key
     * labels to draw.
     */
    public static int[] mainMenuIds;
    /**
     * Menu id tables passed to navigateMenu: modeMenuIds for screen 10, gameMenuIds for 11, timeMenuIds
     * for 20, optionsMenuIds for 14 and helpMenuIds for 12 and 28; pauseMenuIds and cheatMenuIds only bound
     * the cursor on screens 32 and 79.
     */
    public static final int[] modeMenuIds;
    public static final int[] gameMenuIds;
    public static final int[] timeMenuIds;
    public static final int[] pauseMenuIds;
    public static final int[] optionsMenuIds;
    public static final int[] helpMenuIds;
    /**
     * Gives the first message index of each dictionary group. Each group spans five messages, and
     * its term-meaning entries sit helpEntryStarts.length * 6 messages further on.
     */
    public static final int[] helpEntryStarts;
    public static final int[] helpTitleIds;
    public static final int[] characterDescIds;
    public static final int[] cheatMenuIds;
    /**
     * Maps sprite slots 0 to 8 to resource indices inside the "/l" pack.
     */
    public static final int[] characterEntryIds;
    /**
     * When set, cursor rows 4 and above on screen 9 read one entry further in mainMenuIds, so
     * mainMenuIds[4] is never chosen.
     */
    private static boolean menuEntryHidden;
    /**
     * Cursor row or grid cell shared by all menu screens; it carries over between screens unless a
     * branch resets it to 0.
     */
    /**
     * Index of the selected menu entry. It wraps within the length of the array passed to
     * `navigateMenu`.
     */
    /**
     * The selected slot, 0 to 7, in the character grid; it also picks the sprite, the message
     * and the characterSelectSprite sequence for that slot.
     */
    /**
     * Highlighted slot in drawCharacterGrid. It is wrapped into 0..7 only after the grid is drawn, so a
     * value of 8 or more on entry highlights no slot for that draw.
     */
    /**
     * Row highlighted by drawCheatMenu and tested by scene 14; changeScene sets it to
     * 0 unless the scene being left is 48.
     */
    private static int menuCursor;
    /**
     * Row chosen on screen 20 plus 3, so row 0 gives 3 and row 2 gives 5.
     */
    /**
     * Sets the round length to 75 - 15 * (timeSetting - 3) seconds: 3 gives 75, 4 gives 60, 2 gives
     * 90.
     */
    /**
     * Sets the board time limit of 60 - 15 * (timeSetting - 3) seconds: 3 gives 60, 4 gives 45, 5
     * gives 30.
     */
    private static int timeSetting;
    /**
     * Selects between two flows: main-menu id 2 sets it and id 3 clears it, and screens 20, 24,
     * 38, 48 and 49 branch on it.
     */
    public static boolean versusMode;
    public static boolean continueCareer;
    /**
     * Shared scratch box filled by measureSprite. Indices 0 and 2 hold x values and 1 and 3 hold y
     * values. Each getWidth or getHeight call overwrites it.
     */
    public static int[] measureBounds;
    public static int headerY;
    public static int rankColumnX;
    public static int nameColumnX;
    public static int scoreColumnX;
    public static int coinColumnX;
    public static int separatorY;
    public static int firstRowY;
    public static int secondRowY;
    /**
     * Vertical step between score rows, taken from the gap between the layout's first two row
     * markers.
     */
    public static int rowHeight;
    public static String[] highScoreNames;
    public static int[] highScorePoints;
    public static int[] highScoreCoins;
    /**
     * Counted as present when longer than two characters and its second character is not '#';
     * screens 11 and 14 test exactly this.
     */
    public static String playerName;
    public static boolean newContentSeen;
    /**
     * Row of the score most recently placed in the table. While it is -1, addHighScore inserts a
     * new sorted row. Otherwise it adds points to that row.
     */
    public static int lastScoreIndex;
    /**
     * Turn order built by buildPlayerOrder; it must hold every player except the target.
     */
    /**
     * Read at orderIndex + 1 with orderIndex below 6, so it needs at least seven entries.
     */
    public static int[] opponentOrder;
    /**
     * highScoreData[0][0] being anything other than -1 also lets row 1 of screen 14 open screen 35
     * without a stored name.
     */
    /**
     * Each used row holds name bytes 0–5, points in bytes 6–7 and the stat in bytes 8–9, both as
     * little-endian 16-bit values. A row whose first two bytes are -1 counts as empty. Row 10 is a
     * spare row that is never drawn.
     */
    public static byte[][] highScoreData;
    /**
     * Key code to handle, with -1 meaning none; screens 24, 48, 55, 62 and 63 reset it to -1 after
     * use, the others leave it as is.
     */
    /**
     * Key code that `navigateMenu` tests. 14 or 9 moves forward, and 13 or 3 moves back.
     */
    /**
     * Last action code; 15 and 20 delete in handleTextKey, and -1 means none.
     */
    public static int keyAction;
    /**
     * Starts at 0, which leaves key input open until something raises it above 0.
     */
    public static int keyLockFrames;
    /**
     * Toggles between 0 and 1 on screens 21 and 22 and returns to 0 when those screens or screen
     * 12 are left with key 19.
     */
    public static int helpGroup;
    public static int packEntryCount;
    public static int[] packOffsets;
    /**
     * Entry bytes of the current pack, indexed by entry number. They are valid only between a load
     * and unloadPack.
     */
    public static byte[][] packData;
    public static InputStream packStream;
    /**
     * Target of every draw call in this class. It must be assigned before any draw method is
     * called.
     */
    /**
     * Shared Graphics for all drawing; every partial redraw here narrows the clip and then
     * restores the full 128 by 160 clip, so later drawing is not cut off.
     */
    /**
     * The Graphics of the current paint call, stored so the static drawing helpers can use it; it
     * is valid only while paint runs.
     */
    public static Graphics graphics;
    /**
     * Cleared at the start of every paint; handlers set it again to ask for another frame.
     */
    public static boolean repaintNeeded;
    /**
     * Starts at 0 here and the constructor sets it to 0 again; keyPressed compares it against six
     * screen values to decide whether to debounce.
     */
    /**
     * Selects which case of updateScreen handles the key.
     */
    /**
     * Screen 11 changes the backward menu step in `navigateMenu`.
     */
    /**
     * Current screen; scenes move on with changeScene(screenId + 1).
     */
    /**
     * Scene id that updateScreen switches on; set only through changeScene.
     */
    public static int screenId;
    /**
     * Tells shared screens where key 19 leads; the values tested are 9, 12, 14, 28 and 32.
     */
    public static int previousScreen;
    public static int sceneStep;
    public static boolean gameInProgress;
    public static boolean appRunning;
    /**
     * Extra pixels between wrapped text rows. `drawHelpScreen` copies it into `labelFont` and also
     * uses it in the row-height arithmetic.
     */
    public static int lineSpacing;
    /**
     * Text table read by index. `drawHelpScreen` reads from position `i` onward and also reads
     * entry 84, and index 187 is handled specially in `drawChoiceLabels`.
     */
    public static String[] messages;
    /**
     * Indexed by dealLetters from 1 up to the top of its largest range, and read at character
     * positions 0 to 8, so each entry used needs at least nine letters.
     */
    public static String[] seedWords;
    public static String[] aboutLines;
    /**
     * Numeric settings stored as decimal text and read with Integer.parseInt; chooseOpponentAnswer and
     * chooseStepCount read entries 27 to 42 and 60 onward.
     */
    /**
     * Numeric strings parsed on use: entries 1 to 4 are hit chances per level, 5 to 8 and 9 to 12
     * are the length thresholds per level, and 60 plus opponentIndex holds the difficulty mode.
     */
    public static String[] settings;
    public static volatile boolean paused;
    public static boolean roundWon;
    public static boolean followUpSoundPending;
    public static boolean extraSoundPending;
    /**
     * On screen 23 it limits handling to keys 6 and 17; on screen 15 it lets key 19 go to screen 8
     * and clears itself there.
     */
    public static boolean scoresAfterGame;
    // Set once the key sequence in cheatSequence has been entered on the main menu
    public boolean cheatsEnabled = false;
    /**
     * Must be entered on screen 9 in this exact order, one key per call. A key from this set that
     * does not match cheatSequence[cheatProgress] resets progress to 0, even when it equals the first
     * code: 11, 2, 10 reaches index 3, and a following 2 drops it back to 0. Keys outside the set
     * leave progress unchanged.
     */
    public int[] cheatSequence = {11, 2, 10, 8, 4, 12};
    /**
     * Index of the next expected code in cheatSequence; reaching cheatSequence.length, six here, sets
     * cheatsEnabled.
     */
    public int cheatProgress = 0;
    public static long lastFrameTime;
    public static long sceneStartTime;
    /**
     * Index of the sound that was playing when hideNotify ran, so showNotify can restart it. -1
     * means nothing to resume.
     */
    public int interruptedSound = -1;
    /**
     * Thirty-six entries filled in the static initializer: 0 at indices 0 to 11, 1 at 12 to 15 and
     * -1 from 16 to 35.
     */
    public static final int[] soundTypes;
    public static Font soundPlayer;
    /**
     * Sound id stopped through stopSoundIfActive when soundOn is turned off or screen 79 row 2
     * is chosen.
     */
    public static int currentSound;

    static {
        // This block runs once when the class loads, not once per construction, so every field set
        // here keeps whatever an earlier canvas left in it unless the constructor sets it again.
        int[] defaultCells = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        menuSelection = 1;
        level = 1;
        roundType = 1;
        seedWord = "";
        textLine = 0;
        narrationText = "";
        phase = 0;
        phaseDuration = 0L;
        tileCursor = 0;
        closestValues = new int[]{0, 0};
        tileValues = new int[12];
        // Eleven entries with the first six set to true; slotFilled below has nine entries with
        // only the first set to true.
        tileAvailable = new boolean[]{true, true, true, true, true, true, false, false, false, false, false};
        slotFilled = new boolean[]{true, false, false, false, false, false, false, false, false};
        // The order here differs from operatorSymbols, which is "+", "*", "-", "/", so one index
        // picks different operators in the two arrays: index 1 is '-' here but "*" there.
        operators = new char[]{'+', '-', '/', '*'};
        selectedSlots = new int[]{0, 0, 1};
        slotCursor = 0;
        equationOperands = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        int[] alternatingPattern = {1, 2, 1, 2, 1, 2, 1, 2};
        levelRounds = new int[][]{{1, 2, 2, 3}, {1, 2, 2, 3}, {1, 2, 2, 3}, {1, 2, 2, 4}};
        characterTypes = new int[]{0, 1, 1, 2, 0, 1, 0, 2};
        firstGroup = new int[]{0, 4, 6};
        secondGroup = new int[]{1, 2, 5};
        lockedCharacters = new int[]{3, 7};
        roundIndex = 0;
        unlockFlags = new boolean[9];
        rangeRandom = new Random();
        playerAltVoice = true;
        opponentAltVoice = true;
        linesPerPage = 0;
        portraitFrame = -1;
        pendingChar = ' ';
        enteredText = "";
        displayText = " ";
        keyCharCount = 0;
        keyCharIndex = 0;
        charCount = 0;
        lastKey = -1;
        lastKeyTime = -1L;
        // characters cycled through by each numeric key, indexed by digit
        keypadChars = new char[][]{{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};
        confirmChoice = false;
        String[] labelPrefixes = {"V", "C", ""};
        solutionLineCount = 3;
        targetNumber = 0;
        opponentAnswer = 0;
        opponentLevel = 0;
        seedIndex = 0;
        paintLatch = false;
        previousGameScene = 0;
        quitToMenu = false;
        rewrapPending = false;
        loaderStep = 0;
        fadeAlpha = 128;
        aboutPageIndex = 0;
        aboutLinesPerPage = 10;
        // Seven-entry default list; the constructor swaps in a six-entry list without 6 when
        // AppConfig.extendedMenu is false.
        mainMenuIds = new int[]{2, 3, 4, 6, 5, 7, 8};
        modeMenuIds = new int[]{16, 17};
        gameMenuIds = new int[]{12, 13, 14, 15};
        timeMenuIds = new int[]{21, 22, 23};
        pauseMenuIds = new int[]{162, 163, 24, 165, 166};
        optionsMenuIds = new int[]{24, 26};
        helpMenuIds = new int[]{9, 10};
        helpEntryStarts = new int[]{139, 145};
        helpTitleIds = new int[]{138, 144};
        characterDescIds = new int[]{205, 207, 209, 211, 213, 215, 217, 219};
        cheatMenuIds = new int[]{226, 227, 228};
        characterEntryIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        menuEntryHidden = false;
        menuCursor = 0;
        timeSetting = 3;
        versusMode = false;
        continueCareer = false;
        measureBounds = new int[4];
        playerName = "";
        lastScoreIndex = -1;
        opponentOrder = new int[]{-1, -1, -1, -1, -1, -1, -1};
        keyAction = -1;
        keyLockFrames = 0;
        helpGroup = 0;
        graphics = null;
        repaintNeeded = true;
        screenId = 0;
        previousScreen = -1;
        sceneStep = 0;
        gameInProgress = false;
        appRunning = false;
        lineSpacing = 1;
        int[] countdownA = {8, 7, 6, 5, 4};
        int[] countdownB = {58, 57, 56, 55, 54};
        int[] countdownC = {33, 32, 31, 30, 29};
        paused = false;
        roundWon = false;
        followUpSoundPending = false;
        extraSoundPending = false;
        scoresAfterGame = false;
        // Read when the class loads, so it records when the class was first used rather than when
        // a canvas was built; the constructor sets sceneStartTime instead.
        lastFrameTime = System.currentTimeMillis();
        sceneStartTime = 0L;
        soundTypes = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1};
        int[] keyWeights = {0, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
                2, 2, 2};
        int[] keyFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0};
        soundPlayer = null;
        currentSound = -1;
    }

    /**
     * Runs on each construction but renews only a few of the static fields: screenId, sceneStartTime,
     * appRunning, and mainMenuIds only when it is trimmed.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        // AppConfig.extendedMenu is read only after this call has run.
        AppConfig.init(GloftCYL.instance);
        if (!AppConfig.extendedMenu) {
            // Same entries as the default minus 6, e.g. {2, 3, 4, 6, 5, 7, 8} becomes {2, 3, 4, 5,
            // 7, 8}; with the extended menu, mainMenuIds keeps whatever value it already held.
            mainMenuIds = new int[]{2, 3, 4, 5, 7, 8};
        }
        // Set again because static state outlives any earlier canvas.
        screenId = 0;
        sceneStartTime = System.currentTimeMillis();
        // The run flag is set before the thread starts, so its loop cannot see it still false.
        appRunning = true;
        new Thread(this).start();
    }

    /**
     * The platform calls this on each key press; it drops the press when a debounce gap or the
     * frame lock applies, otherwise it maps the key and calls updateScreen directly from the event
     * callback.
     */
    public final void keyPressed(int keyCode) {
        // these screens ignore presses that come less than 300 ms apart
        if (screenId == 9 || screenId == 48 || screenId == 10 || screenId == 20 || screenId == 11 || screenId == 62) {
            // Example: a press 250 ms after the last accepted one returns here and leaves
            // lastPressTime unchanged, so the gap is still measured from the earlier press; a
            // press at 320 ms gets through.
            if (System.currentTimeMillis() - lastPressTime < 300L) {
                return;
            }
            // This is recorded before the keyLockFrames check, so a press that the lock then drops
            // still restarts the 300 ms gap.
            lastPressTime = System.currentTimeMillis();
        }
        // Any positive keyLockFrames drops the press on every screen, and keyAction keeps its
        // earlier value.
        if (keyLockFrames > 0) {
            return;
        }
        // keyAction is updated before updateScreen is called, so by then it already holds this
        // press's action, or -1 for an unmapped key.
        setKeyAction(keyCode);
        updateScreen();
    }

    /**
     * Clears keyAction whichever key is released, so with two keys held, releasing either one
     * leaves no action recorded.
     */
    public final void keyReleased(int keyCode) {
        keyAction = -1;
    }

    /**
     * Overwrites the static keyAction with the mapped action, replacing any earlier value,
     * including a -1.
     */
    private void setKeyAction(int keyCode) {
        keyAction = keyToAction(keyCode);
    }

    /**
     * Digit keys arrive as their character codes 48 to 57 and map to the digit plus one, e.g. '5'
     * (53) gives 6 and '0' (48) gives 1. '*' (42) gives 11 and '#' (35) gives 12. The negative
     * codes -1 to -8 map to 13 to 20, each being 12 minus the code, e.g. -3 gives 15. Any other
     * code gives -1.
     */
    private static int keyToAction(int keyCode) {
        switch (keyCode) {
            case -8: return 20;
            case -7: return 19;
            case -6: return 18;
            case -5: return 17;
            case -4: return 16;
            case -3: return 15;
            case -2: return 14;
            case -1: return 13;
            case KEY_POUND: return 12;
            case KEY_STAR: return 11;
            case KEY_NUM0: return 1;
            case KEY_NUM1: return 2;
            case KEY_NUM2: return 3;
            case KEY_NUM3: return 4;
            case KEY_NUM4: return 5;
            case KEY_NUM5: return 6;
            case KEY_NUM6: return 7;
            case KEY_NUM7: return 8;
            case KEY_NUM8: return 9;
            case KEY_NUM9: return 10;
            default: return -1;
        }
    }

    /*
     * Holds the game's shared interface state in static fields and turns one queued key code into
     * screen changes. updateScreen reads keyAction, dispatches on screenId, and then moves a cursor,
     * edits text, pages, scrolls or calls changeScene to switch screens. Menu screens first offer the
     * key to navigateMenu with their own id array, then act on the highlighted row kept in menuCursor.
     * Most branches end by setting stepPending, repaintNeeded and keysLocked, which the rest of the program
     * reads. While keysLocked is set, updateScreen does nothing, and several shared screens use
     * previousScreen to decide where key 19 leads.
     */
    /**
     * Runs as a Canvas and a Runnable, but almost all state is static, so every caller shares a single
     * copy of the cursor, screen, text and score values.
     */

    /**
     * Handles the one key in keyAction for the current screenId. Cases ending in break also get
     * stepPending set after the switch; cases ending in return get it only if they set it
     * themselves.
     */
    private void updateScreen() {
        if(!keysLocked)
        {
            switch(screenId)
            {
            case 0:
                // Screen 0 only requests a step, whatever the key.
                stepPending = true;
                return;

            case 1:
                return;

            case 2:
                return;

            case 4:
                // Key 18 turns soundOn on and plays sound 0; key 19 turns it off without a
                // sound; both lead to screen 7.
                if(keyAction == 18)
                {

                    soundOn = true;
                    repaintNeeded = true;
                    changeScene(7);
                    stepPending = true;
                    keysLocked = true;
                    playSound(0);
                } else
                if(keyAction == 19)
                {
                    repaintNeeded = true;

                    soundOn = false;
                    changeScene(7);
                    stepPending = true;
                    keysLocked = true;
                }
                // Labels are drawn only for the two keys that made a choice, while stepPending is
                // set for any key.
                if(keyAction == 18 || keyAction == 19)
                    drawChoiceLabels(189, 189);
                stepPending = true;
                return;

            case 7:
                // No key (-1) and key 20 are ignored so screen 7 is not advanced by them.
                if(keyAction == -1 || keyAction == 20)
                    return;
                // The first key fast-forwards the animation to its last frame; only a key arriving
                // once it is already there moves on to screen 9.
                if(titleAnimation.getFrameIndex(0) != titleAnimation.getLastFrameIndex(0))
                    titleAnimation.setFrameIndex(0, titleAnimation.getLastFrameIndex(0));
                else
                    changeScene(9);
                // Sound 0 is restarted only when nothing is playing.
                if(!isSoundPlaying())
                    playSound(0);
                stepPending = true;
                loadingBar = null;
                repaintNeeded = true;
                keysLocked = true;
                // Clip is reset to the full 128 by 160 area before the next drawing.
                graphics.setClip(0, 0, 128, 160);
                return;

            case 9:
                // A true result means navigateMenu used the key to move the cursor, so only the
                // move sound is played and nothing is selected.
                if(navigateMenu(mainMenuIds))
                {
                    playSound(20);
                    return;
                }
                if(keyAction == 17 || keyAction == 6|| keyAction == 18)
                {
                    if(titleAnimation != null)
                        titleAnimation = null;
                    cursorSprite.resetSequence(1);
                    int itemIndex = menuCursor;
                    // Example with menuEntryHidden set: cursor row 4 reads mainMenuIds[5], row 5 reads
                    // mainMenuIds[6]; rows 0 to 3 are unchanged.
                    if(menuEntryHidden && itemIndex >= 4)
                        itemIndex++;
                    // Rows 0 and 1 skip this sound; ids 2 and 3 play sound 5 again inside their
                    // own branches.
                    if(itemIndex != 1 && itemIndex != 0)
                        playSound(5);
                    switch(mainMenuIds[itemIndex])
                    {
                    case 2:
                        playSound(5);
                        changeScene(10);
                        repaintNeeded = true;
                        versusMode = true;
                        // Id 2 starts the flow where versusMode is true, with level 1,
                        // via screen 10.
                        level = 1;
                        stepPending = true;

                        break;

                    case 3:
                        playSound(5);
                        // Id 3 calls resetPlayerStatus and saveOrLoadStatus, both with false, before
                        // opening screen 11 in the flow with versusMode false.
                        resetPlayerStatus(false);
                        saveOrLoadStatus(false);
                        changeScene(11);
                        versusMode = false;

                        repaintNeeded = true;
                        stepPending = true;

                        break;

                    case 5:
                        changeScene(14);
                        menuCursor = 0;
                        repaintNeeded = true;
                        break;

                    case 6:
                        stopSoundIfActive(0);
                        // Entry 167 of messages, concatenated onto an empty string, is passed to
                        // Launcher.open before the record store is written and sprites are
                        // cleared.
                        Launcher.open((new StringBuffer()).append("").append(messages[167]).toString());
                        newContentSeen = true;
                        saveOrLoadStatus(true);
                        clearSprites();
                        changeScene(13);
                        repaintNeeded = true;
                        break;

                    case 4:
                        changeScene(12);
                        repaintNeeded = true;
                        break;

                    case 7:
                        changeScene(15);
                        repaintNeeded = true;
                        break;

                    case 8:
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
                if((keyAction == 11 || keyAction == 2 || keyAction == 10 || keyAction == 8 || keyAction == 4 || keyAction == 12) && !cheatsEnabled)
                    if(cheatSequence[cheatProgress] == keyAction)
                    {
                        cheatProgress++;
                        if(cheatProgress >= cheatSequence.length)
                            cheatsEnabled = true;
                    } else
                    {
                        cheatProgress = 0;
                    }
                return;

            case 10:
                // Screen 10 resets the cursor sprite on every key, before navigation is tried.
                cursorSprite.resetSequence(1);
                if(navigateMenu(modeMenuIds))
                {
                    playSound(20);
                    return;
                }
                if(keyAction == 19)
                {
                    changeScene(9);
                    repaintNeeded = true;
                } else
                if(keyAction == 17 || keyAction == 6|| keyAction == 18)
                {
                    stepPending = true;
                    // Row 0 gives 1 and row 1 gives 2, the two values screen 78 tests.
                    roundType = 1 + menuCursor;
                    firstRound = true;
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

            case 11:
                if(navigateMenu(gameMenuIds))
                {
                    playSound(20);
                    return;
                }
                if(keyAction == 19)
                {
                    changeScene(9);
                    repaintNeeded = true;
                    break;
                }
                if(keyAction != 17 && keyAction != 6 && keyAction != 18)
                    return;
                switch(menuCursor)
                {
                case 0:
                    // Row 0 needs a stored name; without one, nothing happens except the sprite
                    // reset and redraw below.
                    if(playerName.length() > 2 && playerName.charAt(1) != '#')
                    {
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

            case 12:
                if(navigateMenu(helpMenuIds))
                {
                    playSound(20);
                    return;
                }
                if(keyAction == 19)
                {
                    changeScene(9);
                    repaintNeeded = true;
                    break;
                }
                if(keyAction != 17 && keyAction != 6 && keyAction != 18)
                    return;
                cursorSprite.resetSequence(1);
                playSound(5);
                // Row 0 opens screen 21 and every other row opens screen 22.
                if(menuCursor == 0)
                {
                    changeScene(21);
                    return;
                }
                changeScene(22);
                return;

            case 14:
                if(navigateMenu(optionsMenuIds))
                {
                    playSound(20);
                    return;
                }
                if(keyAction == 19)
                {
                    // Key 19 returns to screen 32 only when that is previousScreen, otherwise to
                    // screen 9, and the cursor is reset to row 0.
                    if(previousScreen != 32)
                        changeScene(9);
                    else
                        changeScene(32);
                    repaintNeeded = true;
                    stepPending = true;
                    keysLocked = true;
                    menuCursor = 0;
                    return;
                }
                if(keyAction != 18 && keyAction != 17 && keyAction != 6)
                    return;
                cursorSprite.resetSequence(1);
                // Row 0 toggles soundOn: on plays sound 5, off stops currentSound.
                if(menuCursor == 0)
                    if(!soundOn)
                    {
                        soundOn = true;
                        playSound(5);
                    } else
                    {
                        stopSoundIfActive(currentSound);
                        soundOn = false;
                    }
                // Row 1 opens screen 35 if a name is stored or highScoreData[0][0] is not -1;
                // otherwise the key only redraws.
                if(menuCursor == 1)
                    if((playerName.length() >= 3 && playerName.charAt(1) != '#') || highScoreData[0][0] != -1)
                        changeScene(35);
                repaintNeeded = true;
                stepPending = true;
                keysLocked = true;
                return;

            case 23:
                // With scoresAfterGame set, screen 23 handles only keys 6 and 17 and returns before the
                // shared code below; otherwise it continues into the screen 15 and 16 handling.
                if(scoresAfterGame)
                {
                    if(keyAction != 6 && keyAction != 17)
                        return;
                    changeScene(15);
                    repaintNeeded = true;
                    stepPending = true;
                    keysLocked = true;
                    return;
                }
                // fall through

            case 15:
                // Reached from screen 23 and screen 15.
                if(scoresAfterGame && keyAction == 19)
                {
                    changeScene(8);
                    repaintNeeded = true;
                    stepPending = true;
                    keysLocked = true;
                    scoresAfterGame = false;
                    return;
                }
                // fall through

            case 16:
                // Shared by screens 23, 15 and 16: key 18 turns a page on 15 and, on 16, either
                // goes to screen 8 or clears appRunning.
                if(keyAction == 18)
                {
                    if(screenId != 10 && screenId != 14 && screenId != 13)
                        if(screenId == 15)
                        {
                            aboutPageIndex++;
                            // Example with aboutLinesPerPage 30: pages 0 to 4 are shown, and page 5 gives
                            // 150, which wraps to 0.
                            if(aboutPageIndex * aboutLinesPerPage > 149)
                                aboutPageIndex = 0;
                        } else
                        if(screenId == 16)
                            if(previousScreen == 32 && quitToMenu)
                                changeScene(8);
                            else
                                appRunning = false;
                    stepPending = true;
                } else
                if(keyAction == 19)
                {
                    // previousScreen is checked before screenId, so screen 23 goes to 11 only when
                    // previousScreen is neither 9 nor 32, and screen 15 otherwise just resets its
                    // page and stays.
                    if(screenId == 12)
                        helpGroup = 0;
                    if(previousScreen == 9)
                        changeScene(9);
                    else
                    if(previousScreen == 32)
                        changeScene(32);
                    else
                    if(screenId == 23)
                        changeScene(11);
                    else
                    if(screenId == 15)
                        aboutPageIndex = 0;

                    repaintNeeded = true;
                    stepPending = true;
                    keysLocked = true;
                }
                return;

            case 20:
                if(navigateMenu(timeMenuIds))
                {
                    playSound(20);
                    return;
                }
                if(keyAction == 19)
                {
                    // Back leads to the grid on screen 48 in the versusMode flow, and to
                    // screen 11 otherwise.
                    if(versusMode)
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
                if(keyAction != 17 && keyAction != 6 && keyAction != 18)
                    return;
                cursorSprite.resetSequence(1);
                // Example: row 1 gives timeSetting 4.
                timeSetting = menuCursor + 3;
                playSound(5);
                // In the versusMode flow a choice here starts screen 6; otherwise it returns
                // to screen 11.
                if(versusMode)
                {
                    changeScene(6);
                    stepPending = true;
                    menuSprite = null;
                    characterSelectSprite = null;
                    menuBackground = null;
                    repaintNeeded = true;
                } else
                {
                    changeScene(11);
                }
                repaintNeeded = true;
                break;

            case 21:
            case 22:
                if(keyAction == 18)
                {
                    // helpGroup alternates 0, 1, 0 and scrolling restarts at the top of each page.
                    if(helpGroup >= 1)
                        helpGroup = 0;
                    else
                        helpGroup++;
                    repaintNeeded = true;
                    keysLocked = true;
                    scrollOffset = 0;
                    return;
                }
                if(keyAction == 19)
                {
                    helpGroup = 0;
                    if(previousScreen == 12)
                        changeScene(12);
                    else
                    if(previousScreen == 28)
                        changeScene(28);
                    repaintNeeded = true;
                    stepPending = true;
                    keysLocked = true;
                    scrollOffset = 0;
                    return;
                }
                if(keyAction == 13 || keyAction == 3)
                {
                    // Scrolling up stops at offset 0.
                    scrollOffset--;
                    if(scrollOffset < 0)
                        scrollOffset = 0;
                    repaintNeeded = true;
                    keysLocked = true;
                    return;
                }
                if(keyAction == 14 || keyAction == 9)
                {
                    scrollOffset++;
                    // The first char of wrapBuffer or meaningWrap is compared by its numeric value; with
                    // 20 and linesPerPage 8, the offset stops at 12.
                    if(screenId == 21 && scrollOffset + linesPerPage > wrapBuffer[0])
                        scrollOffset--;
                    if(screenId == 22 && scrollOffset + linesPerPage > meaningWrap[0])
                        scrollOffset--;
                    repaintNeeded = true;
                    keysLocked = true;
                }
                return;

            case 24:
                if(keyAction == 19)
                {
                    // Screen 24 key 19 deletes: with a key being cycled it only drops the pending
                    // character, otherwise it removes the last committed one; the outer check
                    // guarantees the substring has a character to remove.
                    if(enteredText.length() > 0)
                    {
                        inputFull = false;
                        if(lastKey == -1)
                        {
                            enteredText = enteredText.substring(0, enteredText.length() - 1);
                            charCount--;
                        }
                        lastKey = -1;
                        pendingChar = ' ';
                        keyCharIndex = 0;
                        displayText = (new StringBuffer()).append(enteredText).append(pendingChar).toString();
                    } else
                    {
                        // On empty text key 19 leaves entry: to screen 10 in the versusMode
                        // flow, else to screen 11.
                        if(versusMode)
                            changeScene(10);
                        else
                            changeScene(11);
                        resetEntryState();
                        repaintNeeded = true;
                        stepPending = true;
                    }
                } else
                if(keyAction == 18)
                {
                    // Fewer than three committed characters makes key 18 do nothing.
                    if(enteredText.length() >= 3)
                    {
                        changeScene(48);
                        // The name is copied from displayText, pendingChar included, before
                        // resetEntryState is called.
                        playerName = displayText;
                        resetEntryState();
                        stepPending = true;
                        repaintNeeded = true;
                    }
                } else
                if(keyAction != -1)
                    handleTextKey(keyAction);
                // The key is consumed so it is not handled again.
                keyAction = -1;
                return;

            case 28:
                canvasShown  = true;
                if(navigateMenu(helpMenuIds))
                {
                    playSound(20);
                    return;
                }
                if(keyAction == 19)
                {
                    changeScene(32);
                    repaintNeeded = true;
                    break;
                } else
                if(keyAction == 17 || keyAction == 6 || keyAction == 18)
                {
                    playSound(5);
                    if(menuCursor == 0)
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

            case 32:
                canvasShown = true;
                if(keyAction == 19)
                {
                    // Leaving screen 32 resumes the screen stored in previousGameScene with needsRedraw
                    // and redrawText set.
                    changeScene(previousGameScene);
                    needsRedraw = true;
                    redrawText = true;
                    repaintNeeded = true;
                    keysLocked = true;
                    return;
                }
                if(keyAction == 13 || keyAction == 3)
                {
                    playSound(20);
                    // Cursor wraps: with five entries in pauseMenuIds, moving up from row 0 lands on
                    // row 4 and moving down from row 4 lands on row 0.
                    menuCursor--;
                    if(menuCursor < 0)
                        menuCursor = pauseMenuIds.length - 1;
                    repaintNeeded = true;
                    keysLocked = true;
                    return;
                }
                if(keyAction == 14 || keyAction == 9)
                {
                    playSound(20);
                    menuCursor++;
                    if(menuCursor > pauseMenuIds.length - 1)
                        menuCursor = 0;
                    repaintNeeded = true;
                    keysLocked = true;
                    return;
                }
                if(keyAction == 18|| keyAction == 17 || keyAction == 6)
                {
                    keysLocked = false;
                    int choice = 0;
                    choice = menuCursor;
                    // Rows 0 and 2 play no selection sound; row 2 plays its own when switching
                    // soundOn on.
                    if(choice != 2 && choice != 0)
                        playSound(5);
                    if(choice == 0)
                    {
                        changeScene(previousGameScene);
                        needsRedraw = true;
                        redrawText = true;
                    } else
                    if(choice == 1)
                        changeScene(28);
                    else
                    if(choice == 2)
                    {
                        if(!soundOn)
                        {
                            soundOn = true;
                            playSound(5);
                        } else
                        {
                            stopSoundIfActive(currentSound);
                            soundOn = false;
                        }
                    } else
                    if(choice == 3)
                    {
                        // Row 3 and any higher row both open screen 16 with rewrapPending set and
                        // differ only in quitToMenu.
                        quitToMenu = true;
                        changeScene(16);
                        rewrapPending = true;
                    } else
                    {
                        quitToMenu = false;
                        changeScene(16);
                        rewrapPending = true;
                    }
                    repaintNeeded = true;
                    keysLocked = true;
                    return;
                }
                return;

            case 35:
                if(keyAction == 19)
                {
                    // Screen 35 returns to 14 only if that is previousScreen, otherwise to 11.
                    if(previousScreen != 14)
                        changeScene(11);
                    else
                        changeScene(14);
                    repaintNeeded = true;
                } else
                if(keyAction == 18)
                {
                    playSound(5);
                    // Both paths zero coins and write the record store; from 14 the save is reset
                    // with true, slots are cleared and screen 14 reopens, while otherwise the
                    // reset uses false and name entry on screen 24 follows.
                    if(previousScreen != 14)
                    {
                        changeScene(24);
                        coins = 0;
                        resetPlayerStatus(false);
                        saveOrLoadStatus(true);
                    } else
                    {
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
                if(keyAction != 17 && keyAction != 6 && keyAction != 18)
                    return;
                // Screen 38 reacts only to keys 17, 6 and 18; in phase 1 key 18 writes the record
                // store unless versusMode is set.
                if(phase == 1)
                {
                    if(keyAction == 18 && !versusMode)
                        saveOrLoadStatus(true);
                    stepPending = true;
                    return;
                }
                if(keyAction == 19)
                    break;
                return;

            case 48:
                if(keyAction == 19)
                {
                    // Back from the grid: name entry in one flow, or clearing the name and
                    // returning to screen 10 with the cursor on row 0 in the versusMode flow.
                    if(!versusMode)
                        changeScene(24);
                    else
                    {
                        playerName = "";
                        changeScene(10);
                        menuCursor = 0;
                    }
                    stepPending = true;
                } else

                if(keyAction == 18 ||keyAction == 17 || keyAction == 6)
                {
                    // A closed cell refuses the choice with sound 21 and keeps the cursor.
                    if((!unlockFlags[7] && menuCursor == lockedCharacters[0]) || (!unlockFlags[8] && menuCursor == lockedCharacters[1]))
                        playSound(21);
                    else
                    {
                        playSound(11);
                        // The cell is stored before buildPlayerOrder or pickNewTarget runs and
                        // before it indexes playerNames.
                        playerCharacter = menuCursor;
                        if(!versusMode)
                            buildPlayerOrder();
                        else
                            pickNewTarget();
                        stepPending = true;
                        repaintNeeded = true;
                        if(versusMode)
                            playerName = playerNames[playerCharacter].toUpperCase();
                        counters[0] = 0;
                        counters[1] = 0;
                        changeScene(49);
                        fixedTeam = true;
                    }
                } else
                if(keyAction == 15 || keyAction == 5)
                {
                    // The grid is two rows of four: left from cell 0 gives 7, right from 7 gives
                    // 0, and up or down adds 4 modulo 8, so cell 1 goes to 5.
                    menuCursor = (menuCursor + 8 - 1) % 8;
                    if((!unlockFlags[7] && menuCursor == lockedCharacters[0]) || !unlockFlags[8] && menuCursor == lockedCharacters[1])
                        menuCursor = (menuCursor + 8 - 1) % 8;
                    refreshPending = true;
                    counters[1] = 0;
                } else
                if(keyAction == 16 || keyAction == 7)
                {
                    menuCursor = (menuCursor + 1) % 8;
                    if((!unlockFlags[7] && menuCursor == lockedCharacters[0]) || !unlockFlags[8] && menuCursor == lockedCharacters[1])
                        menuCursor = (menuCursor + 1) % 8;
                    refreshPending = true;
                    counters[1] = 0;
                } else
                if(keyAction == 13 || keyAction == 3)
                {
                    menuCursor = (menuCursor + 8 - 4) % 8;
                    if((!unlockFlags[7] && menuCursor == lockedCharacters[0]) || !unlockFlags[8] && menuCursor == lockedCharacters[1])
                        menuCursor = (menuCursor + 8 - 4) % 8;
                    refreshPending = true;
                    counters[1] = 0;
                } else
                if(keyAction == 14 || keyAction == 9)
                {
                    menuCursor = (menuCursor + 4) % 8;
                    if((!unlockFlags[7] && menuCursor == lockedCharacters[0]) || !unlockFlags[8] && menuCursor == lockedCharacters[1])
                        menuCursor = (menuCursor + 4) % 8;
                    refreshPending = true;
                    counters[1] = 0;
                }
                keyAction = -1;
                return;

            case 49:
                // In the versusMode flow a choice goes to screen 20; otherwise the record
                // store is written before screen 6.
                if(keyAction == 18 || keyAction == 6|| keyAction == 17)
                {
                    playSound(5);
                    if(versusMode)
                        changeScene(20);
                    else
                    {
                        saveOrLoadStatus(true);
                        // opponentIndex is taken from opponentOrder only when fixedTeam is false.
                        if(!fixedTeam)
                            opponentIndex = opponentOrder[orderIndex];
                        changeScene(6);
                        stepPending = true;
                        repaintNeeded = true;
                    }
                    stepPending = true;
                    return;
                }
                if(keyAction != 19)
                    return;
                // A pending confirmation writes the record store and returns to screen 11;
                // otherwise back returns to the grid, and the flag is always cleared.
                if(continueCareer)
                {
                    saveOrLoadStatus(true);
                    changeScene(11);
                } else
                {
                    changeScene(48);
                }
                needsRedraw = false;
                stepPending = true;
                repaintNeeded = true;
                continueCareer = false;
                return;

            case 50:
                if(keyAction == 17 || keyAction == 6)
                {
                    // Typewriter rule shared by the text screens: the first key shows all of
                    // narrationText, and a key after that advances the step and zeroes phaseDuration.
                    if(charIndex < narrationText.length())
                        charIndex = narrationText.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                    }
                }
                // Checked separately, so key 19 leaves even in the same call as the reveal check,
                // which it does not match.
                if(keyAction == 19)
                {
                    changeScene(32);
                    break;
                }
                return;

            case 51:
                if(keyAction == 17|| keyAction == 6)
                {
                    if(charIndex < narrationText.length())
                        charIndex = narrationText.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                    }
                }
                if(keyAction == 19)
                {
                    changeScene(32);
                    break;
                }
                return;

            case 52:
                // Screen 52 returns right after a reveal or advance key.
                if(keyAction == 17 || keyAction == 6)
                {
                    if(charIndex < narrationText.length())
                        charIndex = narrationText.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                    }
                    return;
                }
                if(keyAction == 19)
                {
                    changeScene(32);
                    // Going back also steps phase back by one.
                    phase--;
                    break;
                }
                return;

            case 53:
                if(keyAction == 17 || keyAction == 6)
                {
                    if(charIndex < narrationText.length())
                        charIndex = narrationText.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                        // Only when the text is complete: phase 3 becomes 4 and 5 becomes 6.
                        if(phase == 3 || phase == 5)
                            phase++;
                    }
                }
                if(keyAction == 19)
                {
                    changeScene(32);
                    phase--;
                    break;
                }
                return;

            case 54:
                if(keyAction == 17 || keyAction == 6)
                    phase = 1;
                if(keyAction == 19)
                {
                    changeScene(32);
                    phase = 0;
                    break;
                }
                return;

            case 55:
                if(keyAction == 19)
                {
                    changeScene(32);
                    stepPending = true;
                } else if (keyAction == 11) {
                    if (cheatsEnabled)
                    {
                        changeScene(79);
                        stepPending = true;
                    }
                } else if(keyAction != -1) {
                    handleEquationKey(keyAction);
                }
                keyAction = -1;
                return;

            case 56:
                if(keyAction == 17|| keyAction == 6)
                {
                    if(charIndex < narrationText.length())
                        charIndex = narrationText.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                    }
                }
                if(keyAction == 19)
                {
                    changeScene(32);
                    phase--;
                    break;
                }
                return;

            case 57:
                if(keyAction == 17 || keyAction == 6)
                {
                    if(charIndex < narrationText.length())
                        charIndex = narrationText.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                    }
                }
                if(keyAction == 19)
                {
                    changeScene(32);
                    phase--;
                    break;
                }
                return;

            case 58:
                // Keys 6 and 18 toggle showTextInstantly; switching it off moves startTime back by 10000
                // and sets counters[2] to 1.
                if(keyAction == 6 || keyAction == 18)
                    if(showTextInstantly)
                    {
                        showTextInstantly = false;
                        startTime -= 10000L;
                        counters[2] = 1;
                    } else
                    {
                        showTextInstantly = true;
                    }
                if(keyAction == 19)
                {
                    showTextInstantly = true;
                    changeScene(32);
                    phase = 0;
                    break;
                }
                return;

            case 59:
            case 67:
                // Screens 59 and 67 advance on keys 6 and 18 rather than 6 and 17.
                if(keyAction == 6 || keyAction == 18)
                {
                    if(charIndex < narrationText.length())
                        charIndex = narrationText.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                    }
                }
                if(keyAction == 19)
                {
                    changeScene(32);
                    phase--;
                    break;
                }
                return;

            case 60:
                if(keyAction == 17 || keyAction == 6)
                {
                    if(charIndex < narrationText.length())
                        charIndex = narrationText.length();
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
                if(keyAction == 19)
                {
                    changeScene(32);
                    phase--;
                    break;
                }
                return;

            // Screen 61 sets phase 1 and requests a step on keys 17 and 6.
            case 61:
                if(keyAction == 17 || keyAction == 6)
                {
                    phase = 1;
                    stepPending = true;
                }
                if(keyAction == 19)
                {
                    changeScene(32);
                    phase = 0;
                    break;
                }
                return;

            case 62:
                if(keyAction == 19)
                {
                    changeScene(32);
                    stepPending = true;
                } else
                if(keyAction != -1)
                    handleSlotKey(keyAction);
                keyAction = -1;
                return;

            case 63:
                if(keyAction == 19)
                {
                    changeScene(32);
                    stepPending = true;
                } else
                if(keyAction != -1)
                    handleBoardKey(keyAction);
                keyAction = -1;
                return;

            case 64:
                if(keyAction == 17 || keyAction == 6)
                {
                    if(charIndex < narrationText.length())
                        charIndex = narrationText.length();
                    else
                    {
                        stepPending = true;
                        phaseDuration = 0L;
                    }
                }
                if(keyAction == 19)
                {
                    // Screens 64 and 66 leave for 32 without touching phase or requesting a step.
                    changeScene(32);
                    return;
                }
                return;

            case 66:
                if(keyAction == 17 || keyAction == 6)
                {
                    if(charIndex < narrationText.length())
                        charIndex = narrationText.length();
                    else
                    {
                        // Advancing past the text in phase 4, 7 or 10 also sets revealDone.
                        if(phase == 4 || phase == 7 || phase == 10)
                            revealDone = true;
                        stepPending = true;
                        phaseDuration = 0L;
                    }
                }
                if(keyAction == 19)
                {
                    changeScene(32);
                    return;
                }
                return;

            case 76:
                // keysLocked is cleared first, so it ends up false even when the key is ignored.
                keysLocked = false;
                if(keyAction != 17 && keyAction != 6)
                    return;
                if(charIndex < narrationText.length())
                {
                    charIndex = narrationText.length();
                    return;
                }
                stepPending = true;
                phaseDuration = 0L;
                return;

            case 77:
                // Keys 17, 6 and 18 on screen 77 only reach the trailing stepPending.
                if(keyAction != 17 && keyAction != 6 && keyAction != 18)
                    return;
                break;

            case 78:
                if(keyAction != 6 && keyAction != 17)
                {
                    if(keyAction == 19)
                    {
                        changeScene(32);
                        phase = 0;
                        break;
                    }
                    return;
                }
                // Only roundType 1 or 2 moves on, resetting phase to -1 and counters[2] to
                // 0.
                if(roundType == 2)
                {
                    changeScene(62);
                    phase = -1;
                    stepPending = true;
                    counters[2] = 0;
                    return;
                }
                if(roundType == 1)
                {
                    changeScene(54);
                    phase = -1;
                    stepPending = true;
                    counters[2] = 0;
                    return;
                }
                return;

            case 79:
                // Screen 79 is reached from screen 55 only after the key sequence is complete.
                if(keyAction == 19)
                {
                    changeScene(previousGameScene);
                    repaintNeeded = true;
                    keysLocked = true;
                    return;
                }
                if(keyAction == 13 || keyAction == 3)
                {
                    menuCursor--;
                    if(menuCursor < 0)
                        menuCursor = cheatMenuIds.length - 1;
                    repaintNeeded = true;
                    keysLocked = true;
                    return;
                }
                if(keyAction == 14 || keyAction == 9)
                {
                    menuCursor++;
                    if(menuCursor > cheatMenuIds.length - 1)
                        menuCursor = 0;
                    repaintNeeded = true;
                    keysLocked = true;
                    return;
                }
                if(keyAction == 17 || keyAction == 6|| keyAction == 18)
                {
                    int choice = 0;
                    choice = menuCursor;
                    if(choice == 0)
                    {
                        // Example: totalScores[1] of 15 sets totalScores[0] to 55; row 1 does the
                        // reverse.
                        totalScores[0] = totalScores[1] + 40;
                        changeScene(76);
                        roundIndex = 0;
                    } else
                    if(choice == 1)
                    {
                        totalScores[1] = totalScores[0] + 40;
                        changeScene(76);
                        roundIndex = 0;
                    } else
                    if(choice == 2)
                    {
                        stopSoundIfActive(currentSound);
                        // Row 2 stops currentSound and calls applyReward without changing screen.
                        applyReward();
                    }

                    repaintNeeded = true;
                    keysLocked = true;
                    return;
                }
                return;

            // These screens take no key input here.
            case 8:
            case 13:
            case 18:
            case 19:
            case 25:
            case 26:
            case 27:
            case 29:
            case 30:
            case 31:
            case 33:
            case 34:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 65:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            default:
                return;
            }
            // Only reached by cases that leave the switch with break.
            stepPending = true;
        }
    }

    /*
     * Draws the game's screens on a 128x160 area, mostly as animations that move one step per call,
     * and handles menu cursor keys. Nearly all state is held in static fields, and every draw method
     * writes through the shared `graphics` field, so that field must be set before any of them runs.
     * Each animation method keeps its position in `counters[1]`, and often a sub-count in
     * `counters[0]`. It returns true on its final step and then sets `counters[1]` back to 0, so the
     * next run starts from the beginning. When `needsRedraw` is set, some animations also repaint the
     * parts they drew on earlier steps.
     */

    /**
     * Moves `menuCursor` through as many entries as `entries` has. Only the array's length is used, never
     * its contents. On a handled key it flags a repaint, restarts cursor sequence 1, sets
     * `stepPending` and returns true. Any other key returns false and changes nothing.
     */
    private static boolean navigateMenu(int entries[])
    {
        if(keyAction == 14 || keyAction == 9)
        {
            menuCursor++;
            // Wraps forward from the last entry to 0. For example, with 3 entries the index goes 2
            // → 0.
            if(menuCursor > entries.length - 1)
                menuCursor = 0;
            repaintNeeded = true;
            cursorSprite.resetSequence(1);
            stepPending = true;
            return true;
        }
        if(keyAction == 13 || keyAction == 3)
        {
            menuCursor--;
            // On screen 11, entry 0 is skipped going backward when `playerName` has fewer than 3
            // characters or has '#' as its second character. For example, moving back from 1 gives
            // 0, then -1, which the next check wraps to the last entry.
            if(menuCursor == 0 && screenId == 11 && (playerName.length() < 3 || playerName.charAt(1) == '#'))
                menuCursor--;
            if(menuCursor < 0)
                menuCursor = entries.length - 1;
            repaintNeeded = true;
            cursorSprite.resetSequence(1);
            stepPending = true;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Draws the left and right labels along the bottom edge at y 160, taking the text from
     * `messages[leftLabel]` and `messages[rightLabel]`. A label whose text has one character or fewer draws
     * nothing. Index 187 draws `arrowSprite` frame 6 in place of a button and text.
     */
    private static void drawChoiceLabels(int leftLabel, int rightLabel)
    {
        String leftText = messages[leftLabel];
        String rightText = messages[rightLabel];
        bodyFont.setLayer(0);
        if(leftText.length() > 1)
        {
            if(leftLabel == 187)
                arrowSprite.drawSprite(graphics, 6, 3, 160 - getFrameHeight(arrowSprite, 6), 0);
            else
            {
                // `leftSoftKeyFrame` is used here as a frame index of `cursorSprite` (12), not as a
                // pixel width.
                cursorSprite.drawSprite(graphics, leftSoftKeyFrame, 0, 160, 0);
                // `measureText` must run first, because the next line reads the measured width
                // from `SpriteAnimation.maxLineWidth`.
                bodyFont.measureText(leftText.getBytes());
                // Centres the text on the left button: x = (frame width − text width) / 2. For
                // example, a 40-pixel frame and 20-pixel text give x 10.
                bodyFont.drawString(leftText, (getFrameWidth(cursorSprite, leftSoftKeyFrame) - SpriteAnimation.maxLineWidth) / 2, 160, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if(rightText.length() > 1)
            if(rightLabel == 187)
            {
                arrowSprite.drawSprite(graphics, 6, 119, 160 - getFrameHeight(arrowSprite, 6), 0);
                return;
            } else
            {
                // `rightSoftKeyFrame` is used as a frame index of `cursorSprite` (13). The frame is drawn
                // at x 128, the right edge.
                cursorSprite.drawSprite(graphics, rightSoftKeyFrame, 128, 160, 0);
                bodyFont.measureText(rightText.getBytes());
                // Computes x as 128 − frameWidth/2 + textWidth/2, passed with anchor 40. For
                // example, a 40-pixel frame and 20-pixel text give 118.
                bodyFont.drawString(rightText, 128 - getFrameWidth(cursorSprite, rightSoftKeyFrame) / 2 + SpriteAnimation.maxLineWidth / 2, 159, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
    }

    /**
     * Draws the header box without the banner sprite.
     */
    private void drawTitleFrame(int style)
    {
        drawBorderBox(style, false);
    }

    /**
     * Draws the full-width header box, whose height comes from frame 0 of `bannerSprite`. When
     * `withBanner` is true it adds banner frame 22 at x 64, y 30. When `style` is 3 it adds ">>" at the
     * right edge.
     */
    private static void drawBorderBox(int style, boolean withBanner)
    {
        if(withBanner)
        {
            graphics.setColor(7149312);
            // Width 127 and height h−1 outline exactly 128×h pixels. The fill is inset by one
            // pixel on every side so the outline stays visible.
            graphics.drawRect(0, 0, 127, getFrameHeight(bannerSprite, 0) - 1);
            graphics.setColor(16711620);
            graphics.fillRect(1, 1, 126, getFrameHeight(bannerSprite, 0) - 2);
            bannerSprite.drawSprite(graphics, 22, 64, 30, 0);
        } else
        {
            graphics.setColor(7149312);
            graphics.drawRect(0, 0, 127, getFrameHeight(bannerSprite, 0) - 1);
            graphics.setColor(16711620);
            graphics.fillRect(1, 1, 126, getFrameHeight(bannerSprite, 0) - 2);
        }
        if(style == 3)
        {
            labelFont.setLayer(1);
            labelFont.drawString(">>", 127, 29, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Animates a guess `guess` built from the letters of a nine-letter row `row`. Both are compared in
     * upper case, and `row` must have at least nine characters. Step 0 draws the row at y 137. Step
     * 1 places one more guess letter per advance in the row above, switching the row tiles it used
     * to layer 1. When `immediate` is true, the finished state is drawn at once. The method returns
     * true only when the finished state has been drawn.
     */
    private boolean revealWord(String row, String guess, boolean immediate)
    {
        String upperRow = row.toUpperCase();
        String upperGuess = guess.toUpperCase();
        if(!immediate)
        {
            // Only every fourth call advances a step. `counters[0]` counts 1, 2, 3, 4 and the step
            // runs only on 4, so each letter stays on screen for four ticks.
            if(++counters[0] % 4 == 0)
                switch(counters[1])
                {
                default:
                    break;

                case 0:
                    drawUnlessHidden(false, 11, 64, 106, 0, 0, 0);
                    tileSprite.setLayer(0);
                    tileFont.setLayer(0);
                    for(int i = 0; i < 9; i++)
                    {
                        tileAvailable[i] = true;
                        // Tiles sit at x 5 + i × (width − 1), so neighbouring tiles overlap by one
                        // pixel.
                        tileSprite.drawSprite(graphics, 10, 5 + i * (getFrameWidth(tileSprite, 10) - 1), 137, 0);
                        tileFont.drawString(new StringBuffer().append("").append(upperRow.charAt(i)).toString(), 5 + i * (getFrameWidth(tileSprite, 10) - 1) + (getFrameWidth(tileSprite, 10) >> 1), 137 + (getFrameHeight(tileSprite, 10) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    }

                    slotCursor = 0;
                    counters[1]++;
                    return false;

                case 1:
                    if(slotCursor < upperGuess.length())
                    {
                        // Each guess letter claims the first matching row letter that is still
                        // unused. For example, a guess with two E's marks two different E tiles
                        // when the row contains two.
                        tileAvailable[findLetterIndex(upperGuess.charAt(slotCursor), upperRow, tileAvailable)] = false;
                        for(int j = 0; j < 9; j++)
                        {
                            if(j <= slotCursor)
                            {
                                // The guess row sits at y 137 − tileHeight − 2, which leaves a
                                // 2-pixel gap above the letter row.
                                tileSprite.drawSprite(graphics, 10, 5 + j * (getFrameWidth(tileSprite, 10) - 1), (137 - getFrameHeight(tileSprite, 10)) - 2, 0);
                                tileFont.drawString(new StringBuffer().append("").append(upperGuess.charAt(j)).toString(), 5 + j * (getFrameWidth(tileSprite, 10) - 1) + (getFrameWidth(tileSprite, 10) >> 1), (137 - getFrameHeight(tileSprite, 10)) - 2 + (getFrameHeight(tileSprite, 10) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                            }
                            // The layer is switched only for used tiles. The reset two lines below
                            // keeps that switch from affecting the next tile.
                            if(!tileAvailable[j])
                            {
                                tileSprite.setLayer(1);
                                tileFont.setLayer(1);
                            }
                            tileSprite.drawSprite(graphics, 10, 5 + j * (getFrameWidth(tileSprite, 10) - 1), 137, 0);
                            tileFont.drawString(new StringBuffer().append("").append(upperRow.charAt(j)).toString(), 5 + j * (getFrameWidth(tileSprite, 10) - 1) + (getFrameWidth(tileSprite, 10) >> 1), 137 + (getFrameHeight(tileSprite, 10) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                            tileSprite.setLayer(0);
                            tileFont.setLayer(0);
                        }

                        slotCursor++;
                        return false;
                    }
                    // All letters are placed. The flags are rebuilt from scratch and both rows are
                    // redrawn together so the final frame is complete.
                    revealDone = true;
                    for(int k = 0; k < 9; k++)
                        tileAvailable[k] = true;

                    for(int i = 0; i < upperGuess.length(); i++)
                    {
                        tileAvailable[findLetterIndex(upperGuess.charAt(i), upperRow, tileAvailable)] = false;
                        tileSprite.drawSprite(graphics, 10, 5 + i * (getFrameWidth(tileSprite, 10) - 1), (137 - getFrameHeight(tileSprite, 10)) - 2, 0);
                        tileFont.drawString(new StringBuffer().append("").append(upperGuess.charAt(i)).toString(), 5 + i * (getFrameWidth(tileSprite, 10) - 1) + (getFrameWidth(tileSprite, 10) >> 1), (137 - getFrameHeight(tileSprite, 10)) - 2 + (getFrameHeight(tileSprite, 10) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    }

                    for(int i = 0; i < 9; i++)
                    {
                        if(!tileAvailable[i])
                        {
                            tileSprite.setLayer(1);
                            tileFont.setLayer(1);
                        }
                        tileSprite.drawSprite(graphics, 10, 5 + i * (getFrameWidth(tileSprite, 10) - 1), 137, 0);
                        tileFont.drawString(new StringBuffer().append("").append(upperRow.charAt(i)).toString(), 5 + i * (getFrameWidth(tileSprite, 10) - 1) + (getFrameWidth(tileSprite, 10) >> 1), 137 + (getFrameHeight(tileSprite, 10) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                        tileSprite.setLayer(0);
                        tileFont.setLayer(0);
                    }

                    // Only `counters[1]` is reset. `counters[0]` keeps counting across runs, so
                    // the every-fourth-call timing depends on earlier calls.
                    counters[1] = 0;
                    return true;
                }
        } else
        {
            // Immediate path: clears the area through `drawUnlessHidden`, then draws the same
            // final state as the end of step 1 in a single call.
            drawUnlessHidden(false, 11, 64, 106, 0, 0, 0);
            tileSprite.setLayer(0);
            tileFont.setLayer(0);
            for(int i = 0; i < 9; i++)
                tileAvailable[i] = true;

            for(int i = 0; i < upperGuess.length(); i++)
            {
                tileAvailable[findLetterIndex(upperGuess.charAt(i), upperRow, tileAvailable)] = false;
                tileSprite.drawSprite(graphics, 10, 5 + i * (getFrameWidth(tileSprite, 10) - 1), (137 - getFrameHeight(tileSprite, 10)) - 2, 0);
                tileFont.drawString(new StringBuffer().append("").append(upperGuess.charAt(i)).toString(), 5 + i * (getFrameWidth(tileSprite, 10) - 1) + (getFrameWidth(tileSprite, 10) >> 1), (137 - getFrameHeight(tileSprite, 10)) - 2 + (getFrameHeight(tileSprite, 10) >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }

            for(int i = 0; i < 9; i++)
            {
                if(!tileAvailable[i])
                {
                    tileSprite.setLayer(1);
                    tileFont.setLayer(1);
                }
                tileSprite.drawSprite(graphics, 10, 5 + i * (getFrameWidth(tileSprite, 10) - 1), 137, 0);
                tileFont.drawString(new StringBuffer().append("").append(upperRow.charAt(i)).toString(), 5 + i * (getFrameWidth(tileSprite, 10) - 1) + (getFrameWidth(tileSprite, 10) >> 1), 137 + (getFrameHeight(tileSprite, 10) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                tileSprite.setLayer(0);
                tileFont.setLayer(0);
            }

            counters[1] = 0;
            return true;
        }
        // Reached on ticks that are not a multiple of four, or when `counters[1]` is neither 0 nor
        // 1.
        return false;
    }

    // Finds the first position of the letter in the word that is still marked visible.
    private static int findLetterIndex(char letter, String word, boolean available[])
    {
        int index = -1;
        int next;
        do
        {
            // When no later match exists, the search restarts at position 0. For example, with
            // word "ABA", letter 'A' and flags {false, true, true}: position 0 is rejected, and
            // the next search from 1 returns 2.
            if((next = word.indexOf(letter, index + 1)) <= -1)
                next = 0;
            index = next;
        } while(!available[index]);
        if(index > -1)
            return index;
        else
            return 0;
    }

    /**
     * Runs a 47-tick results sequence driven by `counters[1]`. Tick 0 draws the overlay. Ticks 1–6
     * reveal a strip. Ticks 7–11 slide two sprites inward. Ticks 12–14 drop the previous scores
     * into place. Ticks 15–24 hold the screen. Ticks 25–46 count each round score onto its total.
     */
    private boolean animateResults()
    {
        tileFont.setLayer(0);
        if(counters[1] == 0)
        {
            graphics.setClip(0, 0, 128, 160);
            drawOverlay(false);
            counters[0] = 0;
        } else
        if(counters[1] < 7)
        {
            // The clip width grows by 21 pixels per tick: 21 on tick 1 and 126 on tick 6. This
            // wipes the score strip in from the left.
            graphics.setClip(0, (160 - (80 + getFrameHeight(portraitSprite, 5) >> 1)) - 3 - tileFont.getFontHeight() - 3, counters[1] * 21, getFrameHeight(portraitSprite, 5) + 9 + tileFont.getFontHeight() + tileFont.getFontHeight() + 3 + 10);
            drawOverlay(false);
            drawBottomBar();
            graphics.setClip(0, 0, 128, 160);
        } else
        if(counters[1] < 12)
        {
            if(needsRedraw)
            {
                drawOverlay(false);
                drawBottomBar();
            }
            drawOverlay(false);
            drawBottomBar();
            graphics.setClip(0, 0, 128, 160);
            // Shift binds looser than minus, so this is (64 − w) >> 1, the left half's centre. The
            // sprite starts (11 − t) × 16 pixels further out: 64 pixels at tick 7 and 0 at tick
            // 11.
            portraitSprite.drawSprite(graphics, playerCharacter + 5, (64 - getFrameWidth(portraitSprite, 5) >> 1) - (11 - counters[1]) * 16, (160 - (80 + getFrameHeight(portraitSprite, 5) >> 1)) - tileFont.getFontHeight() - 3, 0);
            // (128 − ((64 + w) >> 1)) equals 96 − w/2, which centres the sprite in the right half.
            // The sprite slides in from the right by the same 16 pixels per tick.
            portraitSprite.drawSprite(graphics, opponentIndex + 5, (128 - (64 + getFrameWidth(portraitSprite, 5) >> 1)) + (11 - counters[1]) * 16, (160 - (80 + getFrameHeight(portraitSprite, 5) >> 1)) - tileFont.getFontHeight() - 3, 0);
        } else
        if(counters[1] < 15)
        {
            graphics.setClip(0, 0, 128, 160);
            drawOverlay(false);
            drawBottomBar();
            portraitSprite.drawSprite(graphics, playerCharacter + 5, 64 - getFrameWidth(portraitSprite, 5) >> 1, (160 - (80 + getFrameHeight(portraitSprite, 5) >> 1)) - tileFont.getFontHeight() - 3, 0);
            portraitSprite.drawSprite(graphics, opponentIndex + 5, 128 - (64 + getFrameWidth(portraitSprite, 5) >> 1), (160 - (80 + getFrameHeight(portraitSprite, 5) >> 1)) - tileFont.getFontHeight() - 3, 0);
            labelFont.setLayer(2);
            // x 32 and x 96 are the centres of the left and right halves.
            labelFont.drawString(new StringBuffer().append("").append(typedWord.trim().toUpperCase()).toString(), 32, ((160 - (80 - getFrameHeight(portraitSprite, 5) >> 1)) + 3 - tileFont.getFontHeight()) - 3, Graphics.TOP | Graphics.HCENTER);
            labelFont.drawString(new StringBuffer().append("").append(opponentWord.trim().toUpperCase()).toString(), 96, ((160 - (80 - getFrameHeight(portraitSprite, 5) >> 1)) + 3 - tileFont.getFontHeight()) - 3, Graphics.TOP | Graphics.HCENTER);
            // Drawn 20 pixels low on tick 12, 10 on tick 13 and 0 on tick 14, so the previous
            // total drops into place.
            tileFont.drawString(new StringBuffer().append("").append(totalScores[0] - roundScores[0]).toString(), 32, (160 - (80 - getFrameHeight(portraitSprite, 5) >> 1)) + 3 + (14 - counters[1]) * 10, Graphics.TOP | Graphics.HCENTER);
            tileFont.drawString(new StringBuffer().append("").append(totalScores[1] - roundScores[1]).toString(), 96, (160 - (80 - getFrameHeight(portraitSprite, 5) >> 1)) + 3 + (14 - counters[1]) * 10, Graphics.TOP | Graphics.HCENTER);
        } else
        if(counters[1] < 25)
        {
            graphics.setClip(0, 0, 128, 160);
            drawOverlay(false);
            drawBottomBar();
            portraitSprite.drawSprite(graphics, playerCharacter + 5, 64 - getFrameWidth(portraitSprite, 5) >> 1, (160 - (80 + getFrameHeight(portraitSprite, 5) >> 1)) - tileFont.getFontHeight() - 3, 0);
            portraitSprite.drawSprite(graphics, opponentIndex + 5, 128 - (64 + getFrameWidth(portraitSprite, 5) >> 1), (160 - (80 + getFrameHeight(portraitSprite, 5) >> 1)) - tileFont.getFontHeight() - 3, 0);
            labelFont.setLayer(2);
            labelFont.drawString(new StringBuffer().append("").append(typedWord.trim().toUpperCase()).toString(), 32, ((160 - (80 - getFrameHeight(portraitSprite, 5) >> 1)) + 3 - tileFont.getFontHeight()) - 3, Graphics.TOP | Graphics.HCENTER);
            labelFont.drawString(new StringBuffer().append("").append(opponentWord.trim().toUpperCase()).toString(), 96, ((160 - (80 - getFrameHeight(portraitSprite, 5) >> 1)) + 3 - tileFont.getFontHeight()) - 3, Graphics.TOP | Graphics.HCENTER);
            tileFont.drawString(new StringBuffer().append("").append(totalScores[0] - roundScores[0]).toString(), 32, (160 - (80 - getFrameHeight(portraitSprite, 5) >> 1)) + 3, Graphics.TOP | Graphics.HCENTER);
            tileFont.drawString(new StringBuffer().append("").append(totalScores[1] - roundScores[1]).toString(), 96, (160 - (80 - getFrameHeight(portraitSprite, 5) >> 1)) + 3, Graphics.TOP | Graphics.HCENTER);
            // Clearing `counters[0]` here makes the count-up that follows start from zero.
            counters[0] = 0;
        } else
        {
            graphics.setClip(0, 0, 128, 160);
            drawOverlay(false);
            drawBottomBar();
            portraitSprite.drawSprite(graphics, playerCharacter + 5, 64 - getFrameWidth(portraitSprite, 5) >> 1, (160 - (80 + getFrameHeight(portraitSprite, 5) >> 1)) - tileFont.getFontHeight() - 3, 0);
            portraitSprite.drawSprite(graphics, opponentIndex + 5, 128 - (64 + getFrameWidth(portraitSprite, 5) >> 1), (160 - (80 + getFrameHeight(portraitSprite, 5) >> 1)) - tileFont.getFontHeight() - 3, 0);
            labelFont.setLayer(2);
            labelFont.drawString(new StringBuffer().append("").append(typedWord.trim().toUpperCase()).toString(), 32, ((160 - (80 - getFrameHeight(portraitSprite, 5) >> 1)) + 3 - tileFont.getFontHeight()) - 3, Graphics.TOP | Graphics.HCENTER);
            labelFont.drawString(new StringBuffer().append("").append(opponentWord.trim().toUpperCase()).toString(), 96, ((160 - (80 - getFrameHeight(portraitSprite, 5) >> 1)) + 3 - tileFont.getFontHeight()) - 3, Graphics.TOP | Graphics.HCENTER);
            counters[0]++;
            // count the round score up onto the previous total
            tileFont.drawString(new StringBuffer().append("").append((totalScores[0] - roundScores[0]) + (counters[0] <= roundScores[0] ? counters[0] : roundScores[0])).toString(), 32, (160 - (80 - getFrameHeight(portraitSprite, 5) >> 1)) + 3, Graphics.TOP | Graphics.HCENTER);
            tileFont.drawString(new StringBuffer().append("").append((totalScores[1] - roundScores[1]) + (counters[0] <= roundScores[1] ? counters[0] : roundScores[1])).toString(), 96, (160 - (80 - getFrameHeight(portraitSprite, 5) >> 1)) + 3, Graphics.TOP | Graphics.HCENTER);
        }
        // The increment happens before the test, so the call that draws tick 46 resets the counter
        // and returns true.
        if(++counters[1] > 46)
        {
            counters[1] = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Repaints the 128×50 strip starting at y 100 with the tiled background. `tileImageInRect`
     * sets its own clip and leaves the full screen as the clip.
     */
    private static void drawBottomBar()
    {
        graphics.setClip(0, 100, 128, 50);
        tileImageInRect(blueOverlay, 0, 100, 128, 50);
    }

    /**
     * Runs in four stages on `counters[1]`. Stage 0 shows the banner for six ticks. Stage 1 plays
     * tile sequence 0 and then shows a number in each of six slots. Stage 2 plays sequence 1 in a
     * seventh slot and counts `targetNumber` up in sixths. Stage 3 waits one tick and returns true.
     */
    private static boolean animateNumbersReveal()
    {
        switch(counters[1])
        {
        case 0:
            if(counters[0] < 6)
            {
                bannerSprite.drawSprite(graphics, 21, 64, 26, 0);
                counters[0]++;
            } else
            {
                counters[0] = 0;
                counters[1]++;
                tileSprite.resetSequence(0);
                tileCursor = 0;
            }
            return false;

        case 1:
            if(needsRedraw)
            {
                bannerSprite.drawSprite(graphics, 21, 64, 26, 0);
                for(int i = 0; i < counters[0]; i++)
                {
                    tileSprite.drawSprite(graphics, 1, 1 + i * (getFrameWidth(tileSprite, 1) - 1), 4, 0);
                    tileFont.setLayer(0);
                    tileFont.drawString(new StringBuffer().append("").append(tileValues[i]).toString(), 1 + i * (getFrameWidth(tileSprite, 1) - 1) + (getFrameWidth(tileSprite, 1) - 1 >> 1) + 1, 4 + (getFrameHeight(tileSprite, 1) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                }

            }
            if(counters[0] < 6)
            {
                // A frame index below last + 1 means the open animation is still playing. Equal to
                // last + 1 means it has finished and the value is shown.
                if(tileSprite.getFrameIndex(0) < tileSprite.getLastFrameIndex(0) + 1)
                    tileSprite.drawAnimation(0, graphics, 1 + counters[0] * (getFrameWidth(tileSprite, 1) - 1), 4, false);
                else
                if(tileSprite.getFrameIndex(0) == tileSprite.getLastFrameIndex(0) + 1)
                {
                    if(needsRedraw)
                        tileSprite.drawSprite(graphics, 1, 1 + counters[0] * (getFrameWidth(tileSprite, 1) - 1), 4, 0);
                    tileFont.setLayer(0);
                    tileFont.drawString(new StringBuffer().append("").append(tileValues[counters[0]]).toString(), 1 + counters[0] * (getFrameWidth(tileSprite, 1) - 1) + (getFrameWidth(tileSprite, 1) - 1 >> 1) + 1, 4 + (getFrameHeight(tileSprite, 1) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    // `tileCursor` runs through 0, 1, 2, 3 and the tile advances on 4. Setting it to
                    // −1 and then incrementing puts it back at 0 for the next tile.
                    if(tileCursor > 3)
                    {
                        counters[0]++;
                        tileSprite.resetSequence(0);
                        tileCursor = -1;
                    }
                    tileCursor++;
                }
            } else
            {
                counters[0] = 0;
                counters[1]++;
                tileSprite.resetSequence(1);
            }
            return false;

        case 2:
            if(needsRedraw)
            {
                bannerSprite.drawSprite(graphics, 21, 64, 26, 0);
                for(int j = 0; j < 6; j++)
                {
                    tileSprite.drawSprite(graphics, 1, 1 + j * (getFrameWidth(tileSprite, 1) - 1), 4, 0);
                    tileFont.setLayer(0);
                    tileFont.drawString(new StringBuffer().append("").append(tileValues[j]).toString(), 1 + j * (getFrameWidth(tileSprite, 1) - 1) + (getFrameWidth(tileSprite, 1) >> 1), 4 + (getFrameHeight(tileSprite, 1) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                }

            }
            if(tileSprite.getFrameIndex(1) < tileSprite.getLastFrameIndex(1) + 1)
                tileSprite.drawAnimation(1, graphics, 1 + 6 * (getFrameWidth(tileSprite, 1) - 1 + 0) + 2, 4, false);
            else
            {
                tileFont.setLayer(2);
                tileSprite.drawSprite(graphics, 6, 1 + 6 * (getFrameWidth(tileSprite, 1) - 1 + 0) + 2, 4, 0);
                // Shows `counters[0]` × `targetNumber` / 6 for `counters[0]` from 0 to 6. For
                // example, a target of 30 shows 0, 5, 10 … 30. Multiplying before dividing keeps
                // the values exact until the final step.
                tileFont.drawString(new StringBuffer().append("").append((counters[0] * targetNumber) / 6).toString(), 1 + 6 * (getFrameWidth(tileSprite, 1) - 1 + 0) + 2 + (getFrameWidth(tileSprite, 6) >> 1), 4 + (getFrameHeight(tileSprite, 6) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                tileFont.setLayer(0);
                counters[0]++;
                if(counters[0] > 6)
                {
                    counters[0] = 0;
                    counters[1]++;
                }
            }
            return false;

        case 3:
            if(counters[0] < 1)
            {
                counters[0]++;
                return false;
            }
            tileSprite.resetSequence(1);
            counters[0] = 0;
            counters[1] = 0;
            return true;
        }
        return false;
    }

    /**
     * Draws a help page from `messageCount` consecutive messages starting at `messages[firstMessage]`, adds a footer
     * from entry 84, and draws the labels for entries 189 and 187. Each message is upper-cased,
     * wrapped to width 135 and stacked below the previous one.
     */
    private static void drawHelpScreen(int firstMessage, int messageCount)
    {
        bannerSprite.drawSprite(graphics, 1, 64, 80, 0);
        bannerSprite.drawSprite(graphics, 4, 64, 80, 0);
        tileImageInRect(blueOverlay, 12, 10, 105, 140);
        portraitSprite.drawSprite(graphics, 2, 12, 20, 0);
        labelFont.setLayer(0);
        // Set before wrapping so that `drawWrapped` spaces its rows the same way as the row-height
        // arithmetic below.
        labelFont.lineSpacing = lineSpacing;
        int row = 0;
        for(int i = 0; i < messageCount; i++)
        {
            wrapBuffer = labelFont.wrapText(messages[firstMessage + i].trim().toUpperCase(), 135, labelFont.getSpriteHeight(0) + lineSpacing);
            labelFont.drawWrapped(graphics, messages[firstMessage + i].trim().toUpperCase().getBytes(), wrapBuffer, 14, 42 + row * (labelFont.getSpriteHeight(0) + lineSpacing), 0, -1, Graphics.TOP | Graphics.LEFT);
            // Advances by `wrapBuffer[0]` + 1 rows, so each message starts below the rows the
            // previous message used.
            row += wrapBuffer[0] + 1;
        }

        bodyFont.drawString(messages[84], 64, 160, Graphics.BOTTOM | Graphics.HCENTER);
        drawChoiceLabels(189, 187);
    }

    /**
     * Draws a bar whose filled length is `width` × `value` / `maxValue` pixels. Each pixel column is one copy
     * of `arrowSprite` frame 4 at y + 1. For example, `width` 100 with `value` 3 and `maxValue` 4 gives 75
     * columns. When `clear` is true, the full rectangle is first filled with colour 0. A `maxValue` of 0
     * throws ArithmeticException.
     */
    private static void drawFillBar(int x, int y, int width, int height, int value, int maxValue, boolean clear)
    {
        if(clear)
        {
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
        }
        for(int column = 0; column < (value * width) / maxValue; column++)
            arrowSprite.drawSprite(graphics, 4, x + column, y + 1, 0);

    }

    /**
     * Tiles `image` from the rectangle's top-left corner using anchor 20 (TOP|LEFT). The clip cuts
     * off the parts of tiles that fall outside the rectangle. The clip is then set back to the
     * full 128×160 screen, which discards any clip the caller had set.
     */
    private static void tileImageInRect(Image image, int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
        int tileWidth = image.getWidth();
        int tileHeight = image.getHeight();
        for(int tileX = x; tileX < x + width; tileX += tileWidth)
        {
            for(int tileY = y; tileY < y + height; tileY += tileHeight)
                graphics.drawImage(image, tileX, tileY, Graphics.TOP | Graphics.LEFT);

        }

        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Draws step `step` of a striped wipe across the rectangle (x, y, width, height). Even rows use one
     * colour and odd rows the other, and the boundary between them moves width/6 per step. `closing`
     * chooses the direction and the sound. Step 6 redraws the overlay and returns true. Every
     * other step returns false.
     */
    private boolean drawWipeTransition(int x, int y, int width, int height, int step, boolean closing)
    {
        graphics.setClip(0, 0, 128, 160);
        // The sound starts only on step 1, so a wipe started at step 1 plays it once.
        if(step == 1)
            if(closing)
            {
                stopSoundIfEnabled();
                playSound(3);
            } else
            {
                stopSoundIfEnabled();
                playSound(4);
            }
        if(step < 6)
        {
            graphics.setColor(226, 117, 0);
            for(int row = y; row < y + height; row += 2)
                if(closing)
                    graphics.drawLine((x + width) - (step * width) / 6, row, x + width, row);
                else
                    graphics.drawLine(x, row, (x + width) - (step * width) / 6, row);

            graphics.setColor(225, 170, 0);
            // This loop stops one row early so the row + 1 row never goes past the rectangle's
            // bottom edge.
            for(int row = y; row < (y + height) - 1; row += 2)
                if(closing)
                    graphics.drawLine(x, row + 1, x + (step * width) / 6, row + 1);
                else
                    graphics.drawLine(x + (step * width) / 6, row + 1, x + width, row + 1);

            return false;
        }
        if(step == 6)
        {
            graphics.setClip(0, 0, 128, 160);
            drawOverlay(false);
            return true;
        } else
        {
            return false;
        }
    }

    /*
     * A game screen for a 128 by 160 display that keeps all of its state in static fields and draws
     * everything through the shared static graphics object, so that field must be set before any
     * drawing helper runs. Several helpers narrow the clip to a strip, repaint the background, and
     * then restore the full 128 by 160 clip, so the screen is redrawn in parts rather than all at
     * once. animateCharacterGrid is a four-step state machine kept in counters, and the caller runs it once
     * per update until it returns true. showText prepares a message and updateNarration then reveals
     * it a few characters at a time over three-line boxes. resetAll, resetRound, updateProgress and
     * advanceSequence update the shared scores, flags, coins and sequence position between rounds.
     */

    // Steps the card selection animation; returns true once it has finished.
    private static boolean animateCharacterGrid() {
        // Each call runs one step and returns. Steps 0, 1 and 2 move forward by incrementing
        // counters[1], and step 3 resets it so the next run starts over.
        switch (counters[1]) {
        case 0:
            // State 0: Initialize animation
            counters[0] = 0;
            characterSelectSprite.resetSequence(8);
            // Clear three strips before the grid is redrawn: the footer band above y 147, then the
            // two grid rows.
            graphics.setClip(0, 147 - getFrameHeight(cursorSprite, 3), 128, getFrameHeight(cursorSprite, 3) + 2);
            drawBackground();
            graphics.setClip(0, 0, 128, 160);
            graphics.setClip(0, 48 - getFrameHeight(portraitSprite, 5) - 6 - 0, 128, getFrameHeight(portraitSprite, 1) + 0);
            drawBackground();
            graphics.setClip(0, 0, 128, 160);
            graphics.setClip(0, 54, 128, getFrameHeight(portraitSprite, 1) + 0);
            drawBackground();
            graphics.setClip(0, 0, 128, 160);
            // Lay out the eight slots as 2 rows of 4, each centred in a 32-pixel column. For
            // example, col 2 gets x = 16 + 64 minus half the width of portraitSprite frame 5.
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 4; col++) {
                    if (4 * row + col >= 8) continue;
                    // The selected slot is drawn with frames 1 and 15 under its own number frame,
                    // 5 plus the slot index.
                    if (4 * row + col == menuCursor) {
                        if (row == 0) {
                            portraitSprite.drawSprite(graphics, 1, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 48 - getFrameHeight(portraitSprite, 5) - 6 - 0, 0);
                            portraitSprite.drawSprite(graphics, 15, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 48 - getFrameHeight(portraitSprite, 5) - 6 - 0, 0);
                            portraitSprite.drawSprite(graphics, 5 + (4 * row + col), 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 48 - getFrameHeight(portraitSprite, 5) - 6 - 0, 0);
                        } else {
                            portraitSprite.drawSprite(graphics, 1, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 54, 0);
                            portraitSprite.drawSprite(graphics, 15, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 54, 0);
                            portraitSprite.drawSprite(graphics, 5 + (4 * row + col), 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 54, 0);
                        }
                        continue;
                    }
                    if (row == 0) {
                        // Row 0 compares lockedCharacters[0] with the column, while row 1 compares
                        // lockedCharacters[1] with the full slot index 4 to 7. A blocked slot gets
                        // frame 16 or 17 and the cursor overlay until unlockFlags[7] or unlockFlags[8] is set.
                        if (lockedCharacters[0] == col) {
                            portraitSprite.drawSprite(graphics, 0, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 48 - getFrameHeight(portraitSprite, 5) - 6, 0);
                            if (!unlockFlags[7]) {
                                portraitSprite.drawSprite(graphics, 16, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 48 - getFrameHeight(portraitSprite, 5) - 6, 0);
                                cursorSprite.drawSprite(graphics, 0, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 48 - getFrameHeight(portraitSprite, 5) - 6, 0);
                                continue;
                            }
                            portraitSprite.drawSprite(graphics, 5 + (4 * row + col), 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 48 - getFrameHeight(portraitSprite, 5) - 6, 0);
                            continue;
                        }
                        portraitSprite.drawSprite(graphics, 0, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 48 - getFrameHeight(portraitSprite, 5) - 6, 0);
                        portraitSprite.drawSprite(graphics, 5 + (4 * row + col), 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 48 - getFrameHeight(portraitSprite, 5) - 6, 0);
                        continue;
                    }
                    if (lockedCharacters[1] == 4 * row + col) {
                        portraitSprite.drawSprite(graphics, 0, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 54, 0);
                        if (!unlockFlags[8]) {
                            portraitSprite.drawSprite(graphics, 17, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 54, 0);
                            cursorSprite.drawSprite(graphics, 0, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 54, 0);
                            continue;
                        }
                        portraitSprite.drawSprite(graphics, 5 + (4 * row + col), 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 54, 0);
                        continue;
                    }
                    portraitSprite.drawSprite(graphics, 0, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 54, 0);
                    portraitSprite.drawSprite(graphics, 5 + (4 * row + col), 16 - (getFrameWidth(portraitSprite, 5) >> 1) + col * 32, 54, 0);
                }
            }
            // The labels use 190 unless the selected slot is blocked and its flag is not yet set.
            // In that case the lower-left text strip is cleared first and 189 is used.
            if ((unlockFlags[7] || menuCursor != lockedCharacters[0]) && (unlockFlags[8] || menuCursor != lockedCharacters[1])) {
                drawChoiceLabels(190, 185);
            } else {
                graphics.setClip(0, 160 - bodyFont.getFontHeight() - 3, 64, bodyFont.getFontHeight() + 2);
                drawBackground();
                graphics.setClip(0, 0, 128, 160);
                drawChoiceLabels(189, 185);
            }
            counters[0] = 0;
            counters[1]++;
            break;

        case 1:
            // Reveal the footer from left to right by widening the clip 21 pixels per update. Over
            // six updates the width goes 21, 42, …, 126.
            if (counters[0] < 6) {
                counters[0]++;
                graphics.setClip(0, 0, counters[0] * 21, 160);
                drawFooter();
                graphics.setClip(0, 0, 128, 160);
                if ((unlockFlags[7] || menuCursor != lockedCharacters[0]) && (unlockFlags[8] || menuCursor != lockedCharacters[1])) {
                    drawChoiceLabels(190, 185);
                } else {
                    graphics.setClip(0, 160 - bodyFont.getFontHeight() - 3, 64, bodyFont.getFontHeight() + 2);
                    drawBackground();
                    graphics.setClip(0, 0, 128, 160);
                    drawChoiceLabels(189, 185);
                }
            } else {
                if (unlockFlags[7] || menuCursor != lockedCharacters[0]) {
                    if (unlockFlags[8] || menuCursor != lockedCharacters[1]) {
                        labelFont.setLayer(1);
                    }
                }
                // Once the footer is fully revealed, wrap the selected slot's message to fit left
                // of the sprite at x 105 and draw it. Then rewind characterSelectSprite so step 2 plays its
                // sequence from the start.
                wrapBuffer = labelFont.wrapText(messages[characterDescIds[menuCursor]].toUpperCase(), 105 - (getFrameWidth(characterSprites[menuCursor], 3) >> 1) - 5 + 25, getFrameHeight(cursorSprite, 3) - 2);
                labelFont.drawWrapped(graphics, messages[characterDescIds[menuCursor]].toUpperCase().getBytes(), wrapBuffer, 5, 144 - (getFrameHeight(menuBackground, 7) / 2 - 8) + 2, 0, -1, Graphics.VCENTER | Graphics.LEFT);
                counters[0] = 0;
                counters[1]++;
                characterSelectSprite.resetSequence(menuCursor);
            }
            break;

        case 2:
            // Only the right half of the footer band is repainted, where the characterSelectSprite animation and
            // the slot sprite sit at (105, 144).
            graphics.setClip(64, 147 - getFrameHeight(cursorSprite, 3), 64, getFrameHeight(cursorSprite, 3) + 2);
            drawBackground();
            drawFooter();
            if ((unlockFlags[7] || menuCursor != lockedCharacters[0]) && (unlockFlags[8] || menuCursor != lockedCharacters[1])) {
                labelFont.setLayer(1);
            }
            labelFont.drawWrapped(graphics, messages[characterDescIds[menuCursor]].toUpperCase().getBytes(), wrapBuffer, 5, 144 - (getFrameHeight(menuBackground, 7) / 2 - 8) + 2, 0, -1, Graphics.VCENTER | Graphics.LEFT);
            if ((unlockFlags[7] || menuCursor != lockedCharacters[0]) && (unlockFlags[8] || menuCursor != lockedCharacters[1])) {
                drawChoiceLabels(190, 185);
            } else {
                graphics.setClip(0, 160 - bodyFont.getFontHeight() - 3, 64, bodyFont.getFontHeight() + 2);
                drawBackground();
                graphics.setClip(0, 0, 128, 160);
                drawChoiceLabels(189, 185);
            }
            // Keep playing until the frame index passes the last frame. The step advances on the
            // update after the sequence ends, not on its last frame.
            if (characterSelectSprite.getFrameIndex(menuCursor) < characterSelectSprite.getLastFrameIndex(menuCursor) + 1) {
                characterSelectSprite.drawAnimation(menuCursor, graphics, 105, 144, false);
            } else {
                counters[0] = 0;
                counters[1]++;
            }
            characterSprites[menuCursor].drawSprite(graphics, 0, 105, 144, 0);
            graphics.setClip(0, 0, 128, 160);
            break;

        case 3:
            if ((unlockFlags[7] || menuCursor != lockedCharacters[0]) && (unlockFlags[8] || menuCursor != lockedCharacters[1])) {
                drawChoiceLabels(190, 185);
                labelFont.setLayer(1);
            } else {
                graphics.setClip(0, 160 - bodyFont.getFontHeight() - 3, 64, bodyFont.getFontHeight() + 2);
                drawBackground();
                graphics.setClip(0, 0, 128, 160);
                drawChoiceLabels(189, 185);
            }
            // The final redraw wraps against frame 0 of the slot sprite, where step 1 used frame
            // 3. It also leaves the sequence rewound and both counters at 0 for the next run.
            wrapBuffer = labelFont.wrapText(messages[characterDescIds[menuCursor]].toUpperCase(), 105 - (getFrameWidth(characterSprites[menuCursor], 0) >> 1) - 5 + 25, getFrameHeight(cursorSprite, 3) - 2);
            labelFont.drawWrapped(graphics, messages[characterDescIds[menuCursor]].toUpperCase().getBytes(), wrapBuffer, 5, 144 - (getFrameHeight(menuBackground, 7) / 2 - 8) + 2, 0, -1, Graphics.VCENTER | Graphics.LEFT);
            characterSprites[menuCursor].drawSprite(graphics, 0, 105, 144, 0);
            characterSelectSprite.resetSequence(menuCursor);
            counters[0] = 0;
            counters[1] = 0;
            return true;

        }
        return false;
    }

    private static void drawFooter() {
        // Frame 7 of menuBackground is centred horizontally and sits so that its height ends near y 152.
        menuBackground.drawSprite(graphics, 7, 64, 147 - (getFrameHeight(menuBackground, 7) - 5), 0);
    }

    private void drawOverlay(boolean animate) {
        drawIconOverlay(animate, 0, true);
    }

    private static void drawIconOverlay(boolean animate, int animation, boolean loop) {
        // Banner frame 24 is always drawn. titleSprite then either plays the given animation or
        // shows its frame 0 at the same spot.
        bannerSprite.drawSprite(graphics, 24, 64, 80, 0);

        if (animate) {
            titleSprite.drawAnimation(animation, graphics, 64, 75, loop);
        } else {
            titleSprite.drawSprite(graphics, 0, 64, 75, 0);
        }
    }

    private void drawPairChoice(boolean animate, int firstAnimation, int secondAnimation, boolean firstLoop, boolean secondLoop) {
        if (animate) {
            // This local is not the static bandHeight field, which this method leaves unchanged.
            int clipHeight = 0;

            // The clip starts at 110 minus the height of characterSprites[8] frame 1. It covers only the
            // top half of that sprite when firstAnimation is 1 or secondAnimation is 7, and the
            // full height otherwise.
            if (firstAnimation == 1 || secondAnimation == 7) {
                clipHeight = (getFrameHeight(characterSprites[8], 1) >> 1);
            } else {
                clipHeight = getFrameHeight(characterSprites[8], 1);
            }

            graphics.setClip(0, 110 - getFrameHeight(characterSprites[8], 1), 128, clipHeight);
            bannerSprite.drawSprite(graphics, 1, 64, 80, 0);
            // Both animations are drawn at the same point, so the second one lays over the first.
            characterSprites[8].drawAnimation(firstAnimation, graphics, 64, 110, firstLoop);
            characterSprites[8].drawAnimation(secondAnimation, graphics, 64, 110, secondLoop);
        } else {
            bannerSprite.drawSprite(graphics, 1, 64, 80, 0);
            characterSprites[8].drawSprite(graphics, 1, 64, 110, 0);
            characterSprites[8].drawSprite(graphics, 10, 64, 110, 0);
        }

        drawBadge(64, 110);
        // The full clip is restored because the animated branch narrowed it.
        graphics.setClip(0, 0, 128, 160);
    }

    private static void drawBadge(int x, int y) {
        arrowSprite.drawSprite(graphics, 3, x, y, 0);
    }

    private void drawWordPanel() {
        // An empty text clears the typed message and sets the text x to 24 before the result art
        // is drawn.
        showText("", 24);
        bannerSprite.drawSprite(graphics, 2, 64, 80, 0);
        characterSprites[8].drawSprite(graphics, 1, 64, 81, 0);
        characterSprites[8].drawSprite(graphics, 10, 64, 81, 0);
        drawBadge(64, 81);
        // Passing false means arrowSprite frame 11 is always drawn at (64, 106).
        drawUnlessHidden(false, 11, 64, 106, 0, 0, 0);
    }

    private void showPage(int page) {
        drawPage(page);
    }

    private void drawPage(int page) {
        // Page 0 draws the still frame and rewinds sequences 0 and 1, so that pages 1 and 2 play
        // their animations from the first frame.
        if (page == 0) {
            bannerSprite.drawSprite(graphics, 2, 64, 80, 0);
            characterSprites[opponentIndex].drawSprite(graphics, 0, 64, 83, 0);
            characterSprites[opponentIndex].resetSequence(0);
            characterSprites[opponentIndex].resetSequence(1);
        } else if (page == 1) {
            // Pages 1 and 2 clip to y 30 through 105 so the animation cannot spill outside the
            // banner area.
            graphics.setClip(0, 30, 128, 76);
            bannerSprite.drawSprite(graphics, 2, 64, 80, 0);
            characterSprites[opponentIndex].drawAnimation(0, graphics, 64, 90 - 7, false);
        } else if (page == 2) {
            graphics.setClip(0, 30, 128, 76);
            bannerSprite.drawSprite(graphics, 2, 64, 80, 0);
            characterSprites[opponentIndex].drawAnimation(1, graphics, 64, 90 - 7, false);
        }

        // The marker, the name and the score are drawn for every page value. Other page values
        // draw only these, without the banner.
        drawMarker(64, 90 - 9);
        labelFont.setLayer(1);
        labelFont.drawString(
                playerNames[opponentIndex].toUpperCase(),
                64,
                80 - 20,
                Graphics.TOP | Graphics.HCENTER);
        // Only totalScores[1] is shown under the current player's name.
        tileFont.drawString("" + totalScores[1], 64, 90 - 11, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(0, 0, 128, 160);
    }

    private static void drawMarker(int x, int y) {
        arrowSprite.drawSprite(graphics, 2, x, y, 0);
    }

    private static void drawUnlessHidden(boolean hidden, int frame, int x, int y, int transform, int unused1, int unused2) {
        // The last two parameters are not read.
        if (hidden) return;

        arrowSprite.drawSprite(graphics, frame, x, y, transform);
    }

    // Draws a lined notepad-style panel.
    private static void drawPanelFrame(int x, int y, int width, int height) {
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(24575);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(15975095);
        graphics.drawLine(x + 10, y + 1, x + 10, y + height - 2);
        graphics.setColor(11730942);

        // Ten ruled lines are drawn 8 pixels apart, at y + 10 through y + 82, whatever the height
        // passed in.
        for (int line = 0; line < 10; line++) {
            graphics.drawLine(x + 3, y + 10 + (line * 8), x + width - 6, y + 10 + (line * 8));
        }
    }

    private static void resetAll() {
        counters[0] = 0;
        counters[1] = 0;
        roundScores[0] = 0;
        roundScores[1] = 0;

        // The equations array is created lazily, and existing entries are blanked to empty
        // strings.
        for (int i = 0; i < 5; i++) {
            if (equations != null) {
                equations[i] = "";
                continue;
            }

            equations = new String[5];
        }

        equationCount = 0;

        // Slots 0 to 5 start at value 0 and visible, and slots 6 to 10 start at -1 and hidden.
        // tileValues needs at least 12 entries because of index 11.
        for (int i = 0; i < 11; i++) {
            tileValues[i] = (i < 6 ? 0 : -1);
            tileAvailable[i] = (i < 6 ? true : false);
        }

        tileValues[11] = 0;
        closestValues[0] = 0;
        closestValues[1] = 0;
        targetNumber = 0;
        opponentAnswer = 0;
        slotFilled[0] = false;
        slotFilled[1] = false;
        slotFilled[2] = false;
        selectedSlots[0] = -1;
        selectedSlots[1] = -1;
        selectedSlots[2] = -1;
        slotCursor = 0;

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 2; j++) {
                equationOperands[i][j] = 0;
            }
        }

        undoPending = false;
        tileCursor = 0;

        // The tile sprite may not be loaded yet when this runs, so its sequences are rewound only
        // if it exists.
        if (tileSprite != null) {
            tileSprite.resetSequence(1);
            tileSprite.resetSequence(0);
        }

        lineIndex = 0;
    }

    private static void resetRound() {
        counters[0] = 0;
        counters[1] = 0;
        roundScores[0] = 0;
        roundScores[1] = 0;
        tileCursor = 0;
        typedWord = "";
        opponentWord = "";

        // All nine digits are cleared and cards 0 to 8 are made visible, unlike resetAll, which
        // shows only the first six.
        for (int i = 0; i < 9; i++) {
            pickedTiles[i] = 0;
            tileAvailable[i] = true;
        }

        playerWordValid = false;
        opponentWordValid = false;
        // Unlike resetAll, this needs tileSprite to be loaded, since it is used without a null
        // check.
        tileSprite.resetSequence(2);
    }

    // Sets the message to type out, filling in its placeholder letters.
    private void showText(String text, int textX) {
        narrationText = text;
        // Names are upper-cased before they go in, so the later lowercase placeholder scans do not
        // match letters inside them. typedWord and opponentWord are inserted as they are, and last.
        narrationText = replacePlaceholder(narrationText, 'p', playerName.toUpperCase());

        if (opponentIndex > -1 && opponentIndex < 8) {
            narrationText = replacePlaceholder(narrationText, 'c', playerNames[opponentIndex].toUpperCase());
        }

        narrationText = replacePlaceholder(narrationText, 'l', Integer.toString(typedWord.length()));
        narrationText = replacePlaceholder(narrationText, 'n', Integer.toString(opponentWord.length()));
        narrationText = replacePlaceholder(narrationText, 't', Integer.toString(totalScores[0]));
        narrationText = replacePlaceholder(narrationText, 'u', Integer.toString(totalScores[1]));
        narrationText = replacePlaceholder(narrationText, 'r', Integer.toString(roundScores[0]));
        narrationText = replacePlaceholder(narrationText, 'w', typedWord);
        narrationText = replacePlaceholder(narrationText, 'v', opponentWord);
        // The '|' marks become spaces only after all placeholder substitution is done.
        narrationText = narrationText.replace('|', ' ');
        labelFont.lineSpacing = lineSpacing;
        // The wrap width is 153 minus textX. For example, textX 24 gives 129.
        wrapBuffer = labelFont.wrapText(narrationText, 128 - textX + 25, 31 - 1);
        textLine = 0;
        GameCanvas.textX = textX;

        // When needsRedraw is set, the reveal position is kept, so the new text appears at the
        // same length instead of retyping from the start.
        if (!needsRedraw) {
            charIndex = 0;
        }

        lineStart = 0;
    }

    // Puts the replacement at the first placeholder; every other occurrence becomes a space.
    private static String replacePlaceholder(String text, char placeholder, String replacement) {
        int index = -1;

        // Every copy of the placeholder is blanked, and only the first one gets the replacement.
        // For example, "hi p and p" with 'p' and "ANN" becomes "hi ANN and  ". As a result, a
        // placeholder letter cannot survive as ordinary text.
        if ((index = text.indexOf(placeholder)) > 0) {
            String blanked = text.replace(placeholder, ' ');
            return blanked.substring(0, index) + replacement + blanked.substring(index + 1, blanked.length());
        } else if (index == 0) {
            String blanked = text.replace(placeholder, ' ');
            return replacement + blanked.substring(index + 1, blanked.length());
        }

        // Text with no placeholder is returned unchanged.
        return text;
    }

    private void updateNarration() {
        // Sound requests stay pending across updates. Each flag is cleared only once nothing is
        // playing and its sound has been started: 14 when roundWon is set, otherwise 15, and 35 for
        // extraSoundPending.
        if (followUpSoundPending) {
            if (roundWon) {
                if (!isSoundPlaying()) {
                    playSound(14);
                    followUpSoundPending = false;
                }
            } else if (!isSoundPlaying()) {
                playSound(15);
                followUpSoundPending = false;
            }
        }

        if (extraSoundPending) {
            if (!isSoundPlaying()) {
                playSound(35);
                extraSoundPending = false;
            }
        }

        if (stepPending) {
            // A pending step jumps straight to the whole message, so the full-text branch below
            // draws it on this update.
            charIndex = narrationText.length();
        }

        // Text that is empty or only blanks draws nothing and changes no state.
        if (narrationText.trim().length() > 0) {
            if (portraitFrame >= 0) {
                // portraitSprite frame 18 goes under the portraitFrame frame at (2, 4). A negative portraitFrame
                // skips both.
                portraitSprite.drawSprite(graphics, 18, 2, 4, 0);
                portraitSprite.drawSprite(graphics, portraitFrame, 2, 4, 0);
            }

            // Reveal two more characters per update
            if (charIndex < narrationText.length()) {
                charIndex += 2;
            }

            if (charIndex > narrationText.length()) {
                charIndex = narrationText.length();
            }

            labelFont.setLayer(1);

            if (rewrapPending) {
                wrapBuffer = labelFont.wrapText(narrationText, 128 - textX + 25, 31 - 1);
                rewrapPending = false;
            }

            // When everything is revealed, the whole wrapped text is drawn in one call and the
            // line-by-line path is skipped.
            if (charIndex == narrationText.length()) {
                labelFont.drawWrapped(graphics, narrationText.substring(0, charIndex).getBytes(), wrapBuffer, textX, 3, 0, 3, Graphics.TOP | Graphics.LEFT);
                return;
            }

            // While the reveal position is still within the current line's end offset, only the
            // part of that line from lineStart to charIndex is drawn. Each line sits lineSpacing plus
            // the region height below the one before, starting at y 3.
            if (wrapBuffer[textLine * 2 + 1] >= charIndex) {
                // After the box has been repainted, earlier full lines are redrawn from the wrap
                // offsets and lineStart is resynced to where the current line starts.
                if (redrawText) {
                    graphics.setClip(0, 0, 128, 28);
                    drawTitleFrame(3);
                    graphics.setClip(0, 0, 128, 160);

                    // Redraw the lines already typed out
                    for (int line = 0; line < textLine; line++) {
                        char start = line > 0 ? wrapBuffer[(line - 1) * 2 + 1] : '\0';
                        char end = wrapBuffer[line * 2 + 1];
                        labelFont.drawString(narrationText.substring(start, end), textX, line * (labelFont.getSpriteHeight(0) + lineSpacing) + 3, Graphics.TOP | Graphics.LEFT);
                    }

                    lineStart = textLine > 0 ? wrapBuffer[(textLine - 1) * 2 + 1] : 0;
                    redrawText = false;
                }

                labelFont.drawString(narrationText.substring(lineStart, charIndex).trim(), textX, textLine * (labelFont.getSpriteHeight(0) + lineSpacing) + 3, Graphics.TOP | Graphics.LEFT);
                return;
            }

            // When the reveal passes the line end, the code moves to the next line and starts it
            // two characters back. For example, with the line ending at 20, charIndex goes 20 then
            // 22, and the new line starts at 20. Nothing is drawn on the update where this
            // happens.
            if (textLine < wrapBuffer[0]) {
                lineStart = charIndex - 2;
                textLine++;

                // After three lines, continue the rest of the message on a fresh box
                if (textLine >= 3) {
                    // showText resets textLine to 0, so the untyped rest starts fresh in a repainted
                    // box. charIndex goes back to 0 unless needsRedraw is set.
                    narrationText = narrationText.substring(lineStart).trim();
                    showText(narrationText, textX);
                    graphics.setClip(0, 0, 128, 28);
                    drawTitleFrame(3);
                    graphics.setClip(0, 0, 128, 160);
                }
            }
        }
    }

    private static int randomRange(int min, int max) {
        int span = 0;

        // An empty or reversed range returns min.
        if ((span = max - min) <= 0) {
            return min;
        }

        // The result lies in [min, max). For example, randomRange(3, 7) gives 3 plus a remainder
        // mod 4, so 3 to 6. rangeRandom must already be created.
        return min + Math.abs(rangeRandom.nextInt()) % span;
    }

    private static void drawGradient(int startRed, int startGreen, int startBlue, int endRed, int endGreen, int endBlue, int steps) {
        for (int line = 0; line <= steps; line++) {
            int red = startRed + line * (endRed - startRed) / steps;
            int green = startGreen + line * (endGreen - startGreen) / steps;
            int blue = startBlue + line * (endBlue - startBlue) / steps;
            graphics.setColor(red, green, blue);
            graphics.drawLine(0, line, 128, line);
        }
    }

    private static void drawBackground() {
        menuBackground.drawSprite(graphics, 0, 64, 80, 0);
    }

    private static void updateProgress(boolean wordRound) {
        // In a word round, a positive score marks unlockFlags[roundType - 1] and pays 10 coins for
        // words 1 and 2, or 20 for others. roundType must be at least 1.
        if (wordRound) {
            if (roundScores[0] > 0) {
                unlockFlags[(roundType - 1)] = true;

                if (roundType == 1 || roundType == 2) {
                    coins += 10;
                } else {
                    coins += 20;
                }
            }

            return;
        }

        if (!fixedTeam) {
            // Once flags 5 and 6 are both set, there is nothing left to award here.
            if (unlockFlags[5] && unlockFlags[6]) {
                return;
            }

            // The bonus for flag 5 is paid when the next card's type, read through
            // opponentOrder[orderIndex + 1], is 0 after a type-1 card, or 1 after any other type. It also
            // sets unlockFlags[7], which animateCharacterGrid reads to stop drawing lockedCharacters[0] as blocked.
            if (characterTypes[playerCharacter] == 1) {
                if (characterTypes[opponentOrder[(orderIndex + 1)]] == 0 && !unlockFlags[5]) {
                    unlockFlags[5] = true;
                    unlockFlags[7] = true;
                    coins += 602;
                }
            } else if (characterTypes[opponentOrder[(orderIndex + 1)]] == 1 && !unlockFlags[5]) {
                unlockFlags[5] = true;
                unlockFlags[7] = true;
                coins += 602;
            }

            // A next card of type 2 sets flags 6 and 8, which unblocks lockedCharacters[1] in
            // animateCharacterGrid, and adds the same coin amount.
            if (characterTypes[opponentOrder[(orderIndex + 1)]] == 2) {
                unlockFlags[6] = true;
                unlockFlags[8] = true;
                coins += 602;
            }
        }
    }

    private static void advanceSequence() {
        if (!versusMode) {
            // roundIndex is 1-based within row level - 1 of levelRounds. Moving past the
            // row's end goes to the first entry of the next row. For example, with a row of 3
            // entries, roundIndex 3 becomes 4, which rolls over to the next difficulty with
            // roundIndex 1.
            roundIndex++;

            if (roundIndex > levelRounds[(level - 1)].length) {
                level++;
                roundIndex = 1;
            }

            roundType = levelRounds[(level - 1)][(roundIndex - 1)];
        } else {
            // An abort skips to the next difficulty without reading a new entry, so the switch
            // below reuses the previous roundType.
            level++;
        }

        // Only indices 1 to 4 lead to a scene change; any other value leaves the scene as it is.
        switch (roundType) {
            case 1:
                changeScene(53);
                break;

            case 2:
                changeScene(60);
                break;

            case 3:
                changeScene(38);
                break;

            case 4:
                changeScene(76);
                break;
        }
    }

    private static boolean isComplete() {
        // orderIndex reaching 6 ends the sequence only when fixedTeam is off; otherwise this always
        // returns false.
        if (orderIndex == 6 && !fixedTeam) {
            return true;
        }

        return false;
    }

    /*
     * Runs the per-frame drawing and timing of a mobile game's scripted screens on a MIDP Canvas, with
     * nearly all state kept in static fields that every method reads and writes. Each scene update is
     * a step machine: while stepPending is set, a switch on phase draws that step, sets
     * phaseDuration and advances phase, and the time since startTime arms the next step. After
     * needsRedraw a scene usually steps back once and rebuilds startTime from elapsedTime, so the
     * interrupted step resumes with its remaining time. Name entry is multi-tap: handleTextKey cycles
     * and commits characters, commitPendingChar commits after a pause, and drawNameEntry shows the
     * result.
     */
    /**
     * All layout here assumes a 128 by 160 pixel screen, which every full-screen clip rectangle
     * restores.
     */

    // Lists the players in turn order, depending on the group the target belongs to.
    private static void buildPlayerOrder() {
        int count = 0;
        // Group 0 target: its teammates first, then all of secondGroup, then both pair members.
        // With firstGroup {0,1,2}, secondGroup {3,4,5}, lockedCharacters {6,7} and target 1 the order is
        // 0,2,3,4,5,6,7.
        if (characterTypes[playerCharacter] == 0) {
            for (int idx = 0; idx < firstGroup.length; idx++) {
                if (firstGroup[idx] != playerCharacter) {
                    opponentOrder[count++] = firstGroup[idx];
                }
            }
            for (int idx = 0; idx < secondGroup.length; idx++) {
                opponentOrder[count++] = secondGroup[idx];
            }
            opponentOrder[count++] = lockedCharacters[0];
            opponentOrder[count] = lockedCharacters[1];
            orderIndex = 0;
        }
        // Mirrors the group 0 case with the two groups swapped.
        if (characterTypes[playerCharacter] == 1) {
            for (int idx = 0; idx < secondGroup.length; idx++) {
                if (secondGroup[idx] != playerCharacter) {
                    opponentOrder[count++] = secondGroup[idx];
                }
            }
            for (int idx = 0; idx < firstGroup.length; idx++) {
                opponentOrder[count++] = firstGroup[idx];
            }
            opponentOrder[count++] = lockedCharacters[0];
            opponentOrder[count] = lockedCharacters[1];
            orderIndex = 0;
        }
        // A lockedCharacters target keeps both groups whole and ends the order with its partner; with the
        // sets above and target 7 this gives 0,1,2,3,4,5,6.
        if (characterTypes[playerCharacter] == 2) {
            for (int idx = 0; idx < firstGroup.length; idx++) {
                opponentOrder[count++] = firstGroup[idx];
            }
            for (int idx = 0; idx < secondGroup.length; idx++) {
                opponentOrder[count++] = secondGroup[idx];
            }
            if (playerCharacter == lockedCharacters[0]) {
                opponentOrder[count] = lockedCharacters[1];
            } else {
                opponentOrder[count] = lockedCharacters[0];
            }
            orderIndex = 0;
        }
        // Group ids are exclusive, so at most one branch fills opponentOrder from index 0, and its
        // first entry becomes the current player.
        opponentIndex = opponentOrder[0];
    }

    /**
     * Draws players 0 to 7 into opponentIndex until one differs from playerCharacter.
     * Math.abs(Integer.MIN_VALUE) stays negative, but that value is a multiple of 8, so the
     * remainder is 0 and the result still falls in 0..7; with playerCharacter -1 the first draw is
     * kept.
     */
    private static void pickNewTarget() {
        do {
            opponentIndex = Math.abs(random.nextInt()) % 8;
        } while (opponentIndex == playerCharacter);
    }

    /**
     * With lastKey -1 commitPendingChar does nothing, and displayText starts as a single space for
     * the empty pending character.
     */
    private static void resetEntryState() {
        pendingChar = ' ';
        enteredText = "";
        displayText = " ";
        keyCharCount = 0;
        keyCharIndex = 0;
        charCount = 0;
        lastKey = -1;
        lastKeyTime = -1L;
        inputFull = false;
    }

    // Draws the name entry screen with its blinking cursor.
    private static void drawNameEntry() {
        // The first call of a step does one-time setup and draws the static background and
        // heading; later calls only redraw the entry band.
        if (stepPending) {
            clearScreen();
            // Sounds are stopped and the ranking loaded only when versusMode is false.
            if (!versusMode) {
                resetPlayerStatus(false);
                lastScoreIndex = -1;
                saveOrLoadStatus(true);
            }
            bodyFont.setLayer(0);
            bodyFont.lineSpacing = lineSpacing;
            // Wraps messages[194] for a 128 by 160 area using font layer 0 and lineSpacing, then
            // switches to layer 3 for drawing.
            wrapBuffer = bodyFont.wrapText(messages[194], 128, 160);
            bodyFont.setLayer(3);
            drawBackground();
            bodyFont.drawString(messages[48], 64, 20, Graphics.HCENTER | Graphics.VCENTER);
            stepPending = false;
        }
        // Repaints the background from y 110 to 130 behind the entry band so the previous text and
        // cursor vanish.
        graphics.setClip(0, 110, 128, 20);
        drawBackground();
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(86, 161, 225);
        // The band is centred on y 120 and 2 * textHeight tall, with a lighter line above and a
        // darker line below.
        graphics.drawLine(0, 120 - SpriteAnimation.textHeight - 1, 128, 120 - SpriteAnimation.textHeight - 1);
        graphics.setColor(0, 105, 238);
        graphics.fillRect(0, 120 - SpriteAnimation.textHeight, 128, 2 * SpriteAnimation.textHeight);
        graphics.setColor(0, 32, 151);
        graphics.drawLine(0, 120 + SpriteAnimation.textHeight, 128, 120 + SpriteAnimation.textHeight);
        bodyFont.drawString(displayText, 64, 120, Graphics.HCENTER | Graphics.VCENTER);
        // Runs after drawing, so a character committed here first appears on the next call.
        commitPendingChar();
        // The cursor is hidden once six characters are stored.
        if (enteredText.length() < 6) {
            // Sets SpriteAnimation.maxLineWidth to the committed text's width; with the text centred
            // on x 64 its right edge is 64 + maxLineWidth / 2.
            bodyFont.measureText(enteredText.getBytes());
            graphics.setColor(16776960);
            if (frameCounter % 4 > 1) {
                // Nothing pending: a two-pixel underline one getImageWidth(2) long starts at the
                // text's right edge. With a pending character the shown text is one character
                // wider, so the underline moves left by half a character to sit under it; for
                // maxLineWidth 30 and getImageWidth(2) 6 it spans x 76 to 82 instead of 79 to 85.
                if (enteredText.equals(displayText)) {
                    graphics.drawLine(64 + SpriteAnimation.maxLineWidth / 2, 120 + SpriteAnimation.textHeight / 2 + 2 + 0 - 1,
                            64 + SpriteAnimation.maxLineWidth / 2 + bodyFont.getImageWidth(2),
                            120 + SpriteAnimation.textHeight / 2 + 2 + 0 - 1);
                    graphics.drawLine(64 + SpriteAnimation.maxLineWidth / 2, 120 + SpriteAnimation.textHeight / 2 + 3 + 0 - 1,
                            64 + SpriteAnimation.maxLineWidth / 2 + bodyFont.getImageWidth(2),
                            120 + SpriteAnimation.textHeight / 2 + 3 + 0 - 1);
                } else {
                    graphics.drawLine(64 + SpriteAnimation.maxLineWidth / 2 - bodyFont.getImageWidth(2) / 2,
                            120 + SpriteAnimation.textHeight / 2 + 2 + 0 - 1,
                            64 + SpriteAnimation.maxLineWidth / 2 - bodyFont.getImageWidth(2) / 2 + bodyFont.getImageWidth(2),
                            120 + SpriteAnimation.textHeight / 2 + 2 + 0 - 1);
                    graphics.drawLine(64 + SpriteAnimation.maxLineWidth / 2 - bodyFont.getImageWidth(2) / 2,
                            120 + SpriteAnimation.textHeight / 2 + 3 + 0 - 1,
                            64 + SpriteAnimation.maxLineWidth / 2 - bodyFont.getImageWidth(2) / 2 + bodyFont.getImageWidth(2),
                            120 + SpriteAnimation.textHeight / 2 + 3 + 0 - 1);
                }
            }
        }
        // Left soft key 183 is offered only from three characters on; below that the left corner,
        // leftSoftKeyFrame tall, is repainted first so an earlier label does not linger.
        if (enteredText.length() >= 3) {
            drawChoiceLabels(183, 185);
        } else {
            graphics.setClip(0, 160 - getFrameHeight(cursorSprite, leftSoftKeyFrame), 64, getFrameHeight(cursorSprite, leftSoftKeyFrame));
            drawBackground();
            graphics.setClip(0, 0, 128, 160);
            drawChoiceLabels(189, 185);
        }
        bodyFont.setLayer(3);
        repaintNeeded = true;
    }

    // Accepts the pending character once the key has been left alone for a second.
    private static void commitPendingChar() {
        // Needs a pending key, more than 1000 ms since its last press and room below six
        // characters. A press at t = 0 followed by no other key is committed on the first call
        // after t = 1000.
        if (lastKey > -1 && System.currentTimeMillis() - lastKeyTime > 1000L && enteredText.length() != 6) {
            // Clearing the cycle state makes the next press start at its key's first character.
            keyCharIndex = 0;
            keyCharCount = 0;
            enteredText = new StringBuffer().append(enteredText).append(pendingChar).toString();
            pendingChar = ' ';
            charCount++;
            lastKey = -1;
            // The sixth commit raises charCount to 6 and blocks further keys.
            if (charCount > 5) {
                inputFull = true;
            }
            lastKeyTime = -1L;
            repaintNeeded = true;
        }
    }

    // Multi-tap text entry: keys 1 to 10 cycle through their characters, the clear actions delete.
    private static void handleTextKey(int key) {
        // Delete: with no character cycling it removes the last committed one; otherwise it only
        // drops the pending character and keeps the text. With empty text, delete does nothing.
        if ((keyAction == 15 || keyAction == 20) && enteredText.length() > 0) {
            inputFull = false;
            if (lastKey == -1) {
                enteredText = enteredText.substring(0, enteredText.length() - 1);
                charCount--;
            }
            lastKey = -1;
            pendingChar = ' ';
            keyCharIndex = 0;
        }
        // A full entry ignores keys until a delete clears the flag.
        if (inputFull) {
            return;
        }
        // A different text key commits the previous key's pending character at once instead of
        // waiting for the timeout.
        if (lastKey != key && lastKey > -1 && key >= 1 && key <= 10) {
            keyCharCount = 0;
            enteredText = new StringBuffer().append(enteredText).append(pendingChar).toString();
            charCount++;
            keyCharIndex = 0;
            lastKeyTime = -1L;
        }
        // Checked after that commit, so pressing a new key with five stored and one pending fills
        // the entry and the new key is dropped.
        if (enteredText.length() >= 6) {
            lastKey = -1;
            inputFull = true;
            return;
        }
        if (key >= 1 && key <= 10) {
            lastKey = key;
            lastKeyTime = System.currentTimeMillis();
            // The count is loaded only at the start of a cycle; a delete keeps the old count, so
            // cycling can run past a shorter row, and the catch then shows that row's first
            // character.
            if (keyCharCount == 0) {
                keyCharCount = keypadChars[key - 1].length;
            }
            try {
                pendingChar = keypadChars[key - 1][keyCharIndex];
            } catch (Exception ex) {
                pendingChar = keypadChars[key - 1][0];
            }
            // With four characters on the key, successive presses show indexes 0, 1, 2, 3 and then
            // 0 again.
            keyCharIndex++;
            if (keyCharIndex >= keyCharCount) {
                keyCharIndex = 0;
            }
        }
        // Rebuilt on every call that gets here, non-text keys included, so the display shows the
        // pending character after the committed text.
        displayText = new StringBuffer().append(enteredText).append(pendingChar).toString();
    }

    private void updateTitleScene() {
        // After a redraw the current step is rerun and startTime moves so the step keeps only its
        // remaining time: with 2000 ms elapsed, startTime becomes now - 2000.
        if (needsRedraw) {
            phase--;
            startTime = System.currentTimeMillis() - elapsedTime;
            stepPending = true;
        }
        // Keeps a redraw during step 0 from rewinding below step 0.
        if (phase < 0) {
            phase = 0;
        }
        if (stepPending) {
            portraitFrame = -1;
            switch (phase) {
                case 0:
                    graphics.setClip(0, 0, 128, 160);
                    drawOverlay(false);
                    drawBorderBox(3, true);
                    revealWidth = 0;
                    showText(messages[66], 6);
                    // On a redraw with charIndex still 0, charIndex jumps to the end of
                    // narrationText.
                    if (needsRedraw && charIndex == 0) {
                        charIndex = narrationText.length();
                    }
                    // An aborted game clears both score pairs.
                    if (versusMode) {
                        totalScores[0] = 0;
                        totalScores[1] = 0;
                        roundScores[0] = 0;
                        roundScores[1] = 0;
                    }
                    // The || short-circuits, so levelRounds is not read when versusMode is
                    // set; otherwise the position is reset once it runs past the current
                    // difficulty's sequence.
                    if (versusMode || roundIndex > levelRounds[level - 1].length) {
                        roundIndex = 0;
                        level = 0;
                    }
                    // The start time and sound belong only to a fresh entry; a redraw keeps the
                    // restored startTime and stays silent.
                    if (!needsRedraw) {
                        startTime = System.currentTimeMillis();
                        playSound(25);
                    }
                    phaseDuration = 5000L;
                    break;
                default:
                    // Moves to the following screen; the increment below turns -1 into step 0, and
                    // the stepPending set here is cleared after the switch, so the next step waits
                    // for the time check.
                    changeScene(screenId + 1);
                    phase = -1;
                    stepPending = true;
                    counters[2] = 0;
                    break;
            }
            phase++;
            stepPending = false;
        } else if (narrationText.trim().length() > 0) {
            graphics.setClip(64 - getFrameWidth(titleSprite, 0) / 2, 30 + getFrameHeight(bannerSprite, 22), getFrameWidth(titleSprite, 0),
                    130 + getFrameHeight(bannerSprite, 22));
            graphics.setClip(0, 35, 128, 160);
            drawIconOverlay(true, 0, true);
            bannerSprite.drawSprite(graphics, 22, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        } else {
            graphics.setClip(64 - getFrameWidth(titleSprite, 0) / 2, 75 + titleSprite.getSequenceDY(0, 0) - 5, getFrameWidth(titleSprite, 0),
                    160 - (75 + titleSprite.getSequenceDY(0, 0) - 5));
            drawOverlay(false);
            bannerSprite.drawSprite(graphics, 22, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        }
        // Stored every call for the redraw rewind.
        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime > phaseDuration) {
            stepPending = true;
        }
        updateNarration();
        // The banner slides in until it is fully shown, then the name is written on it.
        graphics.setClip(0, titleBannerY, revealWidth + 13, getFrameHeight(bannerSprite, bannerFrame));
        bannerSprite.drawSprite(graphics, bannerFrame, getFrameWidth(bannerSprite, bannerFrame) >> 1, titleBannerY, 0);
        // Grows by a quarter of the nameplate width per call; for a 40-pixel frame the clip widens
        // 13, 23, and so on until revealWidth reaches 100 after ten calls.
        if (revealWidth < 96) {
            revealWidth += getFrameWidth(bannerSprite, nameplateFrame) / 4;
        } else {
            graphics.setClip(0, 0, 128, 160);
            bannerSprite.drawSprite(graphics, nameplateFrame, getFrameWidth(bannerSprite, nameplateFrame) >> 1, titleBannerY + 2, 0);
            bodyFont.drawString("JAMES PORTER", getFrameWidth(bannerSprite, nameplateFrame) + 2, titleBannerY + 2, Graphics.TOP | Graphics.LEFT);
        }
        needsRedraw = false;
        drawChoiceLabels(189, 187);
    }

    private void updateVersusScene() {
        // A redraw repaints the characters and frame, then reruns the current step; step 0 has
        // already advanced past itself, so a rewind lands on step 1 or 2 and coinFlip is kept.
        if (needsRedraw) {
            drawPairChoice(false, 0, 0, false, false);
            drawTitleFrame(3);
            phase--;
            stepPending = true;
            startTime = System.currentTimeMillis() - elapsedTime;
        }
        if (stepPending) {
            switch (phase) {
                case 0:
                    drawPairChoice(false, 0, 0, false, false);
                    drawTitleFrame(3);
                    // Chosen once per visit; step 0 falls into step 1 after its own increment, so
                    // the increment after the switch makes step 2 the next one.
                    coinFlip = randomInt(2);
                    phase++;
                    // falls through
                case 1:
                    revealWidth = 0;
                    if (!needsRedraw) {
                        startTime = System.currentTimeMillis();
                    }
                    portraitFrame = 2;
                    showText(messages[118], 24);
                    phaseDuration = 4000L;
                    break;
                case 2:
                    drawTitleFrame(3);
                    // coinFlip picks both the highlighted index, 3 or 4, and the message,
                    // messages[119] or messages[120].
                    portraitFrame = coinFlip == 0 ? 3 : 4;
                    drawPairChoice(true, 0, 6, false, false);
                    if (!needsRedraw) {
                        playSound(24);
                    }
                    showText(coinFlip == 0 ? messages[119] : messages[120], 24);
                    phaseDuration = 7000L;
                    break;
                default:
                    changeScene(screenId + 1);
                    phase = -1;
                    stepPending = true;
                    counters[2] = 0;
                    break;
            }
            phase++;
            stepPending = false;
        }
        if (needsRedraw && charIndex == 0) {
            charIndex = narrationText.length();
        }
        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime > phaseDuration) {
            stepPending = true;
        }
        updateNarration();
        // The banners slide in from opposite sides: the upper clip is revealWidth - 79 wide, so
        // nothing shows until revealWidth passes 79, and the lower clip starts at 128 -
        // revealWidth + 71 and moves left as revealWidth grows.
        graphics.setClip(0, versusY - (getFrameHeight(bannerSprite, nameplateFrame) >> 1), revealWidth - 79, getFrameHeight(bannerSprite, bannerFrame));
        bannerSprite.drawSprite(graphics, bannerFrame, getFrameWidth(bannerSprite, bannerFrame) >> 1, versusY - (getFrameHeight(bannerSprite, nameplateFrame) >> 1), 0);
        graphics.setClip(128 - revealWidth + 71, versusY + getFrameHeight(bannerSprite, nameplateFrame), revealWidth, getFrameHeight(bannerSprite, bannerFrame));
        bannerSprite.drawSprite(graphics, bannerFrame, 128 - (getFrameWidth(bannerSprite, bannerFrame) >> 1), versusY + getFrameHeight(bannerSprite, nameplateFrame), 0);
        // Once revealWidth reaches the banner width, the nameplates and names are drawn on every
        // call.
        if (revealWidth < getFrameWidth(bannerSprite, bannerFrame)) {
            revealWidth += getFrameWidth(bannerSprite, bannerFrame) / 4;
        } else {
            graphics.setClip(0, 0, 128, 160);
            bodyFont.measureText("LUCAS ROMERO".getBytes());
            bannerSprite.drawSprite(graphics, nameplateFrame, getFrameWidth(bannerSprite, nameplateFrame) >> 1, versusY - (getFrameHeight(bannerSprite, nameplateFrame) >> 1), 0);
            bannerSprite.drawSprite(graphics, nameplateFrame, 128 - (getFrameWidth(bannerSprite, nameplateFrame) >> 1), versusY + getFrameHeight(bannerSprite, nameplateFrame), 0);
            bodyFont.drawString("LUCAS ROMERO", getFrameWidth(bannerSprite, nameplateFrame), versusY + 2 - (getFrameHeight(bannerSprite, nameplateFrame) >> 1), Graphics.TOP | Graphics.LEFT);
            bodyFont.measureText("ELENA SOTO".getBytes());
            bodyFont.drawString("ELENA SOTO", 128 - getFrameWidth(bannerSprite, nameplateFrame) - SpriteAnimation.maxLineWidth, versusY + 2 + getFrameHeight(bannerSprite, nameplateFrame), Graphics.TOP | Graphics.LEFT);
        }
        // While characterSprites[8] is still animating after step 2, drawing it would cover the
        // banners, so banners, nameplates and names are drawn again on top.
        if (phase > 2 && !characterSprites[8].isFinished(0)) {
            drawPairChoice(true, 3, 6, false, false);
            graphics.setClip(0, versusY - (getFrameHeight(bannerSprite, nameplateFrame) >> 1), revealWidth - 79, getFrameHeight(bannerSprite, bannerFrame));
            bannerSprite.drawSprite(graphics, bannerFrame, getFrameWidth(bannerSprite, bannerFrame) >> 1, versusY - (getFrameHeight(bannerSprite, nameplateFrame) >> 1), 0);
            graphics.setClip(128 - revealWidth + 71, versusY + getFrameHeight(bannerSprite, nameplateFrame), revealWidth, getFrameHeight(bannerSprite, bannerFrame));
            bannerSprite.drawSprite(graphics, bannerFrame, 128 - (getFrameWidth(bannerSprite, bannerFrame) >> 1), versusY + getFrameHeight(bannerSprite, nameplateFrame), 0);
            graphics.setClip(0, 0, 128, 160);
            bodyFont.measureText("LUCAS ROMERO".getBytes());
            bannerSprite.drawSprite(graphics, nameplateFrame, getFrameWidth(bannerSprite, nameplateFrame) >> 1, versusY - (getFrameHeight(bannerSprite, nameplateFrame) >> 1), 0);
            bannerSprite.drawSprite(graphics, nameplateFrame, 128 - (getFrameWidth(bannerSprite, nameplateFrame) >> 1), versusY + getFrameHeight(bannerSprite, nameplateFrame), 0);
            bodyFont.drawString("LUCAS ROMERO", getFrameWidth(bannerSprite, nameplateFrame), versusY + 2 - (getFrameHeight(bannerSprite, nameplateFrame) >> 1), Graphics.TOP | Graphics.LEFT);
            bodyFont.measureText("ELENA SOTO".getBytes());
            bodyFont.drawString("ELENA SOTO", 128 - getFrameWidth(bannerSprite, nameplateFrame) - SpriteAnimation.maxLineWidth, versusY + 2 + getFrameHeight(bannerSprite, nameplateFrame), Graphics.TOP | Graphics.LEFT);
        }
        drawChoiceLabels(189, 187);
        if (needsRedraw) {
            needsRedraw = false;
        }
    }

    private void updateRoundScene() {
        // Unlike the other scenes, the redraw rewind here runs only when a step is already due.
        if (stepPending) {
            if (needsRedraw) {
                showPage(0);
                drawTitleFrame(3);
                phase--;
                startTime = System.currentTimeMillis() - elapsedTime;
            }
            switch (phase) {
                case 0:
                    showPage(0);
                    drawTitleFrame(3);
                    // Same fall-through as the versus scene: step 0 continues into step 1 and the
                    // next due step is step 2.
                    phase++;
                    // falls through
                case 1:
                    portraitFrame = 2;
                    showText(messages[50], 24);
                    if (!needsRedraw) {
                        startTime = System.currentTimeMillis();
                    }
                    phaseDuration = 3500L;
                    break;
                case 2:
                    drawTitleFrame(3);
                    // Highlights the entry for the current player, offset by 5.
                    portraitFrame = 5 + opponentIndex;
                    showText(randomInt(2) == 0 ? messages[51] : messages[52], 24);
                    phaseDuration = 8000L;
                    break;
                default:
                    graphics.setClip(0, 0, 128, 160);
                    // One wipe frame per call for counters[2] values 1 to 7. Step 2 does not reset
                    // startTime, so it ends 8000 ms after step 1 began, and the >= check keeps
                    // each wipe call due; then advanceSequence runs and the scene restarts at step
                    // 0.
                    if (counters[2] <= 6) {
                        showText("", 24);
                        counters[2]++;
                        drawWipeTransition(0, 0, 128, 160, counters[2], true);
                        break;
                    }
                    advanceSequence();
                    phase = -1;
                    stepPending = true;
                    counters[2] = 0;
                    // Drops any action pressed during the scene.
                    keyAction = -1;
                    break;
            }
            phase++;
            stepPending = false;
        }
        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime >= phaseDuration) {
            stepPending = true;
        }
        // While step 2 is showing (phase 3), the current player's page is redrawn each call
        // while its frame index is at or below the last frame index.
        if (phase == 3 && characterSprites[opponentIndex].getFrameIndex(0) < characterSprites[opponentIndex].getLastFrameIndex(0) + 1) {
            showPage(1);
        }
        if (needsRedraw && charIndex == 0) {
            charIndex = narrationText.length();
        }
        updateNarration();
        drawChoiceLabels(189, 187);
        if (needsRedraw) {
            needsRedraw = false;
        }
    }

    private void updateNumbersIntro() {
        if (stepPending) {
            portraitFrame = -1;
            // A redraw repaints the backdrop and sets phaseDuration to 0 so pending steps run on
            // consecutive calls; the prompt lines are restored once phase is past 3.
            if (needsRedraw) {
                drawOverlay(false);
                if (phase < 2) {
                    drawBorderBox(3, true);
                }
                phaseDuration = 0L;
                startTime = System.currentTimeMillis() - elapsedTime;
                if (phase > 3) {
                    headerFont.drawString(messages[27], 64, 116 + headerFont.getFontHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
                    headerFont.drawString(messages[28], 64, 120 + headerFont.getFontHeight() - 4, Graphics.TOP | Graphics.HCENTER);
                }
            }
            if (phase < 0) {
                phase = 0;
            }
            switch (phase) {
                case 0:
                    graphics.setClip(0, 0, 128, 160);
                    startTime = System.currentTimeMillis();
                    drawBorderBox(3, true);
                    phaseDuration = 0L;
                    counters[0] = 0;
                    counters[1] = 0;
                    tileCursor = 0;
                    // Step 0 repeats through phase-- for seven wipe frames, counters[2]
                    // going 1 to 7; phaseDuration 0 keeps it due on every call.
                    if (counters[2] <= 6) {
                        drawOverlay(false);
                        drawBorderBox(3, true);
                        showText("", 24);
                        drawWipeTransition(0, 0, 128, 160, ++counters[2], false);
                        phase--;
                    }
                    break;
                case 1:
                    {
                        // Builds the message from messages[75], a word chosen by difficulty 1 to 5
                        // (messages[76] to messages[80]) and messages[83]; other difficulties put messages[83]
                        // before messages[81], and messages[82] ends it.
                        counters[2] = 1;
                        String prefix = messages[75];
                        String text;
                        if (!versusMode) {
                            String line;
                            switch (level) {
                                case 1:
                                    line = new StringBuffer().append(prefix).append(messages[76]).append(" ").append(messages[83])
                                            .toString();
                                    break;
                                case 2:
                                    line = new StringBuffer().append(prefix).append(messages[77]).append(" ").append(messages[83])
                                            .toString();
                                    break;
                                case 3:
                                    line = new StringBuffer().append(prefix).append(messages[78]).append(" ").append(messages[83])
                                            .toString();
                                    break;
                                case 4:
                                    line = new StringBuffer().append(prefix).append(messages[79]).append(" ").append(messages[83])
                                            .toString();
                                    break;
                                case 5:
                                    line = new StringBuffer().append(prefix).append(messages[80]).append(" ").append(messages[83])
                                            .toString();
                                    break;
                                default:
                                    line = new StringBuffer().append(prefix).append(messages[83]).append(" ").append(messages[81])
                                            .toString();
                                    break;
                            }
                            text = new StringBuffer().append(line).append(messages[82]).toString();
                        } else if (firstRound) {
                            text = new StringBuffer().append(prefix).append(messages[76]).append(" ").append(messages[83])
                                    .append(messages[39]).toString();
                        } else {
                            String line = messages[74];
                            text = new StringBuffer().append(line).append(messages[83]).append(" ").append(messages[81])
                                    .append(messages[39]).toString();
                        }
                        showText(text, 6);
                        startTime = System.currentTimeMillis();
                        phaseDuration = 7000L;
                        break;
                    }
                // Runs 7000 ms after step 1 began; startTime is not reset, so steps 3, 4 and 5
                // follow on the next calls.
                case 2:
                    showText("", 24);
                    drawOverlay(false);
                    break;
                case 3:
                    break;
                case 4:
                    drawOverlay(false);
                    showText("", 6);
                    headerFont.drawString(messages[27], 64, 78 + headerFont.getFontHeight() + 38 - 4, Graphics.BOTTOM | Graphics.HCENTER);
                    headerFont.drawString(messages[28], 64, 82 + headerFont.getFontHeight() + 38 - 4, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 5:
                    // Blinking prompt: this step repeats until the scene is left.
                    if (frameCounter % 9 < 4) {
                        graphics.setClip(0, getFrameHeight(bannerSprite, 0) - 2, 128, bodyFont.getSpriteHeight(1) + 4);
                        drawOverlay(false);
                        graphics.setClip(0, 0, 128, 160);
                    } else {
                        bodyFont.setLayer(3);
                        bodyFont.drawString(messages[84], 64, getFrameHeight(bannerSprite, 0) + 1, Graphics.TOP | Graphics.HCENTER);
                    }
                    phase--;
                    break;
                default:
                    resetAll();
                    generatePuzzle();
                    // Sends an aborted first round (clearing firstRound) and a non-aborted
                    // difficulty 1 to scene 78, everything else to 54.
                    if (versusMode && firstRound) {
                        changeScene(78);
                        firstRound = false;
                    } else if (!versusMode && level == 1) {
                        changeScene(78);
                    } else {
                        changeScene(54);
                    }
                    phase = -1;
                    // false here turns true at the toggle below, so the new scene runs its first
                    // step at once; every other step ends with stepPending false.
                    stepPending = false;
                    counters[2] = 0;
                    break;
            }
            phase++;
            stepPending = !stepPending;
        } else if (narrationText.trim().length() > 0) {
            graphics.setClip(0, 30 + getFrameHeight(bannerSprite, 22), 128, 130 + getFrameHeight(bannerSprite, 22));
            graphics.setClip(0, 35, 128, 160);
            drawIconOverlay(true, 1, true);
            bannerSprite.drawSprite(graphics, 22, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        } else if (phase > 0) {
            graphics.setClip(0, 75 + titleSprite.getSequenceDY(0, 0) - 5, 128, 160 - (75 + titleSprite.getSequenceDY(0, 0) - 5));
            drawOverlay(false);
            bannerSprite.drawSprite(graphics, 22, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        }
        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime > phaseDuration) {
            stepPending = true;
        }
        updateNarration();
        drawChoiceLabels(189, 187);
        needsRedraw = false;
    }

    private void updateStartScene() {
        // Runs once per entry: counters[0] and counters[1] are reset only on a fresh start, while
        // round scores are always cleared.
        if (stepPending) {
            counters[2] = 1;
            if (!needsRedraw) {
                counters[0] = 0;
                counters[1] = 0;
            }
            drawPage(0);
            drawUnlessHidden(false, 0, 64, 106, 0, 0, 0);
            roundScores[0] = 0;
            roundScores[1] = 0;
            bodyFont.setLayer(0);
            stepPending = false;
        }
        // Leaves for scene 55 when animateNumbersReveal returns true or phase was set to 1,
        // restarting at step 0 with a step due.
        if (animateNumbersReveal() || phase == 1) {
            changeScene(55);
            phase = 0;
            stepPending = true;
            counters[2] = 0;
        }
        drawChoiceLabels(189, 187);
        needsRedraw = false;
    }

    /*
     * Runs one round of a number puzzle on a 128×160 MIDP canvas. Six starting numbers and a target
     * sit along the top, and the player builds one equation (operand, operator, operand) in the row at
     * y 128. Each solved equation becomes a new number on the right and a line of text on the left.
     * drawEquationScreen both paints the screen and advances the game in a single pass, steered by
     * static flags other code sets, such as stepPending, needsRedraw, quitDialogOpen and undoPending.
     * tileValues, tileAvailable and selectedSlots are shared by index, and a round ends when the
     * equation hits the target and its animation finishes, or when the time limit passes.
     */

    /**
     * Called once per frame. It paints the background, equation row, starting numbers, stored
     * results and equation list, then checks the timer and the end of a solved round. Text is
     * anchored centred, top-left or top-centre. Each clip change is followed by a
     * reset to the full 128×160 clip, which later drawing relies on.
     */
    private void drawEquationScreen()
    {
        if (refreshPending)
        {
            bannerSprite.drawSprite(graphics, 21, 64, 26, 0);
            refreshPending = false;
        }
        if (stepPending)
        {
            fillScreen(0);
            tileImageInRect(whiteOverlay, 0, 0, 128, 160);
            bannerSprite.drawSprite(graphics, 21, 64, 26, 0);
            confirmChoice = false;
            // needsRedraw false means a fresh round; true means returning to a round already under
            // way.
            if (!needsRedraw)
            {
                // new round: the first six numbers are available, the result slots are empty
                for (int tile = 0; tile < 11; tile++)
                {
                    if (tile > 5)
                    {
                        // Indices 6 to 10 become -1, which marks an empty result slot; index 11 is
                        // not touched here.
                        tileValues[tile] = -1;
                    }
                    tileAvailable[tile] = tile < 6;
                }
                // Index 10 starts cleared, so the menu branch near the end does not fire on a new
                // round.
                tileAvailable[10] = false;
                // Runs after indices 0 to 5 are marked available, so it picks 0 and 1 as the two
                // operands.
                selectInitialOperands();
                slotCursor = 0;
                undoPending = false;
                slotFilled[0] = false;
                slotFilled[1] = false;
                slotFilled[2] = false;
                selectedSlots[0] = -1;
                selectedSlots[1] = -1;
                selectedSlots[2] = -1;
                startTime = System.currentTimeMillis();
                // Computed from the fresh startTime, so the round starts at about 0 ms elapsed.
                elapsedTime = System.currentTimeMillis() - startTime;
                phaseDuration = 0L;
                timeWarningPending = true;
                roundOver = false;
                phase = 0;
                tileCursor = 0;
            }
            else
            {
                // resuming: keep the elapsed time
                effectSprite.resetSequence(0);
                tileSprite.resetSequence(5);
                // Moves startTime back by the stored elapsed time: with 20000 ms elapsed, the
                // next computation again gives 20000 ms, so time spent away from the round is not
                // counted.
                startTime = System.currentTimeMillis() - elapsedTime;
            }
            headerFont.setLayer(0);
            for (int tile = 0; tile < 6; tile++)
            {
                // Tiles step by the frame width minus one, so neighbours share a pixel edge; with
                // a frame 17 wide, tile 3 sits at x = 1 + 3 * 16 = 49.
                tileSprite.drawSprite(graphics, 1, 1 + tile * (getFrameWidth(tileSprite, 1) - 1), 4, 0);
            }
            // The target tile starts two pixels after the sixth number tile.
            tileSprite.drawSprite(graphics, 6, 1 + 6 * (getFrameWidth(tileSprite, 1) - 1 + 0) + 2, 4, 0);
            // Target digits use layer 2, then the font returns to layer 0 so later text is
            // unaffected.
            tileFont.setLayer(2);
            tileFont.drawString(new StringBuffer().append("").append(targetNumber).toString(),
                    1 + 6 * (getFrameWidth(tileSprite, 1) - 1 + 0) + 2 + (getFrameWidth(tileSprite, 6) >> 1),
                    4 + (getFrameHeight(tileSprite, 6) >> 1), Graphics.HCENTER | Graphics.VCENTER);
            tileFont.setLayer(0);
            drawUnlessHidden(false, 0, 64, 106, 0, 0, 0);
            labelFont.setLayer(0);
            labelFont.drawString(new StringBuffer().append("# : ").append(messages[184]).toString(), 10, 111, Graphics.TOP | Graphics.LEFT);
            stepPending = false;
        }
        if (undoPending)
        {
            // Repaints the background under a clip to blank the list row at equationCount, and then
            // its result tile on the right.
            graphics.setClip(2, getFrameHeight(bannerSprite, 0) + 4 + equationCount * 14, 81, listFont.getSpriteHeight(2) + 4);
            fillScreen(0);
            tileImageInRect(whiteOverlay, 2, getFrameHeight(bannerSprite, 0) + 4 + equationCount * 14, 81,
                    listFont.getSpriteHeight(2) + 4);
            graphics.setClip(94, getFrameHeight(bannerSprite, 0) + equationCount * (getFrameHeight(tileSprite, 0) + 0),
                    getFrameWidth(tileSprite, 0) + 2 + 5, getFrameHeight(tileSprite, 0) + 1);
            fillScreen(0);
            tileImageInRect(whiteOverlay, 94,
                    getFrameHeight(bannerSprite, 0) + equationCount * (getFrameHeight(tileSprite, 0) + 0),
                    getFrameWidth(tileSprite, 0) + 2 + 5, getFrameHeight(tileSprite, 0) + 1);
            graphics.setClip(0, 0, 128, 160);
            undoPending = false;
        }
        // Repaints the bottom panel only inside a band around the equation row, tall enough for
        // the arrows above and below it.
        graphics.setClip(9, 128 - (getFrameHeight(arrowSprite, 5) + 3), 118,
                2 * (getFrameHeight(arrowSprite, 5) + 3) + getFrameHeight(tileSprite, 6));
        drawUnlessHidden(false, 0, 64, 106, 0, 0, 0);
        graphics.setClip(0, 0, 128, 160);
        // equation slots: operand, operator, operand
        tileSprite.drawSprite(graphics, 6, 10, 128, 0);
        // The operator slot follows the first operand with a two-pixel gap; the second operand
        // follows it with the same gap.
        tileSprite.drawSprite(graphics, 50, 10 + (getFrameWidth(tileSprite, 6) - 1) + 2, 128, 0);
        tileSprite.drawSprite(graphics, 6, 10 + (getFrameWidth(tileSprite, 6) - 1) + (getFrameWidth(tileSprite, 50) - 1) + 4, 128, 0);
        SpriteAnimation firstFont;
        String firstText;
        if (slotFilled[0])
        {
            firstFont = tileFont;
            firstText = new StringBuffer().append("").append(tileValues[selectedSlots[0]]).toString();
        }
        else
        {
            firstFont = tileFont;
            // The ++ runs only when this is the active slot, so idle empty slots show "?" without
            // advancing the counter, while the active one shows "_" on two of every four frames.
            firstText = slotCursor == 0 ? ++frameCounter % 4 > 1 ? "_" : " " : "?";
        }
        firstFont.drawString(firstText, 10 + (getFrameWidth(tileSprite, 6) >> 1), 128 + (getFrameHeight(tileSprite, 6) >> 1), Graphics.HCENTER | Graphics.VCENTER);
        SpriteAnimation operatorFont;
        String operatorText;
        if (slotFilled[1])
        {
            operatorFont = tileFont;
            operatorText = new StringBuffer().append("").append(operators[selectedSlots[1]]).toString();
        }
        else
        {
            operatorFont = tileFont;
            operatorText = slotCursor == 1 ? ++frameCounter % 4 > 1 ? "_" : " " : "?";
        }
        operatorFont.drawString(operatorText, 10 + (getFrameWidth(tileSprite, 6) - 1) + 2 + (getFrameWidth(tileSprite, 50) >> 1),
                128 + (getFrameHeight(tileSprite, 50) >> 1), Graphics.HCENTER | Graphics.VCENTER);
        SpriteAnimation secondFont;
        String secondText;
        if (slotFilled[2])
        {
            secondFont = tileFont;
            secondText = new StringBuffer().append("").append(tileValues[selectedSlots[2]]).toString();
        }
        else
        {
            secondFont = tileFont;
            secondText = slotCursor == 2 ? ++frameCounter % 4 > 1 ? "_" : " " : "?";
        }
        secondFont.drawString(secondText,
                10 + (getFrameWidth(tileSprite, 6) - 1) + (getFrameWidth(tileSprite, 50) - 1) + 4 + (getFrameWidth(tileSprite, 6) >> 1),
                128 + (getFrameHeight(tileSprite, 6) >> 1), Graphics.HCENTER | Graphics.VCENTER);
        // The shift binds looser than the addition, so this is (w6 - 1 + 2) * 2, the span of both
        // operand slots.
        tileFont.drawString("=", 10 + (getFrameWidth(tileSprite, 50) - 1) + (getFrameWidth(tileSprite, 6) - 1 + 2 << 1) + 3,
                128 + (getFrameHeight(tileSprite, 6) >> 1), Graphics.HCENTER | Graphics.VCENTER);
        if (slotFilled[0] && slotFilled[1] && slotFilled[2])
        {
            // the result goes to index 11; subtraction and division never give a negative or fractional result
            switch (operators[selectedSlots[1]])
            {
                case '*':
                    // The result is kept at index 11, outside the range the new-round loop resets.
                    tileValues[11] = tileValues[selectedSlots[0]] * tileValues[selectedSlots[2]];
                    break;
                case '+':
                    tileValues[11] = tileValues[selectedSlots[0]] + tileValues[selectedSlots[2]];
                    break;
                case '-':
                    // Example: 3 - 8 gives -5, which becomes 5.
                    tileValues[11] = tileValues[selectedSlots[0]] - tileValues[selectedSlots[2]];
                    if (tileValues[11] < 0)
                    {
                        tileValues[11] = -1 * tileValues[11];
                    }
                    break;
                case '/':
                    // Integer division truncates: 7 / 2 gives 3. A zero divisor gives 0.
                    if (tileValues[selectedSlots[2]] > 0)
                    {
                        tileValues[11] = tileValues[selectedSlots[0]] / tileValues[selectedSlots[2]];
                    }
                    else
                    {
                        tileValues[11] = 0;
                    }
                    // A quotient of 0 from a smaller first operand swaps the operands: 3 / 8 gives
                    // 0, so 8 / 3 gives 2. A zero first operand leaves 0.
                    if (tileValues[11] < 1)
                    {
                        if (tileValues[selectedSlots[0]] > 0)
                        {
                            tileValues[11] = tileValues[selectedSlots[2]] / tileValues[selectedSlots[0]];
                            break;
                        }
                        tileValues[11] = 0;
                    }
                    break;
                default:
                    break;
            }
            // On every frame the equation matches, startTime is reset, so elapsed time stays near
            // zero and the time-out check cannot fire during the success animation.
            if (tileValues[11] == targetNumber)
            {
                roundOver = true;
                startTime = System.currentTimeMillis();
                // The layer follows frameCounter parity, so the result flickers between layers 2
                // and 0.
                if (frameCounter % 2 == 0)
                {
                    tileFont.setLayer(2);
                }
                else
                {
                    tileFont.setLayer(0);
                }
                // Plays sequence 5 on the result tile; the end-of-round block waits for this
                // sequence to reach its last frame.
                tileSprite.drawAnimation(5, graphics,
                        10 + (getFrameWidth(tileSprite, 50) - 1) + 2 * (getFrameWidth(tileSprite, 6) - 1 + 2) + 6, 128, false);
            }
            else
            {
                tileSprite.drawSprite(graphics, 6,
                        10 + (getFrameWidth(tileSprite, 50) - 1) + 2 * (getFrameWidth(tileSprite, 6) - 1 + 2) + 6, 128, 0);
            }
        }
        else
        {
            tileSprite.drawSprite(graphics, 6,
                    10 + (getFrameWidth(tileSprite, 50) - 1) + 2 * (getFrameWidth(tileSprite, 6) - 1 + 2) + 6, 128, 0);
        }
        // The result is shown whenever all three slots are filled, whether or not it matches the
        // target.
        if (slotFilled[0] && slotFilled[1] && slotFilled[2])
        {
            tileFont.drawString(new StringBuffer().append("").append(tileValues[11]).toString(),
                    10 + (getFrameWidth(tileSprite, 50) - 1) + 2 * (getFrameWidth(tileSprite, 6) - 1 + 2) + 6
                            + (getFrameWidth(tileSprite, 6) >> 1),
                    128 + (getFrameHeight(tileSprite, 6) >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        tileFont.setLayer(0);
        // arrows above and below the active slot
        switch (slotCursor)
        {
            case 0:
                // The up and down arrows bob by frameCounter % 3 pixels, moving apart from the
                // slot.
                arrowSprite.drawSprite(graphics, 5, 10 + (getFrameWidth(tileSprite, 6) >> 1), 128 - frameCounter % 3, 0);
                arrowSprite.drawSprite(graphics, 6, 10 + (getFrameWidth(tileSprite, 6) >> 1),
                        128 + getFrameHeight(tileSprite, 6) + frameCounter % 3, 0);
                break;
            case 1:
                arrowSprite.drawSprite(graphics, 5, 10 + (getFrameWidth(tileSprite, 6) - 1) + 2 + (getFrameWidth(tileSprite, 50) >> 1),
                        128 - frameCounter % 3, 0);
                arrowSprite.drawSprite(graphics, 6, 10 + (getFrameWidth(tileSprite, 6) - 1) + 2 + (getFrameWidth(tileSprite, 50) >> 1),
                        128 + getFrameHeight(tileSprite, 6) + frameCounter % 3, 0);
                break;
            case 2:
                arrowSprite.drawSprite(graphics, 5,
                        10 + (getFrameWidth(tileSprite, 6) - 1) + (getFrameWidth(tileSprite, 50) - 1) + 4 + (getFrameWidth(tileSprite, 6) >> 1),
                        128 - frameCounter % 3, 0);
                arrowSprite.drawSprite(graphics, 6,
                        10 + (getFrameWidth(tileSprite, 6) - 1) + (getFrameWidth(tileSprite, 50) - 1) + 4 + (getFrameWidth(tileSprite, 6) >> 1),
                        128 + getFrameHeight(tileSprite, 6) + frameCounter % 3, 0);
                break;
            default:
                break;
        }
        // Header frame 21 is redrawn, clipped to the strip of the six number tiles.
        graphics.setClip(1, 6, 6 * (getFrameWidth(tileSprite, 1) - 1) + 1 + 1, getFrameHeight(tileSprite, 1) + 3);
        bannerSprite.drawSprite(graphics, 21, 64, 26, 0);
        graphics.setClip(0, 0, 128, 160);
        if (quitDialogOpen)
        {
            graphics.setClip(0, 0, 128, 30);
            // narrationText must be non-null whenever quitDialogOpen is true.
            charIndex = narrationText.length();
            graphics.setClip(0, 0, 128, 160);
            drawChoiceLabels(183, 187);
            graphics.setClip(0, 0, 128, 160);
            drawQuitDialog();
        }
        else
        {
            // A request from elsewhere to refresh only the top 31 pixels.
            if (headerDirty)
            {
                graphics.setClip(0, 0, 128, 31);
                fillScreen(0);
                tileImageInRect(whiteOverlay, 0, 0, 128, 31);
                bannerSprite.drawSprite(graphics, 21, 64, 26, 0);
                headerDirty = false;
            }
            // the six starting numbers; used or selected ones are dimmed, the selected ones lowered
            for (int tile = 0; tile < 6; tile++)
            {
                if (!tileAvailable[tile])
                {
                    tileSprite.setLayer(1);
                    tileFont.setLayer(1);
                }
                // Both chosen operands use layer 1 even while still available.
                if (selectedSlots[0] == tile || selectedSlots[2] == tile)
                {
                    tileSprite.setLayer(1);
                    tileFont.setLayer(1);
                }
                // With the cursor on the operator slot, both chosen operands are lowered from y 4
                // to y 7; with it on an operand slot, only the number that slot holds is lowered.
                if (slotCursor != 0 && slotCursor != 2)
                {
                    if (selectedSlots[0] != tile && selectedSlots[2] != tile)
                    {
                        tileSprite.drawSprite(graphics, 1, 1 + tile * (getFrameWidth(tileSprite, 1) - 1), 4, 0);
                    }
                    else
                    {
                        tileSprite.drawSprite(graphics, 1, 1 + tile * (getFrameWidth(tileSprite, 1) - 1), 7, 0);
                    }
                }
                else if (selectedSlots[slotCursor] == tile)
                {
                    tileSprite.drawSprite(graphics, 1, 1 + tile * (getFrameWidth(tileSprite, 1) - 1), 7, 0);
                }
                else
                {
                    tileSprite.drawSprite(graphics, 1, 1 + tile * (getFrameWidth(tileSprite, 1) - 1), 4, 0);
                }
                // Values of 0 or less leave the tile without digits.
                if (tileValues[tile] > 0)
                {
                    if (slotCursor != 0 && slotCursor != 2)
                    {
                        if (selectedSlots[0] != tile && selectedSlots[2] != tile)
                        {
                            tileFont.drawString(new StringBuffer().append("").append(tileValues[tile]).toString(),
                                    1 + tile * (getFrameWidth(tileSprite, 1) - 1) + (getFrameWidth(tileSprite, 1) - 1 >> 1) + 1,
                                    4 + (getFrameHeight(tileSprite, 1) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else
                        {
                            tileFont.drawString(new StringBuffer().append("").append(tileValues[tile]).toString(),
                                    1 + tile * (getFrameWidth(tileSprite, 1) - 1) + (getFrameWidth(tileSprite, 1) - 1 >> 1) + 1,
                                    4 + (getFrameHeight(tileSprite, 1) >> 1) + 3, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    else if (selectedSlots[slotCursor] == tile)
                    {
                        tileFont.drawString(new StringBuffer().append("").append(tileValues[tile]).toString(),
                                1 + tile * (getFrameWidth(tileSprite, 1) - 1) + (getFrameWidth(tileSprite, 1) - 1 >> 1) + 1,
                                4 + (getFrameHeight(tileSprite, 1) >> 1) + 3, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    else
                    {
                        tileFont.drawString(new StringBuffer().append("").append(tileValues[tile]).toString(),
                                1 + tile * (getFrameWidth(tileSprite, 1) - 1) + (getFrameWidth(tileSprite, 1) - 1 >> 1) + 1,
                                4 + (getFrameHeight(tileSprite, 1) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                // Layers return to 0 on each pass, so dimming applies only to the current number;
                // the target tile is repainted on each pass with its own layer.
                tileSprite.setLayer(0);
                tileSprite.drawSprite(graphics, 6, 1 + 6 * (getFrameWidth(tileSprite, 1) - 1 + 0) + 2, 4, 0);
                tileFont.setLayer(2);
                tileFont.drawString(new StringBuffer().append("").append(targetNumber).toString(),
                        1 + 6 * (getFrameWidth(tileSprite, 1) - 1 + 0) + 2 + (getFrameWidth(tileSprite, 6) >> 1),
                        4 + (getFrameHeight(tileSprite, 6) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                tileFont.setLayer(0);
            }
            drawChoiceLabels(183, 187);
        }
        // intermediate results from solved equations
        for (int row = 0; row < 4; row++)
        {
            // -1 marks an empty slot; a stored result that is no longer available was consumed by
            // a later equation and uses layer 1.
            if (!tileAvailable[6 + row] && tileValues[6 + row] >= 0)
            {
                tileSprite.setLayer(1);
                tileFont.setLayer(1);
            }
            if (tileValues[6 + row] >= 0)
            {
                // The background is repainted behind the tile first, so a shift between x 97 and
                // 100 leaves no trace.
                graphics.setClip(94, getFrameHeight(bannerSprite, 0) + row * (getFrameHeight(tileSprite, 0) + 0),
                        getFrameWidth(tileSprite, 0) + 3 + 2, getFrameHeight(tileSprite, 0) + 1);
                fillScreen(0);
                tileImageInRect(whiteOverlay, 94, getFrameHeight(bannerSprite, 0) + row * (getFrameHeight(tileSprite, 0) + 0),
                        getFrameWidth(tileSprite, 0) + 3 + 2, getFrameHeight(tileSprite, 0) + 1);
                graphics.setClip(0, 0, 128, 160);
                if (selectedSlots[0] == 6 + row || selectedSlots[2] == 6 + row)
                {
                    tileSprite.setLayer(1);
                    tileFont.setLayer(1);
                }
                // The result held by the active slot is drawn 3 pixels further left, at x 97
                // instead of 100.
                if (selectedSlots[slotCursor] == 6 + row)
                {
                    tileSprite.drawSprite(graphics, 0, 97, getFrameHeight(bannerSprite, 0) + row * (getFrameHeight(tileSprite, 0) + 0), 0);
                    tileFont.drawString(new StringBuffer().append("").append(tileValues[6 + row]).toString(),
                            97 + (getFrameWidth(tileSprite, 6) >> 1),
                            getFrameHeight(bannerSprite, 0) - 1 + row * (getFrameHeight(tileSprite, 0) + 0) + (getFrameHeight(tileSprite, 0) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                }
                else
                {
                    tileSprite.drawSprite(graphics, 0, 100, getFrameHeight(bannerSprite, 0) + row * (getFrameHeight(tileSprite, 0) + 0), 0);
                    tileFont.drawString(new StringBuffer().append("").append(tileValues[6 + row]).toString(),
                            100 + (getFrameWidth(tileSprite, 6) >> 1),
                            getFrameHeight(bannerSprite, 0) - 1 + row * (getFrameHeight(tileSprite, 0) + 0) + (getFrameHeight(tileSprite, 0) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            tileSprite.setLayer(0);
            tileFont.setLayer(0);
        }
        // Bounded by both the array length and the four visible rows.
        for (int row = 0; row < equations.length && row < 4; row++)
        {
            listFont.drawString(equations[row], 2, getFrameHeight(bannerSprite, 0) + 4 + row * 14, Graphics.TOP | Graphics.LEFT);
        }
        elapsedTime = System.currentTimeMillis() - startTime;
        if (!roundOver)
        {
            graphics.setClip(8, 100, 112, 5);
            // Passes whole elapsed seconds against the limit: with timeSetting 3 and 30000 ms
            // elapsed, that is 30 of 75.
            drawFillBar(8, 100, 112, 5, (int) (elapsedTime / 1000L), 75 - 15 * (timeSetting - 3), false);
            graphics.setClip(0, 0, 128, 160);
        }
        // warning sound five seconds before the time runs out
        if (elapsedTime >= (75 - 15 * (timeSetting - 3) - 5) * 1000 && timeWarningPending)
        {
            playSound(17);
            timeWarningPending = false;
        }
        // The comparison is strict, so at exactly the limit the round continues for one more
        // frame.
        if (elapsedTime > (75 - 15 * (timeSetting - 3)) * 1000)
        {
            roundOver = true;
            // Plays the time-up sequence until its frame index passes the last frame, then the
            // else branch ends the round.
            if (effectSprite.getFrameIndex(0) < effectSprite.getLastFrameIndex(0) + 1)
            {
                drawUnlessHidden(false, 0, 64, 106, 0, 0, 0);
                effectSprite.drawAnimation(0, graphics, 64, 80, false);
                headerFont.drawString(messages[243], 64, 110, Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(0, 0, 128, 160);
            }
            else
            {
                // Ends the round the same way a solved equation does: input reset, timer
                // restarted, state 56, full redraw with refreshPending, and sound 6.
                effectSprite.resetSequence(0);
                drawUnlessHidden(false, 0, 64, 106, 0, 0, 0);
                pickClosestValue();
                startTime = System.currentTimeMillis();
                changeScene(56);
                phase = 0;
                phaseDuration = 0L;
                stepPending = true;
                quitDialogOpen = false;
                refreshPending = true;
                playSound(6);
            }
            drawChoiceLabels(189, 187);
        }
        else if (tileAvailable[10])
        {
            pickClosestValue();
            quitDialogOpen = true;
            refreshPending = true;
        }
        else if (roundOver && tileSprite.getFrameIndex(5) > tileSprite.getLastFrameIndex(5) - 1)
        {
            // store the solved equation and its result as a new number
            tileValues[6 + equationCount] = tileValues[11];
            // The new result becomes selectable, while both numbers it came from are retired.
            tileAvailable[6 + equationCount] = true;
            tileAvailable[selectedSlots[0]] = false;
            tileAvailable[selectedSlots[2]] = false;
            // Records which indices were consumed, so the equation can be traced back to its
            // operands.
            equationOperands[equationCount][0] = selectedSlots[0];
            equationOperands[equationCount][1] = selectedSlots[2];
            // Example: operands 4 and 6 with '*' give the text "4*6=24".
            equations[equationCount] = new StringBuffer().append("").append(tileValues[selectedSlots[0]])
                    .append(operators[selectedSlots[1]]).append(tileValues[selectedSlots[2]])
                    .append("=").append(tileValues[11]).toString();
            // Advanced only after every write at the old index.
            equationCount++;
            pickClosestValue();
            startTime = System.currentTimeMillis();
            changeScene(56);
            phase = 0;
            phaseDuration = 0L;
            stepPending = true;
            quitDialogOpen = false;
            refreshPending = true;
            // Rewinds sequence 5 so the next success animation starts from its first frame.
            tileSprite.resetSequence(5);
            playSound(6);
        }
        // Cleared on every call, so a resume applies only to the stepPending that follows the flag
        // being set.
        needsRedraw = false;
    }

    // selects the first two available numbers as operands
    private static void selectInitialOperands()
    {
        // Scanning wraps modulo 11 over indices 0 to 10, the range tileAvailable covers.
        tileCursor = 0;
        while (!tileAvailable[tileCursor])
        {
            tileCursor = (tileCursor + 1) % 11;
        }
        selectedSlots[0] = tileCursor;
        // Steps past the first pick, so the second operand is a different index whenever another
        // one is available.
        tileCursor = (tileCursor + 1) % 11;
        while (!tileAvailable[tileCursor])
        {
            tileCursor = (tileCursor + 1) % 11;
        }
        selectedSlots[2] = tileCursor;
        // The operator slot starts at operators[0].
        selectedSlots[1] = 0;
    }

    /*
     * Runs the screens of a number game on a 128x160 MIDP Canvas, in which the player combines
     * numbered cards with arithmetic operators to get as close as possible to a target number.
     * handleEquationKey edits a three-slot equation (card, operator, card) held in static arrays, turns each
     * finished equation into a new result card, and can undo it. The four update methods are per-frame
     * phase drivers that share phase, stepPending, phaseDuration and startTime: a step runs when
     * stepPending is set, and stepPending is set again once the time since startTime passes phaseDuration.
     * All state is static, so any method can read or change it between frames.
     */

    /**
     * Turns a key code into an edit of the equation slots, an undo, or a confirm-dialog action.
     * When the dialog is open, only its keys are handled. While a card animation runs, only the
     * skip key is handled.
     */
    private void handleEquationKey(int action) {
        if (!quitDialogOpen) {
            if (!roundOver) {
                switch (action) {
                    case 3:
                    case 13:
                        try {
                            playSound(19);
                            // Marks the slot as filled before the checks below run. Those checks
                            // can clear slot 1 again, and that blocks entry, because entry needs
                            // all three slots filled.
                            slotFilled[slotCursor] = true;
                            switch (slotCursor) {
                                case 0:
                                    // When tileAvailable[9] is set and no operator has been chosen
                                    // yet, picking a first operand discards the second operand.
                                    if (tileAvailable[9] && !slotFilled[1] && selectedSlots[2] != -1) {
                                        selectedSlots[2] = -1;
                                        slotFilled[2] = false;
                                    }
                                    // Steps back through the 11 card indices, wrapping around. An
                                    // empty slot (-1) gives (−1+10)%11 = 9, and index 0 gives 10.
                                    // The loop then skips cards that are not available.
                                    tileCursor = (selectedSlots[slotCursor] + 10) % 11;
                                    while (!tileAvailable[tileCursor]) {
                                        tileCursor = (tileCursor + 10) % 11;
                                    }
                                    // Skips once past the card already placed in slot 2, so the
                                    // same card cannot fill both operand slots.
                                    if (selectedSlots[2] == tileCursor) {
                                        tileCursor = (tileCursor + 10) % 11;
                                        while (!tileAvailable[tileCursor]) {
                                            tileCursor = (tileCursor + 10) % 11;
                                        }
                                    }
                                    selectedSlots[0] = tileCursor;
                                    break;
                                case 1:
                                    // Cycles the operator backward through 0-3. From empty (-1)
                                    // this gives (−2+4)%4 = 2, and from 0 it gives 3.
                                    selectedSlots[slotCursor] = (--selectedSlots[slotCursor] + 4) % 4;
                                    break;
                                case 2:
                                    if (tileAvailable[9] && !slotFilled[1] && selectedSlots[0] != -1) {
                                        selectedSlots[0] = -1;
                                        slotFilled[0] = false;
                                    }
                                    tileCursor = (selectedSlots[slotCursor] + 10) % 11;
                                    while (!tileAvailable[tileCursor]) {
                                        tileCursor = (tileCursor + 10) % 11;
                                    }
                                    if (tileCursor == selectedSlots[0]) {
                                        tileCursor = (tileCursor + 10) % 11;
                                        while (!tileAvailable[tileCursor]) {
                                            tileCursor = (tileCursor + 10) % 11;
                                        }
                                    }
                                    selectedSlots[2] = tileCursor;
                                    break;
                                default:
                                    break;
                            }
                            // handles multiplied answer value > 9999
                            if (selectedSlots[1] > -1 && operators[selectedSlots[1]] == '*' && selectedSlots[0] > -1 && selectedSlots[2] > -1
                                    && tileValues[selectedSlots[0]] * tileValues[selectedSlots[2]] > 9999) {
                                // A product over 9999 cannot be accepted, so the operator slot is
                                // emptied again. For example, 120*90 = 10800 clears slot 1.
                                slotFilled[1] = false;
                            }
                            // division must be exact and non-zero
                            if (selectedSlots[1] > -1 && operators[selectedSlots[1]] == '/' && selectedSlots[0] > -1 && selectedSlots[2] > -1 && (tileValues[selectedSlots[2]] == 0
                                    || tileValues[selectedSlots[0]] < tileValues[selectedSlots[2]]
                                    || tileValues[selectedSlots[0]] / tileValues[selectedSlots[2]] * tileValues[selectedSlots[2]] != tileValues[selectedSlots[0]])) {
                                // Both branches clear the operator slot. The break leaves the key
                                // switch and reaches the final return. For example, 7/2 fails the
                                // exact-division test because 7/2*2 = 6, which is not 7.
                                if (tileAvailable[9] && tileValues[selectedSlots[0]] < tileValues[selectedSlots[2]]) {
                                    slotFilled[1] = false;
                                    break;
                                }
                                slotFilled[1] = false;
                            }
                            return;
                        } catch (Exception e) {
                            // Any exception raised while editing is only printed, and the key
                            // press then ends.
                            e.printStackTrace();
                            return;
                        }
                    case 5:
                    case 15:
                        playSound(20);
                        // Moves the cursor one slot left and never goes past slot 0.
                        slotCursor--;
                        if (slotCursor < 0) {
                            slotCursor = 0;
                            return;
                        }
                        break;
                    case 6:
                    case 17:
                        // The confirm key first walks the cursor right. It only tries to enter the
                        // equation once the cursor is on slot 2.
                        if (slotCursor < 2) {
                            slotCursor++;
                            return;
                        }
                        if (slotCursor == 2) {
                            if (slotFilled[0] && slotFilled[1] && slotFilled[2]) {
                                // enter answer
                                tileValues[6 + equationCount] = tileValues[11];
                                tileAvailable[6 + equationCount] = true;
                                // Only when tileAvailable[10] is clear is the equation committed:
                                // its operands are used up and recorded for undo, and the slots
                                // are reset to empty.
                                if (!tileAvailable[10]) {
                                    tileAvailable[selectedSlots[0]] = false;
                                    tileAvailable[selectedSlots[2]] = false;
                                    equationOperands[equationCount][0] = selectedSlots[0];
                                    equationOperands[equationCount][1] = selectedSlots[2];
                                    // Produces text such as "8*3=24", taking the operands from the
                                    // slot cards and the result from tileValues[11].
                                    equations[equationCount] = new StringBuffer().append("").append(tileValues[selectedSlots[0]]).append(operators[selectedSlots[1]])
                                            .append(tileValues[selectedSlots[2]]).append("=").append(tileValues[11]).toString();
                                    equationCount++;
                                    slotCursor = 0;
                                    selectInitialOperands();
                                    slotFilled[0] = false;
                                    slotFilled[1] = false;
                                    slotFilled[2] = false;
                                    selectedSlots[0] = -1;
                                    selectedSlots[1] = -1;
                                    selectedSlots[2] = -1;
                                    return;
                                }
                                break;
                            }
                            // With both operands chosen but no valid operator, the cursor jumps to
                            // the operator slot.
                            if (slotFilled[0] && slotFilled[2]) {
                                slotCursor = 1;
                                return;
                            }
                        }
                        break;
                    case 7:
                    case 16:
                        playSound(20);
                        // Moves the cursor one slot right and never goes past slot 2.
                        slotCursor++;
                        if (slotCursor > 2) {
                            slotCursor = 2;
                            return;
                        }
                        break;
                    case 9:
                    case 14:
                        try {
                            playSound(19);
                            slotFilled[slotCursor] = true;
                            switch (slotCursor) {
                                case 0:
                                    if (tileAvailable[9] && !slotFilled[1] && selectedSlots[2] != -1) {
                                        selectedSlots[2] = -1;
                                        slotFilled[2] = false;
                                    }
                                    // Forward version of the card cycle. An empty slot gives
                                    // (−1+1)%11 = 0, and index 10 wraps to 0.
                                    tileCursor = (selectedSlots[slotCursor] + 1) % 11;
                                    while (!tileAvailable[tileCursor]) {
                                        tileCursor = (tileCursor + 1) % 11;
                                    }
                                    if (selectedSlots[2] == tileCursor) {
                                        tileCursor = (tileCursor + 1) % 11;
                                        while (!tileAvailable[tileCursor]) {
                                            tileCursor = (tileCursor + 1) % 11;
                                        }
                                    }
                                    selectedSlots[0] = tileCursor;
                                    break;
                                case 1:
                                    // Cycles the operator forward. From empty this gives 0, and 3
                                    // wraps to 0.
                                    selectedSlots[slotCursor] = ++selectedSlots[slotCursor] % 4;
                                    break;
                                case 2:
                                    if (tileAvailable[9] && !slotFilled[1] && selectedSlots[0] != -1) {
                                        selectedSlots[0] = -1;
                                        slotFilled[0] = false;
                                    }
                                    tileCursor = (selectedSlots[slotCursor] + 1) % 11;
                                    while (!tileAvailable[tileCursor]) {
                                        tileCursor = (tileCursor + 1) % 11;
                                    }
                                    if (tileCursor == selectedSlots[0]) {
                                        tileCursor = (tileCursor + 1) % 11;
                                        while (!tileAvailable[tileCursor]) {
                                            tileCursor = (tileCursor + 1) % 11;
                                        }
                                    }
                                    selectedSlots[2] = tileCursor;
                                    break;
                                default:
                                    break;
                            }
                            // handles multiplied answer value > 9999
                            if (selectedSlots[1] > -1 && operators[selectedSlots[1]] == '*' && selectedSlots[0] > -1 && selectedSlots[2] > -1
                                    && tileValues[selectedSlots[0]] * tileValues[selectedSlots[2]] > 9999) {
                                // Same overflow rule as on the backward path.
                                slotFilled[1] = false;
                            }
                            // division must be exact and non-zero
                            if (selectedSlots[1] > -1 && operators[selectedSlots[1]] == '/' && selectedSlots[0] > -1 && selectedSlots[2] > -1 && (tileValues[selectedSlots[2]] == 0
                                    || tileValues[selectedSlots[0]] < tileValues[selectedSlots[2]]
                                    || tileValues[selectedSlots[0]] / tileValues[selectedSlots[2]] * tileValues[selectedSlots[2]] != tileValues[selectedSlots[0]])) {
                                if (tileAvailable[9] && tileValues[selectedSlots[0]] < tileValues[selectedSlots[2]]) {
                                    slotFilled[1] = false;
                                    break;
                                }
                                // Same exact-division rule as on the backward path.
                                slotFilled[1] = false;
                            }
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    case 12:
                        // undo the last equation
                        if (equationCount > 0) {
                            equationCount--;
                            equations[equationCount] = "";
                            // Reverses the last entry: its two operand cards become available
                            // again and its result card is withdrawn and set to -1.
                            tileAvailable[equationOperands[equationCount][0]] = true;
                            tileAvailable[equationOperands[equationCount][1]] = true;
                            equationOperands[equationCount][0] = 0;
                            equationOperands[equationCount][1] = 0;
                            tileAvailable[6 + equationCount] = false;
                            tileValues[6 + equationCount] = -1;
                            // After undo, the slots are emptied and undoPending is set so that
                            // other code can react to the undo.
                            selectInitialOperands();
                            slotFilled[0] = false;
                            slotFilled[1] = false;
                            slotFilled[2] = false;
                            selectedSlots[0] = -1;
                            selectedSlots[1] = -1;
                            selectedSlots[2] = -1;
                            undoPending = true;
                            slotCursor = 0;
                            return;
                        }
                        break;
                    case 18:
                        // Opens the confirm dialog. From now on handleEquationKey routes keys to the
                        // dialog branch.
                        quitDialogOpen = true;
                        refreshPending = true;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (action == 6 || action == 17) {
                // Jumps sequence 5 of the card sprites to its last frame, which ends the animation
                // early.
                tileSprite.setFrameIndex(5, tileSprite.getLastFrameIndex(5));
                return;
            }
        } else {
            switch (action) {
                case 3:
                case 9:
                case 13:
                case 14:
                    // Any left, right, up or down key flips the highlighted choice.
                    confirmChoice = !confirmChoice;
                    break;
                case 6:
                case 17:
                case 18:
                    if (confirmChoice) {
                        playSound(6);
                        // On confirmation, the closest value is chosen and the timer restarts in
                        // scene 56. stepPending is set so that step 0 of that scene runs on the next
                        // frame without waiting.
                        pickClosestValue();
                        startTime = System.currentTimeMillis();
                        changeScene(56);
                        phase = 0;
                        phaseDuration = 0L;
                        stepPending = true;
                    } else {
                        headerDirty = true;
                    }
                    // The tileAvailable[10] flag is cleared whichever choice is made.
                    if (tileAvailable[10]) {
                        tileAvailable[10] = false;
                    }
                    quitDialogOpen = false;
                    refreshPending = true;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Reveals both answers in three timed steps, scores the round, adds the points to the totals,
     * and moves to the next scene.
     */
    private void updateRevealPhase() {
        if (needsRedraw) {
            showPage(0);
            drawTitleFrame(3);
            // Moves the start time forward by the saved elapsed time, so a redraw does not restart
            // or shorten the current step.
            startTime = System.currentTimeMillis() - elapsedTime;
        }
        if (stepPending) {
            switch (phase) {
                case 0:
                    showPage(0);
                    drawTitleFrame(3);
                    portraitFrame = 2;
                    closestValues[1] = opponentAnswer;
                    // An exact opponent answer gets 9 points. When neither side is exact, the
                    // closer answer gets 6, and a tie goes to the opponent. For example, with
                    // target 500, answers 497 and 503 are both 3 away, so roundScores[1] = 6.
                    if (closestValues[1] == targetNumber) {
                        roundScores[1] = 9;
                    } else if (closestValues[0] != targetNumber) {
                        // the closer answer scores
                        if (Math.abs(closestValues[0] - targetNumber) < Math.abs(closestValues[1] - targetNumber)) {
                            roundScores[0] = 6;
                        } else {
                            roundScores[1] = 6;
                        }
                    }
                    if (closestValues[0] == targetNumber) {
                        playSound(7);
                        followUpSoundPending = true;
                        // The streak goes 0→1→2→3 on three exact answers. The fourth finds it
                        // above 2, resets it to 0 and raises numbersHarderNext.
                        if (exactStreak <= 2) {
                            exactStreak++;
                        } else {
                            exactStreak = 0;
                            numbersHarderNext = true;
                        }
                        showText(new StringBuffer().append(playerName.toUpperCase()).append(messages[53]).toString(), 24);
                    } else {
                        playSound(8);
                        followUpSoundPending = true;
                        if (missStreak <= 2) {
                            missStreak++;
                        } else {
                            missStreak = 0;
                            numbersEasierNext = true;
                        }
                        showText(new StringBuffer().append(playerName.toUpperCase()).append(messages[54]).append("[").append(closestValues[0])
                                .append("]").append(messages[39]).toString(), 24);
                    }
                    // The start time is set only here, so the deadlines count from this moment:
                    // step 1 fires after 3200 ms, step 2 after 5500 ms, and the totals after 9000
                    // ms.
                    startTime = System.currentTimeMillis();
                    phaseDuration = 3200L;
                    break;
                case 1:
                    counters[2] = 1;
                    drawTitleFrame(3);
                    portraitFrame = 2;
                    showText(new StringBuffer().append("\u00bf").append(playerNames[opponentIndex].toUpperCase()).append(messages[40]).toString(), 24);
                    phaseDuration = 5500L;
                    break;
                case 2:
                    drawTitleFrame(3);
                    // Shows the opponent's own portrait (frame opponentIndex + 5) while its answer
                    // is announced.
                    portraitSprite.drawSprite(graphics, opponentIndex + 5, 2, 4, 0);
                    portraitFrame = opponentIndex + 5;
                    if (closestValues[1] == targetNumber) {
                        showText(messages[55], 24);
                    } else {
                        showText(new StringBuffer().append(messages[56]).append(" ").append("[").append(closestValues[1]).append("]")
                                .append(messages[39]).toString(), 24);
                    }
                    phaseDuration = 9000L;
                    break;
                default:
                    // The round's points are added to the totals only once, when all three steps
                    // are done.
                    totalScores[0] += roundScores[0];
                    totalScores[1] += roundScores[1];
                    changeScene(screenId + 1);
                    // The -1 becomes 0 after the increment below. The stepPending set here is cleared
                    // again a few lines later.
                    phase = -1;
                    stepPending = true;
                    counters[2] = 0;
                    break;
            }
            phase++;
            stepPending = false;
        }
        // Elapsed time is recorded every frame, so a later redraw can resume from it.
        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime > phaseDuration) {
            stepPending = true;
        }
        // After the last step, keeps advancing the opponent animation until its frame passes the
        // end of sequence 0.
        if (phase == 3 && characterSprites[opponentIndex].getFrameIndex(0) < characterSprites[opponentIndex].getLastFrameIndex(0) + 1) {
            showPage(1);
        }
        updateNarration();
        drawChoiceLabels(189, 187);
        needsRedraw = false;
    }

    /**
     * Announces who reached the target and what the opponent did, in timed steps, then moves on to
     * the next scene.
     */
    private void updateResultPhase() {
        if (stepPending) {
            // The redraw here only happens when a step is also due. Between steps, only the table
            // is redrawn below.
            if (needsRedraw) {
                drawPairChoice(false, 0, 0, false, false);
                drawTitleFrame(3);
                startTime = System.currentTimeMillis() - elapsedTime;
            }
            switch (phase) {
                case 0:
                    drawPairChoice(false, 0, 0, false, false);
                    drawTitleFrame(3);
                    // Step 0 falls through into step 1, and phase ends at 2 after both
                    // increments.
                    phase++;
                case 1:
                    portraitFrame = 3;
                    drawPairChoice(true, 3, 7, false, true);
                    // Picks one of four messages from which answers hit the target. In two-player
                    // mode, the winner's name comes from playerCharacter.
                    if (closestValues[0] == targetNumber && closestValues[1] == targetNumber) {
                        showText(messages[93], 24);
                    } else if (closestValues[0] != targetNumber && closestValues[1] == targetNumber) {
                        showText(new StringBuffer().append(messages[94]).append(playerNames[opponentIndex].toUpperCase()).append(messages[95]).toString(),
                                24);
                    } else if (closestValues[0] == targetNumber && closestValues[1] != targetNumber) {
                        if (versusMode) {
                            showText(new StringBuffer().append(messages[94]).append(playerNames[playerCharacter].toUpperCase()).append(messages[95]).toString(),
                                    24);
                        } else {
                            showText(new StringBuffer().append(messages[94]).append(playerName.toUpperCase()).append(messages[95]).toString(),
                                    24);
                        }
                    } else if (closestValues[0] != targetNumber && closestValues[1] != targetNumber) {
                        showText(messages[96], 24);
                    }
                    // Step 1 resets the clock, so step 2 fires 5000 ms later and the scene change
                    // fires 8000 ms after step 1.
                    startTime = System.currentTimeMillis();
                    phaseDuration = 5000L;
                    break;
                case 2:
                    drawTitleFrame(3);
                    portraitFrame = 3;
                    // Restarts sequence 3 of the shared sprite at characterSprites[8] before the
                    // table is drawn again.
                    characterSprites[8].resetSequence(3);
                    drawPairChoice(true, 3, 7, false, true);
                    if (closestValues[1] == targetNumber) {
                        showText(new StringBuffer().append(messages[97]).append(messages[98]).append(playerNames[opponentIndex].toUpperCase()).append(".")
                                .toString(), 24);
                    } else {
                        showText(messages[99], 24);
                    }
                    phaseDuration = 8000L;
                    break;
                default:
                    // Sets stepPending to false so that the toggle below turns it back to true. The
                    // next scene then starts its step 0 on the very next frame.
                    changeScene(screenId + 1);
                    startTime = System.currentTimeMillis();
                    phase = -1;
                    counters[2] = 0;
                    stepPending = false;
                    break;
            }
            // Toggles instead of clearing. For a normal step, true becomes false; after the
            // default branch, false becomes true.
            stepPending = !stepPending;
            phase++;
        }
        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime > phaseDuration) {
            stepPending = true;
        }
        // From step 2 on, the table is drawn every frame so its animation keeps running.
        if (phase > 1) {
            drawPairChoice(true, 3, 7, false, true);
        }
        updateNarration();
        drawChoiceLabels(189, 187);
        needsRedraw = false;
    }

    /**
     * Draws the cards, the target and a portrait, then types the prepared text lines word by word
     * every 300 ms. Five seconds after the last update it moves to scene 59.
     */
    private void updateSolutionPhase() {
        if (stepPending) {
            lineIndex = 0;
            drawPairChoice(false, 0, 0, false, false);
            bannerSprite.drawSprite(graphics, 21, 64, 26, 0);
            // Places the six dealt cards side by side, each overlapping the previous one by 1
            // pixel, with its value centred on the card.
            for (int card = 0; card < 6; card++) {
                tileSprite.drawSprite(graphics, 1, 1 + card * (getFrameWidth(tileSprite, 1) - 1), 4, 0);
                tileFont.drawString(new StringBuffer().append("").append(tileValues[card]).toString(),
                        1 + card * (getFrameWidth(tileSprite, 1) - 1) + (getFrameWidth(tileSprite, 1) - 1 >> 1) + 1, 4 + (getFrameHeight(tileSprite, 1) >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            tileSprite.drawSprite(graphics, 6, 99, 4, 0);
            tileFont.setLayer(2);
            // Draws the target number on layer 2 of the number font, then goes back to layer 0 for
            // other text.
            tileFont.drawString(new StringBuffer().append("").append(targetNumber).toString(), 112, 4 + (getFrameHeight(tileSprite, 6) >> 1), Graphics.HCENTER | Graphics.VCENTER);
            tileFont.setLayer(0);
            startTime = System.currentTimeMillis();
            drawPanelFrame(1, 42, 85, 90);
            // Uses the opponent's portrait when the opponent hit the target, otherwise frame 3.
            portraitSprite.drawSprite(graphics, closestValues[1] == targetNumber ? opponentIndex + 5 : 3, 2, 42 - (getFrameHeight(portraitSprite, 5) >> 1), 0);
            drawChoiceLabels(186, 189);
            startTime = System.currentTimeMillis();
            counters[2] = 0;
            stepPending = false;
            // A fresh step turns instant text off. Only a redraw keeps it on, so that the text
            // already revealed is redrawn in full.
            if (!needsRedraw) {
                showTextInstantly = false;
            }
        }
        if (showTextInstantly) {
            for (int line = 0; line < solutionLineCount; line++) {
                // Every space is replaced by '\0' before drawing with listFont.
                listFont.drawString(solutionLines[line].replace(' ', '\0'), 8, 42 + getFrameHeight(portraitSprite, 5) + line * (listFont.getSpriteHeight(2) + 4), Graphics.TOP | Graphics.LEFT);
            }
        } else if (counters[2] == 0 && System.currentTimeMillis() - startTime > 300L) {
            startTime = System.currentTimeMillis();
            if (counters[2] == 0) {
                // reveal the current line word by word
                if (lineIndex < solutionLineCount) {
                    if (charIndex < solutionLines[lineIndex].length()) {
                        int spaceIndex;
                        // Finds the next space after charIndex. For the line "AB CD EF", the
                        // reveals are "AB", then "AB CD", then the whole line, because no space is
                        // left when typing resumes at index 6.
                        if ((spaceIndex = solutionLines[lineIndex].substring(charIndex, solutionLines[lineIndex].length() - 1).trim().indexOf(32)) > 0) {
                            charIndex += spaceIndex;
                        } else {
                            charIndex = solutionLines[lineIndex].length();
                        }
                    }
                    if (charIndex > solutionLines[lineIndex].length()) {
                        charIndex = solutionLines[lineIndex].length();
                    }
                    // The post-increment moves past the space that was just reached, so the next
                    // search starts at the following word.
                    listFont.drawString(solutionLines[lineIndex].substring(0, charIndex++).replace(' ', '\0'), 8, 42 + getFrameHeight(portraitSprite, 5) + lineIndex * (listFont.getSpriteHeight(2) + 4), Graphics.TOP | Graphics.LEFT);
                } else {
                    // When every line has been typed, counters[2] = 1 stops the typing ticks.
                    counters[2] = 1;
                    charIndex = 0;
                }
                if (lineIndex < solutionLineCount && charIndex >= solutionLines[lineIndex].length()) {
                    lineIndex++;
                    charIndex = 0;
                }
            }
        }
        // The clock is restarted at every 300 ms tick, so this timeout fires five seconds after
        // the last word was shown.
        if (System.currentTimeMillis() - startTime > 5000L) {
            changeScene(59);
            phase = 0;
            counters[2] = 0;
            counters[1] = 0;
            stepPending = true;
        }
        drawChoiceLabels(189, 187);
        if (needsRedraw) {
            needsRedraw = false;
        }
    }

    /**
     * Shows the round result and the points, waits for the player to continue, fades the screen,
     * and then goes either to scene 38 or to the next step of the sequence.
     */
    private void updatePointsPhase() {
        if (needsRedraw) {
            drawOverlay(false);
            if (phase < 2) {
                drawBorderBox(3, true);
            }
        }
        // Scene changes leave phase at -1, and the code below expects it to be at least 0.
        if (phase < 0) {
            phase = 0;
        }
        if (stepPending) {
            portraitFrame = -1;
            switch (phase) {
                case 0:
                    // Resets the clip to the whole 128x160 screen before the full stage is drawn.
                    graphics.setClip(0, 0, 128, 160);
                    drawOverlay(false);
                    drawBorderBox(3, true);
                    counters[1] = 0;
                    refreshPending = false;
                    if (!versusMode) {
                        updateProgress(true);
                    }
                    // Clears the stored answer text except in game mode 2.
                    if (roundType != 2) {
                        typedWord = "";
                        opponentWord = "";
                    }
                    // Step 0 falls through into step 1 on the same frame.
                    phase++;
                case 1:
                    followUpSoundPending = false;
                    // Plays sound 22 once when a bonus is pending, sound 10 for other won games,
                    // and sound 9 otherwise.
                    if (roundWon) {
                        if (bonusSoundPending) {
                            playSound(22);
                            bonusSoundPending = false;
                        } else {
                            playSound(10);
                        }
                    } else {
                        playSound(9);
                    }
                    // Names the single side that scored and its points. If both sides scored, or
                    // neither did, it shows messages[85] instead.
                    if (roundScores[0] <= 0 || roundScores[1] <= 0) {
                        if (roundScores[0] > 0) {
                            showText(new StringBuffer().append(playerName.toUpperCase()).append(messages[87]).append("[").append(roundScores[0])
                                    .append("]").append(messages[86]).toString(), 6);
                        } else if (roundScores[1] > 0) {
                            showText(new StringBuffer().append(playerNames[opponentIndex].toUpperCase()).append(messages[87]).append("[").append(roundScores[1])
                                    .append("]").append(messages[86]).toString(), 6);
                        } else {
                            showText(messages[85], 6);
                        }
                    } else {
                        showText(messages[85], 6);
                    }
                    startTime = System.currentTimeMillis();
                    phaseDuration = 3200L;
                    break;
                case 2:
                    // In single-player mode, after the level's last round, shows an extra message
                    // and extends the step to 7700 ms. Otherwise the 3200 ms deadline has already
                    // passed, and the next frame moves straight on.
                    if (!versusMode && roundIndex + 1 > levelRounds[level - 1].length) {
                        drawBorderBox(3, true);
                        showText(messages[88], 6);
                        phaseDuration = 7700L;
                    }
                    break;
                default:
                    // Polls animateResults on each due step. The decrement cancels the later
                    // increment, so this step repeats until the player continues.
                    if (!refreshPending) {
                        showText("", 24);
                        refreshPending = animateResults();
                        phase--;
                        break;
                    }
                    // Runs drawWipeTransition seven times, with counts 1 through 7, one per due step, before
                    // the scene changes.
                    if (counters[2] <= 6) {
                        showText("", 24);
                        counters[2]++;
                        drawWipeTransition(0, 0, 128, 160, counters[2], true);
                        break;
                    }
                    if (versusMode) {
                        changeScene(38);
                    } else {
                        advanceSequence();
                    }
                    typedWord = "";
                    opponentWord = "";
                    // The -1 becomes 0 after the increment, and stepPending stays true for the next
                    // scene.
                    phase = -1;
                    stepPending = true;
                    counters[2] = 0;
                    break;
            }
            phase++;
            stepPending = false;
        } else {
            // Between steps, only part of the screen is redrawn: the area below y=35 when
            // narration text is present, otherwise the area below the frame.
            if (narrationText.trim().length() > 0) {
                graphics.setClip(64 - getFrameWidth(titleSprite, 0) / 2, 30 + getFrameHeight(bannerSprite, 22), getFrameWidth(titleSprite, 0), 130 + getFrameHeight(bannerSprite, 22));
                graphics.setClip(0, 35, 128, 160);
                drawIconOverlay(true, 2, false);
                bannerSprite.drawSprite(graphics, 22, 64, 30, 0);
            } else {
                graphics.setClip(64 - getFrameWidth(titleSprite, 0) / 2, 75 + titleSprite.getSequenceDY(0, 0) - 5, getFrameWidth(titleSprite, 0), 160 - (75 + titleSprite.getSequenceDY(0, 0) - 5));
                drawOverlay(false);
                if (phase < 3) {
                    bannerSprite.drawSprite(graphics, 22, 64, 30, 0);
                }
            }
            // Restores the full clip so that the status and soft keys drawn after this are not cut
            // off.
            graphics.setClip(0, 0, 128, 160);
        }
        // In the waiting and fading steps, phaseDuration has usually already elapsed, so this sets
        // stepPending again on every frame.
        if (System.currentTimeMillis() - startTime > phaseDuration) {
            stepPending = true;
        }
        updateNarration();
        drawChoiceLabels(189, 187);
        needsRedraw = false;
    }

    /*
     * Renders a set of game screens on a 128 by 160 canvas, sharing all of its state through static
     * fields: the Graphics in graphics, the messages table, the sprite sheets, and a few step flags and
     * counters. Each draw method is called over and over. stepPending asks it for a full draw or its
     * next page, needsRedraw asks for the current page or frame again, and the method clears each flag
     * once it has handled it. Paged screens keep their place in phase, and frame animations keep
     * theirs in counters, while refreshPending marks that an animation is still running. Layout positions
     * are offsets from the centre point (64, 80), taken from cells of the versusLayout and setupLayout
     * sheets.
     */
    /**
     * Every field is static, so each draw method reads and writes the same values whichever instance
     * is painting.
     */

	// Grid of eight slots; locked slots are marked and change the soft-key labels.
	private static void drawCharacterGrid() {
		// A step repaints the whole grid; between steps only the card animation runs.
		if (stepPending) {
			clearScreen();
			drawBackground();
			bodyFont.setLayer(0);
			bodyFont.drawString(messages[44], 64, 8, Graphics.HCENTER | Graphics.VCENTER);
			// A fresh entry starts the highlight on slot 0, while a redraw request keeps the
			// current slot.
			if (!needsRedraw) {
				menuCursor = 0;
			}

			counters[0] = 0;
			counters[1] = 0;
			refreshPending = true;

			int row;
			int i;
			// Slots are numbered 4 * row + i, so row 0 holds 0 to 3 and row 1 holds 4 to 7. Each
			// column is centred on x = 16 + 32 * i using half of frame 5's width; for example, i =
			// 2 centres the slot at 80.
			for (row = 0; row < 2; ++row) {
				for (i = 0; i < 4 && 4 * row + i < 8; ++i) {
					// The highlighted slot gets frame 15 with its number frame, 5 + index, on top,
					// whatever its lock state.
					if (4 * row + i == menuCursor) {
						if (row == 0) {
							// A top-row slot ends 6 pixels above y 48 (measured with frame 5's
							// height), while a bottom-row slot starts at y 54.
							portraitSprite.drawSprite(graphics, 15, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + i * 32, 48 - getFrameHeight(portraitSprite, 5) - 6 - 0, 0);
							portraitSprite.drawSprite(graphics, 5 + (4 * row + i), 16 - (getFrameWidth(portraitSprite, 5) >> 1) + i * 32, 48 - getFrameHeight(portraitSprite, 5) - 6 - 0, 0);
						} else {
							portraitSprite.drawSprite(graphics, 15, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + i * 32, 54, 0);
							portraitSprite.drawSprite(graphics, 5 + (4 * row + i), 16 - (getFrameWidth(portraitSprite, 5) >> 1) + i * 32, 54, 0);
						}
					} else if (row == 0) {
						// In the top row the locked slot is matched by column alone, which equals
						// the slot index because that row starts at 0.
						if (lockedCharacters[0] == i) {
							portraitSprite.drawSprite(graphics, 0, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + i * 32, 48 - getFrameHeight(portraitSprite, 5) - 6, 0);
							// While still locked, frame 16 and the cursor sprite's frame 0 are
							// drawn over the base frame in place of the number.
							if (!unlockFlags[7]) {
								portraitSprite.drawSprite(graphics, 16, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + i * 32, 48 - getFrameHeight(portraitSprite, 5) - 6, 0);
								cursorSprite.drawSprite(graphics, 0, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + i * 32, 48 - getFrameHeight(portraitSprite, 5) - 6, 0);
							} else {
								portraitSprite.drawSprite(graphics, 5 + (4 * row + i), 16 - (getFrameWidth(portraitSprite, 5) >> 1) + i * 32, 48 - getFrameHeight(portraitSprite, 5) - 6, 0);
							}
						} else {
							// Other top-row slots get only the base frame 0.
							portraitSprite.drawSprite(graphics, 0, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + i * 32, 48 - getFrameHeight(portraitSprite, 5) - 6, 0);
						}
					} else if (lockedCharacters[1] == 4 * row + i) {
						portraitSprite.drawSprite(graphics, 0, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + i * 32, 54, 0);
						if (!unlockFlags[8]) {
							portraitSprite.drawSprite(graphics, 17, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + i * 32, 54, 0);
							cursorSprite.drawSprite(graphics, 0, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + i * 32, 54, 0);
						} else {
							portraitSprite.drawSprite(graphics, 5 + (4 * row + i), 16 - (getFrameWidth(portraitSprite, 5) >> 1) + i * 32, 54, 0);
						}
					} else {
						portraitSprite.drawSprite(graphics, 0, 16 - (getFrameWidth(portraitSprite, 5) >> 1) + i * 32, 54, 0);
						portraitSprite.drawSprite(graphics, 5 + (4 * row + i), 16 - (getFrameWidth(portraitSprite, 5) >> 1) + i * 32, 54, 0);
					}
				}
			}

			// When the highlight is on a still-locked slot in either row, the left label strip is
			// repainted and label 189 is shown; otherwise label 190 is shown. Label 185 appears in
			// both cases.
			if (!unlockFlags[7] && menuCursor == lockedCharacters[0]) {
				row = 0;
				// The strip is 64 wide at the bottom left: it is lineHeight + 2 tall and starts
				// lineHeight + 3 above the bottom edge at 160. The full 128 by 160 clip is
				// restored before the labels are drawn.
				i = 160 - bodyFont.getFontHeight() - 3;
				int clipWidth = 64;
				int lineHeight = bodyFont.getFontHeight();
				graphics.setClip(row, i, clipWidth, lineHeight + 2);
				drawBackground();
				graphics.setClip(0, 0, 128, 160);
				drawChoiceLabels(189, 185);
			} else if (unlockFlags[8] || menuCursor != lockedCharacters[1]) {
				drawChoiceLabels(190, 185);
			} else {
				row = 0;
				i = 160 - bodyFont.getFontHeight() - 3;
				int clipWidth = 64;
				int lineHeight = bodyFont.getFontHeight();
				graphics.setClip(row, i, clipWidth, lineHeight + 2);
				drawBackground();
				graphics.setClip(0, 0, 128, 160);
				drawChoiceLabels(189, 185);
			}

			stepPending = false;
		}

		// For example, a 9 becomes 1 here, after the draw, so the next step highlights slot 1.
		if (menuCursor >= 8) {
			menuCursor %= 8;
		}

		if (refreshPending) {
			// animateCharacterGrid runs once per call until it reports that it is done, which ends the
			// animation.
			refreshPending = !animateCharacterGrid();
		}

		// A repaint is requested on every call, even when nothing new was drawn.
		repaintNeeded = true;
		needsRedraw = false;
	}

	// Player against opponent: both slide in, then the middle sprite drops in, then both frames blink.
	private static void drawVersusScreen() {
		// A step clears the screen to the background and draws the title and soft labels; on a
		// fresh entry it also restarts the three-stage intro animation.
		if (stepPending) {
			clearScreen();
			drawBackground();
			if (!needsRedraw) {
				counters[1] = 0;
				refreshPending = true;
				roundOver = false;
			}

			// Unless the team is fixed, the opponent comes from opponentOrder at orderIndex, so that
			// entry must be a valid index into playerNames and characterSprites.
			if (!fixedTeam) {
				opponentIndex = opponentOrder[orderIndex];
			}

			bodyFont.setLayer(0);
			bodyFont.drawString(messages[47], 64, 8, Graphics.HCENTER | Graphics.VCENTER);
			drawChoiceLabels(186, 185);
			labelFont.setLayer(0);
			stepPending = false;
		}

		// A redraw after the animation has finished, or a set roundOver, draws the final layout in
		// one call and stops any animation.
		if (needsRedraw && !refreshPending || roundOver) {
			clearScreen();
			drawBackground();
			bodyFont.drawString(messages[47], 64, 8, Graphics.HCENTER | Graphics.VCENTER);
			// The player uses cell 2 of versusLayout, the opponent cell 4, their names cells 3 and
			// 5, and the middle sprite cell 6. The player's y adds the height of frame 4, while
			// the opponent's adds the height of its own sprite.
			menuBackground.drawSprite(graphics, 4, 64 + versusLayout.getSequenceDX(0, 2) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 2) + getFrameHeight(menuBackground, 4), 0);
			characterSprites[playerCharacter].drawSprite(graphics, 0, 64 + versusLayout.getSequenceDX(0, 2) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 2) + getFrameHeight(menuBackground, 4), 0);
			menuBackground.drawSprite(graphics, 4, 64 + versusLayout.getSequenceDX(0, 4) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 4) + getFrameHeight(characterSprites[opponentIndex], 0), 0);
			characterSprites[opponentIndex].drawSprite(graphics, 0, 64 + versusLayout.getSequenceDX(0, 4) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 4) + getFrameHeight(characterSprites[opponentIndex], 0), 0);
			labelFont.drawString(playerName.toUpperCase(), 64 + versusLayout.getSequenceDX(0, 3), 80 + versusLayout.getSequenceDY(0, 3), Graphics.TOP | Graphics.LEFT);
			labelFont.drawString(playerNames[opponentIndex].toUpperCase(), 64 + versusLayout.getSequenceDX(0, 5), 80 + versusLayout.getSequenceDY(0, 5), Graphics.TOP | Graphics.LEFT);
			menuBackground.drawSprite(graphics, 3, 64 + versusLayout.getSequenceDX(0, 6), 80 + versusLayout.getSequenceDY(0, 6), 0);
			drawChoiceLabels(186, 185);
			refreshPending = false;
			roundOver = false;
		} else if (refreshPending) {
			// Each stage ends with one call that draws nothing but resets the frame count and
			// moves to the next stage.
			switch (counters[1]) {
				case 0:
					// Slide in: for counters[0] of 0, 1 and 2 the offset (2 - counters[0]) * 21 is
					// 42, 21 and 0. The player comes in from the left and the opponent from the
					// right, landing in place on the third frame.
					if (counters[0] < 3) {
						// Erases a full-width band that starts at cell 5's top and runs to cell
						// 3's top plus cell 5's height plus 3, so the previous frame leaves no
						// trail.
						graphics.setClip(0, 80 + versusLayout.getSequenceDY(0, 5), 128, versusLayout.getSequenceDY(0, 3) - versusLayout.getSequenceDY(0, 5) + versusLayout.getRegionH(0, 5) + 3);
						drawBackground();
						graphics.setClip(0, 0, 128, 160);
						menuBackground.drawSprite(graphics, 4, 64 + versusLayout.getSequenceDX(0, 2) + (getFrameWidth(menuBackground, 4) >> 1) - (2 - counters[0]) * 21, 80 + versusLayout.getSequenceDY(0, 2) + getFrameHeight(menuBackground, 4), 0);
						characterSprites[playerCharacter].drawSprite(graphics, 0, 64 + versusLayout.getSequenceDX(0, 2) + (getFrameWidth(menuBackground, 4) >> 1) - (2 - counters[0]) * 21, 80 + versusLayout.getSequenceDY(0, 2) + getFrameHeight(menuBackground, 4), 0);
						menuBackground.drawSprite(graphics, 4, 64 + versusLayout.getSequenceDX(0, 4) + (getFrameWidth(menuBackground, 4) >> 1) + (2 - counters[0]) * 21, 80 + versusLayout.getSequenceDY(0, 4) + getFrameHeight(characterSprites[opponentIndex], 0), 0);
						characterSprites[opponentIndex].drawSprite(graphics, 0, 64 + versusLayout.getSequenceDX(0, 4) + (getFrameWidth(menuBackground, 4) >> 1) + (2 - counters[0]) * 21, 80 + versusLayout.getSequenceDY(0, 4) + getFrameHeight(characterSprites[opponentIndex], 0), 0);
						labelFont.drawString(playerName.toUpperCase(), 64 + versusLayout.getSequenceDX(0, 3) - (2 - counters[0]) * 21, 80 + versusLayout.getSequenceDY(0, 3), Graphics.TOP | Graphics.LEFT);
						labelFont.drawString(playerNames[opponentIndex].toUpperCase(), 64 + versusLayout.getSequenceDX(0, 5) + (2 - counters[0]) * 21, 80 + versusLayout.getSequenceDY(0, 5), Graphics.TOP | Graphics.LEFT);
						counters[0]++;
					} else {
						counters[0] = 0;
						++counters[1];
					}
					break;
				case 1:
					// A redraw request first repaints the settled pictures and names, and then the
					// stage goes on.
					if (needsRedraw) {
						menuBackground.drawSprite(graphics, 4, 64 + versusLayout.getSequenceDX(0, 2) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 2) + getFrameHeight(menuBackground, 4), 0);
						characterSprites[playerCharacter].drawSprite(graphics, 0, 64 + versusLayout.getSequenceDX(0, 2) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 2) + getFrameHeight(menuBackground, 4), 0);
						menuBackground.drawSprite(graphics, 4, 64 + versusLayout.getSequenceDX(0, 4) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 4) + getFrameHeight(characterSprites[opponentIndex], 0), 0);
						characterSprites[opponentIndex].drawSprite(graphics, 0, 64 + versusLayout.getSequenceDX(0, 4) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 4) + getFrameHeight(characterSprites[opponentIndex], 0), 0);
						labelFont.drawString(playerName.toUpperCase(), 64 + versusLayout.getSequenceDX(0, 3), 80 + versusLayout.getSequenceDY(0, 3), Graphics.TOP | Graphics.LEFT);
						labelFont.drawString(playerNames[opponentIndex].toUpperCase(), 64 + versusLayout.getSequenceDX(0, 5), 80 + versusLayout.getSequenceDY(0, 5), Graphics.TOP | Graphics.LEFT);
					}

					// The middle frame 3 is drawn 40 pixels below its place at counters[0] 0, then
					// in place at 1. Because the clip erases that lower spot on each call, the
					// sprite appears to rise by 40.
					if (counters[0] < 2) {
						graphics.setClip(64 + versusLayout.getSequenceDX(0, 6), 80 + versusLayout.getSequenceDY(0, 6) + 40, getFrameWidth(menuBackground, 3), getFrameHeight(menuBackground, 3));
						drawBackground();
						graphics.setClip(0, 0, 128, 160);
						labelFont.drawString(playerName.toUpperCase(), 64 + versusLayout.getSequenceDX(0, 3), 80 + versusLayout.getSequenceDY(0, 3), Graphics.TOP | Graphics.LEFT);
						labelFont.drawString(playerNames[opponentIndex].toUpperCase(), 64 + versusLayout.getSequenceDX(0, 5), 80 + versusLayout.getSequenceDY(0, 5), Graphics.TOP | Graphics.LEFT);
						menuBackground.drawSprite(graphics, 3, 64 + versusLayout.getSequenceDX(0, 6), 80 + versusLayout.getSequenceDY(0, 6) + (1 - counters[0]) * 40, 0);
						counters[0]++;
					} else {
						counters[0] = 0;
						++counters[1];
					}
					break;
				case 2:
					if (needsRedraw) {
						menuBackground.drawSprite(graphics, 4, 64 + versusLayout.getSequenceDX(0, 2) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 2) + getFrameHeight(menuBackground, 4), 0);
						characterSprites[playerCharacter].drawSprite(graphics, 0, 64 + versusLayout.getSequenceDX(0, 2) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 2) + getFrameHeight(menuBackground, 4), 0);
						menuBackground.drawSprite(graphics, 4, 64 + versusLayout.getSequenceDX(0, 4) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 4) + getFrameHeight(characterSprites[opponentIndex], 0), 0);
						characterSprites[opponentIndex].drawSprite(graphics, 0, 64 + versusLayout.getSequenceDX(0, 4) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 4) + getFrameHeight(characterSprites[opponentIndex], 0), 0);
						labelFont.drawString(playerName.toUpperCase(), 64 + versusLayout.getSequenceDX(0, 3), 80 + versusLayout.getSequenceDY(0, 3), Graphics.TOP | Graphics.LEFT);
						labelFont.drawString(playerNames[opponentIndex].toUpperCase(), 64 + versusLayout.getSequenceDX(0, 5), 80 + versusLayout.getSequenceDY(0, 5), Graphics.TOP | Graphics.LEFT);
						menuBackground.drawSprite(graphics, 3, 64 + versusLayout.getSequenceDX(0, 6), 80 + versusLayout.getSequenceDY(0, 6), 0);
					}

					// Blink: only even frames draw. At 0, 4 and 8 the band is erased and frame 4
					// is redrawn, and at 2 and 6 frame 5 is drawn over it. Odd frames hold, so the
					// blink ends on frame 4 and the animation stops when counters[0] reaches 9.
					if (counters[0] < 9) {
						if (counters[0] % 2 == 0) {
							if (counters[0] / 2 % 2 == 0) {
								graphics.setClip(0, 80 + versusLayout.getSequenceDY(0, 4) - 2, 128, versusLayout.getSequenceDY(0, 2) - versusLayout.getSequenceDY(0, 4) + versusLayout.getRegionH(0, 4) + 4);
								drawBackground();
								graphics.setClip(0, 0, 128, 160);
								menuBackground.drawSprite(graphics, 4, 64 + versusLayout.getSequenceDX(0, 2) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 2) + getFrameHeight(menuBackground, 4), 0);
								menuBackground.drawSprite(graphics, 4, 64 + versusLayout.getSequenceDX(0, 4) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 4) + getFrameHeight(characterSprites[opponentIndex], 0), 0);
								menuBackground.drawSprite(graphics, 3, 64 + versusLayout.getSequenceDX(0, 6), 80 + versusLayout.getSequenceDY(0, 6), 0);
							} else {
								menuBackground.drawSprite(graphics, 5, 64 + versusLayout.getSequenceDX(0, 2) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 2) + getFrameHeight(menuBackground, 4), 0);
								menuBackground.drawSprite(graphics, 5, 64 + versusLayout.getSequenceDX(0, 4) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 4) + getFrameHeight(characterSprites[opponentIndex], 0), 0);
							}

							// The pictures go back on top after every frame change so the frames
							// never cover them.
							characterSprites[playerCharacter].drawSprite(graphics, 0, 64 + versusLayout.getSequenceDX(0, 2) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 2) + getFrameHeight(menuBackground, 4), 0);
							characterSprites[opponentIndex].drawSprite(graphics, 0, 64 + versusLayout.getSequenceDX(0, 4) + (getFrameWidth(menuBackground, 4) >> 1), 80 + versusLayout.getSequenceDY(0, 4) + getFrameHeight(characterSprites[opponentIndex], 0), 0);
						}

						counters[0]++;
					} else {
						// Both counters reset and the animation ends; later calls draw nothing
						// until a step or a redraw.
						counters[0] = 0;
						counters[1] = 0;
						refreshPending = false;
					}
					break;
				default:
					break;
			}
		}

		needsRedraw = false;
	}

	// Two steps: draw the round panel, then advance on the following call.
	private static void drawRoundStart() {
		// Each step draws one page, after which phase advances and stepPending flips.
		if (stepPending) {
			// A redraw request steps phase back to the page already drawn; for example, phase is 1
			// after page 0, and a redraw during a step makes it 0 again.
			if (needsRedraw) {
				--phase;
			}

			switch (phase) {
				case 0:
					clearScreen();
					bannerSprite.drawSprite(graphics, 1, 64, 80, 0);
					bodyFont.setLayer(1);
					bannerSprite.drawSprite(graphics, 4, 64, 80, 0);
					tileImageInRect(blueOverlay, 12, 10, 105, 140);
					// The arrow goes at 80 - 2h/3 - arrowHeight - 2 while the sprite goes at 80 +
					// h/3, leaving h + arrowHeight + 2 between their y values.
					arrowSprite.drawSprite(graphics, 6, 32, 80 - getFrameHeight(characterSprites[playerCharacter], 0) * 2 / 3 - getFrameHeight(arrowSprite, 6) - 2, 0);
					characterSprites[playerCharacter].drawSprite(graphics, 0, 32, 80 + getFrameHeight(characterSprites[playerCharacter], 0) / 3, 0);
					// An opponent x of 60 plus half of each sprite's width keeps the two pictures
					// apart whatever their sizes.
					characterSprites[opponentIndex].drawSprite(graphics, 0, 60 + getFrameWidth(characterSprites[playerCharacter], 0) / 2 + getFrameWidth(characterSprites[opponentIndex], 0) / 2, 80 + getFrameHeight(characterSprites[playerCharacter], 0) / 3, 0);
					// The heading uses messages[42] instead of messages[41] when versusMode is
					// set, followed by the level.
					if (!versusMode) {
						bodyFont.drawString((new StringBuffer()).append(messages[41].toUpperCase()).append(" ").append(level).toString(), 64, 24, Graphics.HCENTER | Graphics.VCENTER);
					} else {
						bodyFont.drawString((new StringBuffer()).append(messages[42].toUpperCase()).append(" ").append(level).toString(), 64, 24, Graphics.HCENTER | Graphics.VCENTER);
					}

					bodyFont.drawString(playerName.toUpperCase(), 32, 80 + getFrameHeight(characterSprites[playerCharacter], 0) / 3 + 1, Graphics.TOP | Graphics.HCENTER);
					bodyFont.drawString(playerNames[opponentIndex].toUpperCase(), 60 + getFrameWidth(characterSprites[playerCharacter], 0) / 2 + getFrameWidth(characterSprites[opponentIndex], 0) / 2, 80 + getFrameHeight(characterSprites[playerCharacter], 0) / 3 + 1, Graphics.TOP | Graphics.HCENTER);
					scoreFont.drawString((new StringBuffer()).append("").append(totalScores[0]).toString(), 32, 80 + getFrameHeight(characterSprites[playerCharacter], 0) / 3 + 3 * bodyFont.getSpriteHeight(2), Graphics.BOTTOM | Graphics.HCENTER);
					scoreFont.drawString((new StringBuffer()).append("").append(totalScores[1]).toString(), 96, 80 + getFrameHeight(characterSprites[playerCharacter], 0) / 3 + 3 * bodyFont.getSpriteHeight(2), Graphics.BOTTOM | Graphics.HCENTER);
					if (!versusMode) {
						// The count is 4 - level with messages[231] when that is above 1;
						// otherwise the text is 1 with messages[230]. So level 1 gives 3, and
						// level 3 or more gives 1.
						wrapBuffer = bodyFont.wrapText(4 - level > 1 ? (new StringBuffer()).append(4 - level).append(" ").append(messages[231]).toString() : (new StringBuffer()).append(1).append(" ").append(messages[230]).toString(), 64, 136);
						bodyFont.drawWrapped(graphics, (4 - level > 1 ? (new StringBuffer()).append(4 - level).append(" ").append(messages[231]).toString() : (new StringBuffer()).append(1).append(" ").append(messages[230]).toString()).getBytes(), wrapBuffer, 64, 136, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
					}

					bodyFont.setLayer(0);
					// gameInProgress is cleared and saveOrLoadStatus(true) is called only for a round
					// that was not aborted.
					if (!versusMode) {
						gameInProgress = false;
						saveOrLoadStatus(true);
					}

					drawChoiceLabels(186, 189);
					break;
				// Setting phase to -1 and stepPending to false here makes the shared tail below
				// end with phase 0 and stepPending true.
				case 1:
					advanceSequence();
					phase = -1;
					stepPending = false;
					break;
				default:
					break;
			}

			// After page 0 this tail leaves phase at 1 and stepPending false, so another step must
			// be requested before advanceSequence runs.
			++phase;
			bodyFont.setLayer(0);
			stepPending = !stepPending;
		}

		if (needsRedraw) {
			needsRedraw = false;
		}
	}

	// Two pages of settings, then a change of scene on the third step.
	private static void drawPlayerSetup() {
		// Steps run page 0, then page 1, then the scene change, with the same phase and
		// stepPending handling as drawRoundStart.
		if (stepPending) {
			if (needsRedraw) {
				--phase;
			}

			switch (phase) {
				case 0:
					clearScreen();
					bannerSprite.drawSprite(graphics, 1, 64, 80, 0);
					bannerSprite.drawSprite(graphics, 4, 64, 80, 0);
					tileImageInRect(blueOverlay, 12, 10, 105, 140);
					labelFont.setLayer(0);
					bodyFont.setLayer(1);
					labelFont.drawString(messages[222], 64, 80 + setupLayout.getSequenceDY(0, 1), Graphics.TOP | Graphics.HCENTER);
					if (characterTypes[playerCharacter] == 0 || characterTypes[playerCharacter] == 2) {
						bannerSprite.drawSprite(graphics, 9, 64, 80 + setupLayout.getSequenceDY(0, 5), 0);
						bannerSprite.drawSprite(graphics, 10, 64 + (getFrameWidth(bannerSprite, 9) >> 1), 80 + setupLayout.getSequenceDY(0, 5), 0);
						bodyFont.drawString(messages[223], 64, 80 + setupLayout.getSequenceDY(0, 2), Graphics.TOP | Graphics.HCENTER);
						bannerSprite.drawSprite(graphics, 9, 64, 80 + setupLayout.getSequenceDY(0, 6), 0);
						bodyFont.drawString(messages[224], 64, 80 + setupLayout.getSequenceDY(0, 3), Graphics.TOP | Graphics.HCENTER);
					} else {
						bannerSprite.drawSprite(graphics, 9, 64, 80 + setupLayout.getSequenceDY(0, 5), 0);
						bannerSprite.drawSprite(graphics, 10, 64 + (getFrameWidth(bannerSprite, 9) >> 1), 80 + setupLayout.getSequenceDY(0, 5), 0);
						bodyFont.drawString(messages[223], 64, 80 + setupLayout.getSequenceDY(0, 2), Graphics.TOP | Graphics.HCENTER);
						bannerSprite.drawSprite(graphics, 9, 64, 80 + setupLayout.getSequenceDY(0, 6), 0);
						bodyFont.drawString(messages[224], 64, 80 + setupLayout.getSequenceDY(0, 3), Graphics.TOP | Graphics.HCENTER);
					}

					// unlockFlags[5] here and unlockFlags[6] below choose, for the options in rows 6 and 7,
					// either frame 10 at the top of the row or frame 6 half a row down.
					if (!unlockFlags[5]) {
						bannerSprite.drawSprite(graphics, 6, 64 + (getFrameWidth(bannerSprite, 9) >> 1), 80 + setupLayout.getSequenceDY(0, 6) + (setupLayout.getRegionH(0, 6) >> 1), 0);
					} else {
						bannerSprite.drawSprite(graphics, 10, 64 + (getFrameWidth(bannerSprite, 9) >> 1), 80 + setupLayout.getSequenceDY(0, 6), 0);
					}

					bannerSprite.drawSprite(graphics, 9, 64, 80 + setupLayout.getSequenceDY(0, 7), 0);
					bodyFont.drawString(messages[225], 64, 80 + setupLayout.getSequenceDY(0, 4), Graphics.TOP | Graphics.HCENTER);
					if (!unlockFlags[6]) {
						bannerSprite.drawSprite(graphics, 6, 64 + (getFrameWidth(bannerSprite, 9) >> 1), 80 + setupLayout.getSequenceDY(0, 7) + (setupLayout.getRegionH(0, 7) >> 1), 0);
					} else {
						bannerSprite.drawSprite(graphics, 10, 64 + (getFrameWidth(bannerSprite, 9) >> 1), 80 + setupLayout.getSequenceDY(0, 7), 0);
					}

					// Coins and orderIndex + 1 appear on both pages at cells 17, 18 and 16 of
					// layout 0, so an orderIndex of 0 reads as 1.
					bannerSprite.drawSprite(graphics, 11, 64 + setupLayout.getSequenceDX(0, 17), 80 + setupLayout.getSequenceDY(0, 17), 0);
					labelFont.drawString((new StringBuffer()).append("").append(coins).toString(), 64 + setupLayout.getSequenceDX(0, 18), 80 + setupLayout.getSequenceDY(0, 18), Graphics.TOP | Graphics.LEFT);
					bodyFont.drawString((new StringBuffer()).append(messages[245]).append(" ").append(orderIndex + 1).toString(), 64 + setupLayout.getSequenceDX(0, 16), 80 + setupLayout.getSequenceDY(0, 16), Graphics.TOP | Graphics.LEFT);
					drawChoiceLabels(186, 189);
					break;
				case 1:
					clearScreen();
					bannerSprite.drawSprite(graphics, 1, 64, 80, 0);
					bannerSprite.drawSprite(graphics, 4, 64, 80, 0);
					tileImageInRect(blueOverlay, 12, 10, 105, 140);
					labelFont.setLayer(0);
					bodyFont.setLayer(1);
					labelFont.drawString(messages[222], 64, 80 + setupLayout.getSequenceDY(1, 1), Graphics.TOP | Graphics.HCENTER);
					// Page 1 draws two boxes labelled C and L at cells 11 and 12 of layout 1.
					// Frame 8 is drawn over the frame 7 box when unlockFlags[0] or unlockFlags[1] is set, and
					// each letter sits at the middle of frame 7's size.
					bannerSprite.drawSprite(graphics, 7, 64 + setupLayout.getSequenceDX(1, 11), 80 + setupLayout.getSequenceDY(1, 11), 0);
					if (unlockFlags[0]) {
						bannerSprite.drawSprite(graphics, 8, 64 + setupLayout.getSequenceDX(1, 11), 80 + setupLayout.getSequenceDY(1, 11), 0);
					}

					labelFont.drawString("C", 64 + setupLayout.getSequenceDX(1, 11) + (getFrameWidth(bannerSprite, 7) >> 1), 80 + setupLayout.getSequenceDY(1, 11) + (getFrameHeight(bannerSprite, 7) >> 1), Graphics.HCENTER | Graphics.VCENTER);
					bannerSprite.drawSprite(graphics, 7, 64 + setupLayout.getSequenceDX(1, 12), 80 + setupLayout.getSequenceDY(1, 12), 0);
					if (unlockFlags[1]) {
						bannerSprite.drawSprite(graphics, 8, 64 + setupLayout.getSequenceDX(1, 12), 80 + setupLayout.getSequenceDY(1, 12), 0);
					}

					labelFont.drawString("L", 64 + setupLayout.getSequenceDX(1, 12) + (getFrameWidth(bannerSprite, 7) >> 1), 80 + setupLayout.getSequenceDY(1, 12) + (getFrameHeight(bannerSprite, 7) >> 1), Graphics.HCENTER | Graphics.VCENTER);
					bannerSprite.drawSprite(graphics, 11, 64 + setupLayout.getSequenceDX(0, 17), 80 + setupLayout.getSequenceDY(0, 17), 0);
					labelFont.drawString((new StringBuffer()).append("").append(coins).toString(), 64 + setupLayout.getSequenceDX(0, 18), 80 + setupLayout.getSequenceDY(0, 18), Graphics.TOP | Graphics.LEFT);
					bodyFont.drawString((new StringBuffer()).append(messages[245]).append(" ").append(orderIndex + 1).toString(), 64 + setupLayout.getSequenceDX(0, 16), 80 + setupLayout.getSequenceDY(0, 16), Graphics.TOP | Graphics.LEFT);
					drawChoiceLabels(186, 189);
					break;
				case 2:
					// Goes to scene 8 when previousScreen is 76 and to scene 50 otherwise; phase
					// and stepPending then end at 0 and true, as in drawRoundStart.
					if (previousScreen == 76) {
						changeScene(8);
					} else {
						changeScene(50);
					}

					phase = -1;
					stepPending = false;
					break;
				default:
					break;
			}

			++phase;
			bodyFont.setLayer(0);
			stepPending = !stepPending;
		}

		if (needsRedraw) {
			needsRedraw = false;
		}
	}

	/**
	 * Shows help page 139 when roundType is 2 and page 145 when it is 1; any other value
	 * draws nothing.
	 */
	private void drawRulesPage() {
		if (roundType == 2) {
			drawHelpScreen(139, 3);
			return;
		}
		if (roundType == 1) {
			drawHelpScreen(145, 3);
		}
	}

    /*
     * Runs the screens of one word round on a 128 by 160 MIDP canvas, one call per frame: the round
     * intro, the opponent's turn, scoring with letter reveals, and the timed letter board with its end
     * menu. Each scene method is a small state machine over the shared static phase counter. When
     * stepPending is set, it runs the switch case for the current phase, then increments phase and
     * clears stepPending; a case that must repeat decrements phase first. stepPending is raised again
     * once the time since startTime passes phaseDuration. elapsedTime is saved every frame, so a call
     * with needsRedraw set can repaint and shift startTime to resume the timer where it stopped.
     */
    /**
     * Almost all game state is static and shared by every scene method; only the reveal, menu and
     * word-list fields are per instance.
     */

    /**
     * Intro scene: a seven-frame transition, a six-second round message, the header lines, then a
     * blinking prompt; the default step resets the round and board and picks the next scene.
     */
    private void updateLettersIntro() {
        gameInProgress = true;
        if (needsRedraw) {
            drawOverlay(false);
            if (phase == 1) {
                drawBorderBox(3, true);
            }
            // A zero duration raises stepPending as soon as any time has passed, so the
            // interrupted step continues on the next frame instead of waiting out its old
            // interval.
            phaseDuration = 0;
            startTime = System.currentTimeMillis() - elapsedTime;
            // From step 4 onward the two header lines are on screen, so a repaint has to draw them
            // again.
            if (phase > 3) {
                headerFont.drawString(messages[29], 64,
                        116 + headerFont.getFontHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
                headerFont.drawString(messages[30], 64,
                        120 + headerFont.getFontHeight() - 4, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Negative phase values are treated as step 0.
        if (phase < 0) {
            phase = 0;
        }
        if (stepPending) {
            portraitFrame = -1;
            switch (phase) {
                case 0:
                    graphics.setClip(0, 0, 128, 160);
                    startTime = System.currentTimeMillis();
                    drawBorderBox(3, true);
                    phaseDuration = 0;
                    counters[0] = 0;
                    counters[1] = 0;
                    tileCursor = 0;
                    // repeat this step until the transition has run its frames
                    if (counters[2] <= 6) {
                        drawOverlay(false);
                        drawBorderBox(3, true);
                        showText("", 24);
                        // counters[2] must start at 0, as the final step of each scene leaves it:
                        // the transition is drawn with frames 1 to 7, and at 7 the test fails and
                        // the step is allowed to advance.
                        drawWipeTransition(0, 0, 128, 160, ++counters[2], false);
                        // Cancels the shared increment below, so step 0 runs again on the next
                        // frame; phaseDuration is 0, so that is every frame.
                        phase--;
                    }
                    break;
                case 1:
                    counters[2] = 1;
                    // Single play shows one message; in versus mode the first round (firstRound
                    // still set) gets a different message from later rounds.
                    if (!versusMode) {
                        showText(messages[92], 6);
                    } else if (firstRound) {
                        showText(messages[75] + messages[76] + " " + messages[83] + messages[39], 6);
                    } else {
                        showText(messages[74] + messages[83] + " " + messages[81] + messages[39], 6);
                    }
                    startTime = System.currentTimeMillis();
                    // Steps 2 to 4 do not reset startTime, so after this six-second hold they run
                    // on three consecutive frames.
                    phaseDuration = 6000;
                    break;
                case 2:
                    showText("", 24);
                    drawOverlay(false);
                    break;
                case 3:
                    break;
                case 4:
                    drawOverlay(false);
                    showText("", 6);
                    headerFont.drawString(messages[29], 64,
                            78 + headerFont.getFontHeight() + 38 - 4, Graphics.BOTTOM | Graphics.HCENTER);
                    headerFont.drawString(messages[30], 64,
                            82 + headerFont.getFontHeight() + 38 - 4, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 5:
                    // blinking prompt
                    if (frameCounter % 9 < 4) {
                        // Of every nine values of frameCounter, 0 to 3 clear the prompt line and
                        // 4 to 8 draw message 84 on layer 3, which makes it blink.
                        graphics.setClip(0, getFrameHeight(bannerSprite, 0) - 2, 128,
                                bodyFont.getSpriteHeight(1) + 4);
                        drawOverlay(false);
                        graphics.setClip(0, 0, 128, 160);
                    } else {
                        bodyFont.setLayer(3);
                        bodyFont.drawString(messages[84], 64, getFrameHeight(bannerSprite, 0) + 1,
                                Graphics.TOP | Graphics.HCENTER);
                        bodyFont.setLayer(0);
                    }
                    // Step 5 repeats every frame; this method never advances past it by itself.
                    phase--;
                    break;
                default:
                    // Versus mode goes to scene 78 only on its first round, because firstRound is
                    // cleared here; single play at difficulty 1 also goes to 78, and everything
                    // else goes to 62.
                    resetRound();
                    resetBoard();
                    if (versusMode && firstRound) {
                        changeScene(78);
                        firstRound = false;
                    } else if (!versusMode && level == 1) {
                        changeScene(78);
                    } else {
                        changeScene(62);
                    }
                    // With the shared increment below, phase ends at 0, ready for the next scene's
                    // first step.
                    phase = -1;
                    stepPending = true;
                    counters[2] = 0;
                    break;
            }

            phase++;
            stepPending = false;
        } else if (narrationText.trim().length() > 0) {
            graphics.setClip(64 - getFrameWidth(titleSprite, 0) / 2, 30 + getFrameHeight(bannerSprite, 22),
                    getFrameWidth(titleSprite, 0), 130 + getFrameHeight(bannerSprite, 22));
            graphics.setClip(0, 35, 128, 160);
            drawIconOverlay(true, 1, true);
            bannerSprite.drawSprite(graphics, 22, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        } else if (phase > 0) {
            graphics.setClip(64 - getFrameWidth(titleSprite, 0) / 2, 75 + titleSprite.getSequenceDY(0, 0) - 5,
                    getFrameWidth(titleSprite, 0), 160 - (75 + titleSprite.getSequenceDY(0, 0) - 5));
            drawOverlay(false);
            bannerSprite.drawSprite(graphics, 22, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        }

        // Example: if a redraw comes 2500 ms into the six-second hold, startTime becomes now minus
        // 2500, and the hold ends 3500 ms later.
        elapsedTime = System.currentTimeMillis() - startTime;

        if ((System.currentTimeMillis() - startTime) > phaseDuration) { //m.seconds per action
            stepPending = true;
        }

        updateNarration();

        drawChoiceLabels(189, 187);

        needsRedraw = false;
    }

    /**
     * Opponent turn: picks the opponent's word once, then shows three timed messages with the
     * opponent's portrait, and leaves for scene 66.
     */
    private void runOpponentSequence() {
        if (needsRedraw) {
            // The step counter is moved back so the step that was on screen runs again and
            // restores its text; startTime is shifted by the saved elapsedTime. Before step 0 has
            // run nothing is on screen, so step 0 runs as a fresh step and picks the word.
            showPage(0);
            if (phase > 0) {
                phase--;
            } else {
                needsRedraw = false;
            }
            startTime = System.currentTimeMillis() - elapsedTime;
        }
        if (stepPending) {
            switch (phase) {
                case 0:
                    showPage(0);
                    drawTitleFrame(3);
                    portraitFrame = 2;
                    showText(messages[57], 24);
                    // Skips picking a word when this same call is a redraw, so a step that runs
                    // again keeps the word already chosen.
                    if (!needsRedraw) {
                        if (!versusMode) {
                            opponentWord = chooseWord(level, typedWord, longWords);
                        } else {
                            // cycles through levels 1 to 4
                            opponentLevel = opponentLevel % 4 + 1;
                            opponentWord = chooseWord(opponentLevel, typedWord, longWords);
                        }
                    }
                    startTime = System.currentTimeMillis();
                    // Cases 1 and 2 do not reset startTime, so their 5500 and 9000 limits count
                    // from here: the three messages stay about 3.2 s, 2.3 s and 3.5 s.
                    phaseDuration = 3200L;
                    break;
                case 1:
                    counters[2] = 1;
                    drawTitleFrame(3);
                    portraitFrame = 2;
                    showText(messages[59], 24);
                    phaseDuration = 5500L;
                    break;
                case 2:
                    drawTitleFrame(3);
                    // Portrait frame opponentIndex + 5 is also stored in portraitFrame.
                    portraitSprite.drawSprite(graphics, opponentIndex + 5, 2, 4, 0);
                    portraitFrame = opponentIndex + 5;
                    showText(messages[60], 24);
                    phaseDuration = 9000L;
                    break;
                default:
                    showText("", 24);
                    changeScene(66);
                    phase = -1;
                    stepPending = true;
                    counters[2] = 0;
                    break;
            }
            phase++;
            stepPending = false;
        }
        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime > phaseDuration) {
            stepPending = true;
        }
        // After step 2 has run, the stage's second layer is drawn while the current opponent
        // sprite's frame index stays below its frame count plus one.
        if (phase == 3 && characterSprites[opponentIndex].getFrameIndex(0) < characterSprites[opponentIndex].getLastFrameIndex(0) + 1) {
            showPage(1);
        }
        updateNarration();
        drawChoiceLabels(189, 187);
        needsRedraw = false;
    }

    /**
     * Scoring scene: computes the round scores, announces and reveals the longer word, judges it,
     * may reveal the other word and then the solution, and finally adds the round into totalScores
     * and moves to the next screen.
     */
    private void runScoringSequence() {
        if (needsRedraw) {
            // Steps back one so the interrupted step runs again after the repaint.
            if (phase > 0) {
                phase--;
            }
            // Phases 4, 7 and 10 are in the middle of a letter reveal, so only the word panel is
            // repainted for them.
            if (phase != 4 && phase != 7 && phase != 10) {
                drawPairChoice(false, 0, 0, false, false);
                drawTitleFrame(3);
            } else {
                drawWordPanel();
            }
            startTime = System.currentTimeMillis() - elapsedTime;
        }
        if (stepPending) {
            // Both words are checked again on every step, so later verdicts use fresh results.
            playerWordValid = isValidWord(typedWord);
            opponentWordValid = isValidWord(opponentWord);
            // steps that only break the switch go on to the scoring below
            scoring: {
                switch (phase) {
                    case 0:
                        revealDone = false;
                        drawPairChoice(false, 0, 0, false, false);
                        drawTitleFrame(3);
                        counters[1] = 0;
                        // With the shared increment, step 0 goes straight to 2 after computing the
                        // scores below; step 1 only runs when a redraw has stepped phase back to
                        // it, and it then computes the scores again.
                        phase++;
                        break;
                    case 1:
                        break;
                    case 2:
                        drawTitleFrame(3);
                        portraitFrame = 4;
                        drawPairChoice(true, 2, 9, true, false);
                        // The longer word is announced and chosen for the reveal; on equal length
                        // the player's word is shown, with message 136.
                        if (typedWord.length() > opponentWord.length()) {
                            shownWord = typedWord;
                            showText(messages[122] + playerName.toUpperCase() + messages[39], 24);
                        } else if (opponentWord.length() > typedWord.length()) {
                            shownWord = opponentWord;
                            showText(messages[122] + playerNames[opponentIndex].toUpperCase() + messages[39], 24);
                        } else {
                            shownWord = typedWord;
                            showText(messages[136], 24);
                        }
                        // Step 3 keeps this startTime and duration, so the word panel appears 5
                        // seconds after the announcement.
                        phaseDuration = 5000L;
                        startTime = System.currentTimeMillis();
                        break scoring;
                    case 3:
                        drawWordPanel();
                        revealDone = false;
                        break scoring;
                    case 4:
                        // revealWord returning false repeats step 4 every frame until the reveal
                        // reports done.
                        if (!revealWord(boardLetters, shownWord, revealDone)) {
                            phase--;
                        }
                        break scoring;
                    case 5:
                        // counters[2] starts at 0, so the first ten calls undo the step and the
                        // eleventh continues and resets the counter: an eleven-frame pause.
                        if (++counters[2] > 10) {
                            counters[2] = 0;
                            drawPairChoice(false, 0, 0, false, false);
                            drawTitleFrame(3);
                            portraitFrame = 4;
                            // A valid shown word adds 7, so 5 + 7 + 1 reaches the default final
                            // step; otherwise shownWord becomes the other word for steps 6 and 7.
                            if (typedWord.length() > opponentWord.length()) {
                                if (playerWordValid) {
                                    playSound(7);
                                    followUpSoundPending = true;
                                    showText(messages[124], 24);
                                    phase += 7;
                                } else {
                                    playSound(8);
                                    followUpSoundPending = true;
                                    showText(messages[125] + messages[126] + " "
                                            + playerNames[opponentIndex].toUpperCase() + messages[39], 24);
                                    shownWord = opponentWord;
                                }
                            } else if (opponentWord.length() > typedWord.length()) {
                                if (opponentWordValid) {
                                    showText(messages[124], 24);
                                    phase += 7;
                                } else {
                                    showText(messages[125] + messages[126] + playerName.toUpperCase()
                                            + messages[39], 24);
                                    shownWord = typedWord;
                                }
                            } else if (playerWordValid) {
                                // On equal length, identical words or an invalid opponent word end
                                // the reveals at once; otherwise the opponent's word is revealed
                                // next.
                                if (typedWord.length() == opponentWord.length()) {
                                    if (typedWord.equals(opponentWord) || !opponentWordValid) {
                                        showText(messages[124], 24);
                                        phase += 7;
                                        phaseDuration = 8000L;
                                        startTime = System.currentTimeMillis();
                                        break scoring;
                                    }
                                    showText(messages[124] + messages[126] + " "
                                            + playerNames[opponentIndex].toUpperCase() + messages[39], 24);
                                    shownWord = opponentWord;
                                }
                                playSound(7);
                                followUpSoundPending = true;
                            } else {
                                playSound(8);
                                followUpSoundPending = true;
                                showText(messages[125] + messages[126] + " "
                                        + playerNames[opponentIndex].toUpperCase() + messages[39], 24);
                                shownWord = opponentWord;
                            }
                            drawTitleFrame(3);
                            phaseDuration = 8000L;
                            startTime = System.currentTimeMillis();
                            break scoring;
                        }
                        phase--;
                        break scoring;
                    case 6:
                        graphics.setClip(0, 0, 128, 160);
                        drawWordPanel();
                        revealDone = false;
                        break scoring;
                    case 7:
                        if (!revealWord(boardLetters, shownWord, revealDone)) {
                            phase--;
                        }
                        break scoring;
                    case 8:
                        // Second verdict: adding 7 gives 8 + 7 + 1 = 16, the default final step;
                        // otherwise steps 9 and 10 reveal solutionWord.
                        if (++counters[2] > 10) {
                            counters[2] = 0;
                            drawPairChoice(false, 0, 0, false, false);
                            drawTitleFrame(3);
                            portraitFrame = 4;
                            if (typedWord.length() > opponentWord.length()) {
                                if (opponentWordValid) {
                                    showText(messages[124], 24);
                                    phase += 7;
                                } else {
                                    showText(messages[135] + " " + messages[99], 24);
                                }
                            } else if (opponentWord.length() > typedWord.length()) {
                                if (playerWordValid) {
                                    showText(messages[124], 24);
                                    phase += 7;
                                } else {
                                    showText(messages[135] + " " + messages[99], 24);
                                }
                            } else if (playerWordValid) {
                                if (opponentWordValid) {
                                    showText(messages[124], 24);
                                    phase += 7;
                                } else {
                                    showText(messages[125], 24);
                                    phase += 7;
                                }
                            } else if (opponentWordValid) {
                                showText(messages[124], 24);
                                phase += 7;
                            } else {
                                showText(messages[135] + " " + messages[99], 24);
                            }
                            drawTitleFrame(3);
                            phaseDuration = 8000L;
                            startTime = System.currentTimeMillis();
                            break scoring;
                        }
                        phase--;
                        break scoring;
                    case 9:
                        drawWordPanel();
                        revealDone = false;
                        break scoring;
                    case 10:
                        if (!revealWord(boardLetters, solutionWord, revealDone)) {
                            phase--;
                        }
                        break scoring;
                    default:
                        // After an eleven-frame pause, the round is finished, added into
                        // totalScores, and the screen after screenId is shown.
                        if (++counters[2] > 10) {
                            counters[2] = 0;
                            showText("", 24);
                            drawPairChoice(false, 0, 0, false, false);
                            releaseWordLists();
                            totalScores[0] += roundScores[0];
                            totalScores[1] += roundScores[1];
                            changeScene(screenId + 1);
                            phase = -1;
                            stepPending = true;
                            counters[2] = 0;
                            break scoring;
                        }
                        phase--;
                        break scoring;
                }
                // Reached only from steps 0 and 1; it shows message 121 and sets roundScores and
                // the streaks for this round.
                drawTitleFrame(3);
                portraitFrame = 2;
                showText(messages[121], 24);
                // a word scores its length (at least 2), a nine-letter word double
                if (typedWord.length() > opponentWord.length()) {
                    if (playerWordValid) {
                        // Example: the streak goes 0, 1, 2, 3, and the fourth valid longer player
                        // word resets it to 0 and sets lettersHarderNext.
                        if (playerStreak <= 2) {
                            playerStreak++;
                        } else {
                            playerStreak = 0;
                            lettersHarderNext = true;
                        }
                        if (typedWord.length() != 9) {
                            // Example: a five-letter word scores 5, a one-letter word 2, and a
                            // nine-letter word 18.
                            roundScores[0] = typedWord.length() > 2 ? typedWord.length() : 2;
                        } else {
                            roundScores[0] = typedWord.length() * 2;
                        }
                    } else if (opponentWordValid) {
                        // opponentStreak is only counted here, where the player's word was longer
                        // but invalid and the opponent's word is valid.
                        if (opponentStreak <= 2) {
                            opponentStreak++;
                        } else {
                            opponentStreak = 0;
                            lettersEasierNext = true;
                        }
                        if (opponentWord.length() != 9) {
                            roundScores[1] = opponentWord.length() > 2 ? opponentWord.length() : 2;
                        } else {
                            roundScores[1] = opponentWord.length() * 2;
                        }
                    }
                } else if (opponentWord.length() > typedWord.length()) {
                    if (opponentWordValid) {
                        if (opponentWord.length() != 9) {
                            roundScores[1] = opponentWord.length() > 2 ? opponentWord.length() : 2;
                        } else {
                            roundScores[1] = opponentWord.length() * 2;
                        }
                    } else if (playerWordValid) {
                        if (typedWord.length() != 9) {
                            roundScores[0] = typedWord.length() > 2 ? typedWord.length() : 2;
                        } else {
                            roundScores[0] = typedWord.length() * 2;
                        }
                    }
                } else if (playerWordValid && opponentWordValid) {
                    if (typedWord.length() == 9) {
                        roundScores[0] = typedWord.length() * 2;
                    } else {
                        roundScores[0] = typedWord.length() > 2 ? typedWord.length() : 2;
                    }
                    roundScores[1] = roundScores[0];
                } else if (playerWordValid) {
                    if (typedWord.length() != 9) {
                        roundScores[0] = typedWord.length() > 2 ? typedWord.length() : 2;
                    } else {
                        roundScores[0] = typedWord.length() * 2;
                    }
                } else if (opponentWordValid) {
                    if (opponentWord.length() == 9) {
                        roundScores[1] = opponentWord.length() * 2;
                    } else {
                        roundScores[1] = opponentWord.length() > 2 ? opponentWord.length() : 2;
                    }
                }
                // Step 2 comes 1.5 seconds after the scores are set.
                phaseDuration = 1500L;
                startTime = System.currentTimeMillis();
            }
            phase++;
            stepPending = false;
        }
        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime > phaseDuration) {
            stepPending = true;
        }
        // While the announcement or verdict text waits, after steps 2, 5 and 8, the panels are
        // redrawn every frame.
        if (!stepPending && (phase == 3 || phase == 6 || phase == 9)) {
            drawPairChoice(true, 2, 9, true, false);
        }
        // Text input is not updated while a letter reveal is in progress.
        if (phase != 4 && phase != 7 && phase != 10) {
            updateNarration();
        }
        if (needsRedraw) {
            needsRedraw = false;
        }
        drawChoiceLabels(189, 187);
    }

    /**
     * Letter board: shows the nine letter tiles, the word typed so far, a cursor and a countdown
     * bar; when time runs out it switches to scene 65, and once quitDialogOpen is set it shows the
     * two-entry menu.
     */
    private void drawBoard() {
        if (phase < 0) {
            phase = 0;
        }
        if (stepPending) {
            drawPage(0);
            bodyFont.setLayer(1);
            tileFont.setLayer(0);
            confirmChoice = false;

            // A fresh board clears the tiles, hint, cursor and typed word and restarts the timer;
            // a redraw only shifts startTime so the countdown continues.
            if (!needsRedraw) {
                for (int count = 0; count < 9; count++) {
                    pickedTiles[count] = 0;
                    tileAvailable[count] = true;
                }
                cheatHintShown = false;

                startTime = System.currentTimeMillis();
                elapsedTime = System.currentTimeMillis() - startTime;
                timeWarningPending = true;
                tileCursor = 0;
                phase = 0;
                typedWord = "";
            } else {
                // Keep timestamp in sync during resume
                startTime = System.currentTimeMillis() - elapsedTime;
            }

            // Label "#:" with message 184 is drawn once per step, not every frame.
            drawUnlessHidden(false, 11, 64, 106, 0, 0, 0);
            labelFont.setLayer(0);
            labelFont.drawString("#:" + messages[184], 10, 111, Graphics.TOP | Graphics.LEFT);
            stepPending = false;
        }
        if (quitDialogOpen) {
            graphics.setClip(0, 0, 128, 30);
            drawTitleFrame(3);
            // charIndex set to the full question length.
            charIndex = narrationText.length();
            graphics.setClip(0, 0, 128, 160);
            drawChoiceLabels(183, 187);
            graphics.setClip(0, 0, 128, 160);
            drawQuitDialog();
        } else {
            // refreshPending asks for a one-time repaint of the top 32 rows.
            if (refreshPending) {
                graphics.setClip(0, 0, 128, 32);
                drawPage(0);
                graphics.setClip(0, 0, 128, 160);
                refreshPending = false;
            }
            // After a backspace, the row above the letter tiles is repainted to erase the removed
            // tile.
            if (undoPending) {
                graphics.setClip(3, 137 - getFrameHeight(tileSprite, 10) - 2 - 1, 185, getFrameHeight(tileSprite, 10) + 2);
                drawUnlessHidden(false, 11, 64, 106, 0, 0, 0);
                graphics.setClip(0, 0, 128, 160);
                undoPending = false;
            }

            if (cheatHintShown) {
                bodyFont.drawString(seedWord.toUpperCase(), 24, 3, Graphics.TOP | Graphics.LEFT);
            }
            drawChoiceLabels(183, 187);
        }
        // the nine available letters
        for (int count = 0; count < 9; count++) {
            // Used cards are still drawn, on layer 1 of the tile and font; both layers go back to
            // 0 after each tile.
            if (!tileAvailable[count]) {
                tileSprite.setLayer(1);
                tileFont.setLayer(1);
            }
            // Tiles overlap by one pixel: x = 5 + i * (w - 1), so with a 13-pixel tile they start
            // at 5, 17, 29 and so on up to 101; the letter is centred in the tile.
            tileSprite.drawSprite(graphics, 10, 5 + (count * (getFrameWidth(tileSprite, 10) - 1)), 137, 0);
            tileFont.drawString(("" + boardLetters.charAt(count)).toUpperCase(), 5 + (count * (getFrameWidth(tileSprite, 10) - 1)) + (getFrameWidth(tileSprite, 10) >> 1), 137 + (getFrameHeight(tileSprite, 10) >> 1), Graphics.HCENTER | Graphics.VCENTER);
            tileSprite.setLayer(0);

            tileFont.setLayer(0);
        }

        // Cursor sprite 30 is drawn over the tile in column tileCursor.
        tileSprite.drawSprite(graphics, 30, 5 + (tileCursor * (getFrameWidth(tileSprite, 10) - 1)), 137, 0);
        tileFont.setLayer(2);
        for (int count = 0; count < typedWord.length(); count++) {
            // draw the answer
            tileSprite.drawSprite(graphics, 10, 5 + (count * (getFrameWidth(tileSprite, 10) - 1)), 137 - getFrameHeight(tileSprite, 10) - 2, 0);
            tileFont.drawString(("" + typedWord.charAt(count)).toUpperCase(), 5 + (count * (getFrameWidth(tileSprite, 10) - 1)) + (getFrameWidth(tileSprite, 10) >> 1), 137 - getFrameHeight(tileSprite, 10) - 2 + (getFrameHeight(tileSprite, 10) >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }

        tileFont.setLayer(0);

        elapsedTime = System.currentTimeMillis() - startTime;

        // The bar compares whole elapsed seconds with the time limit set by timeSetting.
        drawFillBar(8, 100, 112, 5, (int) (elapsedTime / 1000), 60 - (15 * (timeSetting - 3)), false);

        // warning sound five seconds before the time runs out
        if (elapsedTime >= (60 - (15 * (timeSetting - 3)) - 5) * 1000 && timeWarningPending) {
            playSound(16);
            timeWarningPending = false;
        }
        // Time is up: phase is set to 0 directly, because no shared increment follows here, and
        // stepPending is raised so the next scene's first step runs at once.
        if (elapsedTime > (60 - (15 * (timeSetting - 3))) * 1000) {
            startTime = System.currentTimeMillis();
            changeScene(65);
            phase = 0;
            stepPending = true;
            quitDialogOpen = false;
            refreshPending = true;
            playSound(6);
        }

        needsRedraw = false;
    }

    /**
     * Draws the end-of-board menu: a heading, then two entries on rows k * (line height +
     * lineSpacing) + 3 for k = 1 and 2.
     */
    private void drawQuitDialog() {
        drawTitleFrame(0);
        labelFont.setLayer(1);
        labelFont.drawString(messages[63], 64, 3, Graphics.HCENTER | Graphics.TOP);

        // The entry with the ">>" marker is drawn on layer 2 and the other on layer 1.
        if (confirmChoice) {
            labelFont.drawString(">>", 24, labelFont.getSpriteHeight(0) + lineSpacing + 3, Graphics.TOP | Graphics.LEFT);
            labelFont.setLayer(2);
            labelFont.drawString(messages[191], 64, labelFont.getSpriteHeight(0) + lineSpacing + 3, Graphics.HCENTER | Graphics.TOP);

            labelFont.setLayer(1);
            labelFont.drawString(messages[192], 64, 2 * (labelFont.getSpriteHeight(0) + lineSpacing) + 3, Graphics.HCENTER | Graphics.TOP);
        } else {
            labelFont.drawString(">>", 24, 2 * (labelFont.getSpriteHeight(0) + lineSpacing) + 3, Graphics.TOP | Graphics.LEFT);

            labelFont.drawString(messages[191], 64, labelFont.getSpriteHeight(0) + lineSpacing + 3, Graphics.HCENTER | Graphics.TOP);

            labelFont.setLayer(2);
            labelFont.drawString(messages[192], 64, 2 * (labelFont.getSpriteHeight(0) + lineSpacing) + 3, Graphics.HCENTER | Graphics.TOP);
        }

        // Leaves labelFont on layer 2 after drawing; drawBoard sets it back to 0 at its next step.
        labelFont.setLayer(2);
    }

    /*
     * Runs the letter-picking, word-entry and number-puzzle parts of a two-player game on a 128 by 160
     * canvas. Nearly all of its state sits in static fields shared by the key handlers, the per-frame
     * update and draw methods, and the puzzle generator. Key handlers only change cursors, flags and
     * buffers such as typedWord, tileAvailable and tileTypes. The next frame's updateMatchEnd or drawLetterPicking then
     * reacts, using stepPending, phase, startTime and phaseDuration as a timed step machine.
     * generatePuzzle creates the shared Random, so randomInt, chooseOpponentAnswer and chooseStepCount rely on
     * it having run once.
     */

    /**
     * Handles keys during word entry, or during the quit confirmation when quitDialogOpen is set; the
     * numeric key codes come from the caller.
     */
    private void handleBoardKey(int action)
    {
        if (quitDialogOpen) {
            switch (action){
                case 3:
                case 9:
                case 13:
                case 14:
                    // Moves the confirmation arrow between its two choices.
                    confirmChoice = !confirmChoice;
                    break;
                case 18:
                case 17:
                case 6:
                    // Only the first choice starts the end-of-round sequence, restarting
                    // updateMatchEnd at step 0; either choice closes the confirmation.
                    if (confirmChoice){
                        playSound(6);
                        startTime = System.currentTimeMillis();
                        changeScene(65);
                        phase = 0;
                        stepPending = true;
                    }
                    quitDialogOpen = false;
                    refreshPending = true;
                    return;
            }
        }
        else
        {
            switch (action){
                case 1:
                    // The toggle is ignored until cheatsEnabled is set.
                    if (cheatsEnabled) {
                        cheatHintShown = !cheatHintShown;
                    }
                    return;
                case 5:
                case 15:
                    if (typedWord.length() < 8  ) {
                        playSound(20);
                        // Adding 9 - 1 moves left with wraparound, so position 0 goes to 8; the
                        // loop then skips cards already used.
                        tileCursor = (tileCursor + 9-1) % 9;
                        while (!tileAvailable[tileCursor])
                            tileCursor = (tileCursor + 9-1) % 9;
                    }
                    break;
                case 17:
                case 6:
                    playSound(18);
                    try {
                        // Letters 1 to 8 advance the cursor to the next visible card; the ninth
                        // letter takes the next branch because no visible card would remain for
                        // the skip loop.
                        if (typedWord.length() < 8) {
                            typedWord += boardLetters.charAt(tileCursor);
                            tileAvailable[tileCursor] = false;
                            // phase still equals the word length before this letter, so each card
                            // index lands in the slot matching its letter.
                            pickedTiles[phase] = tileCursor;
                            ++phase;
                            tileCursor = (tileCursor + 1) % 9;
                            while (!tileAvailable[tileCursor]) {
                                tileCursor = (tileCursor + 1) % 9;
                            }
                        } else if (typedWord.length() == 8) {
                            typedWord += boardLetters.charAt(tileCursor);
                            tileAvailable[tileCursor] = false;
                            pickedTiles[phase] = tileCursor;
                            ++phase;
                        }
                        return;
                    }
                    catch (Exception e){
                        phase -= 2;
                        return;
                    }
                case 7:
                case 16:
                    if (typedWord.length() < 8 ){
                        playSound(20);
                        tileCursor = (tileCursor + 1) % 9;
                        while (!tileAvailable[tileCursor])
                            tileCursor = (tileCursor + 1) % 9;
                    }
                    break;
                case 12:
                    // Undoes the last letter: shortens typedWord, shows its card again and clears
                    // its slot; the cursor stays where it is.
                    if (phase > 0){
                        --phase;
                        typedWord = typedWord.substring(0, typedWord.length() - 1);
                        tileAvailable[pickedTiles[phase]] = true;
                        pickedTiles[phase] = 0;
                    }
                    undoPending = true;
                    return;
                case 18:
                    // Opens the quit confirmation, which the quitDialogOpen branch above then resolves.
                    quitDialogOpen = true;
                    refreshPending = true;
                    break;
            }
        }

    }

    /**
     * Runs one frame of the timed end-of-round sequence. Each step executes once when stepPending
     * is set, and then phase advances. Step 0 repeats the wipe transition, step 1 shows the score
     * summary for 4 seconds, and later steps play the result animation until the round ends.
     */
    private void updateMatchEnd()
    {
        if (needsRedraw) {
            drawOverlay(false);
            if (phase < 2)
                drawBorderBox(3, true);
        }

        // Clamps a negative phase so the switch falls into step 0.
        if (phase < 0) phase = 0;
        if (stepPending) {
            // Drops any key left over so it cannot affect the step about to run.
            portraitFrame = -1;
            switch (phase) {
                case 1:
                    // Sets the wipe counter to 1 so the next step-0 pass replays the wipe from its
                    // start.
                    counters[2] = 1;
                    showText(messages[91] + "[" + playerName.toUpperCase() + "]" + 
                             messages[89] + "[" + totalScores[0] + "]" + messages[90] + "[" + playerNames[opponentIndex].toUpperCase() + "]" + messages[89] + "[" + totalScores[1] + "]" + messages[86], 6);
                    startTime = System.currentTimeMillis();
                    // Keeps the summary on screen for 4000 ms before the timer check below raises
                    // stepPending again.
                    phaseDuration = 4000;
                    break;
                case 0:
                    drawOverlay(false);
                    drawBorderBox(3, true);
                    startTime = System.currentTimeMillis();
                    // A zero duration lets the next step start as soon as any time has passed.
                    phaseDuration = 0;
                    tileCursor = 0;
                    timeWarningPending = true;
                    // While the counter is 6 or less, decrementing phase cancels the trailing
                    // increment, so step 0 runs again on a later frame; for example 1 to 7 gives
                    // six wipe frames.
                    if (counters[2] <= 6) {
                        showText("", 24);
                        counters[2]++;
                        drawWipeTransition(0, 0, 128, 160, counters[2], false);
                        --phase;
                    }
                    break;
                default:
                    showText("", 24);
                    // timeWarningPending is set in step 0, so the win or loss sound plays once per results
                    // sequence: sound 2 when player 0 trails, otherwise sound 1.
                    if (timeWarningPending) {
                        if (totalScores[0] < totalScores[1]) {
                            stopSoundIfEnabled();
                            playSound(2);
                        } else {
                            stopSoundIfEnabled();
                            playSound(1);
                        }
                        timeWarningPending = false;
                    }
                    // round result: a plain "break" keeps the animation running next frame,
                    // leaving this block ends the round
                    roundResult: {
                        if (totalScores[0] < totalScores[1]) {
                            fixedTeam = true;
                            // tileCursor counts animation frames from 0; the layer 2 - (tileCursor /
                            // 2 % 3) cycles 2, 1, 1, 0, 0, 2, 2 for tileCursor 1 to 7, giving a
                            // flashing header.
                            if (++tileCursor < 21) {
                                headerFont.setLayer(2 - (tileCursor / 2 % 3));
                                drawOverlay(false);
                                headerFont.drawString(messages[242], 64, 30, Graphics.TOP | Graphics.HCENTER);
                                headerFont.setLayer(0);
                                break;
                            }
                        } else {
                            fixedTeam = false;
                            // When another round follows and no abort was asked for, the winner
                            // skips the animation and end-of-game handling and goes straight to
                            // scene 33.
                            if (isComplete() && !versusMode) {
                                changeScene(33);
                                tileCursor = 0;
                                break roundResult;
                            }
                            if (++tileCursor < 21) {
                                headerFont.setLayer(2 - (tileCursor / 2 % 3));
                                drawOverlay(false);
                                if (effectSprite != null)
                                    effectSprite.drawAnimation(1, graphics, 48, 30, true);
                                headerFont.drawString(messages[240], 64, 32, Graphics.TOP | Graphics.HCENTER);
                                headerFont.setLayer(0);
                                break;
                            }
                            // Every test pre-increments tileCursor, so once the first stage ends
                            // the counter rises by two per frame here and by three in the next
                            // stage; this stage draws about nine frames, the next about five.
                            if (++tileCursor < 40) {
                                // orderIndex below 6 keeps opponentOrder[orderIndex + 1] within its seven
                                // entries.
                                if (!versusMode && orderIndex < 6) {
                                    graphics.setClip(0, 0, 128, 160);
                                    bodyFont.setLayer(1);
                                    bodyFont.drawString(messages[254], 52, 120, Graphics.BOTTOM | Graphics.HCENTER);
                                    portraitSprite.drawSprite(graphics, 18, 96 - (getFrameWidth(portraitSprite, 5) >> 1) + 14, 120 - (getFrameHeight(portraitSprite, 5) >> 1), 0);
                                    portraitSprite.drawSprite(graphics, opponentOrder[orderIndex + 1] + 5, 96 - (getFrameWidth(portraitSprite, 5) >> 1) + 14, 120 - (getFrameHeight(portraitSprite, 5) >> 1), 0);
                                }
                                break;
                            }
                            if (++tileCursor < 55) {
                                break;
                            }
                        }
                        // Reached after the animation, or at once when the loss branch finishes
                        // its 20 frames; game-end work happens only when no round remains.
                        if (!isComplete()) {
                            roundIndex = 0;
                            level = 1;
                            if (!versusMode) {
                                updateProgress(false);
                                // Only a non-losing game raises orderIndex and records the real score;
                                // a loss records 0.
                                if (!fixedTeam) {
                                    ++orderIndex;
                                    addHighScore(playerName, totalScores[0], coins);
                                } else {
                                    addHighScore(playerName, 0, coins);
                                }
                                saveOrLoadStatus(true);
                                continueCareer = true;
                                changeScene(77);
                                effectSprite = null;
                                startTime = System.currentTimeMillis();
                            } else {
                                changeScene(8);
                                effectSprite = null;
                                startTime = System.currentTimeMillis();
                            }

                            totalScores[0] = 0;
                            totalScores[1] = 0;
                        }
                    }

                    // Resetting phase to -1 and stepPending to false means the trailing increment
                    // and toggle leave phase 0 with stepPending set.
                    repaintNeeded = true;
                    phase = -1;
                    stepPending = false;
                    counters[2] = 0;
                    break;
            }

            // After a normal step, phase moves on and stepPending is cleared until the timer check
            // sets it again.
            ++phase;
            stepPending = !stepPending;
        } else if (narrationText.trim().length() > 0) {
            graphics.setClip(64 - getFrameWidth(titleSprite, 0)/2, 30 + getFrameHeight(bannerSprite, 22), getFrameWidth(titleSprite, 0), 130 + getFrameHeight(bannerSprite, 22));
            graphics.setClip(0, 35, 128, 160);
            drawIconOverlay(true, 2, false);
            bannerSprite.drawSprite(graphics, 22, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        } else if (phase > 0) {
            // Limits drawing to the area below the title sprite while the banner is redrawn.
            graphics.setClip(64 - getFrameWidth(titleSprite, 0)/2, 75 + titleSprite.getSequenceDY(0, 0) - 5, getFrameWidth(titleSprite, 0), 160 - (75 + titleSprite.getSequenceDY(0, 0) - 5));
            drawOverlay(false);
            bannerSprite.drawSprite(graphics, 22, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        }

        // Raises stepPending once phaseDuration ms have passed since startTime; with a duration of
        // 0 this fires on the next frame whose clock has moved.
        if(System.currentTimeMillis() - startTime > phaseDuration)
            stepPending = true;

        updateNarration();
        needsRedraw = false;
    }

    /**
     * Draws the letter-picking screen each frame. It animates the vowel or consonant button just
     * chosen and flips each new slot tile. When all nine slots are out, it reveals the letters of
     * boardLetters and moves to scene 63.
     */
    private void drawLetterPicking(){
        // First-frame setup: clears both total scores and the timer.
        if (stepPending) {
            drawPage(0);
            startTime = 0;
            drawUnlessHidden(false, 11, 64, 106, 0, 0, 0);
            roundScores[0] = 0;
            roundScores[1] = 0;
            bodyFont.setLayer(0);

            stepPending = false;
        }
        graphics.setClip(10, 117 - (getFrameHeight(tileSprite, 36) >> 1) - 2, 118, getFrameHeight(tileSprite, 36) + 6 * 2);
        drawUnlessHidden(false, 11, 64, 106, 0, 0, 0);
        tileSprite.drawAnimation(7, graphics, 27, 117 - (getFrameHeight(tileSprite, 36) >> 1), true);
        // lastSlotType selects which button animation plays: 8 after a vowel choice, 9 after a
        // consonant choice.
        if (lastSlotType == 0)
            if (tileSprite.getFrameIndex(8) < tileSprite.getLastFrameIndex(8) + 1) {
                drawUnlessHidden(false, 11, 64, 106, 0, 0, 0);
                tileSprite.drawAnimation(8, graphics, 27, 117 - (getFrameHeight(tileSprite, 36) >> 1), false);
            }
        if (lastSlotType == 1)
            if (tileSprite.getFrameIndex(9) < tileSprite.getLastFrameIndex(9) + 1) {
                drawUnlessHidden(false, 11, 64, 106, 0, 0, 0);
                tileSprite.drawAnimation(9, graphics, 27, 117 - (getFrameHeight(tileSprite, 36) >> 1), false);
            }
        tileFont.setLayer(0);
        labelFont.setLayer(0);
        labelFont.drawString("VOCAL", 35, 122 + 5 -1, Graphics.VCENTER | Graphics.HCENTER);
        labelFont.drawString("CONSONANTE", 94, 122 + 5 - 1, Graphics.VCENTER | Graphics.HCENTER);
        graphics.setClip(0, 0, 128, 160);
        // Each placed tile is one pixel narrower than its sprite width apart, so neighbouring
        // tiles overlap by a pixel; tileTypes value 0 picks the vowel tile frame 46, any other the
        // frame 10.
        for (int m = 0; m < counters[0]; ++m) {
            if (tileTypes[m] == 0) {
                tileSprite.drawSprite(graphics,  46, 5 + m * (getFrameWidth(tileSprite, 10) - 1), 132 + 5, 0);
            } else {
                tileSprite.drawSprite(graphics, 10, 5 + m * (getFrameWidth(tileSprite, 10) - 1), 132 + 5, 0);
            }
        }
        if (tilesPlaced == 9) {
            for (int j = 0; j < tilesPlaced; ++j) {
                // Sequence 2 is shared by all nine slots, so its frame index is moved back one
                // after every slot but the last.
                if (tileSprite.getFrameIndex(2) < tileSprite.getLastFrameIndex(2) + 1) {
                    tileSprite.drawAnimation(2, graphics, 5 + j * (getFrameWidth(tileSprite, 10) - 1), 132 + 5, false);
                    if (j < (tilesPlaced - 1))
                        tileSprite.setFrameIndex(2, tileSprite.getFrameIndex(2) - 1);
                } else {
                    tileFont.setLayer(0);
                    tileFont.drawString(String.valueOf(boardLetters.charAt(j)).toUpperCase(), 5 + j * (getFrameWidth(tileSprite, 10) - 1) + (getFrameWidth(tileSprite, 10) >> 1), 132 + 5 + (getFrameHeight(tileSprite, 10) >> 1), Graphics.VCENTER | Graphics.HCENTER);
                    // Only the last slot's reveal changes the scene, after the other eight letters
                    // have been drawn this frame.
                    if (j < (tilesPlaced - 1)) {
                        continue;
                    }
                    changeScene(63);
                    stepPending = true;
                }
            }
        } else if (tileTypes[tilesPlaced] != 2) {
            if (tileTypes[tilesPlaced] == 1 && tileSprite.getFrameIndex(2) < tileSprite.getLastFrameIndex(2) + 1) {
                if(System.currentTimeMillis() - startTime > 500) tileSprite.drawAnimation(2, graphics, 5 + counters[0] * (getFrameWidth(tileSprite, 10) - 1), 132 + 5, false);
                canAddSlot = false;
            } else if(tileTypes[tilesPlaced] == 0 && tileSprite.getFrameIndex(10) < tileSprite.getLastFrameIndex(10) + 1) {
                if(System.currentTimeMillis() - startTime > 500) tileSprite.drawAnimation(10, graphics, 5 + counters[0] * (getFrameWidth(tileSprite, 10) - 1), 132 + 5, false);
                canAddSlot = false;
            } else {
                // Vowels use sounds 33 and 34, consonants 31 and 32; the second of each pair is
                // chosen by opponentAltVoice for an automatic slot and by playerAltVoice for a slot the player
                // just chose.
                if (tileTypes[tilesPlaced] == 0) {
                    if (!slotAnimating) {
                        if (opponentAltVoice) {
                            playSound(34);
                        } else {
                            playSound(33);
                        }
                    } else if (playerAltVoice) {
                        playSound(34);
                    } else {
                        playSound(33);
                    }
                } else if (!slotAnimating) {
                    if (opponentAltVoice) {
                        playSound(32);
                    } else {
                        playSound(31);
                    }
                } else if (playerAltVoice) {
                    playSound(32);
                } else {
                    playSound(31);
                }
                startTime = System.currentTimeMillis();
                ++tilesPlaced;
                counters[0]++;
                // The ninth slot ends picking and builds the word; before that, a player choice
                // fills the following slot with nextSlotType's result for the same kind, so each
                // choice reveals two slots.
                if (tilesPlaced == 9) {
                    lastPickSlot = 0;
                    boardLetters = dealLetters();
                } else {
                    if (slotAnimating) {
                        int slotType = nextSlotType(lastSlotType);
                        tileTypes[tilesPlaced] = slotType;
                        slotAnimating = false;
                    }
                }
                // Rewinds both flip sequences so the next slot animates from its start.
                tileSprite.resetSequence(2);
                tileSprite.resetSequence(10);
                canAddSlot = true;
            }
        }
        drawChoiceLabels(189, 187);
        if (needsRedraw)
            needsRedraw = false;
    }

    /**
     * Records a vowel or consonant choice for slot tilesPlaced; ignored while a flip plays, while a
     * choice is still pending, or once the choices count passes tilesPlaced + 1.
     */
    private void handleSlotKey(int action) {
        if (canAddSlot && !slotAnimating && vowelCount + consonantCount <= tilesPlaced + 1) {
            switch (action) {
                case 5:
                case 15:
                    // After slot 1, a choice is taken only two slots after the last one; for
                    // example a choice at tilesPlaced 3 sets lastPickSlot 3 and the next is allowed at
                    // 5. A second vowel right after a first vowel slot is also refused.
                    if (tilesPlaced - lastPickSlot != 2 && tilesPlaced > 1 || tileTypes[0] == 0 && tilesPlaced == 1)
                        break;
                    tileTypes[tilesPlaced] = 0;
                    ++vowelCount;
                    slotAnimating = true;
                    lastSlotType = 0;
                    tileSprite.resetSequence(8);
                    lastPickSlot = tilesPlaced;
                    return;
                case 7:
                case 16:
                    if (tilesPlaced - lastPickSlot != 2 && tilesPlaced > 1)
                        break;
                    tileTypes[tilesPlaced] = 1;
                    ++consonantCount;
                    slotAnimating = true;
                    lastSlotType = 1;
                    tileSprite.resetSequence(9);
                    lastPickSlot = tilesPlaced;
            }
        }
    }

    /**
     * Builds a numbers puzzle: six numbers and a target from 101 to 999 made by replaying a random
     * chain of three to five arithmetic steps. The loop runs only while targetNumber lies outside
     * that range, so the caller must leave it outside, for example at 0. tileValues needs at least
     * 12 entries.
     */
    private void generatePuzzle() {
        numberPool = new int[6];
        random = new Random();
        String[] operators = new String[4 + 1];
        equations = new String[4 + 1];
        for (int j = 0; j < (4 + 1); ++j)
            equations[j] = "";

        solutionLineCount = chooseStepCount();
        // One step is dropped when timeSetting is 4 or less, so the chain may be two to five steps
        // long.
        if (timeSetting <= 4)
            --solutionLineCount;

        solutionLines = new String[solutionLineCount];
        int i = 0;
        int j = 0;
        for (i = 0; i < 6; ++i) {
            if (i >= 4) {
                if (i == 4) {
                    // Index 4 is always 25, 50, 75 or 100; index 5 is large or small with equal
                    // chance; randomInt(10) can give 0, which is raised to 1 below, so small
                    // numbers run from 1 to 9.
                    numberPool[i] = (randomInt(4) + 1) * 25;
                } else if ((j = randomInt(2)) == 0) {
                    numberPool[i] = (randomInt(4) + 1) * 25;
                } else {
                    numberPool[i] = randomInt(10);
                }
            } else {
                numberPool[i] = randomInt(10);
            }
            if (numberPool[i] == 0)
                ++numberPool[i];
            tileValues[i] = numberPool[i];
        }

        tileValues[11] = 0;
        while (targetNumber < 101 || targetNumber > 999) {
            //ricerca
            shuffleNumbers();
            shuffleOperators();
            for (i = 0; i < operatorSymbols.length; ++i)
                operators[i] = operatorSymbols[i];
            // Four shuffled operators cover steps 1 to 4; a fifth step always multiplies.
            operators[4] = "*";
            targetNumber = numberPool[0];
            int previousResult = targetNumber;
            int[] pastValues = new int[solutionLineCount];
            for (i = 0; i < solutionLineCount; ++i) {
                // Division is used only when it is exact and neither side is 1; otherwise it
                // becomes subtraction or addition. For example 7 and 3 give 7 - 3 = 4, while 4 and
                // 8 give 8 / 4 = 2.
                if (operators[i] == "/") {
                    if (targetNumber > numberPool[i + 1]) {
                        if (targetNumber == 1 || numberPool[i + 1] == 1 || targetNumber % numberPool[i + 1] != 0) {
                            targetNumber = Math.abs(applyOperator(targetNumber, "-", numberPool[i + 1]));
                            solutionLines[i] = "-";
                        } else {
                            targetNumber = applyOperator(targetNumber, operators[i], numberPool[i + 1]);
                            solutionLines[i] = "" + operators[i];
                        }
                    } else if (targetNumber <= 1 || numberPool[i + 1] == 1 || numberPool[i + 1] % targetNumber != 0) {
                            targetNumber = applyOperator(numberPool[i + 1], "+", targetNumber);
                            solutionLines[i] = "+";
                    } else {
                        targetNumber = applyOperator(numberPool[i + 1], operators[i], targetNumber);
                        solutionLines[i] = "" + operators[i];
                    }
                } else if (operators[i] == "*" && targetNumber == 1 || operators[i] == "*" && numberPool[i + 1] == 1) {
                    targetNumber = applyOperator(targetNumber, "+", numberPool[i + 1]);
                    solutionLines[i] = "+";
                } else {
                    targetNumber = applyOperator(targetNumber, operators[i], numberPool[i + 1]);
                    solutionLines[i] = "" + operators[i];
                }
                targetNumber = Math.abs(targetNumber);
                // For subtraction and division the larger operand is written first, so the line
                // reads as the natural sum, such as 8 - 5 = 3.
                if (!operators[i].equals("-") && !operators[i].equals("/") || previousResult >= numberPool[i + 1]) {
                    solutionLines[i] = "" + previousResult + " " + solutionLines[i] + " " + numberPool[i + 1] + " = " + targetNumber;
                } else {
                    solutionLines[i] = "" + numberPool[i + 1] + " " + solutionLines[i] + " " + previousResult + " = " + targetNumber;
                }
                targetNumber = Math.abs(targetNumber);
                previousResult = targetNumber;
                pastValues[i] = targetNumber;
                // A step result equal to a starting number or to an earlier result sets the target
                // to 0, abandoning this attempt and forcing another shuffle.
                boolean repeated = false;
                for (j = 0; j < numberPool.length; ++j) {
                    if (targetNumber == numberPool[j]) {
                        repeated = true;
                        break;
                    }
                }
                for (j = 0; j < i; ++j) {
                    if (targetNumber == pastValues[j]) {
                        repeated = true;
                        break;
                    }
                }
                if (repeated) {
                    targetNumber = 0;
                    break;
                }
            }
            boolean alreadyUsed = false;
            for (j = 0; j < solutionLineCount - 1; ++j) {
                if (targetNumber == pastValues[j]) {
                    alreadyUsed = true;
                    break;
                }
            }
            if (alreadyUsed) 
                targetNumber = 0;
            // Targets above 100 are rejected when the number now at index 4 times or plus any
            // other number reaches them in one step.
            if (targetNumber > 100) {
                for (j = 0; j < 6; ++j) {
                    if (j != 4 && (numberPool[4] * numberPool[j] == targetNumber || numberPool[4] + numberPool[j] == targetNumber)) {
                        targetNumber = 0;
                        break;
                    }
                }
            }
        }
        // The shown target may be offset from the solvable one; see chooseOpponentAnswer.
        opponentAnswer = chooseOpponentAnswer();
    }

    /**
     * Updates closestValues[0] with the positive value among tileValues 0 to 10 that is nearest
     * targetNumber; an exact hit sets roundScores[0] to 9 and stops at once, and on a tie the value
     * already held is kept.
     */
    private static void pickClosestValue() {
        int index = 0;
        if (closestValues[0] != targetNumber && opponentAnswer != targetNumber
                && Math.abs(tileValues[11] - targetNumber) <= Math.abs(opponentAnswer - targetNumber)) {
            Math.abs(tileValues[11] - targetNumber);
            Math.abs(opponentAnswer - targetNumber);
        }
        for (index = 0; index < 11; ++index) {
            if (tileValues[index] > 0) {
                if (tileValues[index] == targetNumber) {
                    closestValues[0] = tileValues[index];
                    roundScores[0] = 9;
                    return;
                }
                if (Math.abs(tileValues[index] - targetNumber) < Math.abs(closestValues[0] - targetNumber))
                    closestValues[0] = tileValues[index];
            }
        }
    }

    /**
     * Swaps each last element with one strictly before it, since randomInt(i - 1) gives 0 to i -
     * 2, so every number moves; with two numbers they are always swapped.
     */
    private void shuffleNumbers() {
        int source = 0;
        for (int i = numberPool.length; i > 1; --i) {
            source = randomInt(i - 1);
            int swap = numberPool[source];
            numberPool[source] = numberPool[i - 1];
            numberPool[i - 1] = swap;
        }
    }

    private void shuffleOperators() {
        int source = 0;
        for (int i = operatorSymbols.length; i > 1; --i) {
            source = randomInt(i - 1);
            String swap = operatorSymbols[source];
            operatorSymbols[source] = operatorSymbols[i - 1];
            operatorSymbols[i - 1] = swap;
        }
    }

    /**
     * Integer arithmetic: division truncates toward zero, and an operator other than the four
     * handled yields 0.
     */
    private static int applyOperator(int left, String op, int right) {
        int result = 0;
        if (op == "*") {
            result = left * right;
        } else if (op == "+") {
            result = left + right;
        } else if (op == "-") {
            result = left - right;
        } else if (op == "/") {
            result = left / right;
        }
        return result;
    }

    /**
     * Returns a value from 0 to max - 1; max must be positive or the remainder throws
     * ArithmeticException.
     */
    private static int randomInt(int max) {
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * Decides whether the shown target equals the solvable one. The per-player setting adds 10 or
     * 20 points to the difficulty's percentage, a pending loss removes 10 and a pending bonus adds
     * 10, each used once. For example 70 plus 10 gives an exact target when the roll from 1 to 100
     * is 79 or less. Otherwise 0 to 24 is added. A difficulty outside 1 to 4 always adds it.
     */
    private static int chooseOpponentAnswer() {
        int roll = 0;
        int offset = 0;
        int exactChance = 0;
        int result = 0;
        roll = randomInt(100) + 1;
        if (Integer.parseInt(settings[60 + opponentIndex]) == 1) {
            offset = 10;
        } else if (Integer.parseInt(settings[60 + opponentIndex]) == 2) {
            offset = 20;
        }
        if (numbersEasierNext) {
            offset -= 10;
            numbersEasierNext = false;
        }
        if (numbersHarderNext) {
            offset += 10;
            numbersHarderNext = false;
        }

        switch (level) {
            case 1:
                exactChance = Integer.parseInt(settings[27]);
                exactChance += offset;
                if (roll < exactChance)
                    exactChance = 1;
                else
                    exactChance = 0;
                break;
            case 2:
                exactChance = Integer.parseInt(settings[28]);
                exactChance += offset;
                if (roll < exactChance)
                    exactChance = 1;
                else
                    exactChance = 0;
                break;
            case 3:
                exactChance = Integer.parseInt(settings[29]);
                exactChance += offset;
                if (roll < exactChance)
                    exactChance = 1;
                else
                    exactChance = 0;
                break;
            case 4:
                exactChance = Integer.parseInt(settings[30]);
                exactChance += offset;
                if (roll < exactChance)
                    exactChance = 1;
                else
                    exactChance = 0;
                break;
        }

        if (exactChance != 0)
            result = targetNumber;
        else
            result = targetNumber + randomInt(25);
        return result;
    }

    /**
     * Picks the number of solution steps from cumulative percentages per difficulty: entries 31 to
     * 34 for three steps, 35 to 38 for four, 39 to 42 for five. For example thresholds 40, 80 and
     * 101 with a roll of 55 give four. Any roll that meets none of them gives three.
     */
    private static int chooseStepCount() {
        int roll = 0;
        int threshold = 0;
        roll = randomInt(100) + 1;
        switch (level) {
            case 1:
                threshold = Integer.parseInt(settings[31]);
                if (roll < threshold)
                    return 3;
                threshold = Integer.parseInt(settings[35]);
                if (roll < threshold)
                    return 4;
                threshold = Integer.parseInt(settings[39]);
                if (roll < threshold) return 5;
                break;
            case 2:
                threshold = Integer.parseInt(settings[32]);
                if (roll < threshold)
                    return 3;
                threshold = Integer.parseInt(settings[36]);
                if (roll < threshold)
                    return 4;
                threshold = Integer.parseInt(settings[40]);
                if (roll < threshold) return 5;
                break;
            case 3:
                threshold = Integer.parseInt(settings[33]);
                if (roll < threshold)
                    return 3;
                threshold = Integer.parseInt(settings[37]);
                if (roll < threshold)
                    return 4;
                threshold = Integer.parseInt(settings[41]);
                if (roll < threshold) return 5;
                break;
            case 4:
                threshold = Integer.parseInt(settings[34]);
                if (roll < threshold)
                    return 3;
                threshold = Integer.parseInt(settings[38]);
                if (roll < threshold)
                    return 4;
                threshold = Integer.parseInt(settings[42]);
                if (roll < threshold) return 5;
                break;
        }
        return 3;
    }

    /*
     * Runs a nine-tile word game on a 128x160 MIDP canvas and draws each frame by dispatching on a
     * scene id. To start a round, resetBoard and nextSlotType mark each tile as a vowel or consonant
     * slot, and dealLetters fills those slots from a seed word. isValidWord checks a player's word
     * against word lists held in fields, using dictionary pages that loadDictionaryPage reads from
     * resources. chooseWord picks the opponent's answer, using chance values from the settings
     * strings. Every paint stores the Graphics in a static field and calls updateScreen, which calls
     * the handler for screenId. changeScene is the single place that switches scenes and resets the
     * per-scene counters and timers that the handlers share through static fields.
     */

   private String dealLetters() {
      int[] vowelPattern = {0, 1, 0, 0, 1, 1, 0, 1, 1};
      int[] altVowelPattern = {0, 1, 0, 1, 1, 1, 0, 1, 1};
      // Index into seedWords; it stays 0 only if the vowel count matches none of the ranges.
      int index = 0;
      int vowelTiles = 0;
      String vowels = "";
      String consonants = "";
      for (int i = 0; i < 9; i++) {
         if (tileTypes[i] == 0) {
            vowelTiles++;
         }
      }
      // the number of vowel tiles picks the range of seed words
      if (vowelTiles <= 2) {
         index = randomRange(1, 251);
      } else if (vowelTiles == 3) {
         index = randomRange(1, 35);
      } else if (vowelTiles == 4) {
         index = randomRange(35, 149);
      } else if (vowelTiles == 5) {
         index = randomRange(149, 242);
      } else if (vowelTiles >= 6) {
         index = randomRange(242, 251);
      }
      // Sorts the nine seed letters into a vowel pool and a consonant pool; only a, e, i, o and u
      // count as vowels.
      for (int i = 0; i < 9; i++) {
         char letter;
         if (isVowel(letter = seedWords[index].charAt(i))) {
            vowels = new StringBuffer().append(vowels).append(letter).toString();
         } else {
            consonants = new StringBuffer().append(consonants).append(letter).toString();
         }
      }
      // Each pool is shuffled over its full length so the order within a pool is random.
      String shuffledVowels = String.valueOf(shuffle(vowels, vowels.length()));
      String shuffledConsonants = String.valueOf(shuffle(consonants, consonants.length()));
      char[] letters = new char[9];
      int vowelPos = 0;
      int consonantPos = 0;
      for (int i = 0; i < 9; i++) {
         // With three to six vowel slots, each slot takes the next letter from its own pool. If a
         // pool runs out, or a slot is of type 2, that slot keeps the default char value.
         if (vowelTiles <= 6 && vowelTiles >= 3) {
            if (tileTypes[i] == 0) {
               if (vowelPos < shuffledVowels.length()) {
                  letters[i] = shuffledVowels.charAt(vowelPos++);
               }
            } else if (tileTypes[i] == 1 && consonantPos < shuffledConsonants.length()) {
               letters[i] = shuffledConsonants.charAt(consonantPos++);
            }
         } else {
            // Outside that range the seed word is copied in order, and after the loop only its
            // first six positions are shuffled, so positions 6 to 8 keep their seed order.
            letters[i] = seedWords[index].charAt(i);
         }
      }
      if (vowelTiles > 6 || vowelTiles < 3) {
         letters = shuffle(String.valueOf(letters), 6);
      }
      seedWord = seedWords[index];
      seedIndex = index;
      return String.valueOf(letters);
   }

   /**
    * Two- and three-letter words need an exact match in their own list; longer words are checked
    * with matchesEntry against entries of the form word-then-number. It returns at the first match
    * found.
    */
   private boolean isValidWord(String word) {
      int matches = 0;
      if (word.length() == 2) {
         int length = twoLetterWords.length;
         for (int i = 0; i < length; i++) {
            if (word.equals(twoLetterWords[i])) {
               if (twoLetterWords[i].indexOf("7") >= 0) {
                  bonusSoundPending = true;
               }
               return true;
            }
         }
         return false;
      }
      if (word.length() == 3) {
         int length = threeLetterWords.length;
         for (int i = 0; i < length; i++) {
            if (word.equals(threeLetterWords[i])) {
               if (threeLetterWords[i].indexOf("7") >= 0) {
                  bonusSoundPending = true;
               }
               return true;
            }
         }
         return false;
      }
      int length = longWords.length;
      for (int i = 0; i < length; i++) {
         if (matchesEntry(word, longWords[i])) {
            if (longWords[i].indexOf("7") >= 0) {
               bonusSoundPending = true;
            }
            return true;
         }
      }
      return false;
   }

   /**
    * Maps a page index to one of five resources and an entry number within it. For example, 120
    * gives "/di3" with entry 21, 49 gives "/di2" with entry 0, and an index above 251 leaves the
    * path empty with entry 0.
    */
   private static String[] loadDictionaryPage(int index) {
      String path = "";
      int entry = 0;
      if (index < 49) {
         path = "/di1";
         entry = index;
      } else if (index < 99) {
         path = "/di2";
         entry = index - 50 + 1;
      } else if (index < 149) {
         path = "/di3";
         entry = index - 100 + 1;
      } else if (index < 199) {
         path = "/di4";
         entry = index - 150 + 1;
      } else if (index <= 251) {
         path = "/di5";
         entry = index - 200 + 1;
      }
      byte[] data = loadPackEntry(path, entry);
      // The resource cache is cleared as soon as the bytes are read, so that a later getPackEntry
      // call cannot see this page.
      unloadPack();
      int offset = 0;
      int lineCount = 0;
      String[] lines = new String[700];
      StringBuffer buffer = new StringBuffer();
      // Splits on byte 10 and turns each byte straight into a char, so the text is read one byte
      // per character. The scratch array holds at most 700 lines.
      for (int i = 0; i < data.length; i++) {
         byte value;
         if ((value = data[i]) == 10) {
            lines[lineCount] = buffer.toString().trim();
            // StringBuffer.delete clamps the end to the current length, so passing the capacity
            // empties the buffer.
            buffer.delete(0, buffer.capacity());
            lineCount++;
         } else {
            buffer.append((char) value);
         }
      }
      // The text after the last newline is kept as a final line, even when it is empty, so a page
      // ending in a newline gives one empty line at the end.
      lines[lineCount] = buffer.toString().trim();
      buffer.delete(0, buffer.capacity());
      String[] result = new String[lineCount + 1];
      for (int i = 0; i <= lineCount; i++) {
         result[i] = lines[i];
      }
      return result;
   }

   // shuffles the first count characters
   private static char[] shuffle(String text, int count) {
      // Works on a new char array, so the input string is not changed. Starting from position
      // count minus 1 and moving down to position 1, each position is swapped with an index
      // returned by randomInt(i - 1); characters from position count onward never move.
      char[] chars = text.toCharArray();
      for (int i = count; i > 1; i--) {
         int swapIndex = randomInt(i - 1);
         char swap = chars[swapIndex];
         chars[swapIndex] = chars[i - 1];
         chars[i - 1] = swap;
      }
      return chars;
   }

   /**
    * Decides whether the opponent finds a strong word. A roll is compared against the level's
    * chance from settings plus a bonus. For example, settings[2] = 60 with mode 3 gives a
    * threshold of 70, so a roll of 65 is a hit. A level outside 1 to 4 always misses.
    */
   private String chooseWord(int level, String word, String[] entries) {
      int slot = 0;
      int lengthChoice = 0;
      int bonus = 0;
      int hit = 0;
      if (Integer.parseInt(settings[60 + opponentIndex]) == 3) {
         bonus = 10;
      } else if (Integer.parseInt(settings[60 + opponentIndex]) == 4) {
         bonus = 20;
      }
      // The easier and harder adjustments are used once and then cleared, so they affect only this
      // call.
      if (lettersEasierNext) {
         bonus -= 10;
         lettersEasierNext = false;
      }
      if (lettersHarderNext) {
         bonus += 10;
         lettersHarderNext = false;
      }
      int roll = randomInt(100) + 1;
      switch (level) {
         case 1:
            if (roll < Integer.parseInt(settings[1]) + bonus) {
               hit = 1;
               break;
            }
            hit = 0;
            break;
         case 2:
            if (roll < Integer.parseInt(settings[2]) + bonus) {
               hit = 1;
               break;
            }
            hit = 0;
            break;
         case 3:
            if (roll < Integer.parseInt(settings[3]) + bonus) {
               hit = 1;
               break;
            }
            hit = 0;
            break;
         case 4:
            if (roll < Integer.parseInt(settings[4]) + bonus) {
               hit = 1;
               break;
            }
            hit = 0;
            break;
         default:
            break;
      }
      // On a hit, a second roll picks the length. Below settings[4+level] keeps the same length,
      // below settings[8+level] goes one letter shorter, and anything else goes longer.
      int lengthRoll = randomInt(100) + 1;
      solutionWord = findWordOfLength(word.length(), word, entries);
      if (hit != 0) {
         switch (level) {
            case 1:
               if (lengthRoll < Integer.parseInt(settings[5])) {
                  lengthChoice = 0;
                  break;
               }
               if (lengthRoll < Integer.parseInt(settings[9])) {
                  lengthChoice = 1;
                  break;
               }
               lengthChoice = 2;
               break;
            case 2:
               if (lengthRoll < Integer.parseInt(settings[6])) {
                  lengthChoice = 0;
                  break;
               }
               if (lengthRoll < Integer.parseInt(settings[10])) {
                  lengthChoice = 1;
                  break;
               }
               lengthChoice = 2;
               break;
            case 3:
               if (lengthRoll < Integer.parseInt(settings[7])) {
                  lengthChoice = 0;
                  break;
               }
               if (lengthRoll < Integer.parseInt(settings[11])) {
                  lengthChoice = 1;
                  break;
               }
               lengthChoice = 2;
               break;
            case 4:
               if (lengthRoll < Integer.parseInt(settings[8])) {
                  lengthChoice = 0;
                  break;
               }
               if (lengthRoll < Integer.parseInt(settings[12])) {
                  lengthChoice = 1;
                  break;
               }
               lengthChoice = 2;
               break;
            default:
               break;
         }
         // A player's word of four letters or fewer is always answered with a six-letter word,
         // whatever lengthChoice is. The two findWordOfLength calls roll separately, so
         // solutionWord can differ from the word returned.
         if (word.length() <= 4) {
            solutionWord = findWordOfLength(6, word, entries);
            return findWordOfLength(6, word, entries);
         }
         switch (lengthChoice) {
            case 0:
               return findWordOfLength(word.length(), word, entries);
            case 1:
               return findWordOfLength(word.length() - 1, word, entries);
            case 2:
               // Adds between zero and the number of letters left to nine: for a five-letter word
               // that is randomInt(5).
               return findWordOfLength(word.length() + randomInt(9 - word.length() + 1), word, entries);
            default:
               return word;
         }
      }
      // On a miss, the letters of a four-letter word come back scrambled.
      return String.valueOf(shuffle(findWordOfLength(4, word, entries), 4));
   }

   // entries are words followed by a number; returns a word of the given length
   private static String findWordOfLength(int length, String word, String[] entries) {
      Object result = null;
      int chance = randomInt(100);
      // Scans from the last entry down to entry 1; entry 0 is never checked in the loop. An entry
      // qualifies when its character at position length is a digit and the one before it is not.
      for (int i = entries.length - 1; i > 0; i--) {
         if (entries[i].length() >= length + 1) {
            String prefix;
            if (Character.isDigit((prefix = entries[i].substring(0, length + 1)).charAt(prefix.length() - 1))
                    && !Character.isDigit(prefix.charAt(prefix.length() - 2))) {
               // An entry equal to the player's own word is returned only when the chance roll is
               // above 90; otherwise the scan goes on.
               if (!prefix.substring(0, prefix.length() - 1).equals(word)) {
                  return prefix.substring(0, prefix.length() - 1);
               }
               if (chance > 90) {
                  return prefix.substring(0, prefix.length() - 1);
               }
            }
         } else {
            // An entry shorter than length+1 returns the letters before its first digit, so this
            // result can be shorter than the requested length.
            String prefix = "";
            for (int j = 0; j < entries[i].length(); j++) {
               if (Character.isDigit(entries[i].charAt(j))) {
                  return prefix;
               }
               prefix = new StringBuffer().append(prefix).append(entries[i].charAt(j)).toString();
            }
         }
      }
      // Fallback when no entry qualified: strips the number from an entry chosen by
      // randomInt(entries.length - 1).
      return stripNumber(entries[randomInt(entries.length - 1)]);
   }

   // returns 0 for a vowel slot and 1 for a consonant slot, at most three of each until both are full
   private int nextSlotType(int preferred) {
      // Once both kinds have three slots, the type is a coin flip. Until then, a kind that has
      // reached three forces the other kind, and otherwise the result is the opposite of
      // preferred. For example, preferred 0 with counts 1 and 1 returns 1 and raises
      // consonantCount to 2.
      if (vowelCount >= 3 && consonantCount >= 3) {
         int type;
         if ((type = randomInt(2)) == 0) {
            vowelCount++;
         } else {
            consonantCount++;
         }
         return type;
      }
      if (vowelCount >= 3 && consonantCount < 3) {
         consonantCount++;
         return 1;
      }
      if (consonantCount >= 3 && vowelCount < 3) {
         vowelCount++;
         return 0;
      }
      if (preferred == 0) {
         consonantCount++;
         return 1;
      }
      vowelCount++;
      return 0;
   }

   /**
    * Starts a new board: all nine slots unassigned, the slot counters at zero, and the first-move
    * side swapped.
    */
   private void resetBoard() {
      counters[0] = 0;
      tileTypes = new int[9];
      slotAnimating = false;
      tilesPlaced = 0;
      vowelCount = 0;
      consonantCount = 0;
      for (int i = 0; i < 9; i++) {
         tileTypes[i] = 2;
      }
      opponentStarts = !opponentStarts;
      if (opponentStarts) {
         tileTypes[0] = 1;
         consonantCount++;
      }
   }

   /**
    * Drops the word lists; isValidWord must not be called again until they are filled.
    */
   private void releaseWordLists() {
      longWords = null;
      twoLetterWords = null;
      threeLetterWords = null;
   }

   /**
    * Tests lowercase letters only, so uppercase vowels and 'y' count as consonants.
    */
   private static boolean isVowel(char letter) {
      if (letter != 'a' && letter != 'e' && letter != 'i' && letter != 'o' && letter != 'u') {
         return false;
      }
      return true;
   }

   /**
    * Scans from the end for a digit whose left neighbour is not a digit and returns the text
    * before it. For example, "cat42" gives "cat". The scan stops at position 2, so at least two
    * characters come back, and an entry with no such digit gives the fixed fallback string.
    */
   private static String stripNumber(String entry) {
      for (int i = entry.length() - 1; i > 1; i--) {
         if (Character.isDigit(entry.charAt(i)) && !Character.isDigit(entry.charAt(i - 1))) {
            return entry.substring(0, i);
         }
      }
      return "NOTPOSSIBLE";
   }

   /**
    * The word must be a strict prefix of the entry and be followed straight away by a digit. For
    * example, "cat" matches "cat3" but not "cats3" or "cat".
    */
   private static boolean matchesEntry(String word, String entry) {
      if (word.length() < entry.length() && entry.startsWith(word) && Character.isDigit(entry.charAt(word.length()))) {
         return true;
      }
      return false;
   }

   private void drawVictoryBanner() {
      // For the first 20 ticks the layer follows 2, 1, 1, 0, 0, 2 and so on, from 2 - (tileCursor /
      // 2) % 3, giving a pulse effect.
      if (++tileCursor < 21) {
         headerFont.setLayer(2 - tileCursor / 2 % 3);
         drawOverlay(false);
         headerFont.drawString(messages[255], 64, 46, Graphics.TOP | Graphics.HCENTER);
         headerFont.drawString(messages[240], 64, 118, Graphics.TOP | Graphics.HCENTER);
         headerFont.setLayer(0);
         return;
      }
      // After the banner, the score is raised, submitted with the first rank value, saved and
      // stored. It is then reset before moving on to scene 23.
      coins += 602;
      addHighScore(playerName, totalScores[0], coins);
      resetPlayerStatus(false);
      coins = 0;
      saveOrLoadStatus(true);
      changeScene(23);
      continueCareer = false;
   }

   /**
    * Draws the cheatMenuIds entries one below the other, 15 pixels apart. The row at menuCursor gets
    * font layer 2 and the cursor sprite, and the layer is set back to 0 after every row.
    */
   private static void drawCheatMenu() {
      clearScreen();
      needsRedraw = true;
      stepPending = true;
      for (int i = 0; i < cheatMenuIds.length; i++) {
         String name = messages[cheatMenuIds[i]];
         if (i == menuCursor) {
            bodyFont.setLayer(2);
            cursorSprite.drawSprite(graphics, 14, 64, 40 + i * 15, 0);
         } else {
            bodyFont.setLayer(0);
         }
         bodyFont.drawText(graphics, name, 64, 20 + i * 15, Graphics.HCENTER | Graphics.VCENTER);
         bodyFont.setLayer(0);
      }
      drawChoiceLabels(190, 185);
      repaintNeeded = true;
   }

   /**
    * Applies a reward only when returning from game scenes 55, 62 or 71 to 73. The gains are kept
    * in roundScores for display, added to totalScores, and then the game goes to scene 59. From any
    * other scene nothing changes and the scene stays the same.
    */
   private static void applyReward() {
      if (previousGameScene == 55) {
         roundScores[0] = 9;
         roundScores[1] = 6;
         totalScores[0] += roundScores[0];
         totalScores[1] += roundScores[1];
         changeScene(59);
         return;
      }
      if (previousGameScene == 62) {
         roundScores[0] = 9;
         roundScores[1] = 6;
         totalScores[0] += roundScores[0];
         totalScores[1] += roundScores[1];
         changeScene(59);
         return;
      }
      if (previousGameScene == 71 || previousGameScene == 73 || previousGameScene == 72) {
         roundScores[0] = 5;
         roundScores[1] = 3;
         totalScores[0] += roundScores[0];
         totalScores[1] += roundScores[1];
         changeScene(59);
      }
   }

   public final void paint(Graphics g) {
      graphics = g;
      // The debug overlay draws a red "C" marker in the top-left corner.
      if (cheatsEnabled) {
         g.setColor(0xFF0000);
         g.drawString("C", 10, 10, Graphics.TOP | Graphics.LEFT);
      }
      // keysLocked and paintLatch work as a pair: a pending redraw clears paintLatch for this frame, and
      // afterwards paintLatch is set again and the request is marked as handled.
      if (keysLocked) {
         paintLatch = false;
      }
      repaintNeeded = false;
      updateScene();
      if (!paintLatch) {
         keysLocked = false;
         paintLatch = true;
      }
   }

   /**
    * Logs the scene id to standard output and calls the handler for screenId. Most handlers set
    * repaintNeeded to keep frames coming, and frameCounter counts every frame painted.
    */
   private void updateScene() {
      System.out.println(new StringBuffer().append("cGameState ").append(screenId).toString());
      switch (screenId) {
         case 0:
            runSplash();
            break;
         case 1:
            runIntroText();
            repaintNeeded = true;
            break;
         case 4:
            showSoundQuestion();
            break;
         case 5:
            runLoading();
            break;
         case 6:
            drawLoadingScreen();
            repaintNeeded = true;
            break;
         case 7:
            runTitle();
            break;
         case 8:
            // Scene 8 draws its labels once and passes control straight on to scene 39.
            drawChoiceLabels(189, 189);
            changeScene(39);
            break;
         case 9:
            quitToMenu = false;
            drawMenu(mainMenuIds, 1);
            repaintNeeded = true;
            break;
         case 10:
            drawMenu(modeMenuIds, 2);
            repaintNeeded = true;
            break;
         case 11:
            drawMenu(gameMenuIds, 3);
            repaintNeeded = true;
            break;
         case 12:
            drawMenu(helpMenuIds, 4);
            repaintNeeded = true;
            break;
         case 13: {
            boolean screenChangeNeeded;
            // Topic pairs share one AppConfig.update argument, and unknown topics use 0. keyAction
            // is then set to -1, so later frames of this scene always pass 0.
            switch (keyAction) {
               case 3:
               case 13:
                  screenChangeNeeded = AppConfig.update(21);
                  break;
               case 5:
               case 15:
                  screenChangeNeeded = AppConfig.update(23);
                  break;
               case 6:
               case 17:
               case 18:
                  screenChangeNeeded = AppConfig.update(25);
                  break;
               case 7:
               case 16:
                  screenChangeNeeded = AppConfig.update(24);
                  break;
               case 9:
               case 14:
                  screenChangeNeeded = AppConfig.update(32);
                  break;
               case 19:
                  screenChangeNeeded = AppConfig.update(26);
                  break;
               default:
                  screenChangeNeeded = AppConfig.update(0);
                  break;
            }
            keyAction = -1;
            if (AppConfig.activeView != null) {
               stopSoundIfActive(0);
               appRunning = false;
            }
            // A true result from update ends this scene: the sound stops and control goes to scene
            // 8.
            if (screenChangeNeeded) {
               stopSoundIfActive(0);
               changeScene(8);
            }
            AppConfig.paint(graphics);
            repaintNeeded = true;
            break;
         }
         case 14:
            drawMenu(optionsMenuIds, 5);
            repaintNeeded = true;
            drawChoiceLabels(190, 185);
            // Under these conditions the bottom-left label area is cropped and redrawn with other
            // labels. The clip is then set back to the whole 128x160 screen, so later drawing is
            // not cut off.
            if (menuCursor == 1 && (playerName.length() < 3 || playerName.charAt(1) == '#') && highScoreData[0][0] == -1) {
               graphics.setClip(0, 160 - getFrameHeight(cursorSprite, leftSoftKeyFrame), 64, getFrameHeight(cursorSprite, leftSoftKeyFrame));
               drawBackground();
               graphics.setClip(0, 0, 128, 160);
               drawChoiceLabels(189, 185);
            }
            break;
         case 15:
            updateAbout();
            repaintNeeded = true;
            break;
         case 16:
            stopSoundIfActive(0);
            drawExitConfirm();
            break;
         case 20:
            drawMenu(timeMenuIds, 14);
            repaintNeeded = true;
            break;
         case 21:
         case 22:
            drawDictionaryPage();
            break;
         case 23:
            drawHighScores();
            break;
         case 24:
            drawNameEntry();
            break;
         case 28:
            drawOptionMenu(helpMenuIds, 4);
            break;
         case 32:
            drawOptionMenu(pauseMenuIds, 187);
            break;
         case 33:
            drawVictoryBanner();
            repaintNeeded = true;
            break;
         case 35:
            showResumeMessage();
            break;
         case 38:
            drawRoundStart();
            repaintNeeded = true;
            break;
         case 39:
            drawUnloadingScreen();
            break;
         case 48:
            drawCharacterGrid();
            repaintNeeded = true;
            break;
         case 49:
            // The test on continueCareer has an empty body, so drawVersusScreen runs on every frame.
            if (continueCareer) {}
            drawVersusScreen();
            repaintNeeded = true;
            break;
         case 50:
            updateTitleScene();
            repaintNeeded = true;
            break;
         case 51:
            updateVersusScene();
            repaintNeeded = true;
            break;
         case 52:
            updateRoundScene();
            repaintNeeded = true;
            break;
         case 53:
            updateNumbersIntro();
            repaintNeeded = true;
            break;
         case 54:
            updateStartScene();
            repaintNeeded = true;
            break;
         case 55:
            drawEquationScreen();
            repaintNeeded = true;
            break;
         case 56:
            updateRevealPhase();
            repaintNeeded = true;
            break;
         case 57:
            updateResultPhase();
            repaintNeeded = true;
            break;
         case 58:
            updateSolutionPhase();
            repaintNeeded = true;
            break;
         case 59:
         case 67:
            updatePointsPhase();
            repaintNeeded = true;
            break;
         case 60:
            updateLettersIntro();
            repaintNeeded = true;
            break;
         case 62:
            drawLetterPicking();
            repaintNeeded = true;
            break;
         case 63:
            drawBoard();
            repaintNeeded = true;
            break;
         case 64:
            runOpponentSequence();
            repaintNeeded = true;
            break;
         case 65:
            drawWordListLoading();
            repaintNeeded = true;
            break;
         case 66:
            runScoringSequence();
            repaintNeeded = true;
            break;
         case 76:
            updateMatchEnd();
            repaintNeeded = true;
            break;
         case 77:
            drawPlayerSetup();
            repaintNeeded = true;
            break;
         case 78:
            drawRulesPage();
            break;
         case 79:
            drawCheatMenu();
            break;
         default:
            break;
      }
      frameCounter++;
   }

   private static final void clearScreen() {
      fillScreen(0x000000);
   }

   private static final void fillScreen(int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, 128, 160);
   }

   /**
    * Saves the current scene as the previous one before switching, and sets back the counters
    * every scene shares: sceneStep, loaderStep, and the start time. menuCursor is kept only when
    * leaving scene 48. Entering scene 32 first stops the scene sound, and entering scene 9 starts
    * sound 0 when either check says it is not playing.
    */
   private static void changeScene(int scene) {
      if ((screenId >= 50 && screenId <= 76) || screenId == 78) {
         previousGameScene = screenId;
      }
      if (scene == 32) {
         stopSoundIfActive(currentSound);
      }
      previousScreen = screenId;
      screenId = scene;
      if (scene == 33) {
         scoresAfterGame = true;
      }
      sceneStep = 0;
      if (previousScreen != 48) {
         menuCursor = 0;
      }
      loaderStep = 0;
      sceneStartTime = System.currentTimeMillis();
      repaintNeeded = true;
      if (scene == 9 && !Font.isPlaying()) {
         playSound(0);
      }
      if (scene == 9 && !isSoundPlaying()) {
         playSound(0);
      }
   }

   /**
    * Loads sprite resources 0 and 2 from "/s" into titleAnimation and loadingBar, then clears the
    * resource cache. It moves to the loading scene after one frame.
    */
   private static void runSplash() {
      if (splashSprite == null) {
         loadPack("/s");

         titleAnimation = new SpriteAnimation();
         titleAnimation.load(getPackEntry(0), 0);

         loadingBar = new SpriteAnimation();
         loadingBar.load(getPackEntry(2), 0);

         unloadPack();
      }

      clearScreen();
      changeScene(5);
   }

   /**
    * The first frame only draws the title animation and returns. After that, the blinking prompt
    * appears once the animation reaches its last frame.
    */
   private void runTitle() {
      if (stepPending) {
         titleAnimation.drawAnimation(0, graphics, 64, 80, false);
         repaintNeeded = true;
         stepPending = false;
         return;
      }
      titleAnimation.drawAnimation(0, graphics, 64, 80, false);
      if (titleAnimation.getFrameIndex(0) == titleAnimation.getLastFrameIndex(0)) {
         drawTitlePrompt();
      }
      repaintNeeded = true;
   }

   // blinking prompt under the title
   private static void drawTitlePrompt() {
      String msg = messages[171];
      labelFont.measureText(msg.getBytes());

      // The prompt shows when tileCursor % 9 is 4 to 8, so it is visible on 5 of every 9 frames.
      if (tileCursor % 9 > 3) {
         labelFont.drawText(graphics, msg, 64, 131, Graphics.TOP | Graphics.HCENTER);
      }
      tileCursor++;
   }

   private static void runIntroText() {
      // The text is wrapped to a 108-pixel width and drawn once, centred, on the first frame. The
      // timer starts then.
      if (stepPending) {
         clearScreen();
         bodyFont.lineSpacing = lineSpacing;
         wrapBuffer = bodyFont.wrapText(messages[256], 108, 160);
         bodyFont.drawWrapped(graphics, messages[256].getBytes(), wrapBuffer, 64, 80, 0, -1, Graphics.HCENTER | Graphics.VCENTER);

         startTime = System.currentTimeMillis();
         stepPending = false;
      }

      // After 3.5 seconds it goes to scene 4 and sets stepPending again, so that scene also does
      // its first-frame setup.
      if (System.currentTimeMillis() - startTime > 3500L) {
         changeScene(4);
         stepPending = true;
      }
      repaintNeeded = true;
   }

   private void runLoading() {
      if (fullRedraw) {
         clearScreen();

         fullRedraw = false;
      }

      // Up to nine progress sprites are drawn 16 pixels apart along the bottom edge, one more each
      // time loaderStep rises.
      if (loaderStep <= 8) {
         for (int i = 0; i <= loaderStep; i++) {
            loadingBar.drawSprite(graphics, 29, i * 16, 160 - loadingBar.getSpriteHeight(29) - loadingBar.getSpriteHeight(0) - 1, 0);
         }
      }

      // A load stage runs when the animation reaches loaderStep eighths of its last frame index.
      // For example, with a last frame of 16 and loaderStep 3, it runs at frame 6.
      if (loadingBar.getFrameIndex(0) == loaderStep * loadingBar.getLastFrameIndex(0) / 8) {
         loadStartupResources();
      }

      loadingBar.drawAnimation(0, graphics, 64, 160, false);

      if (loadingBar.isFinished(0)) {
         try {
            // The 2-second pause runs inside paint, so the screen stays frozen until it ends. The
            // scene then moves to the intro fade with its first-frame flag set.
            Thread.sleep(2000L);
         } catch (Exception e) {
         }
         changeScene(1);
         stepPending = true;
         repaintNeeded = true;
      }

      repaintNeeded = true;
   }

    /*
     * Drives this canvas's staged loading screens and draws its menus, about pages, dictionary pages
     * and result screens onto a 128x160 area. Almost all state is static, so the drawing methods, the
     * step loaders and the scene changes share fonts, sprites, flags and the Graphics object without
     * passing them around. A loading screen calls its step method once each time cursor animation
     * sequence 0 reaches its last frame. That step method switches on loaderStep, does one slice of
     * work and increments loaderStep. The screen draws a progress bar from loaderStep and calls
     * changeScene once loaderStep reaches its threshold.
     */
    /**
     * Nearly every field is static, so assets loaded by one step method stay visible to every later
     * draw call until a step method sets them back to null.
     */

   private void drawLoadingScreen() {
      // Each call draws one loading frame. The in-game load advances only when cursor sequence 0
      // finishes a loop, so loading moves at one step per animation cycle.
      drawGradient(0, 85, 106, 12, 33, 66, 160);
      labelFont.setLayer(0);
      cursorSprite.drawAnimation(0, graphics, 64, 140, false);
      labelFont.drawText(graphics, messages[167], 64, 140, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(660007);
      graphics.fillRect(0, 37, 128, 46);
      // loadGameStep runs here, and the sequence is then rewound so the next step waits for
      // another full loop.
      if(cursorSprite.getFrameIndex(0) == cursorSprite.getLastFrameIndex(0)) {
         this.loadGameStep();
         cursorSprite.resetSequence(0);
      }

      // A tip is shown only once step 0 has set tipIndex into the 247-253 range. Before that,
      // and after the reset below, no tip is drawn.
      if(this.tipIndex >= 247) {
         // wrapText returns the line layout that drawWrapped then uses. Elsewhere its element 0 is
         // read as the number of wrapped lines.
         wrapBuffer = labelFont.wrapText(messages[this.tipIndex].toUpperCase(), 148, 40);
         labelFont.drawWrapped(graphics, messages[this.tipIndex].toUpperCase().getBytes(), wrapBuffer, 10, 60, 0, -1, Graphics.VCENTER | Graphics.LEFT);
      }

      graphics.setColor(16383);
      drawChoiceLabels(189, 189);
      // The bar is centred on x = 64 and grows by 20 pixels per step. For example, loaderStep 3
      // gives x = 34 and width 60.
      graphics.fillRect(64 - loaderStep * 10, 140 + labelFont.getFontHeight() + 3, loaderStep * 2 * 10, 2);
      // Steps 0 to 7 have run by now. The next scene is 77, unless an abort or a pending
      // confirmation sends it to 50.
      if(loaderStep >= 8) {
         if(!versusMode && !continueCareer) {
            changeScene(77);
         } else {
            changeScene(50);
         }

         // These lines reset the tip, request a full redraw of the next screen, and record the
         // time the game screen was entered.
         this.tipIndex = 0;
         stepPending = true;
         needsRedraw = false;
         startTime = System.currentTimeMillis();
         counters[2] = 0;
         phase = 0;
         continueCareer = false;
         repaintNeeded = true;
      }
   }

   /**
    * Drops the menu button and character references so their memory can be reclaimed. characterSprites must
    * already be allocated, or the loop throws a NullPointerException. loadingBar is left untouched.
    */
   private static void clearSprites() {
      if(menuSprite != null) {
         menuSprite = null;
      }

      if(characterSelectSprite != null) {
         characterSelectSprite = null;
      }

      if(menuBackground != null) {
         menuBackground = null;
      }

      for(int i = 0; i < 9; ++i) {
         characterSprites[i] = null;
      }

      portraitSprite = null;
   }

   /**
    * Performs startup loading one slice per call, keyed on loaderStep. Cases 0 and 5 do nothing
    * but still advance the counter. The order is required: case 1 creates labelFont and bodyFont
    * before case 2 assigns their charMap, and case 2 loads messages before reading player names
    * from it.
    */
   private void loadStartupResources() {
      switch(loaderStep) {
		case 1:
		{
		   random = new Random();
		   // The loadPack, getPackEntry(n), unloadPack pattern opens a resource pack,
		   // pulls numbered entries from it, then releases it before the next pack is opened.
		   loadPack("/sc");
		   menuLayout = new SpriteAnimation();
		   menuLayout.load(getPackEntry(0), 0);
		   versusLayout = new SpriteAnimation();
		   versusLayout.load(getPackEntry(2), 0);
		   setupLayout = new SpriteAnimation();
		   setupLayout.load(getPackEntry(3), 0);
		   unloadPack();
		   loadPack("/f");
		   labelFont = new SpriteAnimation();
		   labelFont.load(getPackEntry(0), 0);
		   bodyFont = new SpriteAnimation();
		   bodyFont.load(getPackEntry(1), 0);
		   unloadPack();
		   break;
		   }
		case 2:
		{
		   Object fontStream = null;
		   byte[] fontData = null;
		   // If font.bin cannot be opened or read, the exception is swallowed and fontData stays
		   // null. That null is then assigned as both charMaps.
		   try {
		      fontStream = this.getClass().getResourceAsStream("/font.bin");
		      fontData = new byte[((InputStream)fontStream).available()];
		      ((InputStream)fontStream).read(fontData);
		   } catch (Exception e) {
			   ;
		   }
		   labelFont.charMap = fontData;
		   bodyFont.charMap = fontData;
		   labelFont.lineSpacing = lineSpacing;
		   messages = readStringTable("/strings04.str");
		   // Takes every second message starting at 204, so counter 3 reads messages[210].
		   for (int counter = 0; counter < 8; counter++) {
		      playerNames[counter] = messages[204 + counter * 2].toUpperCase();
		   }
		   loadMenuSprites();
		   break;
		   }
		case 3:
		{
		   loadPack("/m");
		   // loadMenuSprites in the previous step has normally created these already. The null
		   // checks stop them being loaded twice.
		   if (characterSelectSprite == null) {
		      characterSelectSprite = new SpriteAnimation();
		      characterSelectSprite.load(getPackEntry(0), 0);
		   }

		   if (menuBackground == null) {
		      menuBackground = new SpriteAnimation();
		      menuBackground.load(getPackEntry(1), 0);
		   }

		   break;
		   }
		case 4:
		{
		   loadPack("/l");
		   // The "/l" pack stays open for cursorSprite at entry 10 and portraitSprite at entry 9, and is
		   // released only after all eleven loads.
		   characterSprites = new SpriteAnimation[9];
		   for (int i = 0; i < 9; i++) {
		      characterSprites[i] = new SpriteAnimation();
		      characterSprites[i].load(getPackEntry(characterEntryIds[i]), 0);
		   }
		   cursorSprite = new SpriteAnimation();
		   cursorSprite.load(getPackEntry(10), 0);
		   portraitSprite = new SpriteAnimation();
		   portraitSprite.load(getPackEntry(9), 0);
		   unloadPack();
		   break;
		   }
		case 6:
		{
		   startSoundThread();
		   break;
		   }
		case 7:
		{
	        // The save state is reset and the slots are cleared before the record store is
	        // accessed.
	        resetPlayerStatus(false);
	        resetHighScores();
	        saveOrLoadStatus(false);
		   break;
		   }
		default:
			break;
      }

      ++loaderStep;
   }

   /**
    * Loads the menu assets, and unloadGameStep calls it again to restore the menu. The NEW.png
    * badge image is loaded only outside hard mode, which matches the !newContentSeen check in drawMenu.
    * If the image fails to load, newBadgeImage stays null.
    */
   private static void loadMenuSprites() {
      if(!newContentSeen) {
         try {
            if(newBadgeImage == null) {
               newBadgeImage = Image.createImage("/NEW.png");
            }
         } catch (Exception e) {
        	 ;
         }
      }

      loadPack("/m");
      if (characterSelectSprite == null) {
         characterSelectSprite = new SpriteAnimation();
         characterSelectSprite.load(getPackEntry(0), 0);
      }

      if (menuBackground == null) {
         menuBackground = new SpriteAnimation();
         menuBackground.load(getPackEntry(1), 0);
      }

   }

   /**
    * Swaps the menu assets for in-game assets, one slice per call. Cases 4 and 7 only advance the
    * counter. The "/i" pack opened in case 0 stays current through cases 1 and 3, so those cases
    * must run before case 5 clears it.
    */
   private void loadGameStep() {
      switch(loaderStep) {
      case 0:
         // Picks the loading tip that drawLoadingScreen shows from this point on.
         tipIndex = randomRange(247, 253);
         newBadgeImage = null;

         // keep only the two characters in play
         for(int i = 0; i < 8; ++i) {
            if(i != playerCharacter && i != opponentIndex) {
               characterSprites[i] = null;
            }
         }

         menuSprite = null;
         characterSelectSprite = null;
         loadingBar = null;
         menuBackground = null;
         stopSound();
         // playerAltVoice is cleared only when playerCharacter is 0, 1, 6 or 7. opponentAltVoice below uses the
         // same set for opponentIndex.
         if(playerCharacter != 0 && playerCharacter != 1 && playerCharacter != 6 && playerCharacter != 7) {
            playerAltVoice = true;
         } else {
            playerAltVoice = false;
         }

         if(opponentIndex != 0 && opponentIndex != 1 && opponentIndex != 6 && opponentIndex != 7) {
            opponentAltVoice = true;
         } else {
            opponentAltVoice = false;
         }

         loadPack("/w");
         if(titleSprite == null) {
            titleSprite = new SpriteAnimation();
            titleSprite.load(getPackEntry(0), 0);
         }

         unloadPack();
         loadPack("/i");
         if(effectSprite == null) {
            effectSprite = new SpriteAnimation();
            effectSprite.load(getPackEntry(0), 0);
         }

         if(arrowSprite == null) {
            arrowSprite = new SpriteAnimation();
            arrowSprite.load(getPackEntry(3), 0);
         }
         break;
      case 1:
         // tileSprite and bannerSprite below still read from the "/i" pack opened in step 0.
         if(tileSprite == null) {
            tileSprite = new SpriteAnimation();
            tileSprite.load(getPackEntry(2), 0);
         }

         try {
            whiteOverlay = Image.createImage("/TRANSPARENT_WHITE.png");
            blueOverlay = Image.createImage("/TRANSPARENT_BLUE.png");
         } catch (Exception e) {
        	 ;
         }
         break;
      case 2:
         // The hard table is stored in settings and the medium table in seedWords.
         // loadWordListStep reads seedWords.
         settings = readStringTable("/Questions_Hard04.str");
         seedWords = readStringTable("/Questions_Medium04.str");
         break;
      case 3:
         if(bannerSprite == null) {
            bannerSprite = new SpriteAnimation();
            bannerSprite.load(getPackEntry(1), 0);
         }
         break;
      default:
    	  break;
      // Case 5 is listed after default, but a switch matches on the value, so it still runs when
      // loaderStep is 5.
      case 5:
         unloadPack();
         loadPack("/f");
         if(headerFont == null) {
            headerFont = new SpriteAnimation();
            headerFont.load(getPackEntry(4), 0);
         }

         if(scoreFont == null) {
            scoreFont = new SpriteAnimation();
            scoreFont.load(getPackEntry(5), 0);
         }

         if(tileFont == null) {
            tileFont = new SpriteAnimation();
            tileFont.load(getPackEntry(2), 0);
         }

         if(listFont == null) {
            listFont = new SpriteAnimation();
            listFont.load(getPackEntry(3), 0);
         }
         break;
      case 6:
         // This step must follow case 5, which creates the four fonts. A failed read leaves every
         // charMap null.
         Object fontStream = null;
         byte[] fontData = null;

         try {
            fontStream = this.getClass().getResourceAsStream("/font.bin");
            fontData = new byte[((InputStream)fontStream).available()];
            ((InputStream)fontStream).read(fontData);
         } catch (Exception e) {
        	 ;
         }

         headerFont.charMap = fontData;
         scoreFont.charMap = fontData;
         tileFont.charMap = fontData;
         listFont.charMap = fontData;
         break;
      case 8:
         unloadPack();
      }

      ++loaderStep;
   }

   private void drawUnloadingScreen() {
      // Mirrors the loading screen for the trip back to the menu, running unloadGameStep once per
      // cursor loop.
      clearScreen();
      cursorSprite.drawAnimation(0, graphics, 64, 140, false);
      labelFont.setLayer(0);
      labelFont.drawText(graphics, messages[167], 64, 140, Graphics.TOP | Graphics.HCENTER);
      if(cursorSprite.getFrameIndex(0) == cursorSprite.getLastFrameIndex(0)) {
         this.unloadGameStep();
         cursorSprite.resetSequence(0);
      }

      graphics.setColor(16383);
      // At loaderStep 10 the bar starts at x = -36 and is 200 pixels wide, so the screen edges cut
      // it off.
      graphics.fillRect(64 - loaderStep * 10, 140 + labelFont.getFontHeight() + 3, loaderStep * 2 * 10, 2);
      // After steps 0 to 9, a pending confirmation goes to scene 49 with the first two counters
      // cleared. Otherwise sound 0 plays and scene 9 opens.
      if(loaderStep >= 10) {
         if(continueCareer) {
            stepPending = true;
            counters[0] = 0;
            counters[1] = 0;
            changeScene(49);
         } else {
            playSound(0);
            changeScene(9);
            stepPending = true;
         }
      }

      repaintNeeded = true;
   }

   /**
    * Releases the in-game assets and restores the menu ones. Only cases 0, 2 and 3 do work.
    */
   private void unloadGameStep() {
      switch(loaderStep) {
      case 0:
         arrowSprite = null;
         this.releaseWordLists();
         effectSprite = null;
         tileSprite = null;
         bannerSprite = null;
         titleSprite = null;
         tileFont = null;
         listFont = null;
         gameInProgress = false;
         // drawMenu calls playerName.length() on screen 11, so the empty string here gives it a
         // non-null value to test.
         if(versusMode) {
            playerName = "";
         }

         playerAltVoice = true;
         opponentAltVoice = true;
         // System.gc is requested after the in-game references are dropped, before the menu assets
         // are reloaded.
         System.gc();
         break;
      case 2:
         loadMenuSprites();
         break;
      case 3:
         loadPack("/l");

         // All nine characters are recreated because loadGameStep kept only two of them.
         for(int i = 0; i < 9; ++i) {
            characterSprites[i] = new SpriteAnimation();
            characterSprites[i].load(getPackEntry(characterEntryIds[i]), 0);
         }

         portraitSprite = new SpriteAnimation();
         portraitSprite.load(getPackEntry(9), 0);
         unloadPack();
         break;
      }

      ++loaderStep;
   }

   private void drawWordListLoading() {
      // stepPending triggers a single full-frame draw. Every later call repaints only the clip
      // band and the loading text.
      if (stepPending) {
         drawPairChoice(false, 0, 0, false, false);
         labelFont.setLayer(0);
         drawPairChoice(true, 2, 9, true, false);
         tileImageInRect(blueOverlay, bandX, bandY, 128 - bandX * 2 + 1, bandHeight);
         stepPending = false;
      }

      graphics.setClip(bandX, bandY, 128 - bandX * 2 + 1, bandHeight);
      drawPairChoice(false, 0, 0, false, false);
      tileImageInRect(blueOverlay, bandX, bandY, 128 - bandX * 2 + 1, bandHeight);
      cursorSprite.drawAnimation(0, graphics, 64, 150, false);
      labelFont.drawText(graphics, messages[234], 64, 150, Graphics.TOP | Graphics.HCENTER);
      // The word lists are loaded one step per cursor loop, like the other loading screens.
      if (cursorSprite.getFrameIndex(0) == cursorSprite.getLastFrameIndex(0)) {
         this.loadWordListStep();
         cursorSprite.resetSequence(0);
      }
   }

   private void loadWordListStep() {
      switch(loaderStep) {
      case 0:
         // seedIndex selects both the question and the word list, which is at index 1 + seedIndex. It
         // must be a valid index into seedWords, and it is reset to 0 once used.
         narrationText = seedWords[seedIndex];
         System.out.println("Dictionary                         " + seedIndex);
         this.longWords = loadDictionaryPage(1 + seedIndex);
         seedIndex = 0;
         break;
      case 1:
         this.twoLetterWords = loadDictionaryPage(0);
         break;
      case 2:
         this.threeLetterWords = loadDictionaryPage(1);
         break;
      case 3:
         // Once the question and both lists are loaded, scene 64 opens with a full redraw
         // requested.
         changeScene(64);
         stepPending = true;
      }

      ++loaderStep;
   }

   private void updateAbout() {
      // The text is loaded once in state 0, and that call returns without drawing. Every later
      // call draws the current page.
      switch(sceneStep) {
      case 0:
         loadAboutText();
         sceneStep = 1;
         aboutPageIndex = 0;
         return;
      case 1:
         drawAboutPage();
      }

   }

   /**
    * Copies raw entries 1 to 149 into positions 0 to 148, skipping entry 0, so the table must hold
    * at least 150 strings. The raw array is released afterwards.
    */
   private static void loadAboutText() {
      aboutRawLines = readStringTable("/aboutmaster04.str");
      aboutLines = new String[149];

      for(int i = 1; i < 150; ++i) {
         aboutLines[i - 0 - 1] = aboutRawLines[i];
      }

      aboutRawLines = null;
   }

   private static void drawAboutPage() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
      String appVersion = ((MIDlet)GloftCYL.instance).getAppProperty("MIDlet-Version");
      // aboutLinesPerPage works here as the number of lines per page. With aboutLinesPerPage 10, page 2 shows rows
      // 20 to 29 at y = 10, 24, ..., 136.
      int row = aboutPageIndex * aboutLinesPerPage;
      for (int i = 0; i < aboutLinesPerPage; i++) {
         int y = i * 14 + 10;
         String text = "";
         // Rows at or past 149 are drawn as empty strings, so the last page never indexes past the
         // array.
         if (row < 149) {
            text = aboutLines[row];
         }

         // line 8 shows the application version
         if (row == 8) {
            text += appVersion;
         }

         // a trailing '~' marks a highlighted line
         if (text.endsWith("~")) {
            bodyFont.setLayer(3);
            text = text.substring(0, text.length() - 1);
         }
         else {
            bodyFont.setLayer(0);
         }
         // Each row is wrapped to the full 128-pixel width and drawn centred on x = 64.
         wrapBuffer = bodyFont.wrapText(text, 128, y);
         bodyFont.drawWrapped(graphics, text.getBytes(), wrapBuffer, 64, y, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
         row++;
      }
      drawChoiceLabels(186, 185);
   }

   private static void drawMenu(int[] itemIds, int titleId) {
      // Draws menu items taken from itemIds as message indices, with titleId as the heading. menuCursor is
      // the selected row, drawn on layer 2 between guillemets. Item idx sits at y = 80 + the top
      // of layout cell 2 + idx, and the heading uses cell 1.
      stepPending = true;
      if(stepPending) {
         stepPending = false;
         keysLocked = false;
         gameInProgress = false;
         cursorSprite.resetSequence(1);
         drawBackground();
         if(screenId != 9) {
            bodyFont.setLayer(0);
            bodyFont.drawText(graphics, messages[titleId], 64, 80 + menuLayout.getSequenceDY(0, 1), Graphics.HCENTER | Graphics.VCENTER);
         }

         // On screen 11, a player name shorter than 3 characters or with '#' as its second
         // character hides item 0. For example, "A#B" starts the loop at 1, and a selection of 0
         // is moved to 1.
         for(int idx = screenId == 11 && (playerName.length() < 3 || playerName.charAt(1) == '#')?1:0; idx < itemIds.length; ++idx) {
            if(menuCursor == 0 && screenId == 11 && (playerName.length() < 3 || playerName.charAt(1) == '#')) {
               menuCursor = 1;
            }

            String text = messages[itemIds[idx]];
            // On screen 14 the first item also shows the current soundOn text.
            if(idx == 0 && screenId == 14) {
               if(soundOn) {
                  text = text + "     " + messages[191];
               } else {
                  text = text + "     " + messages[192];
               }
            }

            if(idx == menuCursor) {
               labelFont.setLayer(2);
               bodyFont.setLayer(2);
               bodyFont.measureText(text.getBytes());
               bodyFont.drawText(graphics, "\u00ab  " + text + "  \u00bb", 64, 80 + menuLayout.getSequenceDY(0, 2 + idx), Graphics.HCENTER | Graphics.VCENTER);
            } else {
               labelFont.setLayer(1);
               bodyFont.setLayer(0);
               bodyFont.drawText(graphics, text, 64, 80 + menuLayout.getSequenceDY(0, 2 + idx), Graphics.HCENTER | Graphics.VCENTER);
            }

            labelFont.setLayer(2);
         }

         // A reference match with mainMenuIds selects labels 190 and 189. Any other array gets 190
         // and 185.
         if (mainMenuIds == itemIds)
        	 drawChoiceLabels(190, 189);
         else
        	 drawChoiceLabels(190, 185);
      }

      if(cursorSprite.getFrameIndex(1) < cursorSprite.getLastFrameIndex(1) + 1 || fullRedraw) {
         for(int j = 0; j < itemIds.length; ++j) {
            if(j == menuCursor) {
               // The clip is limited to a band one cursor sprite tall, centred on the selected
               // row. Redrawing the background there erases the old highlight before the full clip
               // is restored and cursor sequence 1 is drawn.
               graphics.setClip(0, 80 + menuLayout.getSequenceDY(0, 2 + j) - (cursorSprite.getSpriteHeight(14) >> 1), 128, cursorSprite.getSpriteHeight(14));
               drawBackground();
               graphics.setClip(0, 0, 128, 160);
               cursorSprite.drawAnimation(1, graphics, 64, 80 + menuLayout.getSequenceDY(0, 2 + j), false);
               bodyFont.setLayer(2);
               String text = messages[itemIds[j]];
               if(j == 0 && screenId == 14) {
                  if(soundOn) {
                     text = text + "     " + messages[191];
                  } else {
                     text = text + "     " + messages[192];
                  }
               }

               bodyFont.measureText(text.getBytes());
               bodyFont.drawText(graphics, "\u00ab  " + text + "  \u00bb", 64, 80 + menuLayout.getSequenceDY(0, 2 + j), Graphics.HCENTER | Graphics.VCENTER);
            }
         }
      }

      // blinking "new" badge on the main menu
      if(screenId == 9 && GameData.hasNewContent && !newContentSeen) {
         // On each 9-tick cycle the badge shows on ticks 4 to 8. For example, tileCursor 13 gives 4,
         // so it is drawn. On ticks 0 to 3 its cell is covered with background.
         if(tileCursor % 9 > 3) {
            graphics.drawImage(newBadgeImage, 128, 80 + menuLayout.getSequenceDY(0, 12), Graphics.VCENTER | Graphics.RIGHT);
         } else {
            graphics.setClip(128 - menuLayout.getRegionW(0, 12), 80 + menuLayout.getSequenceDY(0, 12) - (menuLayout.getRegionH(0, 12) >> 1), menuLayout.getRegionW(0, 12), menuLayout.getRegionH(0, 12));
            drawBackground();
            // Erasing the badge cell can also wipe part of row 3, so a selected row 3 is redrawn
            // with its highlight.
            if(menuCursor == 3) {
               cursorSprite.drawSprite(graphics, 14, 64, 80 + menuLayout.getSequenceDY(0, 2 + menuCursor), 0);
               bodyFont.drawText(graphics, "\u00ab  " + messages[itemIds[menuCursor]] + "  \u00bb", 64, 80 + menuLayout.getSequenceDY(0, 2 + menuCursor), Graphics.HCENTER | Graphics.VCENTER);
            }
         }

         // tileCursor advances only while the badge is active, so the blink stops on other screens.
         ++tileCursor;
      }

   }

   private static void drawDictionaryPage() {
      // Screen 21 draws up to five messages from the group as a single wrapped list. Screen 22
      // draws term and meaning columns side by side. Both screens stop at the first blank entry
      // and share one scroll position.
      int lineOffset = 0;
      clearScreen();
      graphics.setColor(16759413);
      graphics.fillRect(7, 22, 111, 115);
      graphics.setColor(11088896);
      graphics.drawLine(3, 23, 123, 23);
      graphics.drawLine(8, 18, 8, 140);
      graphics.drawLine(116, 18, 116, 140);
      graphics.drawLine(3, 135, 123, 135);
      // Computes lines per page from the font height. For example, a region height of 10 gives 110
      // / 10 - 4 = 7 lines.
      linesPerPage = 110 / labelFont.getSpriteHeight(0) - 4;

      String listText = "";
      String termText = "";
      String meaningText = "";

      for(int j = helpEntryStarts[helpGroup]; j < helpEntryStarts[helpGroup] + 5; ++j) {
         if (screenId == 21) {
            if(messages[j].trim().equals("")) {
               break;
            }

            listText = listText + messages[j].toUpperCase();
         }

         String term;
         String meaning;
         if (screenId == 22) {
            // The term-meaning entries sit helpEntryStarts.length * 6 messages after the list entries.
            // With 4 groups that offset is 24.
            if(messages[j + helpEntryStarts.length * 6].trim().equals("")) {
               break;
            }

            // entries are "term-meaning"
            term = messages[j + helpEntryStarts.length * 6].substring(0, messages[j + helpEntryStarts.length * 6].indexOf(45));
            meaning = messages[j + helpEntryStarts.length * 6].substring(messages[j + helpEntryStarts.length * 6].indexOf(45) + 1);
            termWrap = labelFont.wrapText(term.trim().toUpperCase(), 42, labelFont.getSpriteHeight(0));
            meaningWrap = labelFont.wrapText(meaning.toUpperCase(), 66, labelFont.getSpriteHeight(0));
            meaningText = meaningText + meaning.toUpperCase();
            termText = termText + term.trim().toUpperCase();

            // pad the term column to the height of the wrapped meaning
            for(int k = 0; k < meaningWrap[0] - 1; ++k) {
               termText = termText + '\n';
            }
         }

         if (screenId == 21) {
            listText = listText + '\n' + '\n';
         }

         if (screenId == 22) {
            // Two newlines leave a blank line between entries in both columns.
            termText = termText + '\n' + '\n';
            meaningText = meaningText + '\n' + '\n';
         }
      }

      if (screenId == 21) {
         labelFont.setLayer(1);
         wrapBuffer = labelFont.wrapText(listText, 98, labelFont.getSpriteHeight(0));
         // lineOffset is still 0 here, so drawing starts at y = 38. The list is drawn from line
         // scrollOffset, showing at most linesPerPage lines.
         labelFont.drawWrapped(graphics, listText.getBytes(), wrapBuffer, 15, 38 + lineOffset * (labelFont.getSpriteHeight(0) + lineSpacing), scrollOffset, linesPerPage, Graphics.TOP | Graphics.LEFT);
         lineOffset += wrapBuffer[0] + 1;
      }

      if (screenId == 22) {
         labelFont.setLayer(0);
         // Both columns are wrapped again as whole texts. Terms go at x = 10 with width 42 and
         // meanings at x = 52 with width 66, so their line counts stay aligned.
         termWrap = labelFont.wrapText(termText, 42, labelFont.getSpriteHeight(0));
         labelFont.drawWrapped(graphics, termText.getBytes(), termWrap, 10, 38 + lineOffset * (labelFont.getSpriteHeight(0) + lineSpacing), scrollOffset, linesPerPage, Graphics.TOP | Graphics.LEFT);
         labelFont.setLayer(1);
         meaningWrap = labelFont.wrapText(meaningText, 66, labelFont.getSpriteHeight(0));
         labelFont.drawWrapped(graphics, meaningText.getBytes(), meaningWrap, 52, 38 + lineOffset * (labelFont.getSpriteHeight(0) + lineSpacing), scrollOffset, linesPerPage, Graphics.TOP | Graphics.LEFT);
      }

      String title = messages[helpTitleIds[helpGroup]];
      bodyFont.setLayer(3);
      bodyFont.drawText(graphics, title, 64, 8, Graphics.HCENTER | Graphics.VCENTER);
      // up arrow
      if (scrollOffset > 0) {
         graphics.setColor(16777215);
         // Draws a filled triangle with its tip at (64, 15), widening by one pixel on each side
         // per row.
         for(int j = 0; j <= 4; ++j) {
            graphics.drawLine(64 - j, 15 + j, 64 + j, 15 + j);
         }
      }

      // down arrow
      if (screenId == 22) {
    	  // The down arrow shows only while lines remain below the page. For example, 12 lines
    	  // with 7 per page at offset 5 gives 12, which is not below 12, so no arrow is drawn.
    	  // Screen 22 counts the meaning column's lines.
    	  if (scrollOffset + linesPerPage < meaningWrap[0]) {
             graphics.setColor(16777215);
             for(int j = 4; j >= 0; --j) {
                graphics.drawLine(64 - j, 150 - j, 64 + j, 150 - j);
             }
          }
      }
      else if (scrollOffset + linesPerPage < wrapBuffer[0]) {
         graphics.setColor(16777215);
         for(int j = 4; j >= 0; --j) {
            graphics.drawLine(64 - j, 150 - j, 64 + j, 150 - j);
         }
      }
      drawChoiceLabels(186, 185);
   }

   private static void drawExitConfirm() {
      clearScreen();
      bodyFont.setLayer(3);
      // Message 244 wins when the run was not aborted and gameInProgress is set. Otherwise 169 is shown
      // when quitToMenu is set, and 168 is the single-line fallback.
      if (!versusMode && gameInProgress) {
         wrapBuffer = bodyFont.wrapText(messages[244], 128, 160);
         bodyFont.drawWrapped(graphics, messages[244].getBytes(), wrapBuffer, 64, 80, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
      }
      else if (quitToMenu) {
         wrapBuffer = bodyFont.wrapText(messages[169], 128, 160);
         bodyFont.drawWrapped(graphics, messages[169].getBytes(), wrapBuffer, 64, 80, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
      }
      else {
         bodyFont.drawText(graphics, messages[168], 64, 80, Graphics.TOP | Graphics.HCENTER);
      }
      drawChoiceLabels(191, 192);
   }

   private void drawOptionMenu(int[] itemIds, int titleId) {
      // Draws the whole option list in one pass. Options sit 15 pixels apart from y = 40, and the
      // selected one at menuCursor gets cursor frame 14 drawn behind it. needsRedraw and
      // stepPending are set so later screens redraw fully.
      canvasShown = true;
      if(canvasShown) {
         canvasShown = false;
         clearScreen();
         needsRedraw = true;
         stepPending = true;
         bodyFont.setLayer(0);
         bodyFont.drawText(graphics, messages[titleId], 64, -10, Graphics.HCENTER | Graphics.VCENTER);

          for (int i = 0; i < itemIds.length; i++) {
              String text = messages[itemIds[i]];
              // On screen 32 the third option also shows the current soundOn text.
              if(i == 2 && screenId == 32) {
                  if(soundOn) {
                      text = text + "  " + messages[191];
                  } else {
                      text = text + "  " + messages[192];
                  }
              }

              if(i == menuCursor) {
                  labelFont.setLayer(0);
                  bodyFont.setLayer(2);
                  cursorSprite.drawSprite(graphics, 14, 64, 40 + i * 15, 0);
              } else {
                  labelFont.setLayer(2);
                  bodyFont.setLayer(3);
              }

              bodyFont.drawText(graphics, text, 64, 40 + i * 15, Graphics.HCENTER | Graphics.VCENTER);
              labelFont.setLayer(0);
          }
          drawChoiceLabels(190, 185);
      }

      repaintNeeded = true;
   }

    /*
     * Holds the game's shared state in static fields and handles saving, the high score table,
     * resource loading, sound and the frame loop for a 128×160 MIDP canvas. Player status and the
     * score table are written together as one 144-byte record in the "PLAYER_STATUS" record store and
     * read back in the same order. Screens load layout data from a pack into packData, read from it,
     * and then must call unloadPack. The run loop repaints only while repaintNeeded is set. hideNotify
     * and showNotify pause the loop, remember the playing sound and flag a full redraw plus a one-time
     * resume message.
     */
    /**
     * Serves as both the screen and the loop thread. Almost all state is static, so every method works
     * on one shared game instance no matter which object calls it.
     */

   /**
    * Measures frame 0-anchored and returns the absolute distance between the two x values, so the
    * result does not depend on which edge comes first.
    */
   private static int getFrameWidth(SpriteAnimation sprite, int frame) {
      sprite.measureSprite(measureBounds, frame, 0, 0, 0);
      return Math.abs(measureBounds[2] - measureBounds[0]);
   }

   private static int getFrameHeight(SpriteAnimation sprite, int frame) {
      sprite.measureSprite(measureBounds, frame, 0, 0, 0);
      return Math.abs(measureBounds[3] - measureBounds[1]);
   }

   /**
    * Screen 35's yes/no question, drawn once while stepPending is set: message 197 wrapped and
    * centred on 64,80 within 128×160 with labels 191/192, then the flag is cleared.
    */
   private static void showResumeMessage() {
      if (stepPending) {
         clearScreen();
         bodyFont.setLayer(0);
         bodyFont.lineSpacing = lineSpacing;
         wrapBuffer = bodyFont.wrapText(messages[197], 128, 160);
         bodyFont.drawWrapped(graphics, messages[197].getBytes(), wrapBuffer, 64, 80, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
         drawChoiceLabels(191, 192);
         stepPending = false;
      }
   }

   // Copies the stored high score table into the name and value arrays.
   private static void loadHighScores() {
      // With false this loads the saved record, which also refills highScoreData before the table is
      // copied.
      saveOrLoadStatus(false);
      highScoreNames = new String[11];
      highScorePoints = new int[11];
      highScoreCoins = new int[11];

      for(int row = 0; row < 11; ++row) {
         // Reading stops at the first empty row, so that row and every later one keep a null name
         // and drawHighScores shows them as dashes.
         if (highScoreData[row][0] == -1 && highScoreData[row][1] == -1) {
            return;
         }

         byte[] name = new byte[6];

         for(int i = 0; i < 6; ++i) {
            name[i] = highScoreData[row][i];
         }

         highScoreNames[row] = new String(name);
         byte[] value;
         (value = new byte[2])[0] = highScoreData[row][6];
         value[1] = highScoreData[row][7];
         // Points are unsigned 16-bit, so bytes {44, 1} give 44 + 1·256 = 300.
         highScorePoints[row] = decodeShort(value);
         value[0] = highScoreData[row][8];
         value[1] = highScoreData[row][9];
         highScoreCoins[row] = decodeShort(value);
      }
   }

   /**
    * Layout positions are frame offsets measured from the screen centre 64,80. For example, row
    * offsets 20 and 30 give firstRowY 100, secondRowY 110 and rowHeight 10. The pack is released
    * before the stored table is read.
    */
   private static void loadHighScoreLayout() {
      loadPack("/sc");
      SpriteAnimation layout;
      (layout = new SpriteAnimation()).load(getPackEntry(1), 0);
      headerY = 80 + layout.getSequenceDY(0, 1);
      rankColumnX = 64 + layout.getSequenceDX(0, 1);
      nameColumnX = 64 + layout.getSequenceDX(0, 2);
      scoreColumnX = 64 + layout.getSequenceDX(0, 3);
      coinColumnX = 64 + layout.getSequenceDX(0, 4);
      separatorY = 80 + layout.getSequenceDY(0, 5);
      firstRowY = 80 + layout.getSequenceDY(0, 6);
      secondRowY = 80 + layout.getSequenceDY(0, 7);
      rowHeight = secondRowY - firstRowY;
      unloadPack();
      loadHighScores();
   }

   private static void drawHighScores() {
      loadHighScoreLayout();
      clearScreen();
      // After a game over, a line of text replaces the softkey labels at the bottom.
      if (!scoresAfterGame) {
         drawChoiceLabels(189, 185);
      } else {
         labelFont.setLayer(0);
         labelFont.drawText(graphics, messages[173] + " " + messages[12], 32, 150, Graphics.TOP | Graphics.LEFT);
      }

      labelFont.setLayer(0);
      labelFont.drawText(graphics, messages[198], rankColumnX, headerY, Graphics.TOP | Graphics.LEFT);
      labelFont.drawText(graphics, messages[199], nameColumnX, headerY, Graphics.TOP | Graphics.LEFT);
      labelFont.drawText(graphics, messages[232], scoreColumnX, headerY, Graphics.TOP | Graphics.LEFT);
      labelFont.drawText(graphics, messages[233], coinColumnX, headerY, Graphics.TOP | Graphics.LEFT);
      // 16777215 is 0xFFFFFF, white in Graphics' RGB form. Anchor 20 is TOP|LEFT.
      graphics.setColor(16777215);
      graphics.drawLine(0, separatorY, 128, separatorY);
      labelFont.setLayer(0);

      // Only rows 0–9 are listed. The spare row 10 never appears.
      for(int row = 0; row < 10; ++row) {
         if (highScoreNames[row] != null) {
            labelFont.drawText(graphics, "" + (row + 1), rankColumnX, firstRowY + row * rowHeight, Graphics.TOP | Graphics.LEFT);
            labelFont.drawText(graphics, highScoreNames[row].toUpperCase(), nameColumnX, firstRowY + row * rowHeight, Graphics.TOP | Graphics.LEFT);
            labelFont.drawText(graphics, "" + highScorePoints[row], scoreColumnX, firstRowY + row * rowHeight, Graphics.TOP | Graphics.LEFT);
            labelFont.drawText(graphics, "" + highScoreCoins[row], coinColumnX, firstRowY + row * rowHeight, Graphics.TOP | Graphics.LEFT);
         } else {
            labelFont.drawText(graphics, "" + (row + 1), rankColumnX, firstRowY + row * rowHeight, Graphics.TOP | Graphics.LEFT);
            labelFont.drawText(graphics, "----", nameColumnX, firstRowY + row * rowHeight, Graphics.TOP | Graphics.LEFT);
            labelFont.drawText(graphics, "---", scoreColumnX, firstRowY + row * rowHeight, Graphics.TOP | Graphics.LEFT);
            labelFont.drawText(graphics, "---", coinColumnX, firstRowY + row * rowHeight, Graphics.TOP | Graphics.LEFT);
         }
      }

      // Cleared after a full draw so the run loop does not repaint until something sets it again.
      repaintNeeded = false;
   }

   // Little-endian 16-bit encoding.
   private static byte[] encodeShort(int value) {
      byte[] bytes;
      (bytes = new byte[2])[0] = (byte)(value & 255);
      bytes[1] = (byte)(value >> 8 & 255);
      return bytes;
   }

   private static int decodeShort(byte[] bytes) {
      return (bytes[0] & 255) + ((bytes[1] & 255) << 8);
   }

   // Packs the player status and the high score table into one record.
   private static byte[] serializeStatus() {
      // The layout is name 0–5, first total 6–7, screen 8, difficulty 9, cursor 10, bonus scores
      // 11–17, second total 18–19, bonus 20, flags 21–29, coins 30–31, table rows 32–141, saved
      // flag 142 and last index 143. With the seven bonus scores and nine flags that
      // deserializeStatus reads, this fills exactly 144 bytes.
      byte[] data = new byte[144];
      int pos = 0;
      byte[] name = new byte[6];
      byte[] nameBytes = playerName.getBytes();

      int i;
      // Copies at most six bytes in practice, because the name buffer is six long. Any unused tail
      // is padded with '#' (35), which deserializeStatus strips.
      for(i = 0; i < nameBytes.length; ++i) {
         name[i] = nameBytes[i];
      }

      for(; i < 6; ++i) {
         name[i] = 35;
      }

      for(i = 0; i < name.length; ++i) {
         data[pos++] = name[i];
      }

      byte[] value = encodeShort(totalScores[0]);

      for(i = 0; i < value.length; ++i) {
         data[pos++] = value[i];
      }

      // Screen, difficulty and cursor keep only their low 8 bits.
      data[pos++] = (byte)(playerCharacter & 255);
      data[pos++] = (byte)(level & 255);
      data[pos++] = (byte)(roundIndex & 255);

      for(i = 0; i < opponentOrder.length; ++i) {
         data[pos++] = (byte)(opponentOrder[i] & 255);
      }

      value = encodeShort(totalScores[1]);

      for(i = 0; i < value.length; ++i) {
         data[pos++] = value[i];
      }

      data[pos++] = (byte)orderIndex;

      for(i = 0; i < unlockFlags.length; ++i) {
         data[pos++] = (byte)((unlockFlags[i] ? 1 : 0) & 255);
      }

      data[pos++] = (byte)(coins & 255);
      data[pos++] = (byte)(coins >> 8 & 255);
      if (highScoreData == null) {
         resetHighScores();
      }

      // Copies only columns 0–9 of each row, matching the ten-byte entries built by addHighScore.
      for(i = 0; i < 11; ++i) {
         for(int column = 0; column < 10; ++column) {
            data[pos++] = highScoreData[i][column];
         }
      }

      if (newContentSeen) {
         data[pos++] = 1;
      } else {
         data[pos++] = 0;
      }

      data[pos] = (byte)lastScoreIndex;
      return data;
   }

   /**
    * Reads fields in exactly the order serializeStatus writes them. Any change to one side must be
    * made to the other.
    */
   private static void deserializeStatus(byte[] data) {
      int pos = 0;
      byte[] name = new byte[6];

      int i;
      for(i = 0; i < 6; ++i) {
         name[i] = data[pos];
         ++pos;
      }

      playerName = new String(name);
      // Cuts the padding at the first '#' found after position 0.
      if (playerName.indexOf(35) > 0) {
         playerName = playerName.substring(0, playerName.indexOf(35));
      }

      byte[] value = new byte[2];

      for(i = 0; i < 2; ++i) {
         value[i] = data[pos++];
      }

      totalScores[0] = decodeShort(value);
      playerCharacter = data[pos++] & 255;
      level = data[pos++] & 255;

      for(i = 0; i < 1; ++i) {
         roundIndex = data[pos++] & 255;
      }

      for(i = 0; i < 7; ++i) {
         opponentOrder[i] = data[pos++] & 255;
      }

      value = new byte[2];

      for(i = 0; i < 2; ++i) {
         value[i] = data[pos++];
      }

      totalScores[1] = decodeShort(value);
      orderIndex = data[pos++] & 255;
      int[] flagValues = new int[9];

      for(i = 0; i < unlockFlags.length; ++i) {
         flagValues[i] = data[pos++] & 255;
         if (flagValues[i] == 0) {
            unlockFlags[i] = false;
         } else {
            unlockFlags[i] = true;
         }
      }

      coins = data[pos++] & 255;
      coins += (data[pos++] & 255) << 8;

      for(i = 0; i < 11; ++i) {
         for(int column = 0; column < 10; ++column) {
            highScoreData[i][column] = data[pos++];
         }
      }

      if (data[pos++] == 1) {
         newContentSeen = true;
      } else {
         newContentSeen = false;
      }

      // Read without masking, so a stored -1 comes back as -1 and insertion stays enabled.
      lastScoreIndex = data[pos];
   }

   /**
    * Allocates on first use and then marks every byte as -1, which makes every row count as empty.
    */
   private static void resetHighScores() {
      if (highScoreData == null) {
         highScoreData = new byte[11][11];
      }

      for(int row = 0; row < 11; ++row) {
         for(int column = 0; column < 11; ++column) {
            highScoreData[row][column] = -1;
         }
      }

   }

   /**
    * Empties the spare row so an insertion always has room to push the lowest entry into it.
    */
   private static void clearLastHighScore() {
      for(int column = 0; column < 10; ++column) {
         highScoreData[10][column] = -1;
      }

   }

   /**
    * Shorter names are padded with spaces to six bytes, and both numbers are stored little-endian.
    * When lastScoreIndex is -1 a new sorted row is inserted. Otherwise the points are added to the
    * row at that index.
    */
   private static void addHighScore(String name, int points, int stat) {
      byte[] entry = new byte[10];

      int index;
      for(int i = 0; i < 6; ++i) {
         if (i < name.length()) {
            entry[i] = (byte)name.charAt(i);
         } else {
            entry[i] = 32;
         }
      }

      byte[] value = encodeShort(points);
      entry[6] = value[0];
      entry[7] = value[1];
      value = encodeShort(stat);
      entry[8] = value[0];
      entry[9] = value[1];
      if ((index = getLastScoreIndex()) == -1) {
         clearLastHighScore();
         insertHighScore(entry);
      } else {
         updateHighScore(entry, index);
      }
   }

   // Inserts the entry at its sorted position, shifting lower rows down.
   private static void insertHighScore(byte[] entry) {
      // The entry bubbles down. At the first empty row, or the first row with no more points, it
      // swaps into place and the displaced row is carried on to the next rows. With rows 500 and
      // 300 and an empty row, entry 400 lands in row 1 and 300 moves to row 2.
      for(int row = 0; row < 11; ++row) {
         byte[] value;
         (value = new byte[2])[0] = entry[6];
         value[1] = entry[7];
         int entryPoints = decodeShort(value);
         value[0] = highScoreData[row][6];
         value[1] = highScoreData[row][7];
         int rowPoints = decodeShort(value);
         if (highScoreData[row][0] == -1 || entryPoints >= rowPoints) {
            // Only the first placement is recorded. Later swaps move displaced rows, not the new
            // entry.
            if (lastScoreIndex == -1) {
               lastScoreIndex = row;
            }

            for(int column = 0; column < 10; ++column) {
               byte swap = highScoreData[row][column];
               highScoreData[row][column] = entry[column];
               entry[column] = swap;
            }
         }
      }

   }

   private static String readName(byte[] entry) {
      byte[] name = new byte[6];

      for(int i = 0; i < 6; ++i) {
         name[i] = entry[i];
      }

      return new String(name);
   }

   private static int getLastScoreIndex() {
      return lastScoreIndex;
   }

   // Adds the entry's points to the stored row and re-sorts it upwards.
   private static void updateHighScore(byte[] entry, int row) {
      // The whole row is overwritten with the entry, so name and stat come from the entry while
      // points become the sum. A stored 200 plus 150 gives 350.
      readName(entry);
      readName(highScoreData[row]);
      byte[] value;
      (value = new byte[2])[0] = highScoreData[row][6];
      value[1] = highScoreData[row][7];
      int storedPoints = decodeShort(value);
      value[0] = entry[6];
      value[1] = entry[7];
      byte[] sum = encodeShort(storedPoints + decodeShort(value));

      for(int column = 0; column < 10; ++column) {
         highScoreData[row][column] = entry[column];
      }

      highScoreData[row][6] = sum[0];
      highScoreData[row][7] = sum[1];
      moveHighScoreUp(row);
   }

   /**
    * Makes a single upward pass, swapping whenever the row above has no more points.
    * lastScoreIndex follows the moved entry, and ties move up.
    */
   private static void moveHighScoreUp(int row) {
      for(int i = row; i > 0; --i) {
         byte[] value;
         (value = new byte[2])[0] = highScoreData[i][6];
         value[1] = highScoreData[i][7];
         int points = decodeShort(value);
         value[0] = highScoreData[i - 1][6];
         value[1] = highScoreData[i - 1][7];
         if (decodeShort(value) <= points) {
            for(int column = 0; column < 10; ++column) {
               byte swap = highScoreData[i][column];
               highScoreData[i][column] = highScoreData[i - 1][column];
               highScoreData[i - 1][column] = swap;
            }

            lastScoreIndex = i - 1;
         }
      }

   }

   /**
    * With false, the last two flags keep their values. Bonus scores are reset to -1.
    */
   private static void resetPlayerStatus(boolean allFlags) {
      playerName = "";
      totalScores[0] = 0;
      roundIndex = 0;
      totalScores[1] = 0;
      level = 1;

      for(int i = 0; i < (allFlags ? unlockFlags.length : unlockFlags.length - 2); ++i) {
         unlockFlags[i] = false;
      }

      orderIndex = 0;

      for(int i = 0; i < opponentOrder.length; ++i) {
         opponentOrder[i] = -1;
      }

   }

   // Saves the status record when save is true, otherwise loads it.
   private static boolean saveOrLoadStatus(boolean save) {
      boolean done = false;
      RecordStore store = null;

      try {
         // Opens or creates the store and uses only its first record. A save overwrites that
         // record or adds it when the store is empty. A load with no record leaves all state
         // unchanged and returns false.
         RecordEnumeration enumeration = (store = RecordStore.openRecordStore("PLAYER_STATUS", true)).enumerateRecords(null, null, false);
         if (save) {
            byte[] data = serializeStatus();
            if (enumeration.hasNextElement()) {
               store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }

            done = true;
         } else if (enumeration.hasNextElement()) {
            deserializeStatus(store.getRecord(enumeration.nextRecordId()));
            done = true;
         }

         enumeration.destroy();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Closing happens in its own try so the store is closed even when reading or writing has
      // thrown.
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return done;
   }

   public final void run() {
      while(appRunning) {
         if (!paused) {
            if (repaintNeeded) {
               repaint();
               serviceRepaints();
            }

            try {
               long now = System.currentTimeMillis();
               // Aims for one frame every 83 ms. If 30 ms passed since the last frame, delay is
               // 53. A slow frame is clamped to the 10 ms minimum.
               long delay = 83L - (now - lastFrameTime);
               lastFrameTime = now;
               if (delay < 10L) {
                  delay = 10L;
               }

               Thread.sleep(delay + 100L);
            } catch (Exception e) {
            }
         }
      }

      // Leaving the loop ends the application, so clearing appRunning is how the game shuts down.
      GloftCYL.instance.destroyApp(true);
   }

   public final void hideNotify() {
      // In states 53 and 60, sub-state 2 drops back to 1 before pausing.
      if ((53 == screenId || 60 == screenId) && phase == 2) {
         phase = 1;
      }

      paused = true;
      repaintNeeded = false;
      interruptedSound = currentSound;
      keyAction = -1;
      // States 50–75 and 78 switch to state 32, except state 65, which keeps its state. All of
      // them are marked as paused by an interrupt.
      if (screenId >= 50 && screenId < 76 || screenId == 78) {
         if (screenId != 65) {
            changeScene(32);
         }

         showTextInstantly = true;
      }

      if (screenId == 76) {
         --phase;
         redrawText = true;
      }

      // The sound is stopped, but its index stays in interruptedSound for showNotify.
      if (interruptedSound >= 0) {
         pauseSound();
      }

   }

   public final void showNotify() {
      canvasShown = true;
      paused = false;
      keyAction = -1;
      // Every redraw flag is set so the whole screen is redrawn after the interruption, and
      // stepPending makes showResumeMessage draw once.
      sceneStartTime -= System.currentTimeMillis() - sceneStartTime;
      repaintNeeded = true;
      fullRedraw = true;
      needsRedraw = true;
      stepPending = true;
      if (interruptedSound >= 0) {
         resumeSound();
      }

   }

   /**
    * When nothing is actually playing, currentSound is cleared instead of stopping.
    */
   private static void pauseSound() {
      if (isSoundPlaying()) {
         stopSoundIfEnabled();
      } else {
         currentSound = -1;
      }
   }

   private void resumeSound() {
      // In states 32, 12, 14, 15, 16, 21, 22 and 23 the sound is not restarted, and
      // interruptedSound keeps its value.
      if (screenId != 32 && screenId != 12 && screenId != 14 && screenId != 15 && screenId != 16 && screenId != 21 && screenId != 22 && screenId != 23) {
         System.out.println("playing sound after interrupt.." + interruptedSound);
         playSound(interruptedSound);
         interruptedSound = -1;
      }

   }

   /**
    * Creates the single Font once and runs it on its own thread. Later calls return early.
    */
   private static void startSoundThread() {
      try {
         System.gc();
         if (soundPlayer != null) {
            return;
         }

         soundPlayer = new Font();

         try {
            (new Thread(soundPlayer)).start();
         } catch (Exception e) {
            return;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Nothing plays for a negative index, an index whose soundTypes slot is -1, or while sound is
    * off. Any other accepted sound stops the current one first.
    */
   public static void playSound(int sound) {
      if (sound < 0) {
         return;
      }

      if (soundTypes[sound] == Font.INVALID_SOUND) {
         return;
      }

      if (!soundOn) {
         return;
      }

      // Sounds 5, 11, 20 and 21 never cut off a sound that is already playing.
      if (sound != 5 && sound != 11 && sound != 20 && sound != 21 || !isSoundPlaying()) {
         if (sound == 24 && (isSoundPlaying() || isSoundPlaying())) {
            return;
         }

         // Sound 7 selects looping music and sound 8 selects music played once.
         if (sound == 7) {
            followUpSoundPending = true;
            roundWon = true;
         } else if (sound == 8) {
            followUpSoundPending = true;
            roundWon = false;
         }

         if (soundOn) {
            stopSound();
            if (soundPlayer != null) {
               Font.request(sound);
               // Records the index Font reports, which pauseSound and hideNotify later
               // read.
               currentSound = Font.pendingIndex;
            }
         }
      }
   }

   private static void stopSound() {
      if (soundPlayer != null) {
         Font.stopPlayer();
      }

      currentSound = -1;
   }

   /**
    * Ignores invalid indexes and silent slots, then stops whatever is playing rather than only the
    * given sound.
    */
   private static void stopSoundIfActive(int sound) {
      if (sound < 0) {
         return;
      }

      if (soundTypes[sound] == Font.INVALID_SOUND) {
         return;
      }

      if (isSoundPlaying()) {
         stopSoundIfEnabled();
      }
   }

   private static void stopSoundIfEnabled() {
      if (!soundOn) {
         return;
      }

      stopSound();
   }

   private static boolean isSoundPlaying() {
      if (Font.isPlaying()) {
         return true;
      }

      return false;
   }

   // Reads a table of length-prefixed 8-bit strings from a resource.
   private static String[] readStringTable(String path) {
      String[] table = null;

      try {
         InputStream stream = GameCanvas.class.getResourceAsStream(path);
         byte[] header = new byte[2];
         stream.read(header);
         int count;
         table = new String[count = readShort(header)];

         for(int i = 0; i < count; ++i) {
            byte[] lengthBytes = new byte[2];
            stream.read(lengthBytes);
            int length;
            byte[] chars = new byte[length = readShortAt(lengthBytes, 0)];
            stream.read(chars);
            StringBuffer buffer;
            (buffer = new StringBuffer()).setLength(length);

            for(int c = 0; c < length; ++c) {
               buffer.setCharAt(c, (char)(chars[c] & 255));
            }

            table[i] = buffer.toString();
         }

         stream.close();
      } catch (Exception e) {
      }

      return table;
   }

   private static int readShort(byte[] bytes) {
      return bytes[0] & 255 | (bytes[1] & 255) << 8;
   }

   private static int readShortAt(byte[] bytes, int offset) {
      return bytes[offset] & 255 | (bytes[offset + 1] & 255) << 8;
   }

   // Loads every entry of a pack: entry count, offset table, then the entry data.
   private static void loadPack(String path) {
      try {
         packStream = GameCanvas.class.getResourceAsStream(path);
         packEntryCount = packStream.read() & 255;
         packEntryCount += (packStream.read() & 255) << 8;
         packOffsets = new int[packEntryCount];

         for(int i = 0; i < packEntryCount; ++i) {
            packOffsets[i] = packStream.read() & 255;
            packOffsets[i] += (packStream.read() & 255) << 8;
            packOffsets[i] += (packStream.read() & 255) << 16;
            packOffsets[i] += (packStream.read() & 255) << 24;
         }

         packData = new byte[packEntryCount][];

         for(int i = 0; i < packEntryCount - 1; ++i) {
            int size;
            if ((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
               packData[i] = new byte[size];
               packStream.read(packData[i]);
            }
         }

         packStream.close();
         packStream = null;
      } catch (Exception e) {
      }
   }

   /**
    * Skips the data of earlier entries and stops after reading the requested one. Only that slot
    * is filled, and it is null when its size is zero. packData stays set until unloadPack is
    * called.
    */
   private static byte[] loadPackEntry(String path, int entry) {
      try {
         packStream = GameCanvas.class.getResourceAsStream(path);
         packEntryCount = packStream.read() & 255;
         packEntryCount += (packStream.read() & 255) << 8;
         packOffsets = new int[packEntryCount];

         for(int i = 0; i < packEntryCount; ++i) {
            packOffsets[i] = packStream.read() & 255;
            packOffsets[i] += (packStream.read() & 255) << 8;
            packOffsets[i] += (packStream.read() & 255) << 16;
            packOffsets[i] += (packStream.read() & 255) << 24;
         }

         packData = new byte[packEntryCount][];

         for(int i = 0; i < packEntryCount - 1; ++i) {
            int size = packOffsets[i + 1] - packOffsets[i];
            if (i == entry) {
               if (size > 0) {
                  packData[i] = new byte[size];
                  packStream.read(packData[i]);
                  break;
               }
            } else {
               // skip may pass fewer bytes than asked (a buffered stream stops at its buffer's end),
               // so it is repeated until the entry is passed.
               for (long left = size, skipped = 1; left > 0 && skipped > 0; left -= skipped) {
                  skipped = packStream.skip(left);
               }
            }
         }

         packStream.close();
         packStream = null;
      } catch (Exception e) {
      }

      return packData[entry];
   }

   private static void unloadPack() {
      packOffsets = null;
      packData = null;
      packEntryCount = 0;
   }

   private static byte[] getPackEntry(int entry) {
      return packData[entry];
   }

   /**
    * Unlike showResumeMessage, this draws on every call, using font layer 3.
    */
   private static void showSoundQuestion() {
      String text = messages[170];
      bodyFont.setLayer(3);
      bodyFont.lineSpacing = lineSpacing;
      wrapBuffer = bodyFont.wrapText(text, 128, 160);
      clearScreen();
      bodyFont.drawWrapped(graphics, text.getBytes(), wrapBuffer, 64, 80, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
      drawChoiceLabels(191, 192);
   }


}
