/*
 * Renders a set of game screens on a 128 by 160 canvas, sharing all of its state through static
 * fields: the Graphics in gc, the messages table, the sprite sheets, and a few step flags and
 * counters. Each draw method is called over and over. stepPending asks it for a full draw or its
 * next page, needsRedraw asks for the current page or frame again, and the method clears each flag
 * once it has handled it. Paged screens keep their place in phase, and frame animations keep
 * theirs in counters, while cursorMoved marks that an animation is still running. Layout positions
 * are offsets from the centre point (64, 80), taken from cells of the animOffsets and menuOffsets
 * sheets.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so each draw method reads and writes the same values whichever instance
 * is painting.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * When true, the current page or frame is drawn again in place instead of moving on; each draw
	 * method below sets it back to false before returning.
	 */
	public static boolean needsRedraw;
	public static boolean isRunning = true;
	public static int buttonX = 125;
	public static int buttonY = 38;
	public static int panelHeight = 145;
	private static SpriteAnimation cursorSprite;
	/**
	 * Asks for the screen's next step. The draw methods below consume it, though the paged ones
	 * can leave it true again after their last page.
	 */
	public static boolean stepPending;
	/**
	 * True while a frame animation is running; drawResults clears it when its last stage ends, and
	 * drawMenu2 clears it once animateCards returns true.
	 */
	public static boolean cursorMoved;
	/**
	 * Makes the next drawResults call draw the finished layout at once; that call then clears it.
	 */
	private static boolean paused2;
	/**
	 * Eight names indexed by currentPlayer, each shown opposite playerName.
	 */
	public static String[] playerNames = {"", "", "", "", "", "", "", ""};
	/**
	 * counters[0] counts frames within a stage and counters[1] is the stage number of the running
	 * animation.
	 */
	public static int[] counters = {0, 0, 0};
	/**
	 * Scores of the two sides, printed under the player at x 32 and the opponent at x 96 on the
	 * round panel.
	 */
	public static int[] totalScores = {0, 0};
	/**
	 * Index into playerNames and sprites for the opponent.
	 */
	public static int currentPlayer = 0;
	/**
	 * Indexes sprites for the picture drawn beside playerName.
	 */
	public static int currentScreen = -1;
	public static int difficulty;
	public static int chosenWordIndex;
	/**
	 * Page index for drawRoundStart and drawPlayerSetup. It is raised after each page is drawn, so
	 * it names the page that the next step will draw.
	 */
	public static int phase;
	public static int menuState;
	public static int cardWidth;
	public static int[] cardTypes;
	/**
	 * Slot index, 0 to 7, of the locked slot in the top row (entry 0) and the bottom row (entry 1)
	 * of the drawMenu2 grid; flags[7] and flags[8] unlock them.
	 */
	public static int[] blockedSlots;
	public static int bonusIndex;
	public static int coins;
	/**
	 * Entries 0, 1, 5 and 6 drive the setup toggles below, and entries 7 and 8 unlock the grid
	 * slots.
	 */
	public static boolean[] flags;
	public static boolean fixedTeam;
	public static Random random;
	public static int bestTarget;
	/**
	 * Wrap result passed to drawWrapped together with the very string that produced it.
	 */
	public static char[] glyphsA;
	private static SpriteAnimation buttonD;
	private static SpriteAnimation buttonE;
	private static SpriteAnimation[] sprites;
	private static SpriteAnimation bannerSprite;
	private static SpriteAnimation arrowSprite;
	private static Image background;
	private static SpriteAnimation labelFont;
	private static SpriteAnimation bodyFont;
	private static SpriteAnimation animOffsets;
	private static SpriteAnimation menuOffsets;
	private static SpriteAnimation footerFont;
	/**
	 * Highlighted slot in drawMenu2. It is wrapped into 0..7 only after the grid is drawn, so a
	 * value of 8 or more on entry highlights no slot for that draw.
	 */
	private static int animTick2;
	public static boolean abortRequested;
	public static String playerName;
	public static int[] bonusScores;
	public static Graphics gc;
	public static boolean repaintNeeded;
	public static int previousScene;
	public static boolean fadeIn;
	public static String[] messages;

	// Grid of eight slots; locked slots are marked and change the soft-key labels.
	private static void drawMenu2() {
		// A step repaints the whole grid; between steps only the card animation runs.
		if (stepPending) {
			clearScreen();
			drawBackground();
			bodyFont.setLayer(0);
			bodyFont.drawString(messages[44], 64, 8, 3);
			// A fresh entry starts the highlight on slot 0, while a redraw request keeps the
			// current slot.
			if (!needsRedraw) {
				animTick2 = 0;
			}

			counters[0] = 0;
			counters[1] = 0;
			cursorMoved = true;

			int tile;
			int i;
			// Slots are numbered 4 * tile + i, so row 0 holds 0 to 3 and row 1 holds 4 to 7. Each
			// column is centred on x = 16 + 32 * i using half of frame 5's width; for example, i =
			// 2 centres the slot at 80.
			for (tile = 0; tile < 2; ++tile) {
				for (i = 0; i < 4 && 4 * tile + i < 8; ++i) {
					// The highlighted slot gets frame 15 with its number frame, 5 + index, on top,
					// whatever its lock state.
					if (4 * tile + i == animTick2) {
						if (tile == 0) {
							// A top-row slot ends 6 pixels above y 48 (measured with frame 5's
							// height), while a bottom-row slot starts at y 54.
							buttonE.drawSprite(gc, 15, 16 - (measureWidth(buttonE, 5) >> 1) + i * 32, 48 - measureHeight(buttonE, 5) - 6 - 0, 0);
							buttonE.drawSprite(gc, 5 + (4 * tile + i), 16 - (measureWidth(buttonE, 5) >> 1) + i * 32, 48 - measureHeight(buttonE, 5) - 6 - 0, 0);
						} else {
							buttonE.drawSprite(gc, 15, 16 - (measureWidth(buttonE, 5) >> 1) + i * 32, 54, 0);
							buttonE.drawSprite(gc, 5 + (4 * tile + i), 16 - (measureWidth(buttonE, 5) >> 1) + i * 32, 54, 0);
						}
					} else if (tile == 0) {
						// In the top row the locked slot is matched by column alone, which equals
						// the slot index because that row starts at 0.
						if (blockedSlots[0] == i) {
							buttonE.drawSprite(gc, 0, 16 - (measureWidth(buttonE, 5) >> 1) + i * 32, 48 - measureHeight(buttonE, 5) - 6, 0);
							// While still locked, frame 16 and the cursor sprite's frame 0 are
							// drawn over the base frame in place of the number.
							if (!flags[7]) {
								buttonE.drawSprite(gc, 16, 16 - (measureWidth(buttonE, 5) >> 1) + i * 32, 48 - measureHeight(buttonE, 5) - 6, 0);
								cursorSprite.drawSprite(gc, 0, 16 - (measureWidth(buttonE, 5) >> 1) + i * 32, 48 - measureHeight(buttonE, 5) - 6, 0);
							} else {
								buttonE.drawSprite(gc, 5 + (4 * tile + i), 16 - (measureWidth(buttonE, 5) >> 1) + i * 32, 48 - measureHeight(buttonE, 5) - 6, 0);
							}
						} else {
							// Other top-row slots get only the base frame 0.
							buttonE.drawSprite(gc, 0, 16 - (measureWidth(buttonE, 5) >> 1) + i * 32, 48 - measureHeight(buttonE, 5) - 6, 0);
						}
					} else if (blockedSlots[1] == 4 * tile + i) {
						buttonE.drawSprite(gc, 0, 16 - (measureWidth(buttonE, 5) >> 1) + i * 32, 54, 0);
						if (!flags[8]) {
							buttonE.drawSprite(gc, 17, 16 - (measureWidth(buttonE, 5) >> 1) + i * 32, 54, 0);
							cursorSprite.drawSprite(gc, 0, 16 - (measureWidth(buttonE, 5) >> 1) + i * 32, 54, 0);
						} else {
							buttonE.drawSprite(gc, 5 + (4 * tile + i), 16 - (measureWidth(buttonE, 5) >> 1) + i * 32, 54, 0);
						}
					} else {
						buttonE.drawSprite(gc, 0, 16 - (measureWidth(buttonE, 5) >> 1) + i * 32, 54, 0);
						buttonE.drawSprite(gc, 5 + (4 * tile + i), 16 - (measureWidth(buttonE, 5) >> 1) + i * 32, 54, 0);
					}
				}
			}

			// When the highlight is on a still-locked slot in either row, the left label strip is
			// repainted and label 189 is shown; otherwise label 190 is shown. Label 185 appears in
			// both cases.
			if (!flags[7] && animTick2 == blockedSlots[0]) {
				tile = 0;
				// The strip is 64 wide at the bottom left: it is lineHeight + 2 tall and starts
				// lineHeight + 3 above the bottom edge at 160. The full 128 by 160 clip is
				// restored before the labels are drawn.
				i = 160 - bodyFont.getLineHeight() - 3;
				int clipWidth = 64;
				int lineHeight = bodyFont.getLineHeight();
				gc.setClip(tile, i, clipWidth, lineHeight + 2);
				drawBackground();
				gc.setClip(0, 0, 128, 160);
				drawChoiceLabels(189, 185);
			} else if (flags[8] || animTick2 != blockedSlots[1]) {
				drawChoiceLabels(190, 185);
			} else {
				tile = 0;
				i = 160 - bodyFont.getLineHeight() - 3;
				int clipWidth = 64;
				int lineHeight = bodyFont.getLineHeight();
				gc.setClip(tile, i, clipWidth, lineHeight + 2);
				drawBackground();
				gc.setClip(0, 0, 128, 160);
				drawChoiceLabels(189, 185);
			}

			stepPending = false;
		}

		// For example, a 9 becomes 1 here, after the draw, so the next step highlights slot 1.
		if (animTick2 >= 8) {
			animTick2 %= 8;
		}

		if (cursorMoved) {
			// animateCards runs once per call until it reports that it is done, which ends the
			// animation.
			cursorMoved = !animateCards();
		}

		// A repaint is requested on every call, even when nothing new was drawn.
		repaintNeeded = true;
		needsRedraw = false;
	}

	// Player against opponent: both slide in, then the middle sprite drops in, then both frames blink.
	private static void drawResults() {
		// A step clears the screen to the background and draws the title and soft labels; on a
		// fresh entry it also restarts the three-stage intro animation.
		if (stepPending) {
			clearScreen();
			drawBackground();
			if (!needsRedraw) {
				counters[1] = 0;
				cursorMoved = true;
				paused2 = false;
			}

			// Unless the team is fixed, the opponent comes from bonusScores at bonusIndex, so that
			// entry must be a valid index into playerNames and sprites.
			if (!fixedTeam) {
				currentPlayer = bonusScores[bonusIndex];
			}

			bodyFont.setLayer(0);
			bodyFont.drawString(messages[47], 64, 8, 3);
			drawChoiceLabels(186, 185);
			labelFont.setLayer(0);
			stepPending = false;
		}

		// A redraw after the animation has finished, or a set paused2, draws the final layout in
		// one call and stops any animation.
		if (needsRedraw && !cursorMoved || paused2) {
			clearScreen();
			drawBackground();
			bodyFont.drawString(messages[47], 64, 8, 3);
			// The player uses cell 2 of animOffsets, the opponent cell 4, their names cells 3 and
			// 5, and the middle sprite cell 6. The player's y adds the height of frame 4, while
			// the opponent's adds the height of its own sprite.
			buttonD.drawSprite(gc, 4, 64 + animOffsets.getCellLeft(0, 2) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 2) + measureHeight(buttonD, 4), 0);
			sprites[currentScreen].drawSprite(gc, 0, 64 + animOffsets.getCellLeft(0, 2) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 2) + measureHeight(buttonD, 4), 0);
			buttonD.drawSprite(gc, 4, 64 + animOffsets.getCellLeft(0, 4) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 4) + measureHeight(sprites[currentPlayer], 0), 0);
			sprites[currentPlayer].drawSprite(gc, 0, 64 + animOffsets.getCellLeft(0, 4) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 4) + measureHeight(sprites[currentPlayer], 0), 0);
			labelFont.drawString(playerName.toUpperCase(), 64 + animOffsets.getCellLeft(0, 3), 80 + animOffsets.getCellTop(0, 3), 20);
			labelFont.drawString(playerNames[currentPlayer].toUpperCase(), 64 + animOffsets.getCellLeft(0, 5), 80 + animOffsets.getCellTop(0, 5), 20);
			buttonD.drawSprite(gc, 3, 64 + animOffsets.getCellLeft(0, 6), 80 + animOffsets.getCellTop(0, 6), 0);
			drawChoiceLabels(186, 185);
			cursorMoved = false;
			paused2 = false;
		} else if (cursorMoved) {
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
						gc.setClip(0, 80 + animOffsets.getCellTop(0, 5), 128, animOffsets.getCellTop(0, 3) - animOffsets.getCellTop(0, 5) + animOffsets.getCellHeight(0, 5) + 3);
						drawBackground();
						gc.setClip(0, 0, 128, 160);
						buttonD.drawSprite(gc, 4, 64 + animOffsets.getCellLeft(0, 2) + (measureWidth(buttonD, 4) >> 1) - (2 - counters[0]) * 21, 80 + animOffsets.getCellTop(0, 2) + measureHeight(buttonD, 4), 0);
						sprites[currentScreen].drawSprite(gc, 0, 64 + animOffsets.getCellLeft(0, 2) + (measureWidth(buttonD, 4) >> 1) - (2 - counters[0]) * 21, 80 + animOffsets.getCellTop(0, 2) + measureHeight(buttonD, 4), 0);
						buttonD.drawSprite(gc, 4, 64 + animOffsets.getCellLeft(0, 4) + (measureWidth(buttonD, 4) >> 1) + (2 - counters[0]) * 21, 80 + animOffsets.getCellTop(0, 4) + measureHeight(sprites[currentPlayer], 0), 0);
						sprites[currentPlayer].drawSprite(gc, 0, 64 + animOffsets.getCellLeft(0, 4) + (measureWidth(buttonD, 4) >> 1) + (2 - counters[0]) * 21, 80 + animOffsets.getCellTop(0, 4) + measureHeight(sprites[currentPlayer], 0), 0);
						labelFont.drawString(playerName.toUpperCase(), 64 + animOffsets.getCellLeft(0, 3) - (2 - counters[0]) * 21, 80 + animOffsets.getCellTop(0, 3), 20);
						labelFont.drawString(playerNames[currentPlayer].toUpperCase(), 64 + animOffsets.getCellLeft(0, 5) + (2 - counters[0]) * 21, 80 + animOffsets.getCellTop(0, 5), 20);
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
						buttonD.drawSprite(gc, 4, 64 + animOffsets.getCellLeft(0, 2) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 2) + measureHeight(buttonD, 4), 0);
						sprites[currentScreen].drawSprite(gc, 0, 64 + animOffsets.getCellLeft(0, 2) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 2) + measureHeight(buttonD, 4), 0);
						buttonD.drawSprite(gc, 4, 64 + animOffsets.getCellLeft(0, 4) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 4) + measureHeight(sprites[currentPlayer], 0), 0);
						sprites[currentPlayer].drawSprite(gc, 0, 64 + animOffsets.getCellLeft(0, 4) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 4) + measureHeight(sprites[currentPlayer], 0), 0);
						labelFont.drawString(playerName.toUpperCase(), 64 + animOffsets.getCellLeft(0, 3), 80 + animOffsets.getCellTop(0, 3), 20);
						labelFont.drawString(playerNames[currentPlayer].toUpperCase(), 64 + animOffsets.getCellLeft(0, 5), 80 + animOffsets.getCellTop(0, 5), 20);
					}

					// The middle frame 3 is drawn 40 pixels below its place at counters[0] 0, then
					// in place at 1. Because the clip erases that lower spot on each call, the
					// sprite appears to rise by 40.
					if (counters[0] < 2) {
						gc.setClip(64 + animOffsets.getCellLeft(0, 6), 80 + animOffsets.getCellTop(0, 6) + 40, measureWidth(buttonD, 3), measureHeight(buttonD, 3));
						drawBackground();
						gc.setClip(0, 0, 128, 160);
						labelFont.drawString(playerName.toUpperCase(), 64 + animOffsets.getCellLeft(0, 3), 80 + animOffsets.getCellTop(0, 3), 20);
						labelFont.drawString(playerNames[currentPlayer].toUpperCase(), 64 + animOffsets.getCellLeft(0, 5), 80 + animOffsets.getCellTop(0, 5), 20);
						buttonD.drawSprite(gc, 3, 64 + animOffsets.getCellLeft(0, 6), 80 + animOffsets.getCellTop(0, 6) + (1 - counters[0]) * 40, 0);
						counters[0]++;
					} else {
						counters[0] = 0;
						++counters[1];
					}
					break;
				case 2:
					if (needsRedraw) {
						buttonD.drawSprite(gc, 4, 64 + animOffsets.getCellLeft(0, 2) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 2) + measureHeight(buttonD, 4), 0);
						sprites[currentScreen].drawSprite(gc, 0, 64 + animOffsets.getCellLeft(0, 2) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 2) + measureHeight(buttonD, 4), 0);
						buttonD.drawSprite(gc, 4, 64 + animOffsets.getCellLeft(0, 4) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 4) + measureHeight(sprites[currentPlayer], 0), 0);
						sprites[currentPlayer].drawSprite(gc, 0, 64 + animOffsets.getCellLeft(0, 4) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 4) + measureHeight(sprites[currentPlayer], 0), 0);
						labelFont.drawString(playerName.toUpperCase(), 64 + animOffsets.getCellLeft(0, 3), 80 + animOffsets.getCellTop(0, 3), 20);
						labelFont.drawString(playerNames[currentPlayer].toUpperCase(), 64 + animOffsets.getCellLeft(0, 5), 80 + animOffsets.getCellTop(0, 5), 20);
						buttonD.drawSprite(gc, 3, 64 + animOffsets.getCellLeft(0, 6), 80 + animOffsets.getCellTop(0, 6), 0);
					}

					// Blink: only even frames draw. At 0, 4 and 8 the band is erased and frame 4
					// is redrawn, and at 2 and 6 frame 5 is drawn over it. Odd frames hold, so the
					// blink ends on frame 4 and the animation stops when counters[0] reaches 9.
					if (counters[0] < 9) {
						if (counters[0] % 2 == 0) {
							if (counters[0] / 2 % 2 == 0) {
								gc.setClip(0, 80 + animOffsets.getCellTop(0, 4) - 2, 128, animOffsets.getCellTop(0, 2) - animOffsets.getCellTop(0, 4) + animOffsets.getCellHeight(0, 4) + 4);
								drawBackground();
								gc.setClip(0, 0, 128, 160);
								buttonD.drawSprite(gc, 4, 64 + animOffsets.getCellLeft(0, 2) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 2) + measureHeight(buttonD, 4), 0);
								buttonD.drawSprite(gc, 4, 64 + animOffsets.getCellLeft(0, 4) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 4) + measureHeight(sprites[currentPlayer], 0), 0);
								buttonD.drawSprite(gc, 3, 64 + animOffsets.getCellLeft(0, 6), 80 + animOffsets.getCellTop(0, 6), 0);
							} else {
								buttonD.drawSprite(gc, 5, 64 + animOffsets.getCellLeft(0, 2) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 2) + measureHeight(buttonD, 4), 0);
								buttonD.drawSprite(gc, 5, 64 + animOffsets.getCellLeft(0, 4) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 4) + measureHeight(sprites[currentPlayer], 0), 0);
							}

							// The pictures go back on top after every frame change so the frames
							// never cover them.
							sprites[currentScreen].drawSprite(gc, 0, 64 + animOffsets.getCellLeft(0, 2) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 2) + measureHeight(buttonD, 4), 0);
							sprites[currentPlayer].drawSprite(gc, 0, 64 + animOffsets.getCellLeft(0, 4) + (measureWidth(buttonD, 4) >> 1), 80 + animOffsets.getCellTop(0, 4) + measureHeight(sprites[currentPlayer], 0), 0);
						}

						counters[0]++;
					} else {
						// Both counters reset and the animation ends; later calls draw nothing
						// until a step or a redraw.
						counters[0] = 0;
						counters[1] = 0;
						cursorMoved = false;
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
					bannerSprite.drawSprite(gc, 1, 64, 80, 0);
					bodyFont.setLayer(1);
					bannerSprite.drawSprite(gc, 4, 64, 80, 0);
					tileImageInRect(background, 12, 10, 105, 140);
					// The arrow goes at 80 - 2h/3 - arrowHeight - 2 while the sprite goes at 80 +
					// h/3, leaving h + arrowHeight + 2 between their y values.
					arrowSprite.drawSprite(gc, 6, 32, 80 - measureHeight(sprites[currentScreen], 0) * 2 / 3 - measureHeight(arrowSprite, 6) - 2, 0);
					sprites[currentScreen].drawSprite(gc, 0, 32, 80 + measureHeight(sprites[currentScreen], 0) / 3, 0);
					// An opponent x of 60 plus half of each sprite's width keeps the two pictures
					// apart whatever their sizes.
					sprites[currentPlayer].drawSprite(gc, 0, 60 + measureWidth(sprites[currentScreen], 0) / 2 + measureWidth(sprites[currentPlayer], 0) / 2, 80 + measureHeight(sprites[currentScreen], 0) / 3, 0);
					// The heading uses messages[42] instead of messages[41] when abortRequested is
					// set, followed by the difficulty.
					if (!abortRequested) {
						bodyFont.drawString((new StringBuffer()).append(messages[41].toUpperCase()).append(" ").append(difficulty).toString(), 64, 24, 3);
					} else {
						bodyFont.drawString((new StringBuffer()).append(messages[42].toUpperCase()).append(" ").append(difficulty).toString(), 64, 24, 3);
					}

					bodyFont.drawString(playerName.toUpperCase(), 32, 80 + measureHeight(sprites[currentScreen], 0) / 3 + 1, 17);
					bodyFont.drawString(playerNames[currentPlayer].toUpperCase(), 60 + measureWidth(sprites[currentScreen], 0) / 2 + measureWidth(sprites[currentPlayer], 0) / 2, 80 + measureHeight(sprites[currentScreen], 0) / 3 + 1, 17);
					footerFont.drawString((new StringBuffer()).append("").append(totalScores[0]).toString(), 32, 80 + measureHeight(sprites[currentScreen], 0) / 3 + 3 * bodyFont.getRegionHeight(2), 33);
					footerFont.drawString((new StringBuffer()).append("").append(totalScores[1]).toString(), 96, 80 + measureHeight(sprites[currentScreen], 0) / 3 + 3 * bodyFont.getRegionHeight(2), 33);
					if (!abortRequested) {
						// The count is 4 - difficulty with messages[231] when that is above 1;
						// otherwise the text is 1 with messages[230]. So difficulty 1 gives 3, and
						// difficulty 3 or more gives 1.
						glyphsA = bodyFont.wrapText(4 - difficulty > 1 ? (new StringBuffer()).append(4 - difficulty).append(" ").append(messages[231]).toString() : (new StringBuffer()).append(1).append(" ").append(messages[230]).toString(), 64, 136);
						bodyFont.drawWrapped(gc, (4 - difficulty > 1 ? (new StringBuffer()).append(4 - difficulty).append(" ").append(messages[231]).toString() : (new StringBuffer()).append(1).append(" ").append(messages[230]).toString()).getBytes(), glyphsA, 64, 136, 0, -1, 3);
					}

					bodyFont.setLayer(0);
					// fadeIn is cleared and accessRecordStore(true) is called only for a round
					// that was not aborted.
					if (!abortRequested) {
						fadeIn = false;
						accessRecordStore(true);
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
					bannerSprite.drawSprite(gc, 1, 64, 80, 0);
					bannerSprite.drawSprite(gc, 4, 64, 80, 0);
					tileImageInRect(background, 12, 10, 105, 140);
					labelFont.setLayer(0);
					bodyFont.setLayer(1);
					labelFont.drawString(messages[222], 64, 80 + menuOffsets.getCellTop(0, 1), 17);
					if (cardTypes[currentScreen] == 0 || cardTypes[currentScreen] == 2) {
						bannerSprite.drawSprite(gc, 9, 64, 80 + menuOffsets.getCellTop(0, 5), 0);
						bannerSprite.drawSprite(gc, 10, 64 + (measureWidth(bannerSprite, 9) >> 1), 80 + menuOffsets.getCellTop(0, 5), 0);
						bodyFont.drawString(messages[223], 64, 80 + menuOffsets.getCellTop(0, 2), 17);
						bannerSprite.drawSprite(gc, 9, 64, 80 + menuOffsets.getCellTop(0, 6), 0);
						bodyFont.drawString(messages[224], 64, 80 + menuOffsets.getCellTop(0, 3), 17);
					} else {
						bannerSprite.drawSprite(gc, 9, 64, 80 + menuOffsets.getCellTop(0, 5), 0);
						bannerSprite.drawSprite(gc, 10, 64 + (measureWidth(bannerSprite, 9) >> 1), 80 + menuOffsets.getCellTop(0, 5), 0);
						bodyFont.drawString(messages[223], 64, 80 + menuOffsets.getCellTop(0, 2), 17);
						bannerSprite.drawSprite(gc, 9, 64, 80 + menuOffsets.getCellTop(0, 6), 0);
						bodyFont.drawString(messages[224], 64, 80 + menuOffsets.getCellTop(0, 3), 17);
					}

					// flags[5] here and flags[6] below choose, for the options in rows 6 and 7,
					// either frame 10 at the top of the row or frame 6 half a row down.
					if (!flags[5]) {
						bannerSprite.drawSprite(gc, 6, 64 + (measureWidth(bannerSprite, 9) >> 1), 80 + menuOffsets.getCellTop(0, 6) + (menuOffsets.getCellHeight(0, 6) >> 1), 0);
					} else {
						bannerSprite.drawSprite(gc, 10, 64 + (measureWidth(bannerSprite, 9) >> 1), 80 + menuOffsets.getCellTop(0, 6), 0);
					}

					bannerSprite.drawSprite(gc, 9, 64, 80 + menuOffsets.getCellTop(0, 7), 0);
					bodyFont.drawString(messages[225], 64, 80 + menuOffsets.getCellTop(0, 4), 17);
					if (!flags[6]) {
						bannerSprite.drawSprite(gc, 6, 64 + (measureWidth(bannerSprite, 9) >> 1), 80 + menuOffsets.getCellTop(0, 7) + (menuOffsets.getCellHeight(0, 7) >> 1), 0);
					} else {
						bannerSprite.drawSprite(gc, 10, 64 + (measureWidth(bannerSprite, 9) >> 1), 80 + menuOffsets.getCellTop(0, 7), 0);
					}

					// Coins and bonusIndex + 1 appear on both pages at cells 17, 18 and 16 of
					// layout 0, so a bonusIndex of 0 reads as 1.
					bannerSprite.drawSprite(gc, 11, 64 + menuOffsets.getCellLeft(0, 17), 80 + menuOffsets.getCellTop(0, 17), 0);
					labelFont.drawString((new StringBuffer()).append("").append(coins).toString(), 64 + menuOffsets.getCellLeft(0, 18), 80 + menuOffsets.getCellTop(0, 18), 20);
					bodyFont.drawString((new StringBuffer()).append(messages[245]).append(" ").append(bonusIndex + 1).toString(), 64 + menuOffsets.getCellLeft(0, 16), 80 + menuOffsets.getCellTop(0, 16), 20);
					drawChoiceLabels(186, 189);
					break;
				case 1:
					clearScreen();
					bannerSprite.drawSprite(gc, 1, 64, 80, 0);
					bannerSprite.drawSprite(gc, 4, 64, 80, 0);
					tileImageInRect(background, 12, 10, 105, 140);
					labelFont.setLayer(0);
					bodyFont.setLayer(1);
					labelFont.drawString(messages[222], 64, 80 + menuOffsets.getCellTop(1, 1), 17);
					// Page 1 draws two boxes labelled C and L at cells 11 and 12 of layout 1.
					// Frame 8 is drawn over the frame 7 box when flags[0] or flags[1] is set, and
					// each letter sits at the middle of frame 7's size.
					bannerSprite.drawSprite(gc, 7, 64 + menuOffsets.getCellLeft(1, 11), 80 + menuOffsets.getCellTop(1, 11), 0);
					if (flags[0]) {
						bannerSprite.drawSprite(gc, 8, 64 + menuOffsets.getCellLeft(1, 11), 80 + menuOffsets.getCellTop(1, 11), 0);
					}

					labelFont.drawString("C", 64 + menuOffsets.getCellLeft(1, 11) + (measureWidth(bannerSprite, 7) >> 1), 80 + menuOffsets.getCellTop(1, 11) + (measureHeight(bannerSprite, 7) >> 1), 3);
					bannerSprite.drawSprite(gc, 7, 64 + menuOffsets.getCellLeft(1, 12), 80 + menuOffsets.getCellTop(1, 12), 0);
					if (flags[1]) {
						bannerSprite.drawSprite(gc, 8, 64 + menuOffsets.getCellLeft(1, 12), 80 + menuOffsets.getCellTop(1, 12), 0);
					}

					labelFont.drawString("L", 64 + menuOffsets.getCellLeft(1, 12) + (measureWidth(bannerSprite, 7) >> 1), 80 + menuOffsets.getCellTop(1, 12) + (measureHeight(bannerSprite, 7) >> 1), 3);
					bannerSprite.drawSprite(gc, 11, 64 + menuOffsets.getCellLeft(0, 17), 80 + menuOffsets.getCellTop(0, 17), 0);
					labelFont.drawString((new StringBuffer()).append("").append(coins).toString(), 64 + menuOffsets.getCellLeft(0, 18), 80 + menuOffsets.getCellTop(0, 18), 20);
					bodyFont.drawString((new StringBuffer()).append(messages[245]).append(" ").append(bonusIndex + 1).toString(), 64 + menuOffsets.getCellLeft(0, 16), 80 + menuOffsets.getCellTop(0, 16), 20);
					drawChoiceLabels(186, 189);
					break;
				case 2:
					// Goes to scene 8 when previousScene is 76 and to scene 50 otherwise; phase
					// and stepPending then end at 0 and true, as in drawRoundStart.
					if (previousScene == 76) {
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
	 * Shows help page 139 when chosenWordIndex is 2 and page 145 when it is 1; any other value
	 * draws nothing.
	 */
	private void drawStatusMessage() {
		if (chosenWordIndex == 2) {
			drawHelpScreen(139, 3);
			return;
		}
		if (chosenWordIndex == 1) {
			drawHelpScreen(145, 3);
		}
	}
}
