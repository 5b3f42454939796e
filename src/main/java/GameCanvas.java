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
    public static boolean firstRun = true;
    public static boolean resumePending;
    public static boolean exitRequested;
    public static boolean running = true;
    public static int score = 0;
    public static int titleX = 11;
    public static int titleY = 117;
    public static int boxX = 42;
    public static int boxY = 12;
    public static int lineHeight = 13;
    public static int margin = 10;
    public static int boxWidth = 125;
    public static int iconX = 38;
    public static int iconY = 39;
    public static int panelHeight = 145;
    private static Sprite fontSprite;
    public static int selectedIndex = 0;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean softLeft;
    public static boolean softRight;
    public static boolean keyStar;
    public static boolean needsRedraw = true;
    private static boolean initialized;
    /**
     * Eight empty strings to start with, so any of the eight slots reads as an empty string rather
     * than null before text is put there.
     */
    public static String[] textLines = {"", "", "", "", "", "", "", ""};
    public static int[] highScores = {0, 0, 0};
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static int[] startPos = {0, 0};
    public static int[] endPos = {0, 0};
    public static long startTime = 0L;
    public static long elapsedTime = 0L;
    public static String titleText = "";
    public static String bodyText = "";
    public static String footerText = "";
    public static boolean timerRunning;
    public static int timerSeconds = 0;
    public static boolean showHint;
    public static int hintIndex = 0;
    public static boolean inputActive;
    public static int inputPos = 0;
    public static boolean answerCorrect;
    public static int answerValue = 0;
    public static String[] menuItems;
    public static int menuTop = 0;
    public static int menuCount = 0;
    /**
     * Starts at -1, outside the range of any index counted from 0.
     */
    public static int highlighted = -1;
    /**
     * Nine cells, the same count as cellSolved and as identityIds, whose entries run from 0 to 8.
     */
    public static int[] cellValues = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int level;
    public static int stage;
    public static int difficulty;
    public static String nameText;
    public static int nameLength;
    public static String resultText;
    public static int resultCode;
    public static long resultTime;
    public static boolean resultShown;
    public static int attempts;
    public static int[] operands;
    public static int[] slotValues;
    public static boolean[] levelUnlocked;
    public static boolean[] modeUnlocked;
    public static boolean newRecord;
    public static char[] operatorChars;
    public static int[] optionStates;
    public static int operatorIndex;
    public static int[][] positions;
    public static int[][] levelRanges;
    public static int[] rowPattern;
    public static int[] groupStarts;
    public static int[] groupSizes;
    public static int[] specialSlots;
    public static int columnCount;
    public static int rowCount;
    public static int cellIndex;
    public static boolean[] cellSolved;
    private static Random random2;
    public static boolean animating;
    public static boolean altSound;
    public static int linesPerPage;
    public static int animFrame;
    public static boolean flashing;
    /**
     * A per-instance counter; unlike the static fields it starts again from 0 on each new canvas.
     */
    public int frameTick = 0;
    public static char delimiter;
    public static String emptyText;
    public static String inputPreview;
    public static int mode;
    public static int charCycleIndex;
    public static int enteredLength;
    public static int lastKey;
    public static long lastKeyTime;
    public static boolean entryFull;
    /**
     * Filled in the static initializer; each row ends with its own digit, so row n always has
     * digit n last, e.g. row 7 is P, Q, R, S, 7 and row 0 holds only '0'.
     */
    public static final char[][] keypadChars;
    public int cursorBlink;
    public boolean editing = false;
    public static int maxChars;
    public String inputText = "";
    public boolean inputDone = false;
    public static boolean arrowOnFirst;
    public static boolean flip;
    public static boolean showArrows;
    public int[] answerDigits;
    public int questionA = 0;
    public int questionB = 0;
    public int questionOp = 0;
    public int questionAnswer = 0;
    public int questionTimer = 0;
    public boolean answered = false;
    public boolean firstQuestion = true;
    public static Random random;
    public int[] choiceValues;
    public String[] choiceLabels;
    public static int creditCount;
    public static int targetValue;
    public static int bestTarget;
    public String[] operatorSymbols = {"+", "*", "-", "/"};
    public static int menuScroll;
    public static int opCount;
    public String[] aboutLines;
    public String[] helpLines;
    public String[] creditLines;
    public static String currentLabel;
    public static boolean busy2;
    public static int frameDelay;
    public static boolean dataLoaded;
    public static boolean confirmed;
    public static char[] glyphsA;
    public static char[] glyphsB;
    public static char[] glyphsC;
    public int messageIndex;
    public static int frameCount;
    public static int fadeAlpha;
    private static Sprite bgSprite;
    private static Sprite menuSprite;
    private static Image logoImage;
    private static Sprite buttonSprite;
    private static Sprite digitSprite;
    private static Sprite iconSprite;
    private static Sprite arrowSprite;
    private static Sprite cursorSprite;
    private static Sprite[] characterSprites;
    private static Sprite frameSprite;
    private static Sprite panelSprite;
    private static Sprite starSprite;
    private static Sprite symbolSprite;
    private static Image backgroundImage;
    private static Image splashImage;
    private static Sprite effectSprite;
    private static Sprite popupSprite;
    private static Sprite titleSprite;
    private static Sprite numberSprite;
    private static Sprite timerSprite;
    private static Sprite scoreSprite;
    private static Sprite badgeSprite;
    private static Sprite hintSprite;
    private static Sprite lockSprite;
    private static Sprite tickSprite;
    public static String[] texts;
    public static int aboutPageIndex;
    public static int animSpeed;
    public boolean firstPaint = true;
    public static int[] currentMenu;
    public static final int[] group1Ids;
    public static final int[] group2Ids;
    public static final int[] group3Ids;
    public static final int[] group4Ids;
    public static final int[] group5Ids;
    public static final int[] group6Ids;
    public static final int[] entryStarts;
    public static final int[] group8Ids;
    public static final int[] group9Ids;
    public static final int[] cycleSlots;
    public static final int[] identityIds;
    private static boolean countdownActive;
    private static int countdownStep;
    private static int countdownLength;
    public static boolean saveRequested;
    public static boolean loadRequested;
    public static int[] scoreDigits;
    public static int offsetX;
    public static int offsetY;
    public static int scrollX;
    public static int scrollY;
    public static int boxLeft;
    public static int boxTop;
    public static int boxRight;
    public static int boxBottom;
    public static int textWidth;
    public static String[] wrappedLines;
    public static int[] lineStarts;
    public static int[] lineEnds;
    public static String statusText;
    public static boolean statusVisible;
    public static int selectedEntry;
    public static int[] bonusScores;
    public static byte[][] levelData;
    public static int keyAction;
    /**
     * Starts at 0, which leaves key input open until something raises it above 0.
     */
    public static int keyLockFrames;
    public static int loadProgress;
    public static int loadStep;
    public static int[] resourceOffsets;
    public static byte[][] resourceData;
    public static InputStream resourceStream;
    public static Graphics graphics;
    public static boolean repaintNeeded;
    /**
     * Starts at 0 here and the constructor sets it to 0 again; keyPressed compares it against six
     * screen values to decide whether to debounce.
     */
    public static int state;
    public static int nextState;
    public static int stateTimer;
    public static boolean fadeIn;
    public static boolean canvasReady;
    public static int gameSpeed;
    public static String[] menuTexts;
    public static String[] helpTexts;
    public static String[] aboutTexts;
    public static String[] levelNames;
    public static boolean paused;
    public static boolean checked;
    public static boolean hintShown;
    public static boolean locked;
    public static boolean confirmed2;
    public boolean vibrating = false;
    public int[] secretSequence = {11, 2, 10, 8, 4, 12};
    public int secretProgress = 0;
    public static long lastFrameMs;
    public static long lastMillis;
    public int pendingKey = -1;
    /**
     * Thirty-six entries filled in the static initializer: 0 at indices 0 to 11, 1 at 12 to 15 and
     * -1 from 16 to 35.
     */
    public static final int[] keyActionTable;
    public static Entry currentEntry;
    public static int selectedSlot;

    static {
        // This block runs once when the class loads, not once per construction, so every field set
        // here keeps whatever an earlier canvas left in it unless the constructor sets it again.
        int[] defaultCells = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        level = 1;
        stage = 1;
        difficulty = 1;
        nameText = "";
        nameLength = 0;
        resultText = "";
        resultCode = 0;
        resultTime = 0L;
        attempts = 0;
        operands = new int[]{0, 0};
        slotValues = new int[12];
        // Eleven entries with the first six set to true; modeUnlocked below has nine entries with
        // only the first set to true.
        levelUnlocked = new boolean[]{true, true, true, true, true, true, false, false, false, false, false};
        modeUnlocked = new boolean[]{true, false, false, false, false, false, false, false, false};
        // The order here differs from operatorSymbols, which is "+", "*", "-", "/", so one index
        // picks different operators in the two arrays: index 1 is '-' here but "*" there.
        operatorChars = new char[]{'+', '-', '/', '*'};
        optionStates = new int[]{0, 0, 1};
        operatorIndex = 0;
        positions = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        int[] alternatingPattern = {1, 2, 1, 2, 1, 2, 1, 2};
        levelRanges = new int[][]{{1, 2, 2, 3}, {1, 2, 2, 3}, {1, 2, 2, 3}, {1, 2, 2, 4}};
        rowPattern = new int[]{0, 1, 1, 2, 0, 1, 0, 2};
        groupStarts = new int[]{0, 4, 6};
        groupSizes = new int[]{1, 2, 5};
        specialSlots = new int[]{3, 7};
        cellIndex = 0;
        cellSolved = new boolean[9];
        random2 = new Random();
        animating = true;
        altSound = true;
        linesPerPage = 0;
        animFrame = -1;
        delimiter = ' ';
        emptyText = "";
        inputPreview = " ";
        mode = 0;
        charCycleIndex = 0;
        enteredLength = 0;
        lastKey = -1;
        lastKeyTime = -1L;
        // characters cycled through by each numeric key, indexed by digit
        keypadChars = new char[][]{{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};
        arrowOnFirst = false;
        String[] labelPrefixes = {"V", "C", ""};
        creditCount = 3;
        targetValue = 0;
        bestTarget = 0;
        menuScroll = 0;
        opCount = 0;
        busy2 = false;
        frameDelay = 0;
        dataLoaded = false;
        confirmed = false;
        frameCount = 0;
        fadeAlpha = 128;
        aboutPageIndex = 0;
        animSpeed = 10;
        // Seven-entry default list; the constructor swaps in a six-entry list without 6 when
        // AppConfig.extendedMenu is false.
        currentMenu = new int[]{2, 3, 4, 6, 5, 7, 8};
        group1Ids = new int[]{16, 17};
        group2Ids = new int[]{12, 13, 14, 15};
        group3Ids = new int[]{21, 22, 23};
        group4Ids = new int[]{162, 163, 24, 165, 166};
        group5Ids = new int[]{24, 26};
        group6Ids = new int[]{9, 10};
        entryStarts = new int[]{139, 145};
        group8Ids = new int[]{138, 144};
        group9Ids = new int[]{205, 207, 209, 211, 213, 215, 217, 219};
        cycleSlots = new int[]{226, 227, 228};
        identityIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        countdownActive = false;
        countdownStep = 0;
        countdownLength = 3;
        saveRequested = false;
        loadRequested = false;
        scoreDigits = new int[4];
        statusText = "";
        selectedEntry = -1;
        bonusScores = new int[]{-1, -1, -1, -1, -1, -1, -1};
        keyAction = -1;
        keyLockFrames = 0;
        loadProgress = 0;
        graphics = null;
        repaintNeeded = true;
        state = 0;
        nextState = -1;
        stateTimer = 0;
        fadeIn = false;
        canvasReady = false;
        gameSpeed = 1;
        int[] countdownA = {8, 7, 6, 5, 4};
        int[] countdownB = {58, 57, 56, 55, 54};
        int[] countdownC = {33, 32, 31, 30, 29};
        paused = false;
        checked = false;
        hintShown = false;
        locked = false;
        confirmed2 = false;
        // Read when the class loads, so it records when the class was first used rather than when
        // a canvas was built; the constructor sets lastMillis instead.
        lastFrameMs = System.currentTimeMillis();
        lastMillis = 0L;
        keyActionTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1};
        int[] keyWeights = {0, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
                2, 2, 2};
        int[] keyFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0};
        currentEntry = null;
        selectedSlot = -1;
    }

    /**
     * Runs on each construction but renews only a few of the static fields: state, lastMillis,
     * canvasReady, and currentMenu only when it is trimmed.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        // AppConfig.extendedMenu is read only after this call has run.
        AppConfig.init(GloftCYL.instance);
        if (!AppConfig.extendedMenu) {
            // Same entries as the default minus 6, e.g. {2, 3, 4, 6, 5, 7, 8} becomes {2, 3, 4, 5,
            // 7, 8}; with the extended menu, currentMenu keeps whatever value it already held.
            currentMenu = new int[]{2, 3, 4, 5, 7, 8};
        }
        // Set again because static state outlives any earlier canvas.
        state = 0;
        lastMillis = System.currentTimeMillis();
        // The thread starts with this canvas as its Runnable before canvasReady is set, so it may
        // begin running while canvasReady is still false.
        new Thread(this).start();
        canvasReady = true;
    }

    /**
     * The platform calls this on each key press; it drops the press when a debounce gap or the
     * frame lock applies, otherwise it maps the key and calls updateScreen directly from the event
     * callback.
     */
    public final void keyPressed(int keyCode) {
        // these screens ignore presses that come less than 300 ms apart
        if (state == 9 || state == 48 || state == 10 || state == 20 || state == 11 || state == 62) {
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
            case 35: return 12;
            case 42: return 11;
            case 48: return 1;
            case 49: return 2;
            case 50: return 3;
            case 51: return 4;
            case 52: return 5;
            case 53: return 6;
            case 54: return 7;
            case 55: return 8;
            case 56: return 9;
            case 57: return 10;
            default: return -1;
        }
    }

}
