/*
 * Runs the screens of one word round on a 128 by 160 MIDP canvas, one call per frame: the round
 * intro, the opponent's turn, scoring with letter reveals, and the timed letter board with its end
 * menu. Each scene method is a small state machine over the shared static phase counter. When
 * stepPending is set, it runs the switch case for the current phase, then increments phase and
 * clears stepPending; a case that must repeat decrements phase first. stepPending is raised again
 * once the time since startTime passes phaseDuration. elapsedTime is saved every frame, so a call
 * with needsRedraw set can repaint and shift startTime to resume the timer where it stopped.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all game state is static and shared by every scene method; only the reveal, menu and
 * word-list fields are per instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * When true on entry, each scene method repaints its background and rebuilds startTime from
     * elapsedTime; every scene method clears it before returning.
     */
    public static boolean needsRedraw;
    public static boolean running = true;
    public static int clipHeight = 42;
    public static int buttonWidth = 12;
    public static int fontHeight = 13;
    public static int columns = 10;
    public static int panelHeight = 145;
    public static int frameCounter2 = 0;
    /**
     * Raised when the current step's time is up; a scene method then runs one switch case and
     * clears it again.
     */
    public static boolean stepPending;
    public static boolean flip;
    public static boolean playerWordValid;
    public static boolean opponentWordValid;
    public static boolean hintShown;
    public static boolean showIntro = true;
    public static String[] playerNames = {"", "", "", "", "", "", "", ""};
    /**
     * Only slot 2 is counted up in these methods, as a per-frame counter for the intro transition
     * and the eleven-frame pauses in scoring; slots 0 and 1 are only zeroed here.
     */
    public static int[] counters = {0, 0, 0};
    public static int charIndex = 0;
    /**
     * Index 0 holds the player's score and index 1 the opponent's; both are added into totalScores
     * when scoring ends.
     */
    public static int[] roundScores = {0, 0};
    public static int[] totalScores = {0, 0};
    /**
     * startTime marks the start of the current step or board, and elapsedTime is the time since
     * then, saved each frame so a redraw can restore the timer.
     */
    public static long startTime = 0L;
    public static long elapsedTime = 0L;
    public static String typedWord = "";
    public static String opponentWord = "";
    public static String solutionWord = "";
    public static boolean playerBonus;
    /**
     * Counts from 0 to 3; the next win in the scoring branch that counts it resets it and sets
     * playerBonus.
     */
    public static int playerStreak = 0;
    public static boolean opponentBonus;
    public static int opponentStreak = 0;
    public static int currentPlayer = 0;
    /**
     * Nine slots, zeroed together with cardVisible whenever a new board starts.
     */
    public static int[] digitBuffer = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int difficulty;
    public static String hiddenWord;
    public static String currentQuestion;
    /**
     * Index of the next switch case to run in the active scene method; cases that repeat undo the
     * shared increment with phase--.
     */
    public static int phase;
    /**
     * Milliseconds after startTime when stepPending is raised; some steps keep the previous value
     * and startTime, so they fire on the very next frame.
     */
    public static long phaseDuration;
    public static boolean gameOver;
    public static int animTick;
    /**
     * One flag per letter tile on the board; it must have at least nine entries, because drawBoard
     * indexes 0 to 8.
     */
    public static boolean[] cardVisible;
    public static boolean backspaced;
    public static int cursorPos;
    public static int linesPerPage;
    public static int animFrame;
    public int menuScroll = 0;
    public static int mode;
    public String shownWord = "";
    public boolean revealDone = false;
    /**
     * Picks which of the two end-of-board menu entries gets the ">>" marker and the highlight
     * layer.
     */
    public static boolean arrowOnFirst;
    public static boolean timeWarningPending;
    public int firstIndex = 0;
    public int secondIndex = 0;
    /**
     * Difficulty passed to chooseOpponentWord in versus mode; it is changed before every opponent
     * turn.
     */
    public static int opponentLevel;
    public String[] wordList;
    /**
     * The board's letters; drawBoard reads charAt(0) to charAt(8), so a shorter string throws
     * StringIndexOutOfBoundsException.
     */
    public static String currentLabel;
    private static Image backgroundImage;
    private static SpriteAnimation portraitSprite;
    private static SpriteAnimation[] sprites;
    private static SpriteAnimation titleSprite;
    private static SpriteAnimation bannerSprite;
    private static SpriteAnimation tileSprite;
    private static SpriteAnimation labelFont;
    private static SpriteAnimation bodyFont;
    private static SpriteAnimation answerFont;
    private static SpriteAnimation headerFont;
    /**
     * Sets the board time limit of 60 - 15 * (afterCount - 3) seconds: 3 gives 60, 4 gives 45, 5
     * gives 30.
     */
    private static int afterCount;
    public static boolean versusMode;
    public static String playerName;
    /**
     * Shared Graphics for all drawing; every partial redraw here narrows the clip and then
     * restores the full 128 by 160 clip, so later drawing is not cut off.
     */
    public static Graphics graphics;
    public static int screenId;
    public static boolean fadeIn;
    public static int lineSpacing;
    public static String[] messages;
    public static boolean resultSoundPlayed;

    /**
     * Intro scene: a seven-frame transition, a six-second round message, the header lines, then a
     * blinking prompt; the default step resets the round and board and picks the next scene.
     */
    private void animateWordGuess() {
        fadeIn = true;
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
                        116 + headerFont.getLineHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
                headerFont.drawString(messages[30], 64,
                        120 + headerFont.getLineHeight() - 4, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Negative phase values are treated as step 0.
        if (phase < 0) {
            phase = 0;
        }
        if (stepPending) {
            animFrame = -1;
            switch (phase) {
                case 0:
                    graphics.setClip(0, 0, 128, 160);
                    startTime = System.currentTimeMillis();
                    drawBorderBox(3, true);
                    phaseDuration = 0;
                    counters[0] = 0;
                    counters[1] = 0;
                    animTick = 0;
                    // repeat this step until the transition has run its frames
                    if (counters[2] <= 6) {
                        drawOverlay(false);
                        drawBorderBox(3, true);
                        showText("", 24);
                        // counters[2] must start at 0, as the final step of each scene leaves it:
                        // the transition is drawn with frames 1 to 7, and at 7 the test fails and
                        // the step is allowed to advance.
                        drawTransition(0, 0, 128, 160, ++counters[2], false);
                        // Cancels the shared increment below, so step 0 runs again on the next
                        // frame; phaseDuration is 0, so that is every frame.
                        phase--;
                    }
                    break;
                case 1:
                    counters[2] = 1;
                    // Single play shows one message; in versus mode the first round (showIntro
                    // still set) gets a different message from later rounds.
                    if (!versusMode) {
                        showText(messages[92], 6);
                    } else if (showIntro) {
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
                            78 + headerFont.getLineHeight() + 38 - 4, Graphics.BOTTOM | Graphics.HCENTER);
                    headerFont.drawString(messages[30], 64,
                            82 + headerFont.getLineHeight() + 38 - 4, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 5:
                    // blinking prompt
                    if (frameCounter2 % 9 < 4) {
                        // Of every nine values of frameCounter2, 0 to 3 clear the prompt line and
                        // 4 to 8 draw message 84 on layer 3, which makes it blink.
                        graphics.setClip(0, measureHeight(bannerSprite, 0) - 2, 128,
                                bodyFont.getRegionHeight(1) + 4);
                        drawOverlay(false);
                        graphics.setClip(0, 0, 128, 160);
                    } else {
                        bodyFont.setLayer(3);
                        bodyFont.drawString(messages[84], 64, measureHeight(bannerSprite, 0) + 1,
                                Graphics.TOP | Graphics.HCENTER);
                        bodyFont.setLayer(0);
                    }
                    // Step 5 repeats every frame; this method never advances past it by itself.
                    phase--;
                    break;
                default:
                    // Versus mode goes to scene 78 only on its first round, because showIntro is
                    // cleared here; single play at difficulty 1 also goes to 78, and everything
                    // else goes to 62.
                    resetRound();
                    resetBoard();
                    if (versusMode && showIntro) {
                        changeScene(78);
                        showIntro = false;
                    } else if (!versusMode && difficulty == 1) {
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
        } else if (currentQuestion.trim().length() > 0) {
            graphics.setClip(64 - measureWidth(titleSprite, 0) / 2, 30 + measureHeight(bannerSprite, 22),
                    measureWidth(titleSprite, 0), 130 + measureHeight(bannerSprite, 22));
            graphics.setClip(0, 35, 128, 160);
            drawIconOverlay(true, 1, true);
            bannerSprite.drawSprite(graphics, 22, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        } else if (phase > 0) {
            graphics.setClip(64 - measureWidth(titleSprite, 0) / 2, 75 + titleSprite.getCellTop(0, 0) - 5,
                    measureWidth(titleSprite, 0), 160 - (75 + titleSprite.getCellTop(0, 0) - 5));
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

        updateTextInput();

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
            // restores its text; startTime is shifted by the saved elapsedTime.
            drawStage(0);
            phase--;
            startTime = System.currentTimeMillis() - elapsedTime;
        }
        if (stepPending) {
            switch (phase) {
                case 0:
                    drawStage(0);
                    drawTitleFrame(3);
                    animFrame = 2;
                    showText(messages[57], 24);
                    // Skips picking a word when this same call is a redraw, so a step that runs
                    // again keeps the word already chosen.
                    if (!needsRedraw) {
                        if (!versusMode) {
                            opponentWord = chooseOpponentWord(difficulty, typedWord, wordList);
                        } else {
                            // cycles through levels 1 to 4
                            opponentLevel = (opponentLevel + 1) % 4 + 1;
                            opponentWord = chooseOpponentWord(opponentLevel, typedWord, wordList);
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
                    animFrame = 2;
                    showText(messages[59], 24);
                    phaseDuration = 5500L;
                    break;
                case 2:
                    drawTitleFrame(3);
                    // Portrait frame currentPlayer + 5 is also stored in animFrame.
                    portraitSprite.drawSprite(graphics, currentPlayer + 5, 2, 4, 0);
                    animFrame = currentPlayer + 5;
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
        if (phase == 3 && sprites[currentPlayer].getFrameIndex(0) < sprites[currentPlayer].getFrameCount(0) + 1) {
            drawStage(1);
        }
        updateTextInput();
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
                drawPanels(false, 0, 0, false, false);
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
                        drawPanels(false, 0, 0, false, false);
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
                        animFrame = 4;
                        drawPanels(true, 2, 9, true, false);
                        // The longer word is announced and chosen for the reveal; on equal length
                        // the player's word is shown, with message 136.
                        if (typedWord.length() > opponentWord.length()) {
                            shownWord = typedWord;
                            showText(messages[122] + playerName.toUpperCase() + messages[39], 24);
                        } else if (opponentWord.length() > typedWord.length()) {
                            shownWord = opponentWord;
                            showText(messages[122] + playerNames[currentPlayer].toUpperCase() + messages[39], 24);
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
                        if (!revealWord(currentLabel, shownWord, revealDone)) {
                            phase--;
                        }
                        break scoring;
                    case 5:
                        // counters[2] starts at 0, so the first ten calls undo the step and the
                        // eleventh continues and resets the counter: an eleven-frame pause.
                        if (++counters[2] > 10) {
                            counters[2] = 0;
                            drawPanels(false, 0, 0, false, false);
                            drawTitleFrame(3);
                            animFrame = 4;
                            // A valid shown word adds 7, so 5 + 7 + 1 reaches the default final
                            // step; otherwise shownWord becomes the other word for steps 6 and 7.
                            if (typedWord.length() > opponentWord.length()) {
                                if (playerWordValid) {
                                    playSound(7);
                                    resultSoundPlayed = true;
                                    showText(messages[124], 24);
                                    phase += 7;
                                } else {
                                    playSound(8);
                                    resultSoundPlayed = true;
                                    showText(messages[125] + messages[126] + " "
                                            + playerNames[currentPlayer].toUpperCase() + messages[39], 24);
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
                                            + playerNames[currentPlayer].toUpperCase() + messages[39], 24);
                                    shownWord = opponentWord;
                                }
                                playSound(7);
                                resultSoundPlayed = true;
                            } else {
                                playSound(8);
                                resultSoundPlayed = true;
                                showText(messages[125] + messages[126] + " "
                                        + playerNames[currentPlayer].toUpperCase() + messages[39], 24);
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
                        if (!revealWord(currentLabel, shownWord, revealDone)) {
                            phase--;
                        }
                        break scoring;
                    case 8:
                        // Second verdict: adding 7 gives 8 + 7 + 1 = 16, the default final step;
                        // otherwise steps 9 and 10 reveal solutionWord.
                        if (++counters[2] > 10) {
                            counters[2] = 0;
                            drawPanels(false, 0, 0, false, false);
                            drawTitleFrame(3);
                            animFrame = 4;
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
                        if (!revealWord(currentLabel, solutionWord, revealDone)) {
                            phase--;
                        }
                        break scoring;
                    default:
                        // After an eleven-frame pause, the round is finished, added into
                        // totalScores, and the screen after screenId is shown.
                        if (++counters[2] > 10) {
                            counters[2] = 0;
                            showText("", 24);
                            drawPanels(false, 0, 0, false, false);
                            finishRound();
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
                animFrame = 2;
                showText(messages[121], 24);
                // a word scores its length (at least 2), a nine-letter word double
                if (typedWord.length() > opponentWord.length()) {
                    if (playerWordValid) {
                        // Example: the streak goes 0, 1, 2, 3, and the fourth valid longer player
                        // word resets it to 0 and sets playerBonus.
                        if (playerStreak <= 2) {
                            playerStreak++;
                        } else {
                            playerStreak = 0;
                            playerBonus = true;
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
                            opponentBonus = true;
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
            drawPanels(true, 2, 9, true, false);
        }
        // Text input is not updated while a letter reveal is in progress.
        if (phase != 4 && phase != 7 && phase != 10) {
            updateTextInput();
        }
        if (needsRedraw) {
            needsRedraw = false;
        }
        drawChoiceLabels(189, 187);
    }

    /**
     * Letter board: shows the nine letter tiles, the word typed so far, a cursor and a countdown
     * bar; when time runs out it switches to scene 65, and once gameOver is set it shows the
     * two-entry menu.
     */
    private void drawBoard() {
        if (phase < 0) {
            phase = 0;
        }
        if (stepPending) {
            drawPage(0);
            bodyFont.setLayer(1);
            answerFont.setLayer(0);
            arrowOnFirst = false;

            // A fresh board clears the tiles, hint, cursor and typed word and restarts the timer;
            // a redraw only shifts startTime so the countdown continues.
            if (!needsRedraw) {
                for (int count = 0; count < 9; count++) {
                    digitBuffer[count] = 0;
                    cardVisible[count] = true;
                }
                hintShown = false;

                startTime = System.currentTimeMillis();
                elapsedTime = System.currentTimeMillis() - startTime;
                timeWarningPending = true;
                animTick = 0;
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
        if (gameOver) {
            graphics.setClip(0, 0, 128, 30);
            drawTitleFrame(3);
            // charIndex set to the full question length.
            charIndex = currentQuestion.length();
            graphics.setClip(0, 0, 128, 160);
            drawChoiceLabels(183, 187);
            graphics.setClip(0, 0, 128, 160);
            drawMenuOptions();
        } else {
            // flip asks for a one-time repaint of the top 32 rows.
            if (flip) {
                graphics.setClip(0, 0, 128, 32);
                drawPage(0);
                graphics.setClip(0, 0, 128, 160);
                flip = false;
            }
            // After a backspace, the row above the letter tiles is repainted to erase the removed
            // tile.
            if (backspaced) {
                graphics.setClip(3, 137 - measureHeight(tileSprite, 10) - 2 - 1, 185, measureHeight(tileSprite, 10) + 2);
                drawUnlessHidden(false, 11, 64, 106, 0, 0, 0);
                graphics.setClip(0, 0, 128, 160);
                backspaced = false;
            }

            if (hintShown) {
                bodyFont.drawString(hiddenWord.toUpperCase(), 24, 3, Graphics.TOP | Graphics.LEFT);
            }
            drawChoiceLabels(183, 187);
        }
        // the nine available letters
        for (int count = 0; count < 9; count++) {
            // Used cards are still drawn, on layer 1 of the tile and font; both layers go back to
            // 0 after each tile.
            if (!cardVisible[count]) {
                tileSprite.setLayer(1);
                answerFont.setLayer(1);
            }
            // Tiles overlap by one pixel: x = 5 + i * (w - 1), so with a 13-pixel tile they start
            // at 5, 17, 29 and so on up to 101; the letter is centred in the tile.
            tileSprite.drawSprite(graphics, 10, 5 + (count * (measureWidth(tileSprite, 10) - 1)), 137, 0);
            answerFont.drawString(("" + currentLabel.charAt(count)).toUpperCase(), 5 + (count * (measureWidth(tileSprite, 10) - 1)) + (measureWidth(tileSprite, 10) >> 1), 137 + (measureHeight(tileSprite, 10) >> 1), Graphics.HCENTER | Graphics.VCENTER);
            tileSprite.setLayer(0);

            answerFont.setLayer(0);
        }

        // Cursor sprite 30 is drawn over the tile in column animTick.
        tileSprite.drawSprite(graphics, 30, 5 + (animTick * (measureWidth(tileSprite, 10) - 1)), 137, 0);
        answerFont.setLayer(2);
        for (int count = 0; count < typedWord.length(); count++) {
            // draw the answer
            tileSprite.drawSprite(graphics, 10, 5 + (count * (measureWidth(tileSprite, 10) - 1)), 137 - measureHeight(tileSprite, 10) - 2, 0);
            answerFont.drawString(("" + typedWord.charAt(count)).toUpperCase(), 5 + (count * (measureWidth(tileSprite, 10) - 1)) + (measureWidth(tileSprite, 10) >> 1), 137 - measureHeight(tileSprite, 10) - 2 + (measureHeight(tileSprite, 10) >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }

        answerFont.setLayer(0);

        elapsedTime = System.currentTimeMillis() - startTime;

        // The bar compares whole elapsed seconds with the time limit set by afterCount.
        drawFillBar(8, 100, 112, 5, (int) (elapsedTime / 1000), 60 - (15 * (afterCount - 3)), false);

        // warning sound five seconds before the time runs out
        if (elapsedTime >= (60 - (15 * (afterCount - 3)) - 5) * 1000 && timeWarningPending) {
            playSound(16);
            timeWarningPending = false;
        }
        // Time is up: phase is set to 0 directly, because no shared increment follows here, and
        // stepPending is raised so the next scene's first step runs at once.
        if (elapsedTime > (60 - (15 * (afterCount - 3))) * 1000) {
            startTime = System.currentTimeMillis();
            changeScene(65);
            phase = 0;
            stepPending = true;
            gameOver = false;
            flip = true;
            playSound(6);
        }

        needsRedraw = false;
    }

    /**
     * Draws the end-of-board menu: a heading, then two entries on rows k * (line height +
     * lineSpacing) + 3 for k = 1 and 2.
     */
    private void drawMenuOptions() {
        drawTitleFrame(0);
        labelFont.setLayer(1);
        labelFont.drawString(messages[63], 64, 3, Graphics.HCENTER | Graphics.TOP);

        // The entry with the ">>" marker is drawn on layer 2 and the other on layer 1.
        if (arrowOnFirst) {
            labelFont.drawString(">>", 24, labelFont.getRegionHeight(0) + lineSpacing + 3, Graphics.TOP | Graphics.LEFT);
            labelFont.setLayer(2);
            labelFont.drawString(messages[191], 64, labelFont.getRegionHeight(0) + lineSpacing + 3, Graphics.HCENTER | Graphics.TOP);

            labelFont.setLayer(1);
            labelFont.drawString(messages[192], 64, 2 * (labelFont.getRegionHeight(0) + lineSpacing) + 3, Graphics.HCENTER | Graphics.TOP);
        } else {
            labelFont.drawString(">>", 24, 2 * (labelFont.getRegionHeight(0) + lineSpacing) + 3, Graphics.TOP | Graphics.LEFT);

            labelFont.drawString(messages[191], 64, labelFont.getRegionHeight(0) + lineSpacing + 3, Graphics.HCENTER | Graphics.TOP);

            labelFont.setLayer(2);
            labelFont.drawString(messages[192], 64, 2 * (labelFont.getRegionHeight(0) + lineSpacing) + 3, Graphics.HCENTER | Graphics.TOP);
        }

        // Leaves labelFont on layer 2 after drawing; drawBoard sets it back to 0 at its next step.
        labelFont.setLayer(2);
    }
}
