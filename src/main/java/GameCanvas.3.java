/*
 * Draws the game's screens on a 128x160 area, mostly as animations that move one step per call,
 * and handles menu cursor keys. Nearly all state is held in static fields, and every draw method
 * writes through the shared `graphics` field, so that field must be set before any of them runs.
 * Each animation method keeps its position in `counters[1]`, and often a sub-count in
 * `counters[0]`. It returns true on its final step and then sets `counters[1]` back to 0, so the
 * next run starts from the beginning. When `needsRedraw` is set, some animations also repaint the
 * parts they drew on earlier steps.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean currentInputMode = true;
    public static boolean needsRedraw;
    public static boolean running = true;
    public static int clipX = 11;
    public static int buttonWidth = 12;
    public static int fontHeight = 13;
    private static SpriteAnimation cursorSprite;
    public static boolean stepPending;

    // animation state
    public static int[] counters = {0, 0, 0};
    /**
     * Score each player earned this round. The results animation first shows `totalScores` minus
     * this value, then counts this value back on.
     */
    public static int[] roundScores = {0, 0};
    /**
     * Running totals for the two players, which already include `roundScores`. Index 0 is drawn in
     * the left column and index 1 in the right.
     */
    public static int[] totalScores = {0, 0};
    /**
     * Upper-cased and trimmed, this is drawn as the label above the left score column in
     * `animateResults`.
     */
    public static String typedWord = "";
    /**
     * Upper-cased and trimmed, this is drawn as the label above the right score column, at x 96.
     */
    public static String message = "";
    /**
     * Adding 5 to this value gives the `buttonE` frame drawn on the right side of the results
     * screen.
     */
    public static int currentPlayer = 0;
    /**
     * Adding 5 to this value gives the `buttonE` frame drawn on the left side of the results
     * screen. The initial -1 would select frame 4.
     */
    public static int currentScreen = -1;
    /**
     * Hold counter used in `animateLetterReveal` while a finished tile stays on screen before the
     * next tile starts.
     */
    public static int animTick;
    /**
     * Numbers printed in the six tiles of `animateLetterReveal`, so it needs at least six entries.
     */
    public static int[] cellValues;
    /**
     * One flag per tile in the nine-letter row. False marks a letter already used by the guess and
     * selects the alternate layer when that tile is drawn. Needs at least nine entries.
     */
    public static boolean[] cardVisible;
    /**
     * Number of guess letters revealed so far during step 1 of `animateWordGuess`.
     */
    public static int combo;
    /**
     * Set once `animateWordGuess` has drawn the complete guess. No code here sets it back to
     * false.
     */
    public boolean answerShown = false;
    /**
     * Value the seventh tile counts up to, in sixths, during stage 2 of `animateLetterReveal`.
     */
    public static int targetValue;
    /**
     * Result of `labelFont.wrapText`. `drawHelpScreen` passes it to `drawWrapped` and advances its
     * row offset by element 0 plus one.
     */
    public static char[] glyphsA;
    private static Image backgroundImage;
    private static SpriteAnimation buttonE;
    private static SpriteAnimation bannerSprite;
    private static SpriteAnimation tileSprite;
    private static SpriteAnimation arrowSprite;
    private static Image background;
    private static SpriteAnimation labelFont;
    private static SpriteAnimation bodyFont;
    private static SpriteAnimation answerFont;
    /**
     * Index of the selected menu entry. It wraps within the length of the array passed to
     * `navigateMenu`.
     */
    private static int animTick2;
    public static String playerName;
    /**
     * Key code that `navigateMenu` tests. 14 or 9 moves forward, and 13 or 3 moves back.
     */
    public static int pressedKey;
    /**
     * Target of every draw call in this class. It must be assigned before any draw method is
     * called.
     */
    public static Graphics graphics;
    public static boolean repaintNeeded;
    /**
     * Screen 11 changes the backward menu step in `navigateMenu`.
     */
    public static int screenId;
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
     * Moves `animTick2` through as many entries as `i` has. Only the array's length is used, never
     * its contents. On a handled key it flags a repaint, restarts cursor sequence 1, sets
     * `stepPending` and returns true. Any other key returns false and changes nothing.
     */
    private static boolean navigateMenu(int i[])
    {
        if(pressedKey == 14 || pressedKey == 9)
        {
            animTick2++;
            // Wraps forward from the last entry to 0. For example, with 3 entries the index goes 2
            // → 0.
            if(animTick2 > i.length - 1)
                animTick2 = 0;
            repaintNeeded = true;
            cursorSprite.resetSequence(1);
            stepPending = true;
            return true;
        }
        if(pressedKey == 13 || pressedKey == 3)
        {
            animTick2--;
            // On screen 11, entry 0 is skipped going backward when `playerName` has fewer than 3
            // characters or has '#' as its second character. For example, moving back from 1 gives
            // 0, then -1, which the next check wraps to the last entry.
            if(animTick2 == 0 && screenId == 11 && (playerName.length() < 3 || playerName.charAt(1) == '#'))
                animTick2--;
            if(animTick2 < 0)
                animTick2 = i.length - 1;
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
     * `messages[i]` and `messages[j]`. A label whose text has one character or fewer draws
     * nothing. Index 187 draws `arrowSprite` frame 6 in place of a button and text.
     */
    private static void drawChoiceLabels(int i, int j)
    {
        String s = messages[i];
        String s1 = messages[j];
        bodyFont.setLayer(0);
        if(s.length() > 1)
        {
            if(i == 187)
                arrowSprite.drawSprite(graphics, 6, 3, 160 - measureHeight(arrowSprite, 6), 0);
            else
            {
                // `buttonWidth` is used here as a frame index of `cursorSprite` (12), not as a
                // pixel width.
                cursorSprite.drawSprite(graphics, buttonWidth, 0, 160, 0);
                // `measureText` must run first, because the next line reads the measured width
                // from `SpriteAnimation.maxLineWidth`.
                bodyFont.measureText(s.getBytes());
                // Centres the text on the left button: x = (frame width − text width) / 2. For
                // example, a 40-pixel frame and 20-pixel text give x 10.
                bodyFont.drawString(s, (measureWidth(cursorSprite, buttonWidth) - SpriteAnimation.maxLineWidth) / 2, 160, 36);
            }
        }
        if(s1.length() > 1)
            if(j == 187)
            {
                arrowSprite.drawSprite(graphics, 6, 119, 160 - measureHeight(arrowSprite, 6), 0);
                return;
            } else
            {
                // `fontHeight` is used as a frame index of `cursorSprite` (13). The frame is drawn
                // at x 128, the right edge.
                cursorSprite.drawSprite(graphics, fontHeight, 128, 160, 0);
                bodyFont.measureText(s1.getBytes());
                // Computes x as 128 − frameWidth/2 + textWidth/2, passed with anchor 40. For
                // example, a 40-pixel frame and 20-pixel text give 118.
                bodyFont.drawString(s1, 128 - measureWidth(cursorSprite, fontHeight) / 2 + SpriteAnimation.maxLineWidth / 2, 159, 40);
                return;
            }
    }

    /**
     * Draws the header box without the banner sprite.
     */
    private void drawTitleFrame(int i)
    {
        drawBorderBox(i, false);
    }

    /**
     * Draws the full-width header box, whose height comes from frame 0 of `bannerSprite`. When
     * `flag` is true it adds banner frame 22 at x 64, y 30. When `i` is 3 it adds ">>" at the
     * right edge.
     */
    private static void drawBorderBox(int i, boolean flag)
    {
        if(flag)
        {
            graphics.setColor(7149312);
            // Width 127 and height h−1 outline exactly 128×h pixels. The fill is inset by one
            // pixel on every side so the outline stays visible.
            graphics.drawRect(0, 0, 127, measureHeight(bannerSprite, 0) - 1);
            graphics.setColor(16711620);
            graphics.fillRect(1, 1, 126, measureHeight(bannerSprite, 0) - 2);
            bannerSprite.drawSprite(graphics, 22, 64, 30, 0);
        } else
        {
            graphics.setColor(7149312);
            graphics.drawRect(0, 0, 127, measureHeight(bannerSprite, 0) - 1);
            graphics.setColor(16711620);
            graphics.fillRect(1, 1, 126, measureHeight(bannerSprite, 0) - 2);
        }
        if(i == 3)
        {
            labelFont.setLayer(1);
            labelFont.drawString(">>", 127, 29, 40);
        }
    }

    /**
     * Animates a guess `s1` built from the letters of a nine-letter row `s`. Both are compared in
     * upper case, and `s` must have at least nine characters. Step 0 draws the row at y 137. Step
     * 1 places one more guess letter per advance in the row above, switching the row tiles it used
     * to layer 1. When `flag` is true, the finished state is drawn at once. The method returns
     * true only when the finished state has been drawn.
     */
    private boolean animateWordGuess(String s, String s1, boolean flag)
    {
        String s2 = s.toUpperCase();
        String s3 = s1.toUpperCase();
        if(!flag)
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
                    answerFont.setLayer(0);
                    for(int i = 0; i < 9; i++)
                    {
                        cardVisible[i] = true;
                        // Tiles sit at x 5 + i × (width − 1), so neighbouring tiles overlap by one
                        // pixel.
                        tileSprite.drawSprite(graphics, 10, 5 + i * (measureWidth(tileSprite, 10) - 1), 137, 0);
                        answerFont.drawString(new StringBuffer().append("").append(s2.charAt(i)).toString(), 5 + i * (measureWidth(tileSprite, 10) - 1) + (measureWidth(tileSprite, 10) >> 1), 137 + (measureHeight(tileSprite, 10) >> 1), 3);
                    }

                    combo = 0;
                    counters[1]++;
                    return false;

                case 1:
                    if(combo < s3.length())
                    {
                        // Each guess letter claims the first matching row letter that is still
                        // unused. For example, a guess with two E's marks two different E tiles
                        // when the row contains two.
                        cardVisible[findLetterIndex(s3.charAt(combo), s2, cardVisible)] = false;
                        for(int j = 0; j < 9; j++)
                        {
                            if(j <= combo)
                            {
                                // The guess row sits at y 137 − tileHeight − 2, which leaves a
                                // 2-pixel gap above the letter row.
                                tileSprite.drawSprite(graphics, 10, 5 + j * (measureWidth(tileSprite, 10) - 1), (137 - measureHeight(tileSprite, 10)) - 2, 0);
                                answerFont.drawString(new StringBuffer().append("").append(s3.charAt(j)).toString(), 5 + j * (measureWidth(tileSprite, 10) - 1) + (measureWidth(tileSprite, 10) >> 1), (137 - measureHeight(tileSprite, 10)) - 2 + (measureHeight(tileSprite, 10) >> 1), 3);
                            }
                            // The layer is switched only for used tiles. The reset two lines below
                            // keeps that switch from affecting the next tile.
                            if(!cardVisible[j])
                            {
                                tileSprite.setLayer(1);
                                answerFont.setLayer(1);
                            }
                            tileSprite.drawSprite(graphics, 10, 5 + j * (measureWidth(tileSprite, 10) - 1), 137, 0);
                            answerFont.drawString(new StringBuffer().append("").append(s2.charAt(j)).toString(), 5 + j * (measureWidth(tileSprite, 10) - 1) + (measureWidth(tileSprite, 10) >> 1), 137 + (measureHeight(tileSprite, 10) >> 1), 3);
                            tileSprite.setLayer(0);
                            answerFont.setLayer(0);
                        }

                        combo++;
                        return false;
                    }
                    // All letters are placed. The flags are rebuilt from scratch and both rows are
                    // redrawn together so the final frame is complete.
                    answerShown = true;
                    for(int k = 0; k < 9; k++)
                        cardVisible[k] = true;

                    for(int l = 0; l < s3.length(); l++)
                    {
                        cardVisible[findLetterIndex(s3.charAt(l), s2, cardVisible)] = false;
                        tileSprite.drawSprite(graphics, 10, 5 + l * (measureWidth(tileSprite, 10) - 1), (137 - measureHeight(tileSprite, 10)) - 2, 0);
                        answerFont.drawString(new StringBuffer().append("").append(s3.charAt(l)).toString(), 5 + l * (measureWidth(tileSprite, 10) - 1) + (measureWidth(tileSprite, 10) >> 1), (137 - measureHeight(tileSprite, 10)) - 2 + (measureHeight(tileSprite, 10) >> 1), 3);
                    }

                    for(int i1 = 0; i1 < 9; i1++)
                    {
                        if(!cardVisible[i1])
                        {
                            tileSprite.setLayer(1);
                            answerFont.setLayer(1);
                        }
                        tileSprite.drawSprite(graphics, 10, 5 + i1 * (measureWidth(tileSprite, 10) - 1), 137, 0);
                        answerFont.drawString(new StringBuffer().append("").append(s2.charAt(i1)).toString(), 5 + i1 * (measureWidth(tileSprite, 10) - 1) + (measureWidth(tileSprite, 10) >> 1), 137 + (measureHeight(tileSprite, 10) >> 1), 3);
                        tileSprite.setLayer(0);
                        answerFont.setLayer(0);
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
            answerFont.setLayer(0);
            for(int j1 = 0; j1 < 9; j1++)
                cardVisible[j1] = true;

            for(int k1 = 0; k1 < s3.length(); k1++)
            {
                cardVisible[findLetterIndex(s3.charAt(k1), s2, cardVisible)] = false;
                tileSprite.drawSprite(graphics, 10, 5 + k1 * (measureWidth(tileSprite, 10) - 1), (137 - measureHeight(tileSprite, 10)) - 2, 0);
                answerFont.drawString(new StringBuffer().append("").append(s3.charAt(k1)).toString(), 5 + k1 * (measureWidth(tileSprite, 10) - 1) + (measureWidth(tileSprite, 10) >> 1), (137 - measureHeight(tileSprite, 10)) - 2 + (measureHeight(tileSprite, 10) >> 1), 3);
            }

            for(int l1 = 0; l1 < 9; l1++)
            {
                if(!cardVisible[l1])
                {
                    tileSprite.setLayer(1);
                    answerFont.setLayer(1);
                }
                tileSprite.drawSprite(graphics, 10, 5 + l1 * (measureWidth(tileSprite, 10) - 1), 137, 0);
                answerFont.drawString(new StringBuffer().append("").append(s2.charAt(l1)).toString(), 5 + l1 * (measureWidth(tileSprite, 10) - 1) + (measureWidth(tileSprite, 10) >> 1), 137 + (measureHeight(tileSprite, 10) >> 1), 3);
                tileSprite.setLayer(0);
                answerFont.setLayer(0);
            }

            counters[1] = 0;
            return true;
        }
        // Reached on ticks that are not a multiple of four, or when `counters[1]` is neither 0 nor
        // 1.
        return false;
    }

    // Finds the first position of the letter in the word that is still marked visible.
    private static int findLetterIndex(char c, String s, boolean aflag[])
    {
        int i = -1;
        int j;
        do
        {
            // When no later match exists, the search restarts at position 0. For example, with
            // word "ABA", letter 'A' and flags {false, true, true}: position 0 is rejected, and
            // the next search from 1 returns 2.
            if((j = s.indexOf(c, i + 1)) <= -1)
                j = 0;
            i = j;
        } while(!aflag[i]);
        if(i > -1)
            return i;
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
        answerFont.setLayer(0);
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
            graphics.setClip(0, (160 - (80 + measureHeight(buttonE, 5) >> 1)) - 3 - answerFont.getLineHeight() - 3, counters[1] * 21, measureHeight(buttonE, 5) + 9 + answerFont.getLineHeight() + answerFont.getLineHeight() + 3 + 10);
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
            buttonE.drawSprite(graphics, currentScreen + 5, (64 - measureWidth(buttonE, 5) >> 1) - (11 - counters[1]) * 16, (160 - (80 + measureHeight(buttonE, 5) >> 1)) - answerFont.getLineHeight() - 3, 0);
            // (128 − ((64 + w) >> 1)) equals 96 − w/2, which centres the sprite in the right half.
            // The sprite slides in from the right by the same 16 pixels per tick.
            buttonE.drawSprite(graphics, currentPlayer + 5, (128 - (64 + measureWidth(buttonE, 5) >> 1)) + (11 - counters[1]) * 16, (160 - (80 + measureHeight(buttonE, 5) >> 1)) - answerFont.getLineHeight() - 3, 0);
        } else
        if(counters[1] < 15)
        {
            graphics.setClip(0, 0, 128, 160);
            drawOverlay(false);
            drawBottomBar();
            buttonE.drawSprite(graphics, currentScreen + 5, 64 - measureWidth(buttonE, 5) >> 1, (160 - (80 + measureHeight(buttonE, 5) >> 1)) - answerFont.getLineHeight() - 3, 0);
            buttonE.drawSprite(graphics, currentPlayer + 5, 128 - (64 + measureWidth(buttonE, 5) >> 1), (160 - (80 + measureHeight(buttonE, 5) >> 1)) - answerFont.getLineHeight() - 3, 0);
            labelFont.setLayer(2);
            // x 32 and x 96 are the centres of the left and right halves.
            labelFont.drawString(new StringBuffer().append("").append(typedWord.trim().toUpperCase()).toString(), 32, ((160 - (80 - measureHeight(buttonE, 5) >> 1)) + 3 - answerFont.getLineHeight()) - 3, 17);
            labelFont.drawString(new StringBuffer().append("").append(message.trim().toUpperCase()).toString(), 96, ((160 - (80 - measureHeight(buttonE, 5) >> 1)) + 3 - answerFont.getLineHeight()) - 3, 17);
            // Drawn 20 pixels low on tick 12, 10 on tick 13 and 0 on tick 14, so the previous
            // total drops into place.
            answerFont.drawString(new StringBuffer().append("").append(totalScores[0] - roundScores[0]).toString(), 32, (160 - (80 - measureHeight(buttonE, 5) >> 1)) + 3 + (14 - counters[1]) * 10, 17);
            answerFont.drawString(new StringBuffer().append("").append(totalScores[1] - roundScores[1]).toString(), 96, (160 - (80 - measureHeight(buttonE, 5) >> 1)) + 3 + (14 - counters[1]) * 10, 17);
        } else
        if(counters[1] < 25)
        {
            graphics.setClip(0, 0, 128, 160);
            drawOverlay(false);
            drawBottomBar();
            buttonE.drawSprite(graphics, currentScreen + 5, 64 - measureWidth(buttonE, 5) >> 1, (160 - (80 + measureHeight(buttonE, 5) >> 1)) - answerFont.getLineHeight() - 3, 0);
            buttonE.drawSprite(graphics, currentPlayer + 5, 128 - (64 + measureWidth(buttonE, 5) >> 1), (160 - (80 + measureHeight(buttonE, 5) >> 1)) - answerFont.getLineHeight() - 3, 0);
            labelFont.setLayer(2);
            labelFont.drawString(new StringBuffer().append("").append(typedWord.trim().toUpperCase()).toString(), 32, ((160 - (80 - measureHeight(buttonE, 5) >> 1)) + 3 - answerFont.getLineHeight()) - 3, 17);
            labelFont.drawString(new StringBuffer().append("").append(message.trim().toUpperCase()).toString(), 96, ((160 - (80 - measureHeight(buttonE, 5) >> 1)) + 3 - answerFont.getLineHeight()) - 3, 17);
            answerFont.drawString(new StringBuffer().append("").append(totalScores[0] - roundScores[0]).toString(), 32, (160 - (80 - measureHeight(buttonE, 5) >> 1)) + 3, 17);
            answerFont.drawString(new StringBuffer().append("").append(totalScores[1] - roundScores[1]).toString(), 96, (160 - (80 - measureHeight(buttonE, 5) >> 1)) + 3, 17);
            // Clearing `counters[0]` here makes the count-up that follows start from zero.
            counters[0] = 0;
        } else
        {
            graphics.setClip(0, 0, 128, 160);
            drawOverlay(false);
            drawBottomBar();
            buttonE.drawSprite(graphics, currentScreen + 5, 64 - measureWidth(buttonE, 5) >> 1, (160 - (80 + measureHeight(buttonE, 5) >> 1)) - answerFont.getLineHeight() - 3, 0);
            buttonE.drawSprite(graphics, currentPlayer + 5, 128 - (64 + measureWidth(buttonE, 5) >> 1), (160 - (80 + measureHeight(buttonE, 5) >> 1)) - answerFont.getLineHeight() - 3, 0);
            labelFont.setLayer(2);
            labelFont.drawString(new StringBuffer().append("").append(typedWord.trim().toUpperCase()).toString(), 32, ((160 - (80 - measureHeight(buttonE, 5) >> 1)) + 3 - answerFont.getLineHeight()) - 3, 17);
            labelFont.drawString(new StringBuffer().append("").append(message.trim().toUpperCase()).toString(), 96, ((160 - (80 - measureHeight(buttonE, 5) >> 1)) + 3 - answerFont.getLineHeight()) - 3, 17);
            counters[0]++;
            // count the round score up onto the previous total
            answerFont.drawString(new StringBuffer().append("").append((totalScores[0] - roundScores[0]) + (counters[0] <= roundScores[0] ? counters[0] : roundScores[0])).toString(), 32, (160 - (80 - measureHeight(buttonE, 5) >> 1)) + 3, 17);
            answerFont.drawString(new StringBuffer().append("").append((totalScores[1] - roundScores[1]) + (counters[0] <= roundScores[1] ? counters[0] : roundScores[1])).toString(), 96, (160 - (80 - measureHeight(buttonE, 5) >> 1)) + 3, 17);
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
        tileImageInRect(background, 0, 100, 128, 50);
    }

    /**
     * Runs in four stages on `counters[1]`. Stage 0 shows the banner for six ticks. Stage 1 plays
     * tile sequence 0 and then shows a number in each of six slots. Stage 2 plays sequence 1 in a
     * seventh slot and counts `targetValue` up in sixths. Stage 3 waits one tick and returns true.
     */
    private static boolean animateLetterReveal()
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
                animTick = 0;
            }
            return false;

        case 1:
            if(needsRedraw)
            {
                bannerSprite.drawSprite(graphics, 21, 64, 26, 0);
                for(int i = 0; i < counters[0]; i++)
                {
                    tileSprite.drawSprite(graphics, 1, 1 + i * (measureWidth(tileSprite, 1) - 1), 4, 0);
                    answerFont.setLayer(0);
                    answerFont.drawString(new StringBuffer().append("").append(cellValues[i]).toString(), 1 + i * (measureWidth(tileSprite, 1) - 1) + (measureWidth(tileSprite, 1) - 1 >> 1) + 1, 4 + (measureHeight(tileSprite, 1) >> 1), 3);
                }

            }
            if(counters[0] < 6)
            {
                // A frame index below last + 1 means the open animation is still playing. Equal to
                // last + 1 means it has finished and the value is shown.
                if(tileSprite.getFrameIndex(0) < tileSprite.getLastFrameIndex(0) + 1)
                    tileSprite.drawAnimation(0, graphics, 1 + counters[0] * (measureWidth(tileSprite, 1) - 1), 4, false);
                else
                if(tileSprite.getFrameIndex(0) == tileSprite.getLastFrameIndex(0) + 1)
                {
                    if(needsRedraw)
                        tileSprite.drawSprite(graphics, 1, 1 + counters[0] * (measureWidth(tileSprite, 1) - 1), 4, 0);
                    answerFont.setLayer(0);
                    answerFont.drawString(new StringBuffer().append("").append(cellValues[counters[0]]).toString(), 1 + counters[0] * (measureWidth(tileSprite, 1) - 1) + (measureWidth(tileSprite, 1) - 1 >> 1) + 1, 4 + (measureHeight(tileSprite, 1) >> 1), 3);
                    // `animTick` runs through 0, 1, 2, 3 and the tile advances on 4. Setting it to
                    // −1 and then incrementing puts it back at 0 for the next tile.
                    if(animTick > 3)
                    {
                        counters[0]++;
                        tileSprite.resetSequence(0);
                        animTick = -1;
                    }
                    animTick++;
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
                    tileSprite.drawSprite(graphics, 1, 1 + j * (measureWidth(tileSprite, 1) - 1), 4, 0);
                    answerFont.setLayer(0);
                    answerFont.drawString(new StringBuffer().append("").append(cellValues[j]).toString(), 1 + j * (measureWidth(tileSprite, 1) - 1) + (measureWidth(tileSprite, 1) >> 1), 4 + (measureHeight(tileSprite, 1) >> 1), 3);
                }

            }
            if(tileSprite.getFrameIndex(1) < tileSprite.getLastFrameIndex(1) + 1)
                tileSprite.drawAnimation(1, graphics, 1 + 6 * (measureWidth(tileSprite, 1) - 1 + 0) + 2, 4, false);
            else
            {
                answerFont.setLayer(2);
                tileSprite.drawSprite(graphics, 6, 1 + 6 * (measureWidth(tileSprite, 1) - 1 + 0) + 2, 4, 0);
                // Shows `counters[0]` × `targetValue` / 6 for `counters[0]` from 0 to 6. For
                // example, a target of 30 shows 0, 5, 10 … 30. Multiplying before dividing keeps
                // the values exact until the final step.
                answerFont.drawString(new StringBuffer().append("").append((counters[0] * targetValue) / 6).toString(), 1 + 6 * (measureWidth(tileSprite, 1) - 1 + 0) + 2 + (measureWidth(tileSprite, 6) >> 1), 4 + (measureHeight(tileSprite, 6) >> 1), 3);
                answerFont.setLayer(0);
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
     * Draws a help page from `j` consecutive messages starting at `messages[i]`, adds a footer
     * from entry 84, and draws the labels for entries 189 and 187. Each message is upper-cased,
     * wrapped to width 135 and stacked below the previous one.
     */
    private static void drawHelpScreen(int i, int j)
    {
        bannerSprite.drawSprite(graphics, 1, 64, 80, 0);
        bannerSprite.drawSprite(graphics, 4, 64, 80, 0);
        tileImageInRect(background, 12, 10, 105, 140);
        buttonE.drawSprite(graphics, 2, 12, 20, 0);
        labelFont.setLayer(0);
        // Set before wrapping so that `drawWrapped` spaces its rows the same way as the row-height
        // arithmetic below.
        labelFont.lineSpacing = lineSpacing;
        int k = 0;
        for(int l = 0; l < j; l++)
        {
            glyphsA = labelFont.wrapText(messages[i + l].trim().toUpperCase(), 135, labelFont.getRegionHeight(0) + lineSpacing);
            labelFont.drawWrapped(graphics, messages[i + l].trim().toUpperCase().getBytes(), glyphsA, 14, 42 + k * (labelFont.getRegionHeight(0) + lineSpacing), 0, -1, 20);
            // Advances by `glyphsA[0]` + 1 rows, so each message starts below the rows the
            // previous message used.
            k += glyphsA[0] + 1;
        }

        bodyFont.drawString(messages[84], 64, 160, 33);
        drawChoiceLabels(189, 187);
    }

    /**
     * Draws a bar whose filled length is `l` × `j1` / `k1` pixels. Each pixel column is one copy
     * of `arrowSprite` frame 4 at y + 1. For example, `l` 100 with `j1` 3 and `k1` 4 gives 75
     * columns. When `flag` is true, the full rectangle is first filled with colour 0. A `k1` of 0
     * throws ArithmeticException.
     */
    private static void drawFillBar(int i, int j, int l, int i1, int j1, int k1, boolean flag)
    {
        if(flag)
        {
            graphics.setColor(0);
            graphics.fillRect(i, j, l, i1);
        }
        for(int l1 = 0; l1 < (j1 * l) / k1; l1++)
            arrowSprite.drawSprite(graphics, 4, i + l1, j + 1, 0);

    }

    /**
     * Tiles `image` from the rectangle's top-left corner using anchor 20 (TOP|LEFT). The clip cuts
     * off the parts of tiles that fall outside the rectangle. The clip is then set back to the
     * full 128×160 screen, which discards any clip the caller had set.
     */
    private static void tileImageInRect(Image image, int i, int j, int l, int i1)
    {
        graphics.setClip(i, j, l, i1);
        int j1 = image.getWidth();
        int k1 = image.getHeight();
        for(int l1 = i; l1 < i + l; l1 += j1)
        {
            for(int i2 = j; i2 < j + i1; i2 += k1)
                graphics.drawImage(image, l1, i2, 20);

        }

        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Draws step `j1` of a striped wipe across the rectangle (i, j, l, i1). Even rows use one
     * colour and odd rows the other, and the boundary between them moves l/6 per step. `flag`
     * chooses the direction and the sound. Step 6 redraws the overlay and returns true. Every
     * other step returns false.
     */
    private boolean drawWipeTransition(int i, int j, int l, int i1, int j1, boolean flag)
    {
        graphics.setClip(0, 0, 128, 160);
        // The sound starts only on step 1, so a wipe started at step 1 plays it once.
        if(j1 == 1)
            if(flag)
            {
                stopSoundIfEnabled();
                playSound(3);
            } else
            {
                stopSoundIfEnabled();
                playSound(4);
            }
        if(j1 < 6)
        {
            graphics.setColor(226, 117, 0);
            for(int j2 = j; j2 < j + i1; j2 += 2)
                if(flag)
                    graphics.drawLine((i + l) - (j1 * l) / 6, j2, i + l, j2);
                else
                    graphics.drawLine(i, j2, (i + l) - (j1 * l) / 6, j2);

            graphics.setColor(225, 170, 0);
            // This loop stops one row early so the k2 + 1 row never goes past the rectangle's
            // bottom edge.
            for(int k2 = j; k2 < (j + i1) - 1; k2 += 2)
                if(flag)
                    graphics.drawLine(i, k2 + 1, i + (j1 * l) / 6, k2 + 1);
                else
                    graphics.drawLine(i + (j1 * l) / 6, k2 + 1, i + l, k2 + 1);

            return false;
        }
        if(j1 == 6)
        {
            graphics.setClip(0, 0, 128, 160);
            drawOverlay(false);
            return true;
        } else
        {
            return false;
        }
    }

}
