/*
 * Runs one round of a number puzzle on a 128×160 MIDP canvas. Six starting numbers and a target
 * sit along the top, and the player builds one equation (operand, operator, operand) in the row at
 * y 128. Each solved equation becomes a new number on the right and a line of text on the left.
 * drawEquationScreen both paints the screen and advances the game in a single pass, steered by
 * static flags other code sets, such as fullRedraw, needsRedraw, menuShown and clearRowPending.
 * operandValues, operandAvailable and selectedSlots are shared by index, and a round ends when the
 * equation hits the target and its animation finishes, or when the time limit passes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
implements Runnable {
    /**
     * When true at a full redraw, the round in progress is resumed instead of restarted;
     * drawEquationScreen sets it back to false at the end of every call.
     */
    public static boolean needsRedraw;
    public static boolean running = true;
    public static int marginX = 12;
    public static int targetY = 145;
    /**
     * Advanced only while the active equation slot is empty; it drives the cursor blink, the arrow
     * bob of 0 to 2 pixels and the result flicker on success.
     */
    public static int blinkCounter = 0;
    /**
     * Requests a repaint of background, header, number tiles and target; cleared once that repaint
     * is done and set again whenever a round ends.
     */
    public static boolean fullRedraw;
    /**
     * Makes the next call redraw header frame 21 first; always set together with fullRedraw when
     * input is reset.
     */
    public static boolean cursorChange;
    /**
     * True once the equation equals the target or time has run out; while true the progress bar is
     * not drawn, and only the new-round branch clears it.
     */
    private static boolean roundOver;
    public static int titleLength = 0;
    /**
     * Reference time in milliseconds; elapsed round time is always now minus this value, so moving
     * it back in time keeps elapsed time.
     */
    public static long startTimer = 0L;
    /**
     * Elapsed round time in milliseconds, recomputed on every call and used to restore startTimer
     * when a round resumes.
     */
    public static long displayTimeTotal = 0L;
    /**
     * Text of stored equations, written at index solvedCount; at most four rows are drawn.
     */
    public static String[] equations;
    /**
     * Count of stored equations; it also selects the result index 6 + solvedCount and the list row
     * that clearRowPending repaints.
     */
    public static int solvedCount = 0;
    public static int listOffset = 0;
    public static int screenIndex = -1;
    public static String screenTitle;
    public static int keyValue;
    public static long keyTime;
    public static boolean menuShown;
    public static int scanIndex;
    /**
     * Indices 0 to 5 hold the starting numbers, 6 to 9 the stored results (-1 when empty), and 11
     * the current equation's result.
     */
    public static int[] operandValues;
    /**
     * Whether each number can still be chosen; index 10 is a flag instead, and when set it resets
     * input and opens the menu.
     */
    public static boolean[] operandAvailable;
    public static boolean[] slotFilled;
    /**
     * Requests a background repaint of the list row and result tile at the current solvedCount.
     */
    public static boolean clearRowPending;
    public static char[] operators;
    /**
     * Entries 0 and 2 index operandValues, entry 1 indexes operators; -1 means nothing is chosen.
     */
    public static int[] selectedSlots;
    /**
     * Active equation slot from 0 to 2; the arrow switch draws nothing for other values.
     */
    public static int indexCursor;
    /**
     * For each stored equation, the two operandValues indices it consumed.
     */
    public static int[][] equationOperands;
    public static int optionIndex;
    public int selectionState;
    public boolean headerDirty = false;
    public static boolean popupShown;
    /**
     * Makes the warning sound play once per round; only the new-round branch re-arms it.
     */
    public static boolean warningPending;
    public static int targetNumber;
    private static Image overlayImage;
    private static SpriteAnimation headerSprite;
    private static SpriteAnimation tileSprite;
    private static SpriteAnimation arrowSprite;
    private static Image backgroundImage;
    private static SpriteAnimation timeUpSprite;
    private static SpriteAnimation hintFont;
    private static SpriteAnimation numberFont;
    private static SpriteAnimation listFont;
    private static SpriteAnimation messageFont;
    /**
     * Sets the round length to 75 - 15 * (difficulty - 3) seconds: 3 gives 75, 4 gives 60, 2 gives
     * 90.
     */
    private static int difficulty;
    public static Graphics graphics;
    public static String[] messages;

    /**
     * Called once per frame. It paints the background, equation row, starting numbers, stored
     * results and equation list, then checks the timer and the end of a solved round. Anchor 3
     * means centred, 20 means top-left and 17 means top-centre. Each clip change is followed by a
     * reset to the full 128×160 clip, which later drawing relies on.
     */
    private void drawEquationScreen()
    {
        if (cursorChange)
        {
            headerSprite.drawSprite(graphics, 21, 64, 26, 0);
            cursorChange = false;
        }
        if (fullRedraw)
        {
            clearArea(0);
            drawImageRegion(backgroundImage, 0, 0, 128, 160);
            headerSprite.drawSprite(graphics, 21, 64, 26, 0);
            popupShown = false;
            // needsRedraw false means a fresh round; true means returning to a round already under
            // way.
            if (!needsRedraw)
            {
                // new round: the first six numbers are available, the result slots are empty
                for (int i1 = 0; i1 < 11; i1++)
                {
                    if (i1 > 5)
                    {
                        // Indices 6 to 10 become -1, which marks an empty result slot; index 11 is
                        // not touched here.
                        operandValues[i1] = -1;
                    }
                    operandAvailable[i1] = i1 < 6;
                }
                // Index 10 starts cleared, so the menu branch near the end does not fire on a new
                // round.
                operandAvailable[10] = false;
                // Runs after indices 0 to 5 are marked available, so it picks 0 and 1 as the two
                // operands.
                selectInitialOperands();
                indexCursor = 0;
                clearRowPending = false;
                slotFilled[0] = false;
                slotFilled[1] = false;
                slotFilled[2] = false;
                selectedSlots[0] = -1;
                selectedSlots[1] = -1;
                selectedSlots[2] = -1;
                startTimer = System.currentTimeMillis();
                // Computed from the fresh startTimer, so the round starts at about 0 ms elapsed.
                displayTimeTotal = System.currentTimeMillis() - startTimer;
                keyTime = 0L;
                warningPending = true;
                roundOver = false;
                keyValue = 0;
                scanIndex = 0;
            }
            else
            {
                // resuming: keep the elapsed time
                timeUpSprite.resetSequence(0);
                tileSprite.resetSequence(5);
                // Moves startTimer back by the stored elapsed time: with 20000 ms elapsed, the
                // next computation again gives 20000 ms, so time spent away from the round is not
                // counted.
                startTimer = System.currentTimeMillis() - displayTimeTotal;
            }
            messageFont.setLayer(0);
            for (int i1 = 0; i1 < 6; i1++)
            {
                // Tiles step by the frame width minus one, so neighbours share a pixel edge; with
                // a frame 17 wide, tile 3 sits at x = 1 + 3 * 16 = 49.
                tileSprite.drawSprite(graphics, 1, 1 + i1 * (frameWidth(tileSprite, 1) - 1), 4, 0);
            }
            // The target tile starts two pixels after the sixth number tile.
            tileSprite.drawSprite(graphics, 6, 1 + 6 * (frameWidth(tileSprite, 1) - 1 + 0) + 2, 4, 0);
            // Target digits use layer 2, then the font returns to layer 0 so later text is
            // unaffected.
            numberFont.setLayer(2);
            numberFont.drawString(new StringBuffer().append("").append(targetNumber).toString(),
                    1 + 6 * (frameWidth(tileSprite, 1) - 1 + 0) + 2 + (frameWidth(tileSprite, 6) >> 1),
                    4 + (frameHeight(tileSprite, 6) >> 1), 3);
            numberFont.setLayer(0);
            drawBottomPanel(false, 0, 64, 106, 0, 0, 0);
            hintFont.setLayer(0);
            hintFont.drawString(new StringBuffer().append("# : ").append(messages[184]).toString(), 10, 111, 20);
            fullRedraw = false;
        }
        if (clearRowPending)
        {
            // Repaints the background under a clip to blank the list row at solvedCount, and then
            // its result tile on the right.
            graphics.setClip(2, frameHeight(headerSprite, 0) + 4 + solvedCount * 14, 81, listFont.getRegionHeight(2) + 4);
            clearArea(0);
            drawImageRegion(backgroundImage, 2, frameHeight(headerSprite, 0) + 4 + solvedCount * 14, 81,
                    listFont.getRegionHeight(2) + 4);
            graphics.setClip(94, frameHeight(headerSprite, 0) + solvedCount * (frameHeight(tileSprite, 0) + 0),
                    frameWidth(tileSprite, 0) + 2 + 5, frameHeight(tileSprite, 0) + 1);
            clearArea(0);
            drawImageRegion(backgroundImage, 94,
                    frameHeight(headerSprite, 0) + solvedCount * (frameHeight(tileSprite, 0) + 0),
                    frameWidth(tileSprite, 0) + 2 + 5, frameHeight(tileSprite, 0) + 1);
            graphics.setClip(0, 0, 128, 160);
            clearRowPending = false;
        }
        // Repaints the bottom panel only inside a band around the equation row, tall enough for
        // the arrows above and below it.
        graphics.setClip(9, 128 - (frameHeight(arrowSprite, 5) + 3), 118,
                2 * (frameHeight(arrowSprite, 5) + 3) + frameHeight(tileSprite, 6));
        drawBottomPanel(false, 0, 64, 106, 0, 0, 0);
        graphics.setClip(0, 0, 128, 160);
        // equation slots: operand, operator, operand
        tileSprite.drawSprite(graphics, 6, 10, 128, 0);
        // The operator slot follows the first operand with a two-pixel gap; the second operand
        // follows it with the same gap.
        tileSprite.drawSprite(graphics, 50, 10 + (frameWidth(tileSprite, 6) - 1) + 2, 128, 0);
        tileSprite.drawSprite(graphics, 6, 10 + (frameWidth(tileSprite, 6) - 1) + (frameWidth(tileSprite, 50) - 1) + 4, 128, 0);
        SpriteAnimation firstFont;
        String firstText;
        if (slotFilled[0])
        {
            firstFont = numberFont;
            firstText = new StringBuffer().append("").append(operandValues[selectedSlots[0]]).toString();
        }
        else
        {
            firstFont = numberFont;
            // The ++ runs only when this is the active slot, so idle empty slots show "?" without
            // advancing the counter, while the active one shows "_" on two of every four frames.
            firstText = indexCursor == 0 ? ++blinkCounter % 4 > 1 ? "_" : " " : "?";
        }
        firstFont.drawString(firstText, 10 + (frameWidth(tileSprite, 6) >> 1), 128 + (frameHeight(tileSprite, 6) >> 1), 3);
        SpriteAnimation operatorFont;
        String operatorText;
        if (slotFilled[1])
        {
            operatorFont = numberFont;
            operatorText = new StringBuffer().append("").append(operators[selectedSlots[1]]).toString();
        }
        else
        {
            operatorFont = numberFont;
            operatorText = indexCursor == 1 ? ++blinkCounter % 4 > 1 ? "_" : " " : "?";
        }
        operatorFont.drawString(operatorText, 10 + (frameWidth(tileSprite, 6) - 1) + 2 + (frameWidth(tileSprite, 50) >> 1),
                128 + (frameHeight(tileSprite, 50) >> 1), 3);
        SpriteAnimation secondFont;
        String secondText;
        if (slotFilled[2])
        {
            secondFont = numberFont;
            secondText = new StringBuffer().append("").append(operandValues[selectedSlots[2]]).toString();
        }
        else
        {
            secondFont = numberFont;
            secondText = indexCursor == 2 ? ++blinkCounter % 4 > 1 ? "_" : " " : "?";
        }
        secondFont.drawString(secondText,
                10 + (frameWidth(tileSprite, 6) - 1) + (frameWidth(tileSprite, 50) - 1) + 4 + (frameWidth(tileSprite, 6) >> 1),
                128 + (frameHeight(tileSprite, 6) >> 1), 3);
        // The shift binds looser than the addition, so this is (w6 - 1 + 2) * 2, the span of both
        // operand slots.
        numberFont.drawString("=", 10 + (frameWidth(tileSprite, 50) - 1) + (frameWidth(tileSprite, 6) - 1 + 2 << 1) + 3,
                128 + (frameHeight(tileSprite, 6) >> 1), 3);
        if (slotFilled[0] && slotFilled[1] && slotFilled[2])
        {
            // the result goes to index 11; subtraction and division never give a negative or fractional result
            switch (operators[selectedSlots[1]])
            {
                case '*':
                    // The result is kept at index 11, outside the range the new-round loop resets.
                    operandValues[11] = operandValues[selectedSlots[0]] * operandValues[selectedSlots[2]];
                    break;
                case '+':
                    operandValues[11] = operandValues[selectedSlots[0]] + operandValues[selectedSlots[2]];
                    break;
                case '-':
                    // Example: 3 - 8 gives -5, which becomes 5.
                    operandValues[11] = operandValues[selectedSlots[0]] - operandValues[selectedSlots[2]];
                    if (operandValues[11] < 0)
                    {
                        operandValues[11] = -1 * operandValues[11];
                    }
                    break;
                case '/':
                    // Integer division truncates: 7 / 2 gives 3. A zero divisor gives 0.
                    if (operandValues[selectedSlots[2]] > 0)
                    {
                        operandValues[11] = operandValues[selectedSlots[0]] / operandValues[selectedSlots[2]];
                    }
                    else
                    {
                        operandValues[11] = 0;
                    }
                    // A quotient of 0 from a smaller first operand swaps the operands: 3 / 8 gives
                    // 0, so 8 / 3 gives 2. A zero first operand leaves 0.
                    if (operandValues[11] < 1)
                    {
                        if (operandValues[selectedSlots[0]] > 0)
                        {
                            operandValues[11] = operandValues[selectedSlots[2]] / operandValues[selectedSlots[0]];
                            break;
                        }
                        operandValues[11] = 0;
                    }
                    break;
                default:
                    break;
            }
            // On every frame the equation matches, startTimer is reset, so elapsed time stays near
            // zero and the time-out check cannot fire during the success animation.
            if (operandValues[11] == targetNumber)
            {
                roundOver = true;
                startTimer = System.currentTimeMillis();
                // The layer follows blinkCounter parity, so the result flickers between layers 2
                // and 0.
                if (blinkCounter % 2 == 0)
                {
                    numberFont.setLayer(2);
                }
                else
                {
                    numberFont.setLayer(0);
                }
                // Plays sequence 5 on the result tile; the end-of-round block waits for this
                // sequence to reach its last frame.
                tileSprite.drawAnimation(5, graphics,
                        10 + (frameWidth(tileSprite, 50) - 1) + 2 * (frameWidth(tileSprite, 6) - 1 + 2) + 6, 128, false);
            }
            else
            {
                tileSprite.drawSprite(graphics, 6,
                        10 + (frameWidth(tileSprite, 50) - 1) + 2 * (frameWidth(tileSprite, 6) - 1 + 2) + 6, 128, 0);
            }
        }
        else
        {
            tileSprite.drawSprite(graphics, 6,
                    10 + (frameWidth(tileSprite, 50) - 1) + 2 * (frameWidth(tileSprite, 6) - 1 + 2) + 6, 128, 0);
        }
        // The result is shown whenever all three slots are filled, whether or not it matches the
        // target.
        if (slotFilled[0] && slotFilled[1] && slotFilled[2])
        {
            numberFont.drawString(new StringBuffer().append("").append(operandValues[11]).toString(),
                    10 + (frameWidth(tileSprite, 50) - 1) + 2 * (frameWidth(tileSprite, 6) - 1 + 2) + 6
                            + (frameWidth(tileSprite, 6) >> 1),
                    128 + (frameHeight(tileSprite, 6) >> 1), 3);
        }
        numberFont.setLayer(0);
        // arrows above and below the active slot
        switch (indexCursor)
        {
            case 0:
                // The up and down arrows bob by blinkCounter % 3 pixels, moving apart from the
                // slot.
                arrowSprite.drawSprite(graphics, 5, 10 + (frameWidth(tileSprite, 6) >> 1), 128 - blinkCounter % 3, 0);
                arrowSprite.drawSprite(graphics, 6, 10 + (frameWidth(tileSprite, 6) >> 1),
                        128 + frameHeight(tileSprite, 6) + blinkCounter % 3, 0);
                break;
            case 1:
                arrowSprite.drawSprite(graphics, 5, 10 + (frameWidth(tileSprite, 6) - 1) + 2 + (frameWidth(tileSprite, 50) >> 1),
                        128 - blinkCounter % 3, 0);
                arrowSprite.drawSprite(graphics, 6, 10 + (frameWidth(tileSprite, 6) - 1) + 2 + (frameWidth(tileSprite, 50) >> 1),
                        128 + frameHeight(tileSprite, 6) + blinkCounter % 3, 0);
                break;
            case 2:
                arrowSprite.drawSprite(graphics, 5,
                        10 + (frameWidth(tileSprite, 6) - 1) + (frameWidth(tileSprite, 50) - 1) + 4 + (frameWidth(tileSprite, 6) >> 1),
                        128 - blinkCounter % 3, 0);
                arrowSprite.drawSprite(graphics, 6,
                        10 + (frameWidth(tileSprite, 6) - 1) + (frameWidth(tileSprite, 50) - 1) + 4 + (frameWidth(tileSprite, 6) >> 1),
                        128 + frameHeight(tileSprite, 6) + blinkCounter % 3, 0);
                break;
            default:
                break;
        }
        // Header frame 21 is redrawn, clipped to the strip of the six number tiles.
        graphics.setClip(1, 6, 6 * (frameWidth(tileSprite, 1) - 1) + 1 + 1, frameHeight(tileSprite, 1) + 3);
        headerSprite.drawSprite(graphics, 21, 64, 26, 0);
        graphics.setClip(0, 0, 128, 160);
        if (menuShown)
        {
            graphics.setClip(0, 0, 128, 30);
            // screenTitle must be non-null whenever menuShown is true.
            titleLength = screenTitle.length();
            graphics.setClip(0, 0, 128, 160);
            drawSoftKeys(183, 187);
            graphics.setClip(0, 0, 128, 160);
            drawMenu();
        }
        else
        {
            // A request from elsewhere to refresh only the top 31 pixels.
            if (headerDirty)
            {
                graphics.setClip(0, 0, 128, 31);
                clearArea(0);
                drawImageRegion(backgroundImage, 0, 0, 128, 31);
                headerSprite.drawSprite(graphics, 21, 64, 26, 0);
                headerDirty = false;
            }
            // the six starting numbers; used or selected ones are dimmed, the selected ones lowered
            for (int i1 = 0; i1 < 6; i1++)
            {
                if (!operandAvailable[i1])
                {
                    tileSprite.setLayer(1);
                    numberFont.setLayer(1);
                }
                // Both chosen operands use layer 1 even while still available.
                if (selectedSlots[0] == i1 || selectedSlots[2] == i1)
                {
                    tileSprite.setLayer(1);
                    numberFont.setLayer(1);
                }
                // With the cursor on the operator slot, both chosen operands are lowered from y 4
                // to y 7; with it on an operand slot, only the number that slot holds is lowered.
                if (indexCursor != 0 && indexCursor != 2)
                {
                    if (selectedSlots[0] != i1 && selectedSlots[2] != i1)
                    {
                        tileSprite.drawSprite(graphics, 1, 1 + i1 * (frameWidth(tileSprite, 1) - 1), 4, 0);
                    }
                    else
                    {
                        tileSprite.drawSprite(graphics, 1, 1 + i1 * (frameWidth(tileSprite, 1) - 1), 7, 0);
                    }
                }
                else if (selectedSlots[indexCursor] == i1)
                {
                    tileSprite.drawSprite(graphics, 1, 1 + i1 * (frameWidth(tileSprite, 1) - 1), 7, 0);
                }
                else
                {
                    tileSprite.drawSprite(graphics, 1, 1 + i1 * (frameWidth(tileSprite, 1) - 1), 4, 0);
                }
                // Values of 0 or less leave the tile without digits.
                if (operandValues[i1] > 0)
                {
                    if (indexCursor != 0 && indexCursor != 2)
                    {
                        if (selectedSlots[0] != i1 && selectedSlots[2] != i1)
                        {
                            numberFont.drawString(new StringBuffer().append("").append(operandValues[i1]).toString(),
                                    1 + i1 * (frameWidth(tileSprite, 1) - 1) + (frameWidth(tileSprite, 1) - 1 >> 1) + 1,
                                    4 + (frameHeight(tileSprite, 1) >> 1), 3);
                        }
                        else
                        {
                            numberFont.drawString(new StringBuffer().append("").append(operandValues[i1]).toString(),
                                    1 + i1 * (frameWidth(tileSprite, 1) - 1) + (frameWidth(tileSprite, 1) - 1 >> 1) + 1,
                                    4 + (frameHeight(tileSprite, 1) >> 1) + 3, 3);
                        }
                    }
                    else if (selectedSlots[indexCursor] == i1)
                    {
                        numberFont.drawString(new StringBuffer().append("").append(operandValues[i1]).toString(),
                                1 + i1 * (frameWidth(tileSprite, 1) - 1) + (frameWidth(tileSprite, 1) - 1 >> 1) + 1,
                                4 + (frameHeight(tileSprite, 1) >> 1) + 3, 3);
                    }
                    else
                    {
                        numberFont.drawString(new StringBuffer().append("").append(operandValues[i1]).toString(),
                                1 + i1 * (frameWidth(tileSprite, 1) - 1) + (frameWidth(tileSprite, 1) - 1 >> 1) + 1,
                                4 + (frameHeight(tileSprite, 1) >> 1), 3);
                    }
                }
                // Layers return to 0 on each pass, so dimming applies only to the current number;
                // the target tile is repainted on each pass with its own layer.
                tileSprite.setLayer(0);
                tileSprite.drawSprite(graphics, 6, 1 + 6 * (frameWidth(tileSprite, 1) - 1 + 0) + 2, 4, 0);
                numberFont.setLayer(2);
                numberFont.drawString(new StringBuffer().append("").append(targetNumber).toString(),
                        1 + 6 * (frameWidth(tileSprite, 1) - 1 + 0) + 2 + (frameWidth(tileSprite, 6) >> 1),
                        4 + (frameHeight(tileSprite, 6) >> 1), 3);
                numberFont.setLayer(0);
            }
            drawSoftKeys(183, 187);
        }
        // intermediate results from solved equations
        for (int i1 = 0; i1 < 4; i1++)
        {
            // -1 marks an empty slot; a stored result that is no longer available was consumed by
            // a later equation and uses layer 1.
            if (!operandAvailable[6 + i1] && operandValues[6 + i1] >= 0)
            {
                tileSprite.setLayer(1);
                numberFont.setLayer(1);
            }
            if (operandValues[6 + i1] >= 0)
            {
                // The background is repainted behind the tile first, so a shift between x 97 and
                // 100 leaves no trace.
                graphics.setClip(94, frameHeight(headerSprite, 0) + i1 * (frameHeight(tileSprite, 0) + 0),
                        frameWidth(tileSprite, 0) + 3 + 2, frameHeight(tileSprite, 0) + 1);
                clearArea(0);
                drawImageRegion(backgroundImage, 94, frameHeight(headerSprite, 0) + i1 * (frameHeight(tileSprite, 0) + 0),
                        frameWidth(tileSprite, 0) + 3 + 2, frameHeight(tileSprite, 0) + 1);
                graphics.setClip(0, 0, 128, 160);
                if (selectedSlots[0] == 6 + i1 || selectedSlots[2] == 6 + i1)
                {
                    tileSprite.setLayer(1);
                    numberFont.setLayer(1);
                }
                // The result held by the active slot is drawn 3 pixels further left, at x 97
                // instead of 100.
                if (selectedSlots[indexCursor] == 6 + i1)
                {
                    tileSprite.drawSprite(graphics, 0, 97, frameHeight(headerSprite, 0) + i1 * (frameHeight(tileSprite, 0) + 0), 0);
                    numberFont.drawString(new StringBuffer().append("").append(operandValues[6 + i1]).toString(),
                            97 + (frameWidth(tileSprite, 6) >> 1),
                            frameHeight(headerSprite, 0) - 1 + i1 * (frameHeight(tileSprite, 0) + 0) + (frameHeight(tileSprite, 0) >> 1), 3);
                }
                else
                {
                    tileSprite.drawSprite(graphics, 0, 100, frameHeight(headerSprite, 0) + i1 * (frameHeight(tileSprite, 0) + 0), 0);
                    numberFont.drawString(new StringBuffer().append("").append(operandValues[6 + i1]).toString(),
                            100 + (frameWidth(tileSprite, 6) >> 1),
                            frameHeight(headerSprite, 0) - 1 + i1 * (frameHeight(tileSprite, 0) + 0) + (frameHeight(tileSprite, 0) >> 1), 3);
                }
            }
            tileSprite.setLayer(0);
            numberFont.setLayer(0);
        }
        // Bounded by both the array length and the four visible rows.
        for (int i1 = 0; i1 < equations.length && i1 < 4; i1++)
        {
            listFont.drawString(equations[i1], 2, frameHeight(headerSprite, 0) + 4 + i1 * 14, 20);
        }
        displayTimeTotal = System.currentTimeMillis() - startTimer;
        if (!roundOver)
        {
            graphics.setClip(8, 100, 112, 5);
            // Passes whole elapsed seconds against the limit: with difficulty 3 and 30000 ms
            // elapsed, that is 30 of 75.
            drawProgressBar(8, 100, 112, 5, (int) (displayTimeTotal / 1000L), 75 - 15 * (difficulty - 3), false);
            graphics.setClip(0, 0, 128, 160);
        }
        // warning sound five seconds before the time runs out
        if (displayTimeTotal >= (75 - 15 * (difficulty - 3) - 5) * 1000 && warningPending)
        {
            playSound(17);
            warningPending = false;
        }
        // The comparison is strict, so at exactly the limit the round continues for one more
        // frame.
        if (displayTimeTotal > (75 - 15 * (difficulty - 3)) * 1000)
        {
            roundOver = true;
            // Plays the time-up sequence until its frame index passes the last frame, then the
            // else branch ends the round.
            if (timeUpSprite.getFrameIndex(0) < timeUpSprite.getLastFrameIndex(0) + 1)
            {
                drawBottomPanel(false, 0, 64, 106, 0, 0, 0);
                timeUpSprite.drawAnimation(0, graphics, 64, 80, false);
                messageFont.drawString(messages[243], 64, 110, 17);
                graphics.setClip(0, 0, 128, 160);
            }
            else
            {
                // Ends the round the same way a solved equation does: input reset, timer
                // restarted, state 56, full redraw with cursorChange, and sound 6.
                timeUpSprite.resetSequence(0);
                drawBottomPanel(false, 0, 64, 106, 0, 0, 0);
                resetInput();
                startTimer = System.currentTimeMillis();
                changeState(56);
                keyValue = 0;
                keyTime = 0L;
                fullRedraw = true;
                menuShown = false;
                cursorChange = true;
                playSound(6);
            }
            drawSoftKeys(189, 187);
        }
        else if (operandAvailable[10])
        {
            resetInput();
            menuShown = true;
            cursorChange = true;
        }
        else if (roundOver && tileSprite.getFrameIndex(5) > tileSprite.getLastFrameIndex(5) - 1)
        {
            // store the solved equation and its result as a new number
            operandValues[6 + solvedCount] = operandValues[11];
            // The new result becomes selectable, while both numbers it came from are retired.
            operandAvailable[6 + solvedCount] = true;
            operandAvailable[selectedSlots[0]] = false;
            operandAvailable[selectedSlots[2]] = false;
            // Records which indices were consumed, so the equation can be traced back to its
            // operands.
            equationOperands[solvedCount][0] = selectedSlots[0];
            equationOperands[solvedCount][1] = selectedSlots[2];
            // Example: operands 4 and 6 with '*' give the text "4*6=24".
            equations[solvedCount] = new StringBuffer().append("").append(operandValues[selectedSlots[0]])
                    .append(operators[selectedSlots[1]]).append(operandValues[selectedSlots[2]])
                    .append("=").append(operandValues[11]).toString();
            // Advanced only after every write at the old index.
            solvedCount++;
            resetInput();
            startTimer = System.currentTimeMillis();
            changeState(56);
            keyValue = 0;
            keyTime = 0L;
            fullRedraw = true;
            menuShown = false;
            cursorChange = true;
            // Rewinds sequence 5 so the next success animation starts from its first frame.
            tileSprite.resetSequence(5);
            playSound(6);
        }
        // Cleared on every call, so a resume applies only to the fullRedraw that follows the flag
        // being set.
        needsRedraw = false;
    }

    // selects the first two available numbers as operands
    private static void selectInitialOperands()
    {
        // Scanning wraps modulo 11 over indices 0 to 10, the range operandAvailable covers.
        scanIndex = 0;
        while (!operandAvailable[scanIndex])
        {
            scanIndex = (scanIndex + 1) % 11;
        }
        selectedSlots[0] = scanIndex;
        // Steps past the first pick, so the second operand is a different index whenever another
        // one is available.
        scanIndex = (scanIndex + 1) % 11;
        while (!operandAvailable[scanIndex])
        {
            scanIndex = (scanIndex + 1) % 11;
        }
        selectedSlots[2] = scanIndex;
        // The operator slot starts at operators[0].
        selectedSlots[1] = 0;
    }
}
