/*
 * Runs the letter-picking, word-entry and number-puzzle parts of a two-player game on a 128 by 160
 * canvas. Nearly all of its state sits in static fields shared by the key handlers, the per-frame
 * update and draw methods, and the puzzle generator. Key handlers only change cursors, flags and
 * buffers such as typedWord, cardVisible and board. The next frame's updateGame or drawPuzzle then
 * reacts, using stepPending, phase, startTime and phaseDuration as a timed step machine.
 * generatePuzzle creates the shared Random, so randomInt, chooseTarget and chooseStepCount rely on
 * it having run once.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean needsRedraw;
    public static boolean running = true;
    public static int boxX = 42;
    public static int boxY = 12;
    public static int boxMargin = 10;
    public static int boxWidth = 125;
    public static int boxHeight = 38;
    public static int boxBottom = 145;
    private static SpriteAnimation menuSprite;
    public static boolean stepPending;
    public static boolean cursorMoved;
    public static boolean loadingDone;
    /**
     * Indexed by currentPlayer to name the opponent in the round summary built by updateGame.
     */
    public static String[] playerNames = {"", "", "", "", "", "", "", ""};
    /**
     * Index 0 counts the letter tiles placed by drawPuzzle; index 2 counts wipe steps in
     * updateGame's phase 0 and is set back to 1 or 0 between sequences.
     */
    public static int[] counters = {0, 0, 0};
    public static int[] totalScores = {0, 0};
    /**
     * Index 0 is compared against index 1 to choose the win or loss branch of the results
     * sequence; both are zeroed once no round remains.
     */
    public static int[] roundScores = {0, 0};
    public static long startTime = 0L;
    public static String typedWord = "";
    public static boolean bonusPending;
    public static boolean lossPending;
    /**
     * Filled with five empty strings by generatePuzzle.
     */
    public static String[] equations;
    public static int currentPlayer = 0;
    /**
     * One slot per card: entry n holds the card index of the n-th typed letter, so a backspace can
     * show that card again.
     */
    public static int[] digitBuffer = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int difficulty;
    public static String statusText;
    /**
     * Shared by two meanings: while typing it equals the number of letters taken, and in
     * updateGame it is the index of the current timed step.
     */
    public static int phase;
    public static long phaseDuration;
    public static boolean gameOver;
    public static int cursorPos;
    /**
     * Entry 0 holds the closest value found so far by pickClosestValue and must be set before that
     * method runs.
     */
    public static int[] closestValues;
    /**
     * Entries 0 to 5 receive the puzzle numbers and entry 11 is cleared by generatePuzzle;
     * pickClosestValue scans entries 0 to 10.
     */
    public static int[] cellValues;
    /**
     * One flag per letter card; the cursor skip loops in handleKey2 need at least one true entry,
     * which holds because only the ninth letter hides the last card and that branch does not move
     * the cursor.
     */
    public static boolean[] cardVisible;
    public static boolean backspaced;
    public static int bonus;
    public static int coins;
    public static int menuIndex;
    public static boolean animating;
    public static boolean altSound;
    public static int lastKey;
    public static int selectedOption;
    public static int optionCount;
    public static int optionOffset;
    public int animCounter;
    public static int animTick;
    public static boolean arrowOnFirst;
    public static boolean flip;
    public static boolean fixedTeam;
    /**
     * One entry per letter slot: 0 marks a vowel slot and 1 a consonant slot, and any value other
     * than 0 or 1 that is not 2 is also drawn as a consonant; 2 makes drawPuzzle wait without
     * animating.
     */
    public int[] board;
    /**
     * Number of letter slots already revealed, from 0 to 9; reaching 9 triggers the word reveal.
     */
    public int layoutY = 0;
    public int drawCount = 0;
    /**
     * Value of layoutY at the last accepted vowel or consonant choice; handleSlotKey allows the
     * next choice two slots later.
     */
    public int frameCounter = 0;
    /**
     * These two count the vowel and consonant choices; their sum may not pass layoutY + 1.
     */
    public int vowelCount = 0;
    public int consonantCount = 0;
    public boolean boardDirty = false;
    /**
     * Cleared while a slot's flip animation plays so handleSlotKey ignores keys until it ends.
     */
    public boolean canAddSlot = true;
    public static Random random;
    /**
     * The six puzzle numbers: entries 0 to 3 are small, entry 4 is a multiple of 25, entry 5 is
     * either; shuffled in place while searching for a target.
     */
    public int[] itemIds;
    /**
     * One text line per arithmetic step of the generated solution, such as "8 / 4 = 2".
     */
    public String[] creditLines;
    public static int creditCount;
    public static int targetValue;
    public static int bestTarget;
    /**
     * Shuffled in place by shuffleOperators, so each search attempt starts from the previous
     * attempt's order.
     */
    public String[] operators2 = {"+", "*", "-", "/"};
    public static String currentLabel;
    private static Image backgroundImage;
    private static SpriteAnimation buttonE;
    private static SpriteAnimation titleSprite;
    private static SpriteAnimation bannerSprite;
    private static SpriteAnimation tileSprite;
    private static SpriteAnimation cursorSprite;
    private static SpriteAnimation labelFont;
    private static SpriteAnimation bodyFont;
    private static SpriteAnimation answerFont;
    private static SpriteAnimation headerFont;
    private static int soundId;
    private static int afterCount;
    public static boolean abortRequested;
    public static boolean confirmPending;
    public static String playerName;
    /**
     * Read at bonus + 1 with bonus below 6, so it needs at least seven entries.
     */
    public static int[] bonusScores;
    public static Graphics graphics;
    public static boolean repaintNeeded;
    public static String[] messages;
    /**
     * Numeric settings stored as decimal text and read with Integer.parseInt; chooseTarget and
     * chooseStepCount read entries 27 to 42 and 60 onward.
     */
    public static String[] configValues;
    public boolean allStepsDone = false;

    /**
     * Handles keys during word entry, or during the quit confirmation when gameOver is set; the
     * numeric key codes come from the caller.
     */
    private void handleKey2(int keyCode)
    {
        if (gameOver) {
            switch (keyCode){
                case 3:
                case 9:
                case 13:
                case 14:
                    // Moves the confirmation arrow between its two choices.
                    arrowOnFirst = !arrowOnFirst;
                    break;
                case 18:
                case 17:
                case 6:
                    // Only the first choice starts the end-of-round sequence, restarting
                    // updateGame at step 0; either choice closes the confirmation.
                    if (arrowOnFirst){
                        playSound(6);
                        startTime = System.currentTimeMillis();
                        changeScene(65);
                        phase = 0;
                        stepPending = true;
                    }
                    gameOver = false;
                    cursorMoved = true;
                    return;
            }
        }
        else
        {
            switch (keyCode){
                case 1:
                    // The toggle is ignored until allStepsDone is set.
                    if (allStepsDone) {
                        loadingDone = !loadingDone;
                    }
                    return;
                case 5:
                case 15:
                    if (typedWord.length() < 8  ) {
                        playSound(20);
                        // Adding 9 - 1 moves left with wraparound, so position 0 goes to 8; the
                        // loop then skips cards already used.
                        cursorPos = (cursorPos + 9-1) % 9;
                        while (!cardVisible[cursorPos])
                            cursorPos = (cursorPos + 9-1) % 9;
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
                            typedWord += currentLabel.charAt(cursorPos);
                            cardVisible[cursorPos] = false;
                            // phase still equals the word length before this letter, so each card
                            // index lands in the slot matching its letter.
                            digitBuffer[phase] = cursorPos;
                            ++phase;
                            cursorPos = (cursorPos + 1) % 9;
                            while (!cardVisible[cursorPos]) {
                                cursorPos = (cursorPos + 1) % 9;
                            }
                        } else if (typedWord.length() == 8) {
                            typedWord += currentLabel.charAt(cursorPos);
                            cardVisible[cursorPos] = false;
                            digitBuffer[phase] = cursorPos;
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
                        cursorPos = (cursorPos + 1) % 9;
                        while (!cardVisible[cursorPos])
                            cursorPos = (cursorPos + 1) % 9;
                    }
                    break;
                case 12:
                    // Undoes the last letter: shortens typedWord, shows its card again and clears
                    // its slot; the cursor stays where it is.
                    if (phase > 0){
                        --phase;
                        typedWord = typedWord.substring(0, typedWord.length() - 1);
                        cardVisible[digitBuffer[phase]] = true;
                        digitBuffer[phase] = 0;
                    }
                    backspaced = true;
                    return;
                case 18:
                    // Opens the quit confirmation, which the gameOver branch above then resolves.
                    gameOver = true;
                    cursorMoved = true;
                    break;
            }
        }

    }

    /**
     * Runs one frame of the timed end-of-round sequence. Each step executes once when stepPending
     * is set, and then phase advances. Step 0 repeats the wipe transition, step 1 shows the score
     * summary for 4 seconds, and later steps play the result animation until the round ends.
     */
    private void updateGame()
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
            lastKey = -1;
            switch (phase) {
                case 1:
                    // Sets the wipe counter to 1 so the next step-0 pass replays the wipe from its
                    // start.
                    counters[2] = 1;
                    showText(messages[91] + "[" + playerName.toUpperCase() + "]" + 
                             messages[89] + "[" + roundScores[0] + "]" + messages[90] + "[" + playerNames[currentPlayer].toUpperCase() + "]" + messages[89] + "[" + roundScores[1] + "]" + messages[86], 6);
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
                    cursorPos = 0;
                    flip = true;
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
                    // flip is set in step 0, so the win or loss sound plays once per results
                    // sequence: sound 2 when player 0 trails, otherwise sound 1.
                    if (flip) {
                        if (roundScores[0] < roundScores[1]) {
                            stopSoundIfEnabled();
                            playSound(2);
                        } else {
                            stopSoundIfEnabled();
                            playSound(1);
                        }
                        flip = false;
                    }
                    // round result: a plain "break" keeps the animation running next frame,
                    // leaving this block ends the round
                    roundResult: {
                        if (roundScores[0] < roundScores[1]) {
                            fixedTeam = true;
                            // cursorPos counts animation frames from 0; the layer 2 - (cursorPos /
                            // 2 % 3) cycles 2, 1, 1, 0, 0, 2, 2 for cursorPos 1 to 7, giving a
                            // flashing header.
                            if (++cursorPos < 21) {
                                headerFont.setLayer(2 - (cursorPos / 2 % 3));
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
                            if (hasNextRound() && !abortRequested) {
                                changeScene(33);
                                cursorPos = 0;
                                break roundResult;
                            }
                            if (++cursorPos < 21) {
                                headerFont.setLayer(2 - (cursorPos / 2 % 3));
                                drawOverlay(false);
                                if (cursorSprite != null)
                                    cursorSprite.drawAnimation(1, graphics, 48, 30, true);
                                headerFont.drawString(messages[240], 64, 32, Graphics.TOP | Graphics.HCENTER);
                                headerFont.setLayer(0);
                                break;
                            }
                            // Every test pre-increments cursorPos, so once the first stage ends
                            // the counter rises by two per frame here and by three in the next
                            // stage; this stage draws about nine frames, the next about five.
                            if (++cursorPos < 40) {
                                // bonus below 6 keeps bonusScores[bonus + 1] within its seven
                                // entries.
                                if (!abortRequested && bonus < 6) {
                                    graphics.setClip(0, 0, 128, 160);
                                    bodyFont.setLayer(1);
                                    bodyFont.drawString(messages[254], 52, 120, Graphics.BOTTOM | Graphics.HCENTER);
                                    buttonE.drawSprite(graphics, 18, 96 - (measureWidth(buttonE, 5) >> 1) + 14, 120 - (measureHeight(buttonE, 5) >> 1), 0);
                                    buttonE.drawSprite(graphics, bonusScores[bonus + 1] + 5, 96 - (measureWidth(buttonE, 5) >> 1) + 14, 120 - (measureHeight(buttonE, 5) >> 1), 0);
                                }
                                break;
                            }
                            if (++cursorPos < 55) {
                                break;
                            }
                        }
                        // Reached after the animation, or at once when the loss branch finishes
                        // its 20 frames; game-end work happens only when no round remains.
                        if (!hasNextRound()) {
                            menuIndex = 0;
                            difficulty = 1;
                            if (!abortRequested) {
                                checkCardMatch(false);
                                // Only a non-losing game raises bonus and records the real score;
                                // a loss records 0.
                                if (!fixedTeam) {
                                    ++bonus;
                                    insertScore(playerName, roundScores[0], coins);
                                } else {
                                    insertScore(playerName, 0, coins);
                                }
                                accessRecordStore(true);
                                confirmPending = true;
                                changeScene(77);
                                cursorSprite = null;
                                startTime = System.currentTimeMillis();
                            } else {
                                changeScene(8);
                                cursorSprite = null;
                                startTime = System.currentTimeMillis();
                            }

                            roundScores[0] = 0;
                            roundScores[1] = 0;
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
        } else if (statusText.trim().length() > 0) {
            graphics.setClip(64 - measureWidth(titleSprite, 0)/2, 30 + measureHeight(bannerSprite, 22), measureWidth(titleSprite, 0), 130 + measureHeight(bannerSprite, 22));
            graphics.setClip(0, 35, 128, 160);
            drawIconOverlay(true, 2, false);
            bannerSprite.drawSprite(graphics, 22, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        } else if (phase > 0) {
            // Limits drawing to the area below the title sprite while the banner is redrawn.
            graphics.setClip(64 - measureWidth(titleSprite, 0)/2, 75 + titleSprite.getCellTop(0, 0) - 5, measureWidth(titleSprite, 0), 160 - (75 + titleSprite.getCellTop(0, 0) - 5));
            drawOverlay(false);
            bannerSprite.drawSprite(graphics, 22, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        }

        // Raises stepPending once phaseDuration ms have passed since startTime; with a duration of
        // 0 this fires on the next frame whose clock has moved.
        if(System.currentTimeMillis() - startTime > phaseDuration)
            stepPending = true;

        updateTextInput();
        needsRedraw = false;
    }

    /**
     * Draws the letter-picking screen each frame. It animates the vowel or consonant button just
     * chosen and flips each new slot tile. When all nine slots are out, it reveals the letters of
     * currentLabel and moves to scene 63.
     */
    private void drawPuzzle(){
        // First-frame setup: clears both total scores and the timer.
        if (stepPending) {
            drawPage(0);
            startTime = 0;
            drawUnlessHidden(false, 11, 64, 106, 0, 0, 0);
            totalScores[0] = 0;
            totalScores[1] = 0;
            bodyFont.setLayer(0);

            stepPending = false;
        }
        graphics.setClip(10, 117 - (measureHeight(tileSprite, 36) >> 1) - 2, 118, measureHeight(tileSprite, 36) + 6 * 2);
        drawUnlessHidden(false, 11, 64, 106, 0, 0, 0);
        tileSprite.drawAnimation(7, graphics, 27, 117 - (measureHeight(tileSprite, 36) >> 1), true);
        // drawCount selects which button animation plays: 8 after a vowel choice, 9 after a
        // consonant choice.
        if (drawCount == 0)
            if (tileSprite.getFrameIndex(8) < tileSprite.getLastFrameIndex(8) + 1) {
                drawUnlessHidden(false, 11, 64, 106, 0, 0, 0);
                tileSprite.drawAnimation(8, graphics, 27, 117 - (measureHeight(tileSprite, 36) >> 1), false);
            }
        if (drawCount == 1)
            if (tileSprite.getFrameIndex(9) < tileSprite.getLastFrameIndex(9) + 1) {
                drawUnlessHidden(false, 11, 64, 106, 0, 0, 0);
                tileSprite.drawAnimation(9, graphics, 27, 117 - (measureHeight(tileSprite, 36) >> 1), false);
            }
        answerFont.setLayer(0);
        labelFont.setLayer(0);
        labelFont.drawString("VOCAL", 35, 122 + 5 -1, Graphics.VCENTER | Graphics.HCENTER);
        labelFont.drawString("CONSONANTE", 94, 122 + 5 - 1, Graphics.VCENTER | Graphics.HCENTER);
        graphics.setClip(0, 0, 128, 160);
        // Each placed tile is one pixel narrower than its sprite width apart, so neighbouring
        // tiles overlap by a pixel; board value 0 picks the vowel tile frame 46, any other the
        // frame 10.
        for (int m = 0; m < counters[0]; ++m) {
            if (board[m] == 0) {
                tileSprite.drawSprite(graphics,  46, 5 + m * (measureWidth(tileSprite, 10) - 1), 132 + 5, 0);
            } else {
                tileSprite.drawSprite(graphics, 10, 5 + m * (measureWidth(tileSprite, 10) - 1), 132 + 5, 0);
            }
        }
        if (layoutY == 9) {
            for (int j = 0; j < layoutY; ++j) {
                // Sequence 2 is shared by all nine slots, so its frame index is moved back one
                // after every slot but the last.
                if (tileSprite.getFrameIndex(2) < tileSprite.getLastFrameIndex(2) + 1) {
                    tileSprite.drawAnimation(2, graphics, 5 + j * (measureWidth(tileSprite, 10) - 1), 132 + 5, false);
                    if (j < (layoutY - 1))
                        tileSprite.setFrameIndex(2, tileSprite.getFrameIndex(2) - 1);
                } else {
                    answerFont.setLayer(0);
                    answerFont.drawString(String.valueOf(currentLabel.charAt(j)).toUpperCase(), 5 + j * (measureWidth(tileSprite, 10) - 1) + (measureWidth(tileSprite, 10) >> 1), 132 + 5 + (measureHeight(tileSprite, 10) >> 1), Graphics.VCENTER | Graphics.HCENTER);
                    // Only the last slot's reveal changes the scene, after the other eight letters
                    // have been drawn this frame.
                    if (j < (layoutY - 1)) {
                        continue;
                    }
                    changeScene(63);
                    stepPending = true;
                }
            }
        } else if (board[layoutY] != 2) {
            if (board[layoutY] == 1 && tileSprite.getFrameIndex(2) < tileSprite.getLastFrameIndex(2) + 1) {
                if(System.currentTimeMillis() - startTime > 500) tileSprite.drawAnimation(2, graphics, 5 + counters[0] * (measureWidth(tileSprite, 10) - 1), 132 + 5, false);
                canAddSlot = false;
            } else if(board[layoutY] == 0 && tileSprite.getFrameIndex(10) < tileSprite.getLastFrameIndex(10) + 1) {
                if(System.currentTimeMillis() - startTime > 500) tileSprite.drawAnimation(10, graphics, 5 + counters[0] * (measureWidth(tileSprite, 10) - 1), 132 + 5, false);
                canAddSlot = false;
            } else {
                // Vowels use sounds 33 and 34, consonants 31 and 32; the second of each pair is
                // chosen by altSound for an automatic slot and by animating for a slot the player
                // just chose.
                if (board[layoutY] == 0) {
                    if (!boardDirty) {
                        if (altSound) {
                            playSound(34);
                        } else {
                            playSound(33);
                        }
                    } else if (animating) {
                        playSound(34);
                    } else {
                        playSound(33);
                    }
                } else if (!boardDirty) {
                    if (altSound) {
                        playSound(32);
                    } else {
                        playSound(31);
                    }
                } else if (animating) {
                    playSound(32);
                } else {
                    playSound(31);
                }
                startTime = System.currentTimeMillis();
                ++layoutY;
                counters[0]++;
                // The ninth slot ends picking and builds the word; before that, a player choice
                // fills the following slot with pickTurn's result for the same kind, so each
                // choice reveals two slots.
                if (layoutY == 9) {
                    frameCounter = 0;
                    currentLabel = buildWord();
                } else {
                    if (boardDirty) {
                        int randomBoard = pickTurn(drawCount);
                        board[layoutY] = randomBoard;
                        boardDirty = false;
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
     * Records a vowel or consonant choice for slot layoutY; ignored while a flip plays, while a
     * choice is still pending, or once the choices count passes layoutY + 1.
     */
    private void handleSlotKey(int keyCode) {
        if (canAddSlot && !boardDirty && vowelCount + consonantCount <= layoutY + 1) {
            switch (keyCode) {
                case 5:
                case 15:
                    // After slot 1, a choice is taken only two slots after the last one; for
                    // example a choice at layoutY 3 sets frameCounter 3 and the next is allowed at
                    // 5. A second vowel right after a first vowel slot is also refused.
                    if (layoutY - frameCounter != 2 && layoutY > 1 || board[0] == 0 && layoutY == 1)
                        break;
                    board[layoutY] = 0;
                    ++vowelCount;
                    boardDirty = true;
                    drawCount = 0;
                    tileSprite.resetSequence(8);
                    frameCounter = layoutY;
                    return;
                case 7:
                case 16:
                    if (layoutY - frameCounter != 2 && layoutY > 1)
                        break;
                    board[layoutY] = 1;
                    ++consonantCount;
                    boardDirty = true;
                    drawCount = 1;
                    tileSprite.resetSequence(9);
                    frameCounter = layoutY;
            }
        }
    }

    /**
     * Builds a numbers puzzle: six numbers and a target from 101 to 999 made by replaying a random
     * chain of three to five arithmetic steps. The loop runs only while targetValue lies outside
     * that range, so the caller must leave it outside, for example at 0. cellValues needs at least
     * 12 entries.
     */
    private void generatePuzzle() {
        itemIds = new int[6];
        random = new Random();
        String[] operators = new String[4 + 1];
        equations = new String[4 + 1];
        for (int ch = 0; ch < (4 + 1); ++ch)
            equations[ch] = "";

        creditCount = chooseStepCount();
        // One step is dropped when afterCount is 4 or less, so the chain may be two to five steps
        // long.
        if (afterCount <= 4)
            --creditCount;

        creditLines = new String[creditCount];
        int i = 0;
        int ch = 0;
        for (i = 0; i < 6; ++i) {
            if (i >= 4) {
                if (i == 4) {
                    // Index 4 is always 25, 50, 75 or 100; index 5 is large or small with equal
                    // chance; randomInt(10) can give 0, which is raised to 1 below, so small
                    // numbers run from 1 to 9.
                    itemIds[i] = (randomInt(4) + 1) * 25;
                } else if ((ch = randomInt(2)) == 0) {
                    itemIds[i] = (randomInt(4) + 1) * 25;
                } else {
                    itemIds[i] = randomInt(10);
                }
            } else {
                itemIds[i] = randomInt(10);
            }
            if (itemIds[i] == 0)
                ++itemIds[i];
            cellValues[i] = itemIds[i];
        }

        cellValues[11] = 0;
        while (targetValue < 101 || targetValue > 999) {
            //ricerca
            shuffleNumbers();
            shuffleOperators();
            for (i = 0; i < operators2.length; ++i)
                operators[i] = operators2[i];
            // Four shuffled operators cover steps 1 to 4; a fifth step always multiplies.
            operators[4] = "*";
            targetValue = itemIds[0];
            int alternateValue = targetValue;
            int[] pastValues = new int[creditCount];
            for (i = 0; i < creditCount; ++i) {
                // Division is used only when it is exact and neither side is 1; otherwise it
                // becomes subtraction or addition. For example 7 and 3 give 7 - 3 = 4, while 4 and
                // 8 give 8 / 4 = 2.
                if (operators[i] == "/") {
                    if (targetValue > itemIds[i + 1]) {
                        if (targetValue == 1 || itemIds[i + 1] == 1 || targetValue % itemIds[i + 1] != 0) {
                            targetValue = Math.abs(applyOperator(targetValue, "-", itemIds[i + 1]));
                            creditLines[i] = "-";
                        } else {
                            targetValue = applyOperator(targetValue, operators[i], itemIds[i + 1]);
                            creditLines[i] = "" + operators[i];
                        }
                    } else if (targetValue <= 1 || itemIds[i + 1] == 1 || itemIds[i + 1] % targetValue != 0) {
                            targetValue = applyOperator(itemIds[i + 1], "+", targetValue);
                            creditLines[i] = "+";
                    } else {
                        targetValue = applyOperator(itemIds[i + 1], operators[i], targetValue);
                        creditLines[i] = "" + operators[i];
                    }
                } else if (operators[i] == "*" && targetValue == 1 || operators[i] == "*" && itemIds[i + 1] == 1) {
                    targetValue = applyOperator(targetValue, "+", itemIds[i + 1]);
                    creditLines[i] = "+";
                } else {
                    targetValue = applyOperator(targetValue, operators[i], itemIds[i + 1]);
                    creditLines[i] = "" + operators[i];
                }
                targetValue = Math.abs(targetValue);
                // For subtraction and division the larger operand is written first, so the line
                // reads as the natural sum, such as 8 - 5 = 3.
                if (!operators[i].equals("-") && !operators[i].equals("/") || alternateValue >= itemIds[i + 1]) {
                    creditLines[i] = "" + alternateValue + " " + creditLines[i] + " " + itemIds[i + 1] + " = " + targetValue;
                } else {
                    creditLines[i] = "" + itemIds[i + 1] + " " + creditLines[i] + " " + alternateValue + " = " + targetValue;
                }
                targetValue = Math.abs(targetValue);
                alternateValue = targetValue;
                pastValues[i] = targetValue;
                // A step result equal to a starting number or to an earlier result sets the target
                // to 0, abandoning this attempt and forcing another shuffle.
                boolean hasValue = false;
                for (ch = 0; ch < itemIds.length; ++ch) {
                    if (targetValue == itemIds[ch]) {
                        hasValue = true;
                        break;
                    }
                }
                for (ch = 0; ch < i; ++ch) {
                    if (targetValue == pastValues[ch]) {
                        hasValue = true;
                        break;
                    }
                }
                if (hasValue) {
                    targetValue = 0;
                    break;
                }
            }
            boolean alreadyUsed = false;
            for (ch = 0; ch < creditCount - 1; ++ch) {
                if (targetValue == pastValues[ch]) {
                    alreadyUsed = true;
                    break;
                }
            }
            if (alreadyUsed) 
                targetValue = 0;
            // Targets above 100 are rejected when the number now at index 4 times or plus any
            // other number reaches them in one step.
            if (targetValue > 100) {
                for (ch = 0; ch < 6; ++ch) {
                    if (ch != 4 && (itemIds[4] * itemIds[ch] == targetValue || itemIds[4] + itemIds[ch] == targetValue)) {
                        targetValue = 0;
                        break;
                    }
                }
            }
        }
        // The shown target may be offset from the solvable one; see chooseTarget.
        bestTarget = chooseTarget();
    }

    /**
     * Updates closestValues[0] with the positive value among cellValues 0 to 10 that is nearest
     * targetValue; an exact hit sets totalScores[0] to 9 and stops at once, and on a tie the value
     * already held is kept.
     */
    private static void pickClosestValue() {
        int index = 0;
        if (closestValues[0] != targetValue && bestTarget != targetValue
                && Math.abs(cellValues[11] - targetValue) <= Math.abs(bestTarget - targetValue)) {
            Math.abs(cellValues[11] - targetValue);
            Math.abs(bestTarget - targetValue);
        }
        for (index = 0; index < 11; ++index) {
            if (cellValues[index] > 0) {
                if (cellValues[index] == targetValue) {
                    closestValues[0] = cellValues[index];
                    totalScores[0] = 9;
                    return;
                }
                if (Math.abs(cellValues[index] - targetValue) < Math.abs(closestValues[0] - targetValue))
                    closestValues[0] = cellValues[index];
            }
        }
    }

    /**
     * Swaps each last element with one strictly before it, since randomInt(i - 1) gives 0 to i -
     * 2, so every number moves; with two numbers they are always swapped.
     */
    private void shuffleNumbers() {
        int source = 0;
        for (int i = itemIds.length; i > 1; --i) {
            source = randomInt(i - 1);
            int swap = itemIds[source];
            itemIds[source] = itemIds[i - 1];
            itemIds[i - 1] = swap;
        }
    }

    private void shuffleOperators() {
        int source = 0;
        for (int i = operators2.length; i > 1; --i) {
            source = randomInt(i - 1);
            String swap = operators2[source];
            operators2[source] = operators2[i - 1];
            operators2[i - 1] = swap;
        }
    }

    /**
     * Integer arithmetic: division truncates toward zero, and an operator other than the four
     * handled yields 0.
     */
    private static int applyOperator(int left, String op, int right) {
        int exp = 0;
        if (op == "*") {
            exp = left * right;
        } else if (op == "+") {
            exp = left + right;
        } else if (op == "-") {
            exp = left - right;
        } else if (op == "/") {
            exp = left / right;
        }
        return exp;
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
    private static int chooseTarget() {
        int chance = 0;
        int offset = 0;
        int chance2 = 0;
        int result = 0;
        chance = randomInt(100) + 1;
        if (Integer.parseInt(configValues[60 + currentPlayer]) == 1) {
            offset = 10;
        } else if (Integer.parseInt(configValues[60 + currentPlayer]) == 2) {
            offset = 20;
        }
        if (lossPending) {
            offset -= 10;
            lossPending = false;
        }
        if (bonusPending) {
            offset += 10;
            bonusPending = false;
        }

        switch (difficulty) {
            case 1:
                chance2 = Integer.parseInt(configValues[27]);
                chance2 += offset;
                if (chance < chance2)
                    chance2 = 1;
                else
                    chance2 = 0;
                break;
            case 2:
                chance2 = Integer.parseInt(configValues[28]);
                chance2 += offset;
                if (chance < chance2)
                    chance2 = 1;
                else
                    chance2 = 0;
                break;
            case 3:
                chance2 = Integer.parseInt(configValues[29]);
                chance2 += offset;
                if (chance < chance2)
                    chance2 = 1;
                else
                    chance2 = 0;
                break;
            case 4:
                chance2 = Integer.parseInt(configValues[30]);
                chance2 += offset;
                if (chance < chance2)
                    chance2 = 1;
                else
                    chance2 = 0;
                break;
        }

        if (chance2 != 0)
            result = targetValue;
        else
            result = targetValue + randomInt(25);
        return result;
    }

    /**
     * Picks the number of solution steps from cumulative percentages per difficulty: entries 31 to
     * 34 for three steps, 35 to 38 for four, 39 to 42 for five. For example thresholds 40, 80 and
     * 101 with a roll of 55 give four. Any roll that meets none of them gives three.
     */
    private static int chooseStepCount() {
        int chance = 0;
        int chance2 = 0;
        chance = randomInt(100) + 1;
        switch (difficulty) {
            case 1:
                chance2 = Integer.parseInt(configValues[31]);
                if (chance < chance2)
                    return 3;
                chance2 = Integer.parseInt(configValues[35]);
                if (chance < chance2)
                    return 4;
                chance2 = Integer.parseInt(configValues[39]);
                if (chance < chance2) return 5;
                break;
            case 2:
                chance2 = Integer.parseInt(configValues[32]);
                if (chance < chance2)
                    return 3;
                chance2 = Integer.parseInt(configValues[36]);
                if (chance < chance2)
                    return 4;
                chance2 = Integer.parseInt(configValues[40]);
                if (chance < chance2) return 5;
                break;
            case 3:
                chance2 = Integer.parseInt(configValues[33]);
                if (chance < chance2)
                    return 3;
                chance2 = Integer.parseInt(configValues[37]);
                if (chance < chance2)
                    return 4;
                chance2 = Integer.parseInt(configValues[41]);
                if (chance < chance2) return 5;
                break;
            case 4:
                chance2 = Integer.parseInt(configValues[34]);
                if (chance < chance2)
                    return 3;
                chance2 = Integer.parseInt(configValues[38]);
                if (chance < chance2)
                    return 4;
                chance2 = Integer.parseInt(configValues[42]);
                if (chance < chance2) return 5;
                break;
        }
        return 3;
    }
}
