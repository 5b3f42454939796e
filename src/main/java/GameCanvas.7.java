/*
 * Runs the screens of a number game on a 128x160 MIDP Canvas, in which the player combines
 * numbered cards with arithmetic operators to get as close as possible to a target number.
 * handleKey edits a three-slot equation (card, operator, card) held in static arrays, turns each
 * finished equation into a new result card, and can undo it. The four update methods are per-frame
 * phase drivers that share phaseStep, stepDue, stepDuration and phaseStartTime: a step runs when
 * stepDue is set, and stepDue is set again once the time since phaseStartTime passes stepDuration.
 * All state is static, so any method can read or change it between frames.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean activeFlag = true;
    // set when the current phase has to be drawn again from scratch
    public static boolean redrawRequested;
    public static boolean displayEnabled = true;
    public static int faceRowY = 42;
    public static int layoutGap = 10;
    public static int layoutTop = 38;
    public static int layoutWidth = 145;
    // set when the next step of the current phase is due
    public static boolean stepDue;
    public static boolean proceedFlag;
    public static boolean bonusSoundPending;
    public static boolean showTextInstantly;
    /**
     * While set, handleKey ignores equation editing and only lets the confirm keys jump the card
     * animation to its last frame.
     */
    private static boolean cardAnimationActive;
    public static String[] opponentNames = {"", "", "", "", "", "", "", ""};
    /**
     * Index 2 is the sub-step counter of the current phase: the fade count in the menu phase, and
     * the typing-finished flag in the credits scroll. Index 1 is reset when the credits hand over.
     */
    public static int[] phaseCounters = {0, 0, 0};
    /**
     * Number of characters of the current text line already revealed by the word-by-word typing in
     * updateCreditsScroll.
     */
    public static int typedChars = 0;
    /**
     * Index 0 holds the player's points and index 1 the opponent's points for this round. The
     * reveal phase adds them to totalPoints when it ends.
     */
    public static int[] roundPoints = {0, 0};
    public static int[] totalPoints = {0, 0};
    /**
     * Start of the current timed step. Steps compare the time elapsed since this value with
     * stepDuration.
     */
    public static long phaseStartTime = 0L;
    /**
     * Time elapsed since phaseStartTime, saved every frame so that a full redraw can move
     * phaseStartTime forward and resume the timer where it stopped.
     */
    public static long phaseElapsed = 0L;
    public static String answerText = "";
    public static String answerPart = "";
    public static boolean exactStreakReached;
    /**
     * Counts exact answers in the reveal phase. It raises a flag on the fourth exact answer and
     * then starts again from 0.
     */
    public static int exactStreak = 0;
    public static boolean missStreakReached;
    /**
     * Same counting as exactStreak, but for answers that missed the target.
     */
    public static int missStreak = 0;
    /**
     * Text of each entered equation, indexed by equation number. Undo sets an entry back to an
     * empty string.
     */
    public static String[] equationLog;
    /**
     * Number of equations entered so far. Equation n writes its result card at index 6 + n.
     */
    public static int equationCount = 0;
    public static int opponentIndex = 0;
    public static int secondPlayerIndex = -1;
    public static int menuSelection;
    public static int levelNumber;
    public static int gameMode;
    public static int menuScroll;
    public static String narrationText;
    public static int phaseStep;
    /**
     * Deadline for the current step, measured from phaseStartTime. Some steps do not reset
     * phaseStartTime, so in those cases the deadlines add up rather than run one after another.
     */
    public static long stepDuration;
    public static boolean confirmDialogOpen;
    public static int candidateIndex;
    /**
     * Index 0 holds the player's final answer and index 1 the opponent's final answer.
     */
    public static int[] answers;
    /**
     * Indices 0-5 are the dealt cards, and 6 onward are the result cards of entered equations.
     * Index 11 is read as the value of the equation being entered.
     */
    public static int[] cardValues;
    /**
     * Marks which of the card indices 0-10 can still be picked. An entered equation clears its two
     * operands here and sets its result card.
     */
    public static boolean[] cardAvailable;
    public static boolean[] slotFilled;
    public static boolean undoPerformed;
    public static char[] operators;
    /**
     * Slots 0 and 2 hold card indices and slot 1 holds an index into operators. -1 means the slot
     * is empty.
     */
    public static int[] slotValues;
    /**
     * Equation slot under the cursor, kept in the range 0-2.
     */
    public static int cursorSlot;
    /**
     * The two card indices used by each equation, stored so that undo can make those cards
     * available again.
     */
    public static int[][] equationOperands;
    public static int[][] levelRounds;
    public static int roundIndex;
    /**
     * Portrait frame chosen by the current phase step, or -1 in the menu phase.
     */
    public static int portraitFrame;
    public int canvasWidth;
    public boolean exitRequested = false;
    /**
     * Text line being typed by updateCreditsScroll.
     */
    public static int lineIndex;
    /**
     * Answer selected in the confirm dialog. The toggle keys flip it, and the confirm keys act on
     * it.
     */
    public static boolean confirmChoice;
    public String[] textLines;
    public static int lineCount;
    public static int targetNumber;
    public static int opponentAnswer;
    private static Image panelImage;
    private static SpriteAnimation portraitSprites;
    private static SpriteAnimation[] opponentSprites;
    private static SpriteAnimation frameSprite;
    private static SpriteAnimation characterSprites;
    private static SpriteAnimation cardSprites;
    private static SpriteAnimation numberFont;
    private static SpriteAnimation textFont;
    public static boolean twoPlayerMode;
    public static String playerName;
    public static Graphics graphics;
    public static int currentScene;
    public static String[] texts;
    public static boolean gameWon;
    public static boolean answerRevealed;

    /**
     * Turns a key code into an edit of the equation slots, an undo, or a confirm-dialog action.
     * When the dialog is open, only its keys are handled. While a card animation runs, only the
     * skip key is handled.
     */
    private void handleKey(int keyCode) {
        if (!confirmDialogOpen) {
            if (!cardAnimationActive) {
                switch (keyCode) {
                    case 3:
                    case 13:
                        try {
                            playSound(19);
                            // Marks the slot as filled before the checks below run. Those checks
                            // can clear slot 1 again, and that blocks entry, because entry needs
                            // all three slots filled.
                            slotFilled[cursorSlot] = true;
                            switch (cursorSlot) {
                                case 0:
                                    // When cardAvailable[9] is set and no operator has been chosen
                                    // yet, picking a first operand discards the second operand.
                                    if (cardAvailable[9] && !slotFilled[1] && slotValues[2] != -1) {
                                        slotValues[2] = -1;
                                        slotFilled[2] = false;
                                    }
                                    // Steps back through the 11 card indices, wrapping around. An
                                    // empty slot (-1) gives (−1+10)%11 = 9, and index 0 gives 10.
                                    // The loop then skips cards that are not available.
                                    candidateIndex = (slotValues[cursorSlot] + 10) % 11;
                                    while (!cardAvailable[candidateIndex]) {
                                        candidateIndex = (candidateIndex + 10) % 11;
                                    }
                                    // Skips once past the card already placed in slot 2, so the
                                    // same card cannot fill both operand slots.
                                    if (slotValues[2] == candidateIndex) {
                                        candidateIndex = (candidateIndex + 10) % 11;
                                        while (!cardAvailable[candidateIndex]) {
                                            candidateIndex = (candidateIndex + 10) % 11;
                                        }
                                    }
                                    slotValues[0] = candidateIndex;
                                    break;
                                case 1:
                                    // Cycles the operator backward through 0-3. From empty (-1)
                                    // this gives (−2+4)%4 = 2, and from 0 it gives 3.
                                    slotValues[cursorSlot] = (--slotValues[cursorSlot] + 4) % 4;
                                    break;
                                case 2:
                                    if (cardAvailable[9] && !slotFilled[1] && slotValues[0] != -1) {
                                        slotValues[0] = -1;
                                        slotFilled[0] = false;
                                    }
                                    candidateIndex = (slotValues[cursorSlot] + 10) % 11;
                                    while (!cardAvailable[candidateIndex]) {
                                        candidateIndex = (candidateIndex + 10) % 11;
                                    }
                                    if (candidateIndex == slotValues[0]) {
                                        candidateIndex = (candidateIndex + 10) % 11;
                                        while (!cardAvailable[candidateIndex]) {
                                            candidateIndex = (candidateIndex + 10) % 11;
                                        }
                                    }
                                    slotValues[2] = candidateIndex;
                                    break;
                                default:
                                    break;
                            }
                            // handles multiplied answer value > 9999
                            if (slotValues[1] > -1 && operators[slotValues[1]] == '*' && slotValues[0] > -1 && slotValues[2] > -1
                                    && cardValues[slotValues[0]] * cardValues[slotValues[2]] > 9999) {
                                // A product over 9999 cannot be accepted, so the operator slot is
                                // emptied again. For example, 120*90 = 10800 clears slot 1.
                                slotFilled[1] = false;
                            }
                            // division must be exact and non-zero
                            if (slotValues[1] > -1 && operators[slotValues[1]] == '/' && slotValues[0] > -1 && slotValues[2] > -1 && (cardValues[slotValues[2]] == 0
                                    || cardValues[slotValues[0]] < cardValues[slotValues[2]]
                                    || cardValues[slotValues[0]] / cardValues[slotValues[2]] * cardValues[slotValues[2]] != cardValues[slotValues[0]])) {
                                // Both branches clear the operator slot. The break leaves the key
                                // switch and reaches the final return. For example, 7/2 fails the
                                // exact-division test because 7/2*2 = 6, which is not 7.
                                if (cardAvailable[9] && cardValues[slotValues[0]] < cardValues[slotValues[2]]) {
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
                        cursorSlot--;
                        if (cursorSlot < 0) {
                            cursorSlot = 0;
                            return;
                        }
                        break;
                    case 6:
                    case 17:
                        // The confirm key first walks the cursor right. It only tries to enter the
                        // equation once the cursor is on slot 2.
                        if (cursorSlot < 2) {
                            cursorSlot++;
                            return;
                        }
                        if (cursorSlot == 2) {
                            if (slotFilled[0] && slotFilled[1] && slotFilled[2]) {
                                // enter answer
                                cardValues[6 + equationCount] = cardValues[11];
                                cardAvailable[6 + equationCount] = true;
                                // Only when cardAvailable[10] is clear is the equation committed:
                                // its operands are used up and recorded for undo, and the slots
                                // are reset to empty.
                                if (!cardAvailable[10]) {
                                    cardAvailable[slotValues[0]] = false;
                                    cardAvailable[slotValues[2]] = false;
                                    equationOperands[equationCount][0] = slotValues[0];
                                    equationOperands[equationCount][1] = slotValues[2];
                                    // Produces text such as "8*3=24", taking the operands from the
                                    // slot cards and the result from cardValues[11].
                                    equationLog[equationCount] = new StringBuffer().append("").append(cardValues[slotValues[0]]).append(operators[slotValues[1]])
                                            .append(cardValues[slotValues[2]]).append("=").append(cardValues[11]).toString();
                                    equationCount++;
                                    cursorSlot = 0;
                                    pickOperands();
                                    slotFilled[0] = false;
                                    slotFilled[1] = false;
                                    slotFilled[2] = false;
                                    slotValues[0] = -1;
                                    slotValues[1] = -1;
                                    slotValues[2] = -1;
                                    return;
                                }
                                break;
                            }
                            // With both operands chosen but no valid operator, the cursor jumps to
                            // the operator slot.
                            if (slotFilled[0] && slotFilled[2]) {
                                cursorSlot = 1;
                                return;
                            }
                        }
                        break;
                    case 7:
                    case 16:
                        playSound(20);
                        // Moves the cursor one slot right and never goes past slot 2.
                        cursorSlot++;
                        if (cursorSlot > 2) {
                            cursorSlot = 2;
                            return;
                        }
                        break;
                    case 9:
                    case 14:
                        try {
                            playSound(19);
                            slotFilled[cursorSlot] = true;
                            switch (cursorSlot) {
                                case 0:
                                    if (cardAvailable[9] && !slotFilled[1] && slotValues[2] != -1) {
                                        slotValues[2] = -1;
                                        slotFilled[2] = false;
                                    }
                                    // Forward version of the card cycle. An empty slot gives
                                    // (−1+1)%11 = 0, and index 10 wraps to 0.
                                    candidateIndex = (slotValues[cursorSlot] + 1) % 11;
                                    while (!cardAvailable[candidateIndex]) {
                                        candidateIndex = (candidateIndex + 1) % 11;
                                    }
                                    if (slotValues[2] == candidateIndex) {
                                        candidateIndex = (candidateIndex + 1) % 11;
                                        while (!cardAvailable[candidateIndex]) {
                                            candidateIndex = (candidateIndex + 1) % 11;
                                        }
                                    }
                                    slotValues[0] = candidateIndex;
                                    break;
                                case 1:
                                    // Cycles the operator forward. From empty this gives 0, and 3
                                    // wraps to 0.
                                    slotValues[cursorSlot] = ++slotValues[cursorSlot] % 4;
                                    break;
                                case 2:
                                    if (cardAvailable[9] && !slotFilled[1] && slotValues[0] != -1) {
                                        slotValues[0] = -1;
                                        slotFilled[0] = false;
                                    }
                                    candidateIndex = (slotValues[cursorSlot] + 1) % 11;
                                    while (!cardAvailable[candidateIndex]) {
                                        candidateIndex = (candidateIndex + 1) % 11;
                                    }
                                    if (candidateIndex == slotValues[0]) {
                                        candidateIndex = (candidateIndex + 1) % 11;
                                        while (!cardAvailable[candidateIndex]) {
                                            candidateIndex = (candidateIndex + 1) % 11;
                                        }
                                    }
                                    slotValues[2] = candidateIndex;
                                    break;
                                default:
                                    break;
                            }
                            // handles multiplied answer value > 9999
                            if (slotValues[1] > -1 && operators[slotValues[1]] == '*' && slotValues[0] > -1 && slotValues[2] > -1
                                    && cardValues[slotValues[0]] * cardValues[slotValues[2]] > 9999) {
                                // Same overflow rule as on the backward path.
                                slotFilled[1] = false;
                            }
                            // division must be exact and non-zero
                            if (slotValues[1] > -1 && operators[slotValues[1]] == '/' && slotValues[0] > -1 && slotValues[2] > -1 && (cardValues[slotValues[2]] == 0
                                    || cardValues[slotValues[0]] < cardValues[slotValues[2]]
                                    || cardValues[slotValues[0]] / cardValues[slotValues[2]] * cardValues[slotValues[2]] != cardValues[slotValues[0]])) {
                                if (cardAvailable[9] && cardValues[slotValues[0]] < cardValues[slotValues[2]]) {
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
                            equationLog[equationCount] = "";
                            // Reverses the last entry: its two operand cards become available
                            // again and its result card is withdrawn and set to -1.
                            cardAvailable[equationOperands[equationCount][0]] = true;
                            cardAvailable[equationOperands[equationCount][1]] = true;
                            equationOperands[equationCount][0] = 0;
                            equationOperands[equationCount][1] = 0;
                            cardAvailable[6 + equationCount] = false;
                            cardValues[6 + equationCount] = -1;
                            // After undo, the slots are emptied and undoPerformed is set so that
                            // other code can react to the undo.
                            pickOperands();
                            slotFilled[0] = false;
                            slotFilled[1] = false;
                            slotFilled[2] = false;
                            slotValues[0] = -1;
                            slotValues[1] = -1;
                            slotValues[2] = -1;
                            undoPerformed = true;
                            cursorSlot = 0;
                            return;
                        }
                        break;
                    case 18:
                        // Opens the confirm dialog. From now on handleKey routes keys to the
                        // dialog branch.
                        confirmDialogOpen = true;
                        proceedFlag = true;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (keyCode == 6 || keyCode == 17) {
                // Jumps sequence 5 of the card sprites to its last frame, which ends the animation
                // early.
                cardSprites.setFrameIndex(5, cardSprites.getLastFrameIndex(5));
                return;
            }
        } else {
            switch (keyCode) {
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
                        // scene 56. stepDue is set so that step 0 of that scene runs on the next
                        // frame without waiting.
                        pickClosestValue();
                        phaseStartTime = System.currentTimeMillis();
                        changeScene(56);
                        phaseStep = 0;
                        stepDuration = 0L;
                        stepDue = true;
                    } else {
                        exitRequested = true;
                    }
                    // The cardAvailable[10] flag is cleared whichever choice is made.
                    if (cardAvailable[10]) {
                        cardAvailable[10] = false;
                    }
                    confirmDialogOpen = false;
                    proceedFlag = true;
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
        if (redrawRequested) {
            drawOpponent(0);
            drawBackdrop(3);
            // Moves the start time forward by the saved elapsed time, so a redraw does not restart
            // or shorten the current step.
            phaseStartTime = System.currentTimeMillis() - phaseElapsed;
        }
        if (stepDue) {
            switch (phaseStep) {
                case 0:
                    drawOpponent(0);
                    drawBackdrop(3);
                    portraitFrame = 2;
                    answers[1] = opponentAnswer;
                    // An exact opponent answer gets 9 points. When neither side is exact, the
                    // closer answer gets 6, and a tie goes to the opponent. For example, with
                    // target 500, answers 497 and 503 are both 3 away, so roundPoints[1] = 6.
                    if (answers[1] == targetNumber) {
                        roundPoints[1] = 9;
                    } else if (answers[0] != targetNumber) {
                        // the closer answer scores
                        if (Math.abs(answers[0] - targetNumber) < Math.abs(answers[1] - targetNumber)) {
                            roundPoints[0] = 6;
                        } else {
                            roundPoints[1] = 6;
                        }
                    }
                    if (answers[0] == targetNumber) {
                        playSound(7);
                        answerRevealed = true;
                        // The streak goes 0→1→2→3 on three exact answers. The fourth finds it
                        // above 2, resets it to 0 and raises exactStreakReached.
                        if (exactStreak <= 2) {
                            exactStreak++;
                        } else {
                            exactStreak = 0;
                            exactStreakReached = true;
                        }
                        showText(new StringBuffer().append(playerName.toUpperCase()).append(texts[53]).toString(), 24);
                    } else {
                        playSound(8);
                        answerRevealed = true;
                        if (missStreak <= 2) {
                            missStreak++;
                        } else {
                            missStreak = 0;
                            missStreakReached = true;
                        }
                        showText(new StringBuffer().append(playerName.toUpperCase()).append(texts[54]).append("[").append(answers[0])
                                .append("]").append(texts[39]).toString(), 24);
                    }
                    // The start time is set only here, so the deadlines count from this moment:
                    // step 1 fires after 3200 ms, step 2 after 5500 ms, and the totals after 9000
                    // ms.
                    phaseStartTime = System.currentTimeMillis();
                    stepDuration = 3200L;
                    break;
                case 1:
                    phaseCounters[2] = 1;
                    drawBackdrop(3);
                    portraitFrame = 2;
                    showText(new StringBuffer().append("\u00bf").append(opponentNames[opponentIndex].toUpperCase()).append(texts[40]).toString(), 24);
                    stepDuration = 5500L;
                    break;
                case 2:
                    drawBackdrop(3);
                    // Shows the opponent's own portrait (frame opponentIndex + 5) while its answer
                    // is announced.
                    portraitSprites.drawSprite(graphics, opponentIndex + 5, 2, 4, 0);
                    portraitFrame = opponentIndex + 5;
                    if (answers[1] == targetNumber) {
                        showText(texts[55], 24);
                    } else {
                        showText(new StringBuffer().append(texts[56]).append(" ").append("[").append(answers[1]).append("]")
                                .append(texts[39]).toString(), 24);
                    }
                    stepDuration = 9000L;
                    break;
                default:
                    // The round's points are added to the totals only once, when all three steps
                    // are done.
                    totalPoints[0] += roundPoints[0];
                    totalPoints[1] += roundPoints[1];
                    changeScene(currentScene + 1);
                    // The -1 becomes 0 after the increment below. The stepDue set here is cleared
                    // again a few lines later.
                    phaseStep = -1;
                    stepDue = true;
                    phaseCounters[2] = 0;
                    break;
            }
            phaseStep++;
            stepDue = false;
        }
        // Elapsed time is recorded every frame, so a later redraw can resume from it.
        phaseElapsed = System.currentTimeMillis() - phaseStartTime;
        if (System.currentTimeMillis() - phaseStartTime > stepDuration) {
            stepDue = true;
        }
        // After the last step, keeps advancing the opponent animation until its frame passes the
        // end of sequence 0.
        if (phaseStep == 3 && opponentSprites[opponentIndex].getFrameIndex(0) < opponentSprites[opponentIndex].getLastFrameIndex(0) + 1) {
            drawOpponent(1);
        }
        drawStatus();
        drawSoftKeys(189, 187);
        redrawRequested = false;
    }

    /**
     * Announces who reached the target and what the opponent did, in timed steps, then moves on to
     * the next scene.
     */
    private void updateResultPhase() {
        if (stepDue) {
            // The redraw here only happens when a step is also due. Between steps, only the table
            // is redrawn below.
            if (redrawRequested) {
                drawTable(false, 0, 0, false, false);
                drawBackdrop(3);
                phaseStartTime = System.currentTimeMillis() - phaseElapsed;
            }
            switch (phaseStep) {
                case 0:
                    drawTable(false, 0, 0, false, false);
                    drawBackdrop(3);
                    // Step 0 falls through into step 1, and phaseStep ends at 2 after both
                    // increments.
                    phaseStep++;
                case 1:
                    portraitFrame = 3;
                    drawTable(true, 3, 7, false, true);
                    // Picks one of four messages from which answers hit the target. In two-player
                    // mode, the winner's name comes from secondPlayerIndex.
                    if (answers[0] == targetNumber && answers[1] == targetNumber) {
                        showText(texts[93], 24);
                    } else if (answers[0] != targetNumber && answers[1] == targetNumber) {
                        showText(new StringBuffer().append(texts[94]).append(opponentNames[opponentIndex].toUpperCase()).append(texts[95]).toString(),
                                24);
                    } else if (answers[0] == targetNumber && answers[1] != targetNumber) {
                        if (twoPlayerMode) {
                            showText(new StringBuffer().append(texts[94]).append(opponentNames[secondPlayerIndex].toUpperCase()).append(texts[95]).toString(),
                                    24);
                        } else {
                            showText(new StringBuffer().append(texts[94]).append(playerName.toUpperCase()).append(texts[95]).toString(),
                                    24);
                        }
                    } else if (answers[0] != targetNumber && answers[1] != targetNumber) {
                        showText(texts[96], 24);
                    }
                    // Step 1 resets the clock, so step 2 fires 5000 ms later and the scene change
                    // fires 8000 ms after step 1.
                    phaseStartTime = System.currentTimeMillis();
                    stepDuration = 5000L;
                    break;
                case 2:
                    drawBackdrop(3);
                    portraitFrame = 3;
                    // Restarts sequence 3 of the shared sprite at opponentSprites[8] before the
                    // table is drawn again.
                    opponentSprites[8].resetSequence(3);
                    drawTable(true, 3, 7, false, true);
                    if (answers[1] == targetNumber) {
                        showText(new StringBuffer().append(texts[97]).append(texts[98]).append(opponentNames[opponentIndex].toUpperCase()).append(".")
                                .toString(), 24);
                    } else {
                        showText(texts[99], 24);
                    }
                    stepDuration = 8000L;
                    break;
                default:
                    // Sets stepDue to false so that the toggle below turns it back to true. The
                    // next scene then starts its step 0 on the very next frame.
                    changeScene(currentScene + 1);
                    phaseStartTime = System.currentTimeMillis();
                    phaseStep = -1;
                    phaseCounters[2] = 0;
                    stepDue = false;
                    break;
            }
            // Toggles instead of clearing. For a normal step, true becomes false; after the
            // default branch, false becomes true.
            stepDue = !stepDue;
            phaseStep++;
        }
        phaseElapsed = System.currentTimeMillis() - phaseStartTime;
        if (System.currentTimeMillis() - phaseStartTime > stepDuration) {
            stepDue = true;
        }
        // From step 2 on, the table is drawn every frame so its animation keeps running.
        if (phaseStep > 1) {
            drawTable(true, 3, 7, false, true);
        }
        drawStatus();
        drawSoftKeys(189, 187);
        redrawRequested = false;
    }

    /**
     * Draws the cards, the target and a portrait, then types the prepared text lines word by word
     * every 300 ms. Five seconds after the last update it moves to scene 59.
     */
    private void updateCreditsScroll() {
        if (stepDue) {
            lineIndex = 0;
            drawTable(false, 0, 0, false, false);
            characterSprites.drawSprite(graphics, 21, 64, 26, 0);
            // Places the six dealt cards side by side, each overlapping the previous one by 1
            // pixel, with its value centred on the card.
            for (int card = 0; card < 6; card++) {
                cardSprites.drawSprite(graphics, 1, 1 + card * (spriteWidth(cardSprites, 1) - 1), 4, 0);
                numberFont.drawString(new StringBuffer().append("").append(cardValues[card]).toString(),
                        1 + card * (spriteWidth(cardSprites, 1) - 1) + (spriteWidth(cardSprites, 1) - 1 >> 1) + 1, 4 + (spriteHeight(cardSprites, 1) >> 1), 3);
            }
            cardSprites.drawSprite(graphics, 6, 99, 4, 0);
            numberFont.setLayer(2);
            // Draws the target number on layer 2 of the number font, then goes back to layer 0 for
            // other text.
            numberFont.drawString(new StringBuffer().append("").append(targetNumber).toString(), 112, 4 + (spriteHeight(cardSprites, 6) >> 1), 3);
            numberFont.setLayer(0);
            phaseStartTime = System.currentTimeMillis();
            drawFrame(1, 42, 85, 90);
            // Uses the opponent's portrait when the opponent hit the target, otherwise frame 3.
            portraitSprites.drawSprite(graphics, answers[1] == targetNumber ? opponentIndex + 5 : 3, 2, 42 - (spriteHeight(portraitSprites, 5) >> 1), 0);
            drawSoftKeys(186, 189);
            phaseStartTime = System.currentTimeMillis();
            phaseCounters[2] = 0;
            stepDue = false;
            // A fresh step turns instant text off. Only a redraw keeps it on, so that the text
            // already revealed is redrawn in full.
            if (!redrawRequested) {
                showTextInstantly = false;
            }
        }
        if (showTextInstantly) {
            for (int line = 0; line < lineCount; line++) {
                // Every space is replaced by '\0' before drawing with textFont.
                textFont.drawString(textLines[line].replace(' ', '\0'), 8, 42 + spriteHeight(portraitSprites, 5) + line * (textFont.getRegionHeight(2) + 4), 20);
            }
        } else if (phaseCounters[2] == 0 && System.currentTimeMillis() - phaseStartTime > 300L) {
            phaseStartTime = System.currentTimeMillis();
            if (phaseCounters[2] == 0) {
                // reveal the current line word by word
                if (lineIndex < lineCount) {
                    if (typedChars < textLines[lineIndex].length()) {
                        int spaceIndex;
                        // Finds the next space after typedChars. For the line "AB CD EF", the
                        // reveals are "AB", then "AB CD", then the whole line, because no space is
                        // left when typing resumes at index 6.
                        if ((spaceIndex = textLines[lineIndex].substring(typedChars, textLines[lineIndex].length() - 1).trim().indexOf(32)) > 0) {
                            typedChars += spaceIndex;
                        } else {
                            typedChars = textLines[lineIndex].length();
                        }
                    }
                    if (typedChars > textLines[lineIndex].length()) {
                        typedChars = textLines[lineIndex].length();
                    }
                    // The post-increment moves past the space that was just reached, so the next
                    // search starts at the following word.
                    textFont.drawString(textLines[lineIndex].substring(0, typedChars++).replace(' ', '\0'), 8, 42 + spriteHeight(portraitSprites, 5) + lineIndex * (textFont.getRegionHeight(2) + 4), 20);
                } else {
                    // When every line has been typed, phaseCounters[2] = 1 stops the typing ticks.
                    phaseCounters[2] = 1;
                    typedChars = 0;
                }
                if (lineIndex < lineCount && typedChars >= textLines[lineIndex].length()) {
                    lineIndex++;
                    typedChars = 0;
                }
            }
        }
        // The clock is restarted at every 300 ms tick, so this timeout fires five seconds after
        // the last word was shown.
        if (System.currentTimeMillis() - phaseStartTime > 5000L) {
            changeScene(59);
            phaseStep = 0;
            phaseCounters[2] = 0;
            phaseCounters[1] = 0;
            stepDue = true;
        }
        drawSoftKeys(189, 187);
        if (redrawRequested) {
            redrawRequested = false;
        }
    }

    /**
     * Shows the round result and the points, waits for the player to continue, fades the screen,
     * and then goes either to scene 38 or to the next step of the sequence.
     */
    private void updateMenuPhase() {
        if (redrawRequested) {
            drawStage(false);
            if (phaseStep < 2) {
                drawActor(3, true);
            }
        }
        // Scene changes leave phaseStep at -1, and the code below expects it to be at least 0.
        if (phaseStep < 0) {
            phaseStep = 0;
        }
        if (stepDue) {
            portraitFrame = -1;
            switch (phaseStep) {
                case 0:
                    // Resets the clip to the whole 128x160 screen before the full stage is drawn.
                    graphics.setClip(0, 0, 128, 160);
                    drawStage(false);
                    drawActor(3, true);
                    phaseCounters[1] = 0;
                    proceedFlag = false;
                    if (!twoPlayerMode) {
                        updateProgress(true);
                    }
                    // Clears the stored answer text except in game mode 2.
                    if (gameMode != 2) {
                        answerText = "";
                        answerPart = "";
                    }
                    // Step 0 falls through into step 1 on the same frame.
                    phaseStep++;
                case 1:
                    answerRevealed = false;
                    // Plays sound 22 once when a bonus is pending, sound 10 for other won games,
                    // and sound 9 otherwise.
                    if (gameWon) {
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
                    // neither did, it shows texts[85] instead.
                    if (roundPoints[0] <= 0 || roundPoints[1] <= 0) {
                        if (roundPoints[0] > 0) {
                            showText(new StringBuffer().append(playerName.toUpperCase()).append(texts[87]).append("[").append(roundPoints[0])
                                    .append("]").append(texts[86]).toString(), 6);
                        } else if (roundPoints[1] > 0) {
                            showText(new StringBuffer().append(opponentNames[opponentIndex].toUpperCase()).append(texts[87]).append("[").append(roundPoints[1])
                                    .append("]").append(texts[86]).toString(), 6);
                        } else {
                            showText(texts[85], 6);
                        }
                    } else {
                        showText(texts[85], 6);
                    }
                    phaseStartTime = System.currentTimeMillis();
                    stepDuration = 3200L;
                    break;
                case 2:
                    // In single-player mode, after the level's last round, shows an extra message
                    // and extends the step to 7700 ms. Otherwise the 3200 ms deadline has already
                    // passed, and the next frame moves straight on.
                    if (!twoPlayerMode && roundIndex + 1 > levelRounds[levelNumber - 1].length) {
                        drawActor(3, true);
                        showText(texts[88], 6);
                        stepDuration = 7700L;
                    }
                    break;
                default:
                    // Polls waitForContinue on each due step. The decrement cancels the later
                    // increment, so this step repeats until the player continues.
                    if (!proceedFlag) {
                        showText("", 24);
                        proceedFlag = waitForContinue();
                        phaseStep--;
                        break;
                    }
                    // Runs fadeRect seven times, with counts 1 through 7, one per due step, before
                    // the scene changes.
                    if (phaseCounters[2] <= 6) {
                        showText("", 24);
                        phaseCounters[2]++;
                        fadeRect(0, 0, 128, 160, phaseCounters[2], true);
                        break;
                    }
                    if (twoPlayerMode) {
                        changeScene(38);
                    } else {
                        advanceSequence();
                    }
                    answerText = "";
                    answerPart = "";
                    // The -1 becomes 0 after the increment, and stepDue stays true for the next
                    // scene.
                    phaseStep = -1;
                    stepDue = true;
                    phaseCounters[2] = 0;
                    break;
            }
            phaseStep++;
            stepDue = false;
        } else {
            // Between steps, only part of the screen is redrawn: the area below y=35 when
            // narration text is present, otherwise the area below the frame.
            if (narrationText.trim().length() > 0) {
                graphics.setClip(64 - spriteWidth(frameSprite, 0) / 2, 30 + spriteHeight(characterSprites, 22), spriteWidth(frameSprite, 0), 130 + spriteHeight(characterSprites, 22));
                graphics.setClip(0, 35, 128, 160);
                drawStageLayer(true, 2, false);
                characterSprites.drawSprite(graphics, 22, 64, 30, 0);
            } else {
                graphics.setClip(64 - spriteWidth(frameSprite, 0) / 2, 75 + frameSprite.getCellTop(0, 0) - 5, spriteWidth(frameSprite, 0), 160 - (75 + frameSprite.getCellTop(0, 0) - 5));
                drawStage(false);
                if (phaseStep < 3) {
                    characterSprites.drawSprite(graphics, 22, 64, 30, 0);
                }
            }
            // Restores the full clip so that the status and soft keys drawn after this are not cut
            // off.
            graphics.setClip(0, 0, 128, 160);
        }
        // In the waiting and fading steps, stepDuration has usually already elapsed, so this sets
        // stepDue again on every frame.
        if (System.currentTimeMillis() - phaseStartTime > stepDuration) {
            stepDue = true;
        }
        drawStatus();
        drawSoftKeys(189, 187);
        redrawRequested = false;
    }
}
