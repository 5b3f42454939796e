/*
 * A game screen for a 128 by 160 display that keeps all of its state in static fields and draws
 * everything through the shared static graphics object, so that field must be set before any
 * drawing helper runs. Several helpers narrow the clip to a strip, repaint the background, and
 * then restore the full 128 by 160 clip, so the screen is redrawn in parts rather than all at
 * once. animateCards is a four-step state machine kept in counters, and the caller runs it once
 * per update until it returns true. showText prepares a message and updateTextInput then reveals
 * it a few characters at a time over three-line boxes. resetAll, resetRound, checkCardMatch and
 * advanceSequence update the shared scores, flags, coins and sequence position between rounds.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean needsRedraw;
    public static boolean running = true;
    public static int scrollOffset = 0;
    public static int clipX = 11;
    public static int clipY = 117;
    public static int clipHeight = 42;
    public static int buttonWidth = 12;
    public static int fontHeight = 13;
    public static int columns = 10;
    public static int arrowX = 125;
    public static int buttonY = 38;
    public static int panelHeight = 145;
    private static SpriteAnimation cursorSprite;
    public static boolean stepPending;
    public static boolean cancelled;
    public static boolean dirty;
    public static String[] playerNames = {"", "", "", "", "", "", "", ""};
    /**
     * counters[1] holds the current step of animateCards (0 to 3) and counters[0] counts updates
     * within that step; resetAll and resetRound set both back to zero.
     */
    public static int[] counters = {0, 0, 0};
    /**
     * The number of characters of message2 that updateTextInput has revealed so far. It grows by
     * two per update and is clamped to the message length.
     */
    public static int charIndex = 0;
    /**
     * Despite its name, this holds the left x of the typed text, copied from the textX argument of
     * showText and used by every draw in updateTextInput.
     */
    public static int keyPressCount = 0;
    public static int[] roundScores = {0, 0};
    public static int[] totalScores = {0, 0};
    public static String typedWord = "";
    public static String message = "";
    public static String[] equations;
    public static int entryCount = 0;
    public static int currentPlayer = 0;
    public static int currentScreen = -1;
    public static int[] digitBuffer = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int difficulty;
    public static int chosenWordIndex;
    /**
     * The index of the wrapped line that updateTextInput is currently typing; showText sets it
     * back to 0.
     */
    public static int boardX;
    public static String message2;
    public static int animTick;
    public static int[] closestValues;
    public static int[] cellValues;
    public static boolean[] cardVisible;
    public static boolean[] cardFlipped;
    public static boolean backspaced;
    public static int[] levelOrder;
    public static int combo;
    public static int[][] gridA;
    public static int[][] cardSequence;
    public static int[] cardTypes;
    public static int[] blockedSlots;
    public static int bonus;
    public static int coins;
    public static int cursorPos;
    public static boolean[] flags;
    private static Random random2;
    public static int animFrame;
    public static boolean flashing;
    /**
     * The offset in message2 where the line now being typed begins; updateTextInput draws from
     * here up to charIndex.
     */
    public int hintCount = 0;
    public static int frames;
    public static boolean fixedTeam;
    public static int targetValue;
    public static int bestTarget;
    public static boolean confirmed;
    /**
     * The result of wrapText. The code reads element 0 as the bound on the line count and element
     * 2k+1 as the end offset of line k.
     */
    public static char[] glyphs;
    private static Image backgroundImage;
    private static SpriteAnimation buttonC;
    private static SpriteAnimation buttonD;
    private static SpriteAnimation buttonE;
    private static SpriteAnimation[] sprites;
    private static SpriteAnimation titleSprite;
    private static SpriteAnimation bannerSprite;
    private static SpriteAnimation tileSprite;
    private static SpriteAnimation arrowSprite;
    private static SpriteAnimation labelFont;
    private static SpriteAnimation bodyFont;
    private static SpriteAnimation answerFont;
    public static final int[] group9Ids;
    /**
     * The selected slot, 0 to 7, in the animateCards grid; it also picks the sprite, the message
     * and the buttonC sequence for that slot.
     */
    private static int animTick2;
    public static boolean abortRequested;
    public static String playerName;
    public static int[] bonusScores;
    public static Graphics graphics;
    public static int lineGap;
    public static String[] messages;
    public static boolean checked;
    public static boolean hintShown;
    public static boolean locked;

    // Steps the card selection animation; returns true once it has finished.
    private static boolean animateCards() {
        // Each call runs one step and returns. Steps 0, 1 and 2 move forward by incrementing
        // counters[1], and step 3 resets it so the next run starts over.
        switch (counters[1]) {
        case 0:
            // State 0: Initialize animation
            counters[0] = 0;
            buttonC.resetSequence(8);
            // Clear three strips before the grid is redrawn: the footer band above y 147, then the
            // two grid rows.
            graphics.setClip(0, 147 - measureHeight(cursorSprite, 3), 128, measureHeight(cursorSprite, 3) + 2);
            drawBackground();
            graphics.setClip(0, 0, 128, 160);
            graphics.setClip(0, 48 - measureHeight(buttonE, 5) - 6 - 0, 128, measureHeight(buttonE, 1) + 0);
            drawBackground();
            graphics.setClip(0, 0, 128, 160);
            graphics.setClip(0, 54, 128, measureHeight(buttonE, 1) + 0);
            drawBackground();
            graphics.setClip(0, 0, 128, 160);
            // Lay out the eight slots as 2 rows of 4, each centred in a 32-pixel column. For
            // example, col 2 gets x = 16 + 64 minus half the width of buttonE frame 5.
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 4; col++) {
                    if (4 * row + col >= 8) continue;
                    // The selected slot is drawn with frames 1 and 15 under its own number frame,
                    // 5 plus the slot index.
                    if (4 * row + col == animTick2) {
                        if (row == 0) {
                            buttonE.drawSprite(graphics, 1, 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 48 - measureHeight(buttonE, 5) - 6 - 0, 0);
                            buttonE.drawSprite(graphics, 15, 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 48 - measureHeight(buttonE, 5) - 6 - 0, 0);
                            buttonE.drawSprite(graphics, 5 + (4 * row + col), 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 48 - measureHeight(buttonE, 5) - 6 - 0, 0);
                        } else {
                            buttonE.drawSprite(graphics, 1, 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 54, 0);
                            buttonE.drawSprite(graphics, 15, 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 54, 0);
                            buttonE.drawSprite(graphics, 5 + (4 * row + col), 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 54, 0);
                        }
                        continue;
                    }
                    if (row == 0) {
                        // Row 0 compares blockedSlots[0] with the column, while row 1 compares
                        // blockedSlots[1] with the full slot index 4 to 7. A blocked slot gets
                        // frame 16 or 17 and the cursor overlay until flags[7] or flags[8] is set.
                        if (blockedSlots[0] == col) {
                            buttonE.drawSprite(graphics, 0, 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 48 - measureHeight(buttonE, 5) - 6, 0);
                            if (!flags[7]) {
                                buttonE.drawSprite(graphics, 16, 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 48 - measureHeight(buttonE, 5) - 6, 0);
                                cursorSprite.drawSprite(graphics, 0, 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 48 - measureHeight(buttonE, 5) - 6, 0);
                                continue;
                            }
                            buttonE.drawSprite(graphics, 5 + (4 * row + col), 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 48 - measureHeight(buttonE, 5) - 6, 0);
                            continue;
                        }
                        buttonE.drawSprite(graphics, 0, 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 48 - measureHeight(buttonE, 5) - 6, 0);
                        buttonE.drawSprite(graphics, 5 + (4 * row + col), 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 48 - measureHeight(buttonE, 5) - 6, 0);
                        continue;
                    }
                    if (blockedSlots[1] == 4 * row + col) {
                        buttonE.drawSprite(graphics, 0, 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 54, 0);
                        if (!flags[8]) {
                            buttonE.drawSprite(graphics, 17, 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 54, 0);
                            cursorSprite.drawSprite(graphics, 0, 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 54, 0);
                            continue;
                        }
                        buttonE.drawSprite(graphics, 5 + (4 * row + col), 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 54, 0);
                        continue;
                    }
                    buttonE.drawSprite(graphics, 0, 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 54, 0);
                    buttonE.drawSprite(graphics, 5 + (4 * row + col), 16 - (measureWidth(buttonE, 5) >> 1) + col * 32, 54, 0);
                }
            }
            // The labels use 190 unless the selected slot is blocked and its flag is not yet set.
            // In that case the lower-left text strip is cleared first and 189 is used.
            if ((flags[7] || animTick2 != blockedSlots[0]) && (flags[8] || animTick2 != blockedSlots[1])) {
                drawChoiceLabels(190, 185);
            } else {
                graphics.setClip(0, 160 - bodyFont.getLineHeight() - 3, 64, bodyFont.getLineHeight() + 2);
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
                if ((flags[7] || animTick2 != blockedSlots[0]) && (flags[8] || animTick2 != blockedSlots[1])) {
                    drawChoiceLabels(190, 185);
                } else {
                    graphics.setClip(0, 160 - bodyFont.getLineHeight() - 3, 64, bodyFont.getLineHeight() + 2);
                    drawBackground();
                    graphics.setClip(0, 0, 128, 160);
                    drawChoiceLabels(189, 185);
                }
            } else {
                if (flags[7] || animTick2 != blockedSlots[0]) {
                    if (flags[8] || animTick2 != blockedSlots[1]) {
                        labelFont.setLayer(1);
                    }
                }
                // Once the footer is fully revealed, wrap the selected slot's message to fit left
                // of the sprite at x 105 and draw it. Then rewind buttonC so step 2 plays its
                // sequence from the start.
                glyphs = labelFont.wrapText(messages[group9Ids[animTick2]].toUpperCase(), 105 - (measureWidth(sprites[animTick2], 3) >> 1) - 5 + 25, measureHeight(cursorSprite, 3) - 2);
                labelFont.drawWrapped(graphics, messages[group9Ids[animTick2]].toUpperCase().getBytes(), glyphs, 5, 144 - (measureHeight(buttonD, 7) / 2 - 8) + 2, 0, -1, 6);
                counters[0] = 0;
                counters[1]++;
                buttonC.resetSequence(animTick2);
            }
            break;

        case 2:
            // Only the right half of the footer band is repainted, where the buttonC animation and
            // the slot sprite sit at (105, 144).
            graphics.setClip(64, 147 - measureHeight(cursorSprite, 3), 64, measureHeight(cursorSprite, 3) + 2);
            drawBackground();
            drawFooter();
            if ((flags[7] || animTick2 != blockedSlots[0]) && (flags[8] || animTick2 != blockedSlots[1])) {
                labelFont.setLayer(1);
            }
            labelFont.drawWrapped(graphics, messages[group9Ids[animTick2]].toUpperCase().getBytes(), glyphs, 5, 144 - (measureHeight(buttonD, 7) / 2 - 8) + 2, 0, -1, 6);
            if ((flags[7] || animTick2 != blockedSlots[0]) && (flags[8] || animTick2 != blockedSlots[1])) {
                drawChoiceLabels(190, 185);
            } else {
                graphics.setClip(0, 160 - bodyFont.getLineHeight() - 3, 64, bodyFont.getLineHeight() + 2);
                drawBackground();
                graphics.setClip(0, 0, 128, 160);
                drawChoiceLabels(189, 185);
            }
            // Keep playing until the frame index passes the last frame. The step advances on the
            // update after the sequence ends, not on its last frame.
            if (buttonC.getFrameIndex(animTick2) < buttonC.getLastFrameIndex(animTick2) + 1) {
                buttonC.drawAnimation(animTick2, graphics, 105, 144, false);
            } else {
                counters[0] = 0;
                counters[1]++;
            }
            sprites[animTick2].drawSprite(graphics, 0, 105, 144, 0);
            graphics.setClip(0, 0, 128, 160);
            break;

        case 3:
            if ((flags[7] || animTick2 != blockedSlots[0]) && (flags[8] || animTick2 != blockedSlots[1])) {
                drawChoiceLabels(190, 185);
                labelFont.setLayer(1);
            } else {
                graphics.setClip(0, 160 - bodyFont.getLineHeight() - 3, 64, bodyFont.getLineHeight() + 2);
                drawBackground();
                graphics.setClip(0, 0, 128, 160);
                drawChoiceLabels(189, 185);
            }
            // The final redraw wraps against frame 0 of the slot sprite, where step 1 used frame
            // 3. It also leaves the sequence rewound and both counters at 0 for the next run.
            glyphs = labelFont.wrapText(messages[group9Ids[animTick2]].toUpperCase(), 105 - (measureWidth(sprites[animTick2], 0) >> 1) - 5 + 25, measureHeight(cursorSprite, 3) - 2);
            labelFont.drawWrapped(graphics, messages[group9Ids[animTick2]].toUpperCase().getBytes(), glyphs, 5, 144 - (measureHeight(buttonD, 7) / 2 - 8) + 2, 0, -1, 6);
            sprites[animTick2].drawSprite(graphics, 0, 105, 144, 0);
            buttonC.resetSequence(animTick2);
            counters[0] = 0;
            counters[1] = 0;
            return true;

        }
        return false;
    }

    private static void drawFooter() {
        // Frame 7 of buttonD is centred horizontally and sits so that its height ends near y 152.
        buttonD.drawSprite(graphics, 7, 64, 147 - (measureHeight(buttonD, 7) - 5), 0);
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
            // This local hides the static clipHeight field, which this method leaves unchanged.
            int clipHeight = 0;

            // The clip starts at 110 minus the height of sprites[8] frame 1. It covers only the
            // top half of that sprite when firstAnimation is 1 or secondAnimation is 7, and the
            // full height otherwise.
            if (firstAnimation == 1 || secondAnimation == 7) {
                clipHeight = (measureHeight(sprites[8], 1) >> 1);
            } else {
                clipHeight = measureHeight(sprites[8], 1);
            }

            graphics.setClip(0, 110 - measureHeight(sprites[8], 1), 128, clipHeight);
            bannerSprite.drawSprite(graphics, 1, 64, 80, 0);
            // Both animations are drawn at the same point, so the second one lays over the first.
            sprites[8].drawAnimation(firstAnimation, graphics, 64, 110, firstLoop);
            sprites[8].drawAnimation(secondAnimation, graphics, 64, 110, secondLoop);
        } else {
            bannerSprite.drawSprite(graphics, 1, 64, 80, 0);
            sprites[8].drawSprite(graphics, 1, 64, 110, 0);
            sprites[8].drawSprite(graphics, 10, 64, 110, 0);
        }

        drawBadge(64, 110);
        // The full clip is restored because the animated branch narrowed it.
        graphics.setClip(0, 0, 128, 160);
    }

    private static void drawBadge(int x, int y) {
        arrowSprite.drawSprite(graphics, 3, x, y, 0);
    }

    private void drawResultScreen2() {
        // An empty text clears the typed message and sets the text x to 24 before the result art
        // is drawn.
        showText("", 24);
        bannerSprite.drawSprite(graphics, 2, 64, 80, 0);
        sprites[8].drawSprite(graphics, 1, 64, 81, 0);
        sprites[8].drawSprite(graphics, 10, 64, 81, 0);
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
            sprites[currentPlayer].drawSprite(graphics, 0, 64, 83, 0);
            sprites[currentPlayer].resetSequence(0);
            sprites[currentPlayer].resetSequence(1);
        } else if (page == 1) {
            // Pages 1 and 2 clip to y 30 through 105 so the animation cannot spill outside the
            // banner area.
            graphics.setClip(0, 30, 128, 76);
            bannerSprite.drawSprite(graphics, 2, 64, 80, 0);
            sprites[currentPlayer].drawAnimation(0, graphics, 64, 90 - 7, false);
        } else if (page == 2) {
            graphics.setClip(0, 30, 128, 76);
            bannerSprite.drawSprite(graphics, 2, 64, 80, 0);
            sprites[currentPlayer].drawAnimation(1, graphics, 64, 90 - 7, false);
        }

        // The marker, the name and the score are drawn for every page value. Other page values
        // draw only these, without the banner.
        drawMarker(64, 90 - 9);
        labelFont.setLayer(1);
        labelFont.drawString(
                playerNames[currentPlayer].toUpperCase(),
                64,
                80 - 20,
                17);
        // Only totalScores[1] is shown under the current player's name.
        answerFont.drawString("" + totalScores[1], 64, 90 - 11, 17);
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
        for (int num = 0; num < 5; num++) {
            if (equations != null) {
                equations[num] = "";
                continue;
            }

            equations = new String[5];
        }

        entryCount = 0;

        // Slots 0 to 5 start at value 0 and visible, and slots 6 to 10 start at -1 and hidden.
        // cellValues needs at least 12 entries because of index 11.
        for (int num = 0; num < 11; num++) {
            cellValues[num] = (num < 6 ? 0 : -1);
            cardVisible[num] = (num < 6 ? true : false);
        }

        cellValues[11] = 0;
        closestValues[0] = 0;
        closestValues[1] = 0;
        targetValue = 0;
        bestTarget = 0;
        cardFlipped[0] = false;
        cardFlipped[1] = false;
        cardFlipped[2] = false;
        levelOrder[0] = -1;
        levelOrder[1] = -1;
        levelOrder[2] = -1;
        combo = 0;

        for (int num = 0; num < 4; num++) {
            for (int num1 = 0; num1 < 2; num1++) {
                gridA[num][num1] = 0;
            }
        }

        backspaced = false;
        animTick = 0;

        // The tile sprite may not be loaded yet when this runs, so its sequences are rewound only
        // if it exists.
        if (tileSprite != null) {
            tileSprite.resetSequence(1);
            tileSprite.resetSequence(0);
        }

        frames = 0;
    }

    private static void resetRound() {
        counters[0] = 0;
        counters[1] = 0;
        roundScores[0] = 0;
        roundScores[1] = 0;
        animTick = 0;
        typedWord = "";
        message = "";

        // All nine digits are cleared and cards 0 to 8 are made visible, unlike resetAll, which
        // shows only the first six.
        for (int num = 0; num < 9; num++) {
            digitBuffer[num] = 0;
            cardVisible[num] = true;
        }

        cancelled = false;
        dirty = false;
        // Unlike resetAll, this needs tileSprite to be loaded, since it is used without a null
        // check.
        tileSprite.resetSequence(2);
    }

    // Sets the message to type out, filling in its placeholder letters.
    private void showText(String text, int textX) {
        message2 = text;
        // Names are upper-cased before they go in, so the later lowercase placeholder scans do not
        // match letters inside them. typedWord and message are inserted as they are, and last.
        message2 = replacePlaceholder(message2, 'p', playerName.toUpperCase());

        if (currentPlayer > -1 && currentPlayer < 8) {
            message2 = replacePlaceholder(message2, 'c', playerNames[currentPlayer].toUpperCase());
        }

        message2 = replacePlaceholder(message2, 'l', Integer.toString(typedWord.length()));
        message2 = replacePlaceholder(message2, 'n', Integer.toString(message.length()));
        message2 = replacePlaceholder(message2, 't', Integer.toString(totalScores[0]));
        message2 = replacePlaceholder(message2, 'u', Integer.toString(totalScores[1]));
        message2 = replacePlaceholder(message2, 'r', Integer.toString(roundScores[0]));
        message2 = replacePlaceholder(message2, 'w', typedWord);
        message2 = replacePlaceholder(message2, 'v', message);
        // The '|' marks become spaces only after all placeholder substitution is done.
        message2 = message2.replace('|', ' ');
        labelFont.lineSpacing = lineGap;
        // The wrap width is 153 minus textX. For example, textX 24 gives 129.
        glyphs = labelFont.wrapText(message2, 128 - textX + 25, 31 - 1);
        boardX = 0;
        keyPressCount = textX;

        // When needsRedraw is set, the reveal position is kept, so the new text appears at the
        // same length instead of retyping from the start.
        if (!needsRedraw) {
            charIndex = 0;
        }

        hintCount = 0;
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

    private void updateTextInput() {
        // Sound requests stay pending across updates. Each flag is cleared only once nothing is
        // playing and its sound has been started: 14 when checked is set, otherwise 15, and 35 for
        // locked.
        if (hintShown) {
            if (checked) {
                if (!isSoundPlaying()) {
                    playSound(14);
                    hintShown = false;
                }
            } else if (!isSoundPlaying()) {
                playSound(15);
                hintShown = false;
            }
        }

        if (locked) {
            if (!isSoundPlaying()) {
                playSound(35);
                locked = false;
            }
        }

        if (stepPending) {
            // A pending step jumps straight to the whole message, so the full-text branch below
            // draws it on this update.
            charIndex = message2.length();
        }

        // Text that is empty or only blanks draws nothing and changes no state.
        if (message2.trim().length() > 0) {
            if (animFrame >= 0) {
                // buttonE frame 18 goes under the animFrame frame at (2, 4). A negative animFrame
                // skips both.
                buttonE.drawSprite(graphics, 18, 2, 4, 0);
                buttonE.drawSprite(graphics, animFrame, 2, 4, 0);
            }

            // Reveal two more characters per update
            if (charIndex < message2.length()) {
                charIndex += 2;
            }

            if (charIndex > message2.length()) {
                charIndex = message2.length();
            }

            labelFont.setLayer(1);

            if (confirmed) {
                glyphs = labelFont.wrapText(message2, 128 - keyPressCount + 25, 31 - 1);
                confirmed = false;
            }

            // When everything is revealed, the whole wrapped text is drawn in one call and the
            // line-by-line path is skipped.
            if (charIndex == message2.length()) {
                labelFont.drawWrapped(graphics, message2.substring(0, charIndex).getBytes(), glyphs, keyPressCount, 3, 0, 3, 20);
                return;
            }

            // While the reveal position is still within the current line's end offset, only the
            // part of that line from hintCount to charIndex is drawn. Each line sits lineGap plus
            // the region height below the one before, starting at y 3.
            if (glyphs[boardX * 2 + 1] >= charIndex) {
                // After the box has been repainted, earlier full lines are redrawn from the wrap
                // offsets and hintCount is resynced to where the current line starts.
                if (flashing) {
                    graphics.setClip(0, 0, 128, 28);
                    drawTitleFrame(3);
                    graphics.setClip(0, 0, 128, 160);

                    // Redraw the lines already typed out
                    for (int line = 0; line < boardX; line++) {
                        char start = line > 0 ? glyphs[(line - 1) * 2 + 1] : '\0';
                        char end = glyphs[line * 2 + 1];
                        labelFont.drawString(message2.substring(start, end), keyPressCount, line * (labelFont.getRegionHeight(0) + lineGap) + 3, 20);
                    }

                    hintCount = boardX > 0 ? (int) glyphs[(boardX - 1) * 2 + 1] : 0;
                    flashing = false;
                }

                labelFont.drawString(message2.substring(hintCount, charIndex).trim(), keyPressCount, boardX * (labelFont.getRegionHeight(0) + lineGap) + 3, 20);
                return;
            }

            // When the reveal passes the line end, the code moves to the next line and starts it
            // two characters back. For example, with the line ending at 20, charIndex goes 20 then
            // 22, and the new line starts at 20. Nothing is drawn on the update where this
            // happens.
            if (boardX < glyphs[0]) {
                hintCount = charIndex - 2;
                boardX++;

                // After three lines, continue the rest of the message on a fresh box
                if (boardX >= 3) {
                    // showText resets boardX to 0, so the untyped rest starts fresh in a repainted
                    // box. charIndex goes back to 0 unless needsRedraw is set.
                    message2 = message2.substring(hintCount).trim();
                    showText(message2, keyPressCount);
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
        // mod 4, so 3 to 6. random2 must already be created.
        return min + Math.abs(random2.nextInt()) % span;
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
        buttonD.drawSprite(graphics, 0, 64, 80, 0);
    }

    private static void checkCardMatch(boolean wordRound) {
        // In a word round, a positive score marks flags[chosenWordIndex - 1] and pays 10 coins for
        // words 1 and 2, or 20 for others. chosenWordIndex must be at least 1.
        if (wordRound) {
            if (roundScores[0] > 0) {
                flags[(chosenWordIndex - 1)] = true;

                if (chosenWordIndex == 1 || chosenWordIndex == 2) {
                    coins += 10;
                } else {
                    coins += 20;
                }
            }

            return;
        }

        if (!fixedTeam) {
            // Once flags 5 and 6 are both set, there is nothing left to award here.
            if (flags[5] && flags[6]) {
                return;
            }

            // The bonus for flag 5 is paid when the next card's type, read through
            // bonusScores[bonus + 1], is 0 after a type-1 card, or 1 after any other type. It also
            // sets flags[7], which animateCards reads to stop drawing blockedSlots[0] as blocked.
            if (cardTypes[currentScreen] == 1) {
                if (cardTypes[bonusScores[(bonus + 1)]] == 0 && !flags[5]) {
                    flags[5] = true;
                    flags[7] = true;
                    coins += 602;
                }
            } else if (cardTypes[bonusScores[(bonus + 1)]] == 1 && !flags[5]) {
                flags[5] = true;
                flags[7] = true;
                coins += 602;
            }

            // A next card of type 2 sets flags 6 and 8, which unblocks blockedSlots[1] in
            // animateCards, and adds the same coin amount.
            if (cardTypes[bonusScores[(bonus + 1)]] == 2) {
                flags[6] = true;
                flags[8] = true;
                coins += 602;
            }
        }
    }

    private static void advanceSequence() {
        if (!abortRequested) {
            // cursorPos is 1-based within row difficulty - 1 of cardSequence. Moving past the
            // row's end goes to the first entry of the next row. For example, with a row of 3
            // entries, cursorPos 3 becomes 4, which rolls over to the next difficulty with
            // cursorPos 1.
            cursorPos++;

            if (cursorPos > cardSequence[(difficulty - 1)].length) {
                difficulty++;
                cursorPos = 1;
            }

            chosenWordIndex = cardSequence[(difficulty - 1)][(cursorPos - 1)];
        } else {
            // An abort skips to the next difficulty without reading a new entry, so the switch
            // below reuses the previous chosenWordIndex.
            difficulty++;
        }

        // Only indices 1 to 4 lead to a scene change; any other value leaves the scene as it is.
        switch (chosenWordIndex) {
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
        // bonus reaching 6 ends the sequence only when fixedTeam is off; otherwise this always
        // returns false.
        if (bonus == 6 && !fixedTeam) {
            return true;
        }

        return false;
    }
}
