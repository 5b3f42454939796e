/*
 * Runs the per-frame drawing and timing of a mobile game's scripted screens on a MIDP Canvas, with
 * nearly all state kept in static fields that every method reads and writes. Each scene update is
 * a step machine: while stepPending is set, a switch on currentScene draws that step, sets
 * stepDuration and advances currentScene, and the time since startTime arms the next step. After
 * needsRedraw a scene usually steps back once and rebuilds startTime from elapsedTime, so the
 * interrupted step resumes with its remaining time. Name entry is multi-tap: handleTextKey cycles
 * and commits characters, commitPendingChar commits after a pause, and drawNameEntry shows the
 * result.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All layout here assumes a 128 by 160 pixel screen, which every full-screen clip rectangle
 * restores.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set when the whole screen must be rebuilt; scenes rerun a step for it, and each scene update
     * clears it before returning.
     */
    public static boolean needsRedraw;
    public static boolean gameIsRunning = true;
    public static int titleFrame = 11;
    public static int logoFrame = 42;
    /**
     * Frame of buttonSprite whose height sizes the bottom-left strip that drawNameEntry repaints.
     */
    public static int softKeyFrame = 12;
    public static int softKeyAltFrame = 13;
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
    public static int creditsY = 145;
    private static SpriteAnimation buttonSprite;
    /**
     * Frame counter used for blinking: the name cursor shows when tickCount % 4 is 2 or 3, the
     * menu prompt when tickCount % 9 is 4 or more.
     */
    public static int tickCount = 0;
    /**
     * Set when the current step's time is up or a redraw needs it; the scene switches only run
     * while it is set.
     */
    public static boolean stepPending;
    public static boolean firstRound = true;
    /**
     * counters[2] counts wipe-transition frames; steps that wipe keep running until it passes 6,
     * which is seven frames.
     */
    public static int[] counters = {0, 0, 0};
    public static int charIndex = 0;
    public static int subState = 0;
    public static int[] roundScores = {0, 0};
    public static int[] totalScores = {0, 0};
    /**
     * startTime marks the start of the current step; elapsedTime is stored each frame so startTime
     * can be rebuilt as now minus elapsedTime after a redraw.
     */
    public static long startTime = 0L;
    public static long elapsedTime = 0L;
    public static int stateTimer = 0;
    public static int stateStep = 0;
    public static int selection = 0;
    public static int scrollPos = 0;
    public static int menuPosition = 0;
    public static int currentPlayer = 0;
    /**
     * -1 until a target is chosen; buildPlayerOrder indexes playerGroups with it.
     */
    public static int currentTarget = -1;
    public static int difficulty;
    public static String textBuffer;
    /**
     * Index of the step a scene runs next; steps that must repeat decrement it before the common
     * increment.
     */
    public static int currentScene;
    /**
     * Milliseconds the current step lasts before stepPending is set again; 0 makes the next step
     * run on the next call.
     */
    public static long stepDuration;
    public static int action;
    /**
     * One sequence per difficulty, read as cardSequence[difficulty - 1].
     */
    public static int[][] cardSequence;
    /**
     * Group id per player: 0 for firstGroup, 1 for secondGroup, 2 for the two-member pairGroup.
     */
    public static int[] playerGroups;
    public static int[] firstGroup;
    public static int[] secondGroup;
    public static int[] pairGroup;
    public static int orderIndex;
    public static int cursorPos;
    public static int selectedIndex;
    /**
     * Character shown for the active key before it is committed; a space when nothing is cycling.
     */
    public static char pendingChar;
    public static String enteredText;
    /**
     * enteredText plus pendingChar as last built by handleTextKey; drawNameEntry compares it with
     * enteredText to tell whether a character is pending.
     */
    public static String displayText;
    /**
     * Number of characters on the active key, 0 until a press loads it from keyChars.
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
     * Key being cycled, or -1 when no character is pending.
     */
    public static int lastKey;
    /**
     * Time of the last press in milliseconds, -1 when nothing is pending.
     */
    public static long lastKeyTime;
    public static boolean inputFull;
    /**
     * Characters per key; key k uses row k - 1, so keys 1 to 10 need ten rows.
     */
    public static final char[][] keyChars;
    public int versusMode;
    public static Random random;
    public static int lastScore;
    public static char[] wrappedText;
    private static Image bufferImage;
    private static SpriteAnimation[] characterSprites;
    private static SpriteAnimation cardFrames;
    private static SpriteAnimation uiSprite;
    private static SpriteAnimation mainFont;
    private static SpriteAnimation menuFont;
    public static boolean abortRequested;
    public static int entryIndex;
    /**
     * Turn order built by buildPlayerOrder; it must hold every player except the target.
     */
    public static int[] playerOrder;
    /**
     * Last action code; 15 and 20 delete in handleTextKey, and -1 means none.
     */
    public static int keyAction;
    public static Graphics graphics;
    public static boolean repaintNeeded;
    /**
     * Current screen; scenes move on with changeScene(screenId + 1).
     */
    public static int screenId;
    public static int textLineSpacing;
    public static String[] texts;

    // Lists the players in turn order, depending on the group the target belongs to.
    private static void buildPlayerOrder() {
        int count = 0;
        // Group 0 target: its teammates first, then all of secondGroup, then both pair members.
        // With firstGroup {0,1,2}, secondGroup {3,4,5}, pairGroup {6,7} and target 1 the order is
        // 0,2,3,4,5,6,7.
        if (playerGroups[currentTarget] == 0) {
            for (int idx = 0; idx < firstGroup.length; idx++) {
                if (firstGroup[idx] != currentTarget) {
                    playerOrder[count++] = firstGroup[idx];
                }
            }
            for (int idx = 0; idx < secondGroup.length; idx++) {
                playerOrder[count++] = secondGroup[idx];
            }
            playerOrder[count++] = pairGroup[0];
            playerOrder[count] = pairGroup[1];
            orderIndex = 0;
        }
        // Mirrors the group 0 case with the two groups swapped.
        if (playerGroups[currentTarget] == 1) {
            for (int idx = 0; idx < secondGroup.length; idx++) {
                if (secondGroup[idx] != currentTarget) {
                    playerOrder[count++] = secondGroup[idx];
                }
            }
            for (int idx = 0; idx < firstGroup.length; idx++) {
                playerOrder[count++] = firstGroup[idx];
            }
            playerOrder[count++] = pairGroup[0];
            playerOrder[count] = pairGroup[1];
            orderIndex = 0;
        }
        // A pairGroup target keeps both groups whole and ends the order with its partner; with the
        // sets above and target 7 this gives 0,1,2,3,4,5,6.
        if (playerGroups[currentTarget] == 2) {
            for (int idx = 0; idx < firstGroup.length; idx++) {
                playerOrder[count++] = firstGroup[idx];
            }
            for (int idx = 0; idx < secondGroup.length; idx++) {
                playerOrder[count++] = secondGroup[idx];
            }
            if (currentTarget == pairGroup[0]) {
                playerOrder[count] = pairGroup[1];
            } else {
                playerOrder[count] = pairGroup[0];
            }
            orderIndex = 0;
        }
        // Group ids are exclusive, so at most one branch fills playerOrder from index 0, and its
        // first entry becomes the current player.
        currentPlayer = playerOrder[0];
    }

    /**
     * Draws players 0 to 7 into currentPlayer until one differs from currentTarget.
     * Math.abs(Integer.MIN_VALUE) stays negative, but that value is a multiple of 8, so the
     * remainder is 0 and the result still falls in 0..7; with currentTarget -1 the first draw is
     * kept.
     */
    private static void pickNewTarget() {
        do {
            currentPlayer = Math.abs(random.nextInt()) % 8;
        } while (currentPlayer == currentTarget);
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
            prepareNameEntry();
            // Sounds are stopped and the ranking loaded only when abortRequested is false.
            if (!abortRequested) {
                stopSounds(false);
                entryIndex = -1;
                loadRanking(true);
            }
            mainFont.setLayer(0);
            mainFont.lineSpacing = textLineSpacing;
            // Wraps texts[194] for a 128 by 160 area using font layer 0 and textLineSpacing, then
            // switches to layer 3 for drawing.
            wrappedText = mainFont.wrapText(texts[194], 128, 160);
            mainFont.setLayer(3);
            drawBackground();
            mainFont.show(texts[48], 64, 20, 3);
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
        mainFont.show(displayText, 64, 120, 3);
        // Runs after drawing, so a character committed here first appears on the next call.
        commitPendingChar();
        // The cursor is hidden once six characters are stored.
        if (enteredText.length() < 6) {
            // Sets SpriteAnimation.textWidth to the committed text's width; with the text centred
            // on x 64 its right edge is 64 + textWidth / 2.
            mainFont.measureText(enteredText.getBytes());
            graphics.setColor(16776960);
            if (tickCount % 4 > 1) {
                // Nothing pending: a two-pixel underline one charWidth(2) long starts at the
                // text's right edge. With a pending character the shown text is one character
                // wider, so the underline moves left by half a character to sit under it; for
                // textWidth 30 and charWidth 6 it spans x 76 to 82 instead of 79 to 85.
                if (enteredText.equals(displayText)) {
                    graphics.drawLine(64 + SpriteAnimation.textWidth / 2, 120 + SpriteAnimation.textHeight / 2 + 2 + 0 - 1,
                            64 + SpriteAnimation.textWidth / 2 + mainFont.charWidth(2),
                            120 + SpriteAnimation.textHeight / 2 + 2 + 0 - 1);
                    graphics.drawLine(64 + SpriteAnimation.textWidth / 2, 120 + SpriteAnimation.textHeight / 2 + 3 + 0 - 1,
                            64 + SpriteAnimation.textWidth / 2 + mainFont.charWidth(2),
                            120 + SpriteAnimation.textHeight / 2 + 3 + 0 - 1);
                } else {
                    graphics.drawLine(64 + SpriteAnimation.textWidth / 2 - mainFont.charWidth(2) / 2,
                            120 + SpriteAnimation.textHeight / 2 + 2 + 0 - 1,
                            64 + SpriteAnimation.textWidth / 2 - mainFont.charWidth(2) / 2 + mainFont.charWidth(2),
                            120 + SpriteAnimation.textHeight / 2 + 2 + 0 - 1);
                    graphics.drawLine(64 + SpriteAnimation.textWidth / 2 - mainFont.charWidth(2) / 2,
                            120 + SpriteAnimation.textHeight / 2 + 3 + 0 - 1,
                            64 + SpriteAnimation.textWidth / 2 - mainFont.charWidth(2) / 2 + mainFont.charWidth(2),
                            120 + SpriteAnimation.textHeight / 2 + 3 + 0 - 1);
                }
            }
        }
        // Left soft key 183 is offered only from three characters on; below that the left corner,
        // softKeyFrame tall, is repainted first so an earlier label does not linger.
        if (enteredText.length() >= 3) {
            drawSoftKeys(183, 185);
        } else {
            graphics.setClip(0, 160 - frameHeight(buttonSprite, softKeyFrame), 64, frameHeight(buttonSprite, softKeyFrame));
            drawBackground();
            graphics.setClip(0, 0, 128, 160);
            drawSoftKeys(189, 185);
        }
        mainFont.setLayer(3);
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
                keyCharCount = keyChars[key - 1].length;
            }
            try {
                pendingChar = keyChars[key - 1][keyCharIndex];
            } catch (Exception ex) {
                pendingChar = keyChars[key - 1][0];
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
            currentScene--;
            startTime = System.currentTimeMillis() - elapsedTime;
            stepPending = true;
        }
        // Keeps a redraw during step 0 from rewinding below step 0.
        if (currentScene < 0) {
            currentScene = 0;
        }
        if (stepPending) {
            selectedIndex = -1;
            switch (currentScene) {
                case 0:
                    graphics.setClip(0, 0, 128, 160);
                    drawOverlay(false);
                    drawBorderBox(3, true);
                    revealWidth = 0;
                    showMessage(texts[66], 6);
                    // On a redraw with charIndex still 0, charIndex jumps to the end of
                    // textBuffer.
                    if (needsRedraw && charIndex == 0) {
                        charIndex = textBuffer.length();
                    }
                    // An aborted game clears both score pairs.
                    if (abortRequested) {
                        totalScores[0] = 0;
                        totalScores[1] = 0;
                        roundScores[0] = 0;
                        roundScores[1] = 0;
                    }
                    // The || short-circuits, so cardSequence is not read when abortRequested is
                    // set; otherwise the position is reset once it runs past the current
                    // difficulty's sequence.
                    if (abortRequested || cursorPos > cardSequence[difficulty - 1].length) {
                        cursorPos = 0;
                        difficulty = 0;
                    }
                    // The start time and sound belong only to a fresh entry; a redraw keeps the
                    // restored startTime and stays silent.
                    if (!needsRedraw) {
                        startTime = System.currentTimeMillis();
                        playSound(25);
                    }
                    stepDuration = 5000L;
                    break;
                default:
                    // Moves to the following screen; the increment below turns -1 into step 0, and
                    // the stepPending set here is cleared after the switch, so the next step waits
                    // for the time check.
                    changeScene(screenId + 1);
                    currentScene = -1;
                    stepPending = true;
                    counters[2] = 0;
                    break;
            }
            currentScene++;
            stepPending = false;
        } else if (textBuffer.trim().length() > 0) {
            graphics.setClip(64 - frameWidth(cardFrames, 0) / 2, 30 + frameHeight(uiSprite, 22), frameWidth(cardFrames, 0),
                    130 + frameHeight(uiSprite, 22));
            graphics.setClip(0, 35, 128, 160);
            drawTextPanel(true, 0, true);
            uiSprite.drawFrame(graphics, 22, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        } else {
            graphics.setClip(64 - frameWidth(cardFrames, 0) / 2, 75 + cardFrames.getCellTop(0, 0) - 5, frameWidth(cardFrames, 0),
                    160 - (75 + cardFrames.getCellTop(0, 0) - 5));
            drawOverlay(false);
            uiSprite.drawFrame(graphics, 22, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        }
        // Stored every call for the redraw rewind.
        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime > stepDuration) {
            stepPending = true;
        }
        updateTextInput();
        // The banner slides in until it is fully shown, then the name is written on it.
        graphics.setClip(0, creditsY, revealWidth + 13, frameHeight(uiSprite, bannerFrame));
        uiSprite.drawFrame(graphics, bannerFrame, frameWidth(uiSprite, bannerFrame) >> 1, creditsY, 0);
        // Grows by a quarter of the nameplate width per call; for a 40-pixel frame the clip widens
        // 13, 23, and so on until revealWidth reaches 100 after ten calls.
        if (revealWidth < 96) {
            revealWidth += frameWidth(uiSprite, nameplateFrame) / 4;
        } else {
            graphics.setClip(0, 0, 128, 160);
            uiSprite.drawFrame(graphics, nameplateFrame, frameWidth(uiSprite, nameplateFrame) >> 1, creditsY + 2, 0);
            mainFont.show("JAMES PORTER", frameWidth(uiSprite, nameplateFrame) + 2, creditsY + 2, 20);
        }
        needsRedraw = false;
        drawSoftKeys(189, 187);
    }

    private void updateVersusScene() {
        // A redraw repaints the characters and frame, then reruns the current step; step 0 has
        // already advanced past itself, so a rewind lands on step 1 or 2 and versusMode is kept.
        if (needsRedraw) {
            drawPairChoice(false, 0, 0, false, false);
            drawTitleFrame(3);
            currentScene--;
            stepPending = true;
            startTime = System.currentTimeMillis() - elapsedTime;
        }
        if (stepPending) {
            switch (currentScene) {
                case 0:
                    drawPairChoice(false, 0, 0, false, false);
                    drawTitleFrame(3);
                    // Chosen once per visit; step 0 falls into step 1 after its own increment, so
                    // the increment after the switch makes step 2 the next one.
                    versusMode = randomInt(2);
                    currentScene++;
                    // falls through
                case 1:
                    revealWidth = 0;
                    if (!needsRedraw) {
                        startTime = System.currentTimeMillis();
                    }
                    selectedIndex = 2;
                    showMessage(texts[118], 24);
                    stepDuration = 4000L;
                    break;
                case 2:
                    drawTitleFrame(3);
                    // versusMode picks both the highlighted index, 3 or 4, and the message,
                    // texts[119] or texts[120].
                    selectedIndex = versusMode == 0 ? 3 : 4;
                    drawPairChoice(true, 0, 6, false, false);
                    if (!needsRedraw) {
                        playSound(24);
                    }
                    showMessage(versusMode == 0 ? texts[119] : texts[120], 24);
                    stepDuration = 7000L;
                    break;
                default:
                    changeScene(screenId + 1);
                    currentScene = -1;
                    stepPending = true;
                    counters[2] = 0;
                    break;
            }
            currentScene++;
            stepPending = false;
        }
        if (needsRedraw && charIndex == 0) {
            charIndex = textBuffer.length();
        }
        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime > stepDuration) {
            stepPending = true;
        }
        updateTextInput();
        // The banners slide in from opposite sides: the upper clip is revealWidth - 79 wide, so
        // nothing shows until revealWidth passes 79, and the lower clip starts at 128 -
        // revealWidth + 71 and moves left as revealWidth grows.
        graphics.setClip(0, versusY - (frameHeight(uiSprite, nameplateFrame) >> 1), revealWidth - 79, frameHeight(uiSprite, bannerFrame));
        uiSprite.drawFrame(graphics, bannerFrame, frameWidth(uiSprite, bannerFrame) >> 1, versusY - (frameHeight(uiSprite, nameplateFrame) >> 1), 0);
        graphics.setClip(128 - revealWidth + 71, versusY + frameHeight(uiSprite, nameplateFrame), revealWidth, frameHeight(uiSprite, bannerFrame));
        uiSprite.drawFrame(graphics, bannerFrame, 128 - (frameWidth(uiSprite, bannerFrame) >> 1), versusY + frameHeight(uiSprite, nameplateFrame), 0);
        // Once revealWidth reaches the banner width, the nameplates and names are drawn on every
        // call.
        if (revealWidth < frameWidth(uiSprite, bannerFrame)) {
            revealWidth += frameWidth(uiSprite, bannerFrame) / 4;
        } else {
            graphics.setClip(0, 0, 128, 160);
            mainFont.measureText("LUCAS ROMERO".getBytes());
            uiSprite.drawFrame(graphics, nameplateFrame, frameWidth(uiSprite, nameplateFrame) >> 1, versusY - (frameHeight(uiSprite, nameplateFrame) >> 1), 0);
            uiSprite.drawFrame(graphics, nameplateFrame, 128 - (frameWidth(uiSprite, nameplateFrame) >> 1), versusY + frameHeight(uiSprite, nameplateFrame), 0);
            mainFont.show("LUCAS ROMERO", frameWidth(uiSprite, nameplateFrame), versusY + 2 - (frameHeight(uiSprite, nameplateFrame) >> 1), 20);
            mainFont.measureText("ELENA SOTO".getBytes());
            mainFont.show("ELENA SOTO", 128 - frameWidth(uiSprite, nameplateFrame) - SpriteAnimation.textWidth, versusY + 2 + frameHeight(uiSprite, nameplateFrame), 20);
        }
        // While characterSprites[8] is still animating after step 2, drawing it would cover the
        // banners, so banners, nameplates and names are drawn again on top.
        if (currentScene > 2 && !characterSprites[8].isFinished(0)) {
            drawPairChoice(true, 3, 6, false, false);
            graphics.setClip(0, versusY - (frameHeight(uiSprite, nameplateFrame) >> 1), revealWidth - 79, frameHeight(uiSprite, bannerFrame));
            uiSprite.drawFrame(graphics, bannerFrame, frameWidth(uiSprite, bannerFrame) >> 1, versusY - (frameHeight(uiSprite, nameplateFrame) >> 1), 0);
            graphics.setClip(128 - revealWidth + 71, versusY + frameHeight(uiSprite, nameplateFrame), revealWidth, frameHeight(uiSprite, bannerFrame));
            uiSprite.drawFrame(graphics, bannerFrame, 128 - (frameWidth(uiSprite, bannerFrame) >> 1), versusY + frameHeight(uiSprite, nameplateFrame), 0);
            graphics.setClip(0, 0, 128, 160);
            mainFont.measureText("LUCAS ROMERO".getBytes());
            uiSprite.drawFrame(graphics, nameplateFrame, frameWidth(uiSprite, nameplateFrame) >> 1, versusY - (frameHeight(uiSprite, nameplateFrame) >> 1), 0);
            uiSprite.drawFrame(graphics, nameplateFrame, 128 - (frameWidth(uiSprite, nameplateFrame) >> 1), versusY + frameHeight(uiSprite, nameplateFrame), 0);
            mainFont.show("LUCAS ROMERO", frameWidth(uiSprite, nameplateFrame), versusY + 2 - (frameHeight(uiSprite, nameplateFrame) >> 1), 20);
            mainFont.measureText("ELENA SOTO".getBytes());
            mainFont.show("ELENA SOTO", 128 - frameWidth(uiSprite, nameplateFrame) - SpriteAnimation.textWidth, versusY + 2 + frameHeight(uiSprite, nameplateFrame), 20);
        }
        drawSoftKeys(189, 187);
        if (needsRedraw) {
            needsRedraw = false;
        }
    }

    private void updateRoundScene() {
        // Unlike the other scenes, the redraw rewind here runs only when a step is already due.
        if (stepPending) {
            if (needsRedraw) {
                drawCharacterPage(0);
                drawTitleFrame(3);
                currentScene--;
                startTime = System.currentTimeMillis() - elapsedTime;
            }
            switch (currentScene) {
                case 0:
                    drawCharacterPage(0);
                    drawTitleFrame(3);
                    // Same fall-through as the versus scene: step 0 continues into step 1 and the
                    // next due step is step 2.
                    currentScene++;
                    // falls through
                case 1:
                    selectedIndex = 2;
                    showMessage(texts[50], 24);
                    if (!needsRedraw) {
                        startTime = System.currentTimeMillis();
                    }
                    stepDuration = 3500L;
                    break;
                case 2:
                    drawTitleFrame(3);
                    // Highlights the entry for the current player, offset by 5.
                    selectedIndex = 5 + currentPlayer;
                    showMessage(randomInt(2) == 0 ? texts[51] : texts[52], 24);
                    stepDuration = 8000L;
                    break;
                default:
                    graphics.setClip(0, 0, 128, 160);
                    // One wipe frame per call for counters[2] values 1 to 7. Step 2 does not reset
                    // startTime, so it ends 8000 ms after step 1 began, and the >= check keeps
                    // each wipe call due; then advanceSequence runs and the scene restarts at step
                    // 0.
                    if (counters[2] <= 6) {
                        showMessage("", 24);
                        counters[2]++;
                        drawWipeTransition(0, 0, 128, 160, counters[2], true);
                        break;
                    }
                    advanceSequence();
                    currentScene = -1;
                    stepPending = true;
                    counters[2] = 0;
                    // Drops any action pressed during the scene.
                    keyAction = -1;
                    break;
            }
            currentScene++;
            stepPending = false;
        }
        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime >= stepDuration) {
            stepPending = true;
        }
        // While step 2 is showing (currentScene 3), the current player's page is redrawn each call
        // while its frame index is at or below the last frame index.
        if (currentScene == 3 && characterSprites[currentPlayer].getFrameIndex(0) < characterSprites[currentPlayer].getLastFrameIndex(0) + 1) {
            drawCharacterPage(1);
        }
        if (needsRedraw && charIndex == 0) {
            charIndex = textBuffer.length();
        }
        updateTextInput();
        drawSoftKeys(189, 187);
        if (needsRedraw) {
            needsRedraw = false;
        }
    }

    private void updateMenuScene() {
        if (stepPending) {
            selectedIndex = -1;
            // A redraw repaints the backdrop and sets stepDuration to 0 so pending steps run on
            // consecutive calls; the prompt lines are restored once currentScene is past 3.
            if (needsRedraw) {
                drawOverlay(false);
                if (currentScene < 2) {
                    drawBorderBox(3, true);
                }
                stepDuration = 0L;
                startTime = System.currentTimeMillis() - elapsedTime;
                if (currentScene > 3) {
                    menuFont.show(texts[27], 64, 116 + menuFont.getLineHeight() - 4, 33);
                    menuFont.show(texts[28], 64, 120 + menuFont.getLineHeight() - 4, 17);
                }
            }
            if (currentScene < 0) {
                currentScene = 0;
            }
            switch (currentScene) {
                case 0:
                    graphics.setClip(0, 0, 128, 160);
                    startTime = System.currentTimeMillis();
                    drawBorderBox(3, true);
                    stepDuration = 0L;
                    counters[0] = 0;
                    counters[1] = 0;
                    action = 0;
                    // Step 0 repeats through currentScene-- for seven wipe frames, counters[2]
                    // going 1 to 7; stepDuration 0 keeps it due on every call.
                    if (counters[2] <= 6) {
                        drawOverlay(false);
                        drawBorderBox(3, true);
                        showMessage("", 24);
                        drawWipeTransition(0, 0, 128, 160, ++counters[2], false);
                        currentScene--;
                    }
                    break;
                case 1:
                    {
                        // Builds the message from texts[75], a word chosen by difficulty 1 to 5
                        // (texts[76] to texts[80]) and texts[83]; other difficulties put texts[83]
                        // before texts[81], and texts[82] ends it.
                        counters[2] = 1;
                        String prefix = texts[75];
                        String text;
                        if (!abortRequested) {
                            String line;
                            switch (difficulty) {
                                case 1:
                                    line = new StringBuffer().append(prefix).append(texts[76]).append(" ").append(texts[83])
                                            .toString();
                                    break;
                                case 2:
                                    line = new StringBuffer().append(prefix).append(texts[77]).append(" ").append(texts[83])
                                            .toString();
                                    break;
                                case 3:
                                    line = new StringBuffer().append(prefix).append(texts[78]).append(" ").append(texts[83])
                                            .toString();
                                    break;
                                case 4:
                                    line = new StringBuffer().append(prefix).append(texts[79]).append(" ").append(texts[83])
                                            .toString();
                                    break;
                                case 5:
                                    line = new StringBuffer().append(prefix).append(texts[80]).append(" ").append(texts[83])
                                            .toString();
                                    break;
                                default:
                                    line = new StringBuffer().append(prefix).append(texts[83]).append(" ").append(texts[81])
                                            .toString();
                                    break;
                            }
                            text = new StringBuffer().append(line).append(texts[82]).toString();
                        } else if (firstRound) {
                            text = new StringBuffer().append(prefix).append(texts[76]).append(" ").append(texts[83])
                                    .append(texts[39]).toString();
                        } else {
                            String line = texts[74];
                            text = new StringBuffer().append(line).append(texts[83]).append(" ").append(texts[81])
                                    .append(texts[39]).toString();
                        }
                        showMessage(text, 6);
                        startTime = System.currentTimeMillis();
                        stepDuration = 7000L;
                        break;
                    }
                // Runs 7000 ms after step 1 began; startTime is not reset, so steps 3, 4 and 5
                // follow on the next calls.
                case 2:
                    showMessage("", 24);
                    drawOverlay(false);
                    break;
                case 3:
                    break;
                case 4:
                    drawOverlay(false);
                    showMessage("", 6);
                    menuFont.show(texts[27], 64, 78 + menuFont.getLineHeight() + 38 - 4, 33);
                    menuFont.show(texts[28], 64, 82 + menuFont.getLineHeight() + 38 - 4, 17);
                    break;
                case 5:
                    // Blinking prompt: this step repeats until the scene is left.
                    if (tickCount % 9 < 4) {
                        graphics.setClip(0, frameHeight(uiSprite, 0) - 2, 128, mainFont.getRowHeight(1) + 4);
                        drawOverlay(false);
                        graphics.setClip(0, 0, 128, 160);
                    } else {
                        mainFont.setLayer(3);
                        mainFont.show(texts[84], 64, frameHeight(uiSprite, 0) + 1, 17);
                    }
                    currentScene--;
                    break;
                default:
                    resetAll();
                    generatePuzzle();
                    // Sends an aborted first round (clearing firstRound) and a non-aborted
                    // difficulty 1 to scene 78, everything else to 54.
                    if (abortRequested && firstRound) {
                        changeScene(78);
                        firstRound = false;
                    } else if (!abortRequested && difficulty == 1) {
                        changeScene(78);
                    } else {
                        changeScene(54);
                    }
                    currentScene = -1;
                    // false here turns true at the toggle below, so the new scene runs its first
                    // step at once; every other step ends with stepPending false.
                    stepPending = false;
                    counters[2] = 0;
                    break;
            }
            currentScene++;
            stepPending = !stepPending;
        } else if (textBuffer.trim().length() > 0) {
            graphics.setClip(0, 30 + frameHeight(uiSprite, 22), 128, 130 + frameHeight(uiSprite, 22));
            graphics.setClip(0, 35, 128, 160);
            drawTextPanel(true, 1, true);
            uiSprite.drawFrame(graphics, 22, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        } else if (currentScene > 0) {
            graphics.setClip(0, 75 + cardFrames.getCellTop(0, 0) - 5, 128, 160 - (75 + cardFrames.getCellTop(0, 0) - 5));
            drawOverlay(false);
            uiSprite.drawFrame(graphics, 22, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        }
        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime > stepDuration) {
            stepPending = true;
        }
        updateTextInput();
        drawSoftKeys(189, 187);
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
            drawStartPage(0);
            drawUnlessHidden(false, 0, 64, 106, 0, 0, 0);
            roundScores[0] = 0;
            roundScores[1] = 0;
            mainFont.setLayer(0);
            stepPending = false;
        }
        // Leaves for scene 55 when animateLetterReveal returns true or currentScene was set to 1,
        // restarting at step 0 with a step due.
        if (animateLetterReveal() || currentScene == 1) {
            changeScene(55);
            currentScene = 0;
            stepPending = true;
            counters[2] = 0;
        }
        drawSoftKeys(189, 187);
        needsRedraw = false;
    }
}
