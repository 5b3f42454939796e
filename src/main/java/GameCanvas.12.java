/*
 * Drives this canvas's staged loading screens and draws its menus, about pages, dictionary pages
 * and result screens onto a 128x160 area. Almost all state is static, so the drawing methods, the
 * step loaders and the scene changes share fonts, sprites, flags and the Graphics object without
 * passing them around. A loading screen calls its step method once each time cursor animation
 * sequence 0 reaches its last frame. That step method switches on frameCount, does one slice of
 * work and increments frameCount. The screen draws a progress bar from frameCount and calls
 * changeScene once frameCount reaches its threshold.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly every field is static, so assets loaded by one step method stay visible to every later
 * draw call until a step method sets them back to null.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Nine character animations are loaded from the "/l" pack through identityIds. loadGameStep
    * nulls every index below 8 except currentScreen and currentPlayer, and unloadGameStep reloads
    * all nine.
    */
   private static SpriteAnimation[] sprites;
   private static Image backgroundImage;
   private static Image backdropImage;
   private static Image background;
   public static String[] aboutLines;
   /**
    * Chooses whether messages[191] or messages[192] is appended to the toggle item on screens 14
    * and 32.
    */
   public static boolean choiceFlag = true;
   public static boolean needsRedraw;
   public static boolean busy2;
   public static boolean running = true;
   private static SpriteAnimation titleSprite;
   private static SpriteAnimation bannerSprite;
   /**
    * Holds the first wrapped line shown on a dictionary page. Any value above 0 makes the up arrow
    * appear.
    */
   public static int scrollOffset = 0;
   /**
    * clipX, clipY and clipHeight define the band that drawHeader repaints. Its width is 128 -
    * clipX * 2 + 1, which is 107 pixels with the default clipX of 11.
    */
   public static int clipX = 11;
   public static int clipY = 117;
   public static int clipHeight = 42;
   private static SpriteAnimation tileSprite;
   private static SpriteAnimation iconSprite;
   public static int arrowX = 125;
   public static int panelHeight = 145;
   private static SpriteAnimation cursorSprite;
   private static SpriteAnimation arrowSprite;
   private static SpriteAnimation labelFont;
   private static SpriteAnimation bodyFont;
   private static SpriteAnimation buttonA;
   private static SpriteAnimation buttonB;
   private static SpriteAnimation buttonC;
   private static SpriteAnimation buttonD;
   private static SpriteAnimation buttonE;
   private static SpriteAnimation layoutSprite;
   private static SpriteAnimation animOffsets;
   private static SpriteAnimation menuOffsets;
   private static SpriteAnimation headerFont;
   private static SpriteAnimation answerFont;
   private static SpriteAnimation hintFont;
   private static SpriteAnimation footerFont;
   public static String[] equations;
   public static String[] messages;
   public static String playerName;
   public static boolean hardMode;
   /**
    * After startup these hold messages 204, 206, ..., 218 in upper case, one per index 0 to 7.
    */
   public static String[] playerNames = new String[]{"", "", "", "", "", "", "", ""};
   public static int currentPlayer = 0;
   /**
    * loadGameStep uses this value as a sprite index and keeps that animation loaded. It also uses
    * it to decide the animating flag.
    */
   public static int currentScreen = -1;
   public static int phase;
   public static int animTick;
   public static boolean animating;
   public static boolean altSound;
   public static int scrollLimit;
   public static int scrollStep;
   public static int linesPerPage;
   public static String[] mediumQuestions;
   public static String[] configValues;
   public static char[] glyphsA;
   public static char[] glyphsB;
   public static char[] glyphsC;
   /**
    * Acts as the step counter for every staged loader. Step methods treat 0 as their first step
    * and add one on every call, even when their case does nothing. The draw methods compare it
    * with their completion threshold.
    */
   public static int frameCount;
   public static int maxChars;
   public boolean canvasVisible = true;
   public static int[] counters = new int[] {0, 0, 0};
   public static long startTime = 0L;
   public static int entryGroup;
   public static InputStream resourceStream;
   private static int animTick2;
   private static int savedIndex;
   public static boolean stepPending;
   public static Graphics graphics;
   public static boolean repaintNeeded;
   /**
    * Gives the first message index of each dictionary group. Each group spans five messages, and
    * its term-meaning entries sit entryStarts.length * 6 messages further on.
    */
   public static final int[] entryStarts;
   public static final int[] titleIds;
   public static int screenId;
   public static int lastScreenId;
   public static int aboutState;
   public static int fontSpacing;
   public static boolean fadeIn;
   public static int introStep;
   public static int menuStep;
   public static int gameStep;
   public static int destroyStep;
   public static int createStep;
   public static int resultStep;
   public static int scoreStep;
   public static int saveStep;
   public static int resetStep;
   public static boolean abortRequested;
   public static boolean confirmPending;
   public static String currentQuestion;
   public static boolean dataLoaded;
   public int frameCounter = 0;
   public int messageIndex;
   public static Random random;
   public static String[] aboutRawLines;
   public static int aboutPageIndex;
   /**
    * Maps sprite slots 0 to 8 to resource indices inside the "/l" pack.
    */
   public static final int[] identityIds;
   public static int animSpeed;
   public static int bestTarget;
   public static int opCount;
   /**
    * drawMenu compares this array by reference, not by content, to choose which pair of soft-key
    * labels to draw.
    */
   public static int[] currentMenu;
   public String[] questions;
   public String[] answers;
   public String[] entryLines;
   public int selectedIndex = -1;
   public static int currentTrack;

   private void drawLoadingScreen() {
      // Each call draws one loading frame. The in-game load advances only when cursor sequence 0
      // finishes a loop, so loading moves at one step per animation cycle.
      drawGradient(0, 85, 106, 12, 33, 66, 160);
      labelFont.setLayer(0);
      cursorSprite.drawAnimation(0, graphics, 64, 140, false);
      labelFont.drawText(graphics, messages[167], 64, 140, 17);
      graphics.setColor(660007);
      graphics.fillRect(0, 37, 128, 46);
      // loadGameStep runs here, and the sequence is then rewound so the next step waits for
      // another full loop.
      if(cursorSprite.getFrameIndex(0) == cursorSprite.getLastFrameIndex(0)) {
         this.loadGameStep();
         cursorSprite.resetSequence(0);
      }

      // A tip is shown only once step 0 has set messageIndex into the 247-253 range. Before that,
      // and after the reset below, no tip is drawn.
      if(this.messageIndex >= 247) {
         // wrapText returns the line layout that drawWrapped then uses. Elsewhere its element 0 is
         // read as the number of wrapped lines.
         glyphsA = labelFont.wrapText(messages[this.messageIndex].toUpperCase(), 148, 40);
         labelFont.drawWrapped(graphics, messages[this.messageIndex].toUpperCase().getBytes(), glyphsA, 10, 60, 0, -1, 6);
      }

      graphics.setColor(16383);
      drawChoiceLabels(189, 189);
      // The bar is centred on x = 64 and grows by 20 pixels per step. For example, frameCount 3
      // gives x = 34 and width 60.
      graphics.fillRect(64 - frameCount * 10, 140 + labelFont.getLineHeight() + 3, frameCount * 2 * 10, 2);
      // Steps 0 to 7 have run by now. The next scene is 77, unless an abort or a pending
      // confirmation sends it to 50.
      if(frameCount >= 8) {
         if(!abortRequested && !confirmPending) {
            changeScene(77);
         } else {
            changeScene(50);
         }

         // These lines reset the tip, request a full redraw of the next screen, and record the
         // time the game screen was entered.
         this.messageIndex = 0;
         stepPending = true;
         needsRedraw = false;
         startTime = System.currentTimeMillis();
         counters[2] = 0;
         phase = 0;
         confirmPending = false;
         repaintNeeded = true;
      }
   }

   /**
    * Drops the menu button and character references so their memory can be reclaimed. sprites must
    * already be allocated, or the loop throws a NullPointerException. buttonB is left untouched.
    */
   private static void clearSprites() {
      if(buttonA != null) {
         buttonA = null;
      }

      if(buttonC != null) {
         buttonC = null;
      }

      if(buttonD != null) {
         buttonD = null;
      }

      for(int i = 0; i < 9; ++i) {
         sprites[i] = null;
      }

      buttonE = null;
   }

   /**
    * Performs startup loading one slice per call, keyed on frameCount. Cases 0 and 5 do nothing
    * but still advance the counter. The order is required: case 1 creates labelFont and bodyFont
    * before case 2 assigns their charMap, and case 2 loads messages before reading player names
    * from it.
    */
   private void loadStartupResources() {
      switch(frameCount) {
		case 1:
		{
		   random = new Random();
		   // The loadResourceIndex, getResource(n), clearResources pattern opens a resource pack,
		   // pulls numbered entries from it, then releases it before the next pack is opened.
		   loadResourceIndex("/sc");
		   layoutSprite = new SpriteAnimation();
		   layoutSprite.load(getResource(0), 0);
		   animOffsets = new SpriteAnimation();
		   animOffsets.load(getResource(2), 0);
		   menuOffsets = new SpriteAnimation();
		   menuOffsets.load(getResource(3), 0);
		   clearResources();
		   loadResourceIndex("/f");
		   labelFont = new SpriteAnimation();
		   labelFont.load(getResource(0), 0);
		   bodyFont = new SpriteAnimation();
		   bodyFont.load(getResource(1), 0);
		   clearResources();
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
		   labelFont.lineSpacing = fontSpacing;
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
		   loadResourceIndex("/m");
		   // loadMenuSprites in the previous step has normally created these already. The null
		   // checks stop them being loaded twice.
		   if (buttonC == null) {
		      buttonC = new SpriteAnimation();
		      buttonC.load(getResource(0), 0);
		   }

		   if (buttonD == null) {
		      buttonD = new SpriteAnimation();
		      buttonD.load(getResource(1), 0);
		   }

		   break;
		   }
		case 4:
		{
		   loadResourceIndex("/l");
		   // The "/l" pack stays open for cursorSprite at entry 10 and buttonE at entry 9, and is
		   // released only after all eleven loads.
		   sprites = new SpriteAnimation[9];
		   for (int i = 0; i < 9; i++) {
		      sprites[i] = new SpriteAnimation();
		      sprites[i].load(getResource(identityIds[i]), 0);
		   }
		   cursorSprite = new SpriteAnimation();
		   cursorSprite.load(getResource(10), 0);
		   buttonE = new SpriteAnimation();
		   buttonE.load(getResource(9), 0);
		   clearResources();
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
	        resetSave(false);
	        clearSlots();
	        accessRecordStore(false);
		   break;
		   }
		default:
			break;
      }

      ++frameCount;
   }

   /**
    * Loads the menu assets, and unloadGameStep calls it again to restore the menu. The NEW.png
    * badge image is loaded only outside hard mode, which matches the !hardMode check in drawMenu.
    * If the image fails to load, backgroundImage stays null.
    */
   private static void loadMenuSprites() {
      if(!hardMode) {
         try {
            if(backgroundImage == null) {
               backgroundImage = Image.createImage("/NEW.png");
            }
         } catch (Exception e) {
        	 ;
         }
      }

      loadResourceIndex("/m");
      if (buttonC == null) {
         buttonC = new SpriteAnimation();
         buttonC.load(getResource(0), 0);
      }

      if (buttonD == null) {
         buttonD = new SpriteAnimation();
         buttonD.load(getResource(1), 0);
      }

   }

   /**
    * Swaps the menu assets for in-game assets, one slice per call. Cases 4 and 7 only advance the
    * counter. The "/i" pack opened in case 0 stays current through cases 1 and 3, so those cases
    * must run before case 5 clears it.
    */
   private void loadGameStep() {
      switch(frameCount) {
      case 0:
         // Picks the loading tip that drawLoadingScreen shows from this point on.
         messageIndex = randomRange(247, 253);
         backgroundImage = null;

         // keep only the two characters in play
         for(int i = 0; i < 8; ++i) {
            if(i != currentScreen && i != currentPlayer) {
               sprites[i] = null;
            }
         }

         buttonA = null;
         buttonC = null;
         buttonB = null;
         buttonD = null;
         stopSound();
         // animating is cleared only when currentScreen is 0, 1, 6 or 7. altSound below uses the
         // same set for currentPlayer.
         if(currentScreen != 0 && currentScreen != 1 && currentScreen != 6 && currentScreen != 7) {
            animating = true;
         } else {
            animating = false;
         }

         if(currentPlayer != 0 && currentPlayer != 1 && currentPlayer != 6 && currentPlayer != 7) {
            altSound = true;
         } else {
            altSound = false;
         }

         loadResourceIndex("/w");
         if(titleSprite == null) {
            titleSprite = new SpriteAnimation();
            titleSprite.load(getResource(0), 0);
         }

         clearResources();
         loadResourceIndex("/i");
         if(iconSprite == null) {
            iconSprite = new SpriteAnimation();
            iconSprite.load(getResource(0), 0);
         }

         if(arrowSprite == null) {
            arrowSprite = new SpriteAnimation();
            arrowSprite.load(getResource(3), 0);
         }
         break;
      case 1:
         // tileSprite and bannerSprite below still read from the "/i" pack opened in step 0.
         if(tileSprite == null) {
            tileSprite = new SpriteAnimation();
            tileSprite.load(getResource(2), 0);
         }

         try {
            backdropImage = Image.createImage("/TRANSPARENT_WHITE.png");
            background = Image.createImage("/TRANSPARENT_BLUE.png");
         } catch (Exception e) {
        	 ;
         }
         break;
      case 2:
         // The hard table is stored in mediumQuestions and the medium table in configValues.
         // loadEntryLines reads configValues.
         mediumQuestions = readStringTable("/Questions_Hard04.str");
         configValues = readStringTable("/Questions_Medium04.str");
         break;
      case 3:
         if(bannerSprite == null) {
            bannerSprite = new SpriteAnimation();
            bannerSprite.load(getResource(1), 0);
         }
         break;
      default:
    	  break;
      // Case 5 is listed after default, but a switch matches on the value, so it still runs when
      // frameCount is 5.
      case 5:
         clearResources();
         loadResourceIndex("/f");
         if(headerFont == null) {
            headerFont = new SpriteAnimation();
            headerFont.load(getResource(4), 0);
         }

         if(footerFont == null) {
            footerFont = new SpriteAnimation();
            footerFont.load(getResource(5), 0);
         }

         if(answerFont == null) {
            answerFont = new SpriteAnimation();
            answerFont.load(getResource(2), 0);
         }

         if(hintFont == null) {
            hintFont = new SpriteAnimation();
            hintFont.load(getResource(3), 0);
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
         footerFont.charMap = fontData;
         answerFont.charMap = fontData;
         hintFont.charMap = fontData;
         break;
      case 8:
         clearResources();
      }

      ++frameCount;
   }

   private void drawIntro() {
      // Mirrors the loading screen for the trip back to the menu, running unloadGameStep once per
      // cursor loop.
      clearScreen();
      cursorSprite.drawAnimation(0, graphics, 64, 140, false);
      labelFont.setLayer(0);
      labelFont.drawText(graphics, messages[167], 64, 140, 17);
      if(cursorSprite.getFrameIndex(0) == cursorSprite.getLastFrameIndex(0)) {
         this.unloadGameStep();
         cursorSprite.resetSequence(0);
      }

      graphics.setColor(16383);
      // At frameCount 10 the bar starts at x = -36 and is 200 pixels wide, so the screen edges cut
      // it off.
      graphics.fillRect(64 - frameCount * 10, 140 + labelFont.getLineHeight() + 3, frameCount * 2 * 10, 2);
      // After steps 0 to 9, a pending confirmation goes to scene 49 with the first two counters
      // cleared. Otherwise sound 0 plays and scene 9 opens.
      if(frameCount >= 10) {
         if(confirmPending) {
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
      switch(frameCount) {
      case 0:
         arrowSprite = null;
         this.clearWordLists();
         iconSprite = null;
         tileSprite = null;
         bannerSprite = null;
         titleSprite = null;
         answerFont = null;
         hintFont = null;
         fadeIn = false;
         // drawMenu calls playerName.length() on screen 11, so the empty string here gives it a
         // non-null value to test.
         if(abortRequested) {
            playerName = "";
         }

         animating = true;
         altSound = true;
         // System.gc is requested after the in-game references are dropped, before the menu assets
         // are reloaded.
         System.gc();
         break;
      case 2:
         loadMenuSprites();
         break;
      case 3:
         loadResourceIndex("/l");

         // All nine characters are recreated because loadGameStep kept only two of them.
         for(int i = 0; i < 9; ++i) {
            sprites[i] = new SpriteAnimation();
            sprites[i].load(getResource(identityIds[i]), 0);
         }

         buttonE = new SpriteAnimation();
         buttonE.load(getResource(9), 0);
         clearResources();
         break;
      }

      ++frameCount;
   }

   private void drawHeader() {
      // stepPending triggers a single full-frame draw. Every later call repaints only the clip
      // band and the loading text.
      if (stepPending) {
         drawPairChoice(false, 0, 0, false, false);
         labelFont.setLayer(0);
         drawPairChoice(true, 2, 9, true, false);
         tileImageInRect(background, clipX, clipY, 128 - clipX * 2 + 1, clipHeight);
         stepPending = false;
      }

      graphics.setClip(clipX, clipY, 128 - clipX * 2 + 1, clipHeight);
      drawPairChoice(false, 0, 0, false, false);
      tileImageInRect(background, clipX, clipY, 128 - clipX * 2 + 1, clipHeight);
      cursorSprite.drawAnimation(0, graphics, 64, 150, false);
      labelFont.drawText(graphics, messages[234], 64, 150, 17);
      // The word lists are loaded one step per cursor loop, like the other loading screens.
      if (cursorSprite.getFrameIndex(0) == cursorSprite.getLastFrameIndex(0)) {
         this.loadEntryLines();
         cursorSprite.resetSequence(0);
      }
   }

   private void loadEntryLines() {
      switch(frameCount) {
      case 0:
         // opCount selects both the question and the word list, which is at index 1 + opCount. It
         // must be a valid index into configValues, and it is reset to 0 once used.
         currentQuestion = configValues[opCount];
         System.out.println("Dictionary                         " + opCount);
         this.entryLines = loadWordList(1 + opCount);
         opCount = 0;
         break;
      case 1:
         this.questions = loadWordList(0);
         break;
      case 2:
         this.answers = loadWordList(1);
         break;
      case 3:
         // Once the question and both lists are loaded, scene 64 opens with a full redraw
         // requested.
         changeScene(64);
         stepPending = true;
      }

      ++frameCount;
   }

   private void updateAbout() {
      // The text is loaded once in state 0, and that call returns without drawing. Every later
      // call draws the current page.
      switch(aboutState) {
      case 0:
         loadAboutText();
         aboutState = 1;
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
      // animSpeed works here as the number of lines per page. With animSpeed 10, page 2 shows rows
      // 20 to 29 at y = 10, 24, ..., 136.
      int row = aboutPageIndex * animSpeed;
      for (int i = 0; i < animSpeed; i++) {
         int y = i * 14 + 10;
         String s = "";
         // Rows at or past 149 are drawn as empty strings, so the last page never indexes past the
         // array.
         if (row < 149) {
            s = aboutLines[row];
         }

         // line 8 shows the application version
         if (row == 8) {
            s += appVersion;
         }

         // a trailing '~' marks a highlighted line
         if (s.endsWith("~")) {
            bodyFont.setLayer(3);
            s = s.substring(0, s.length() - 1);
         }
         else {
            bodyFont.setLayer(0);
         }
         // Each row is wrapped to the full 128-pixel width and drawn centred on x = 64.
         glyphsA = bodyFont.wrapText(s, 128, y);
         bodyFont.drawWrapped(graphics, s.getBytes(), glyphsA, 64, y, 0, -1, 3);
         row++;
      }
      drawChoiceLabels(186, 185);
   }

   private static void drawMenu(int[] p, int strIdx) {
      // Draws menu items taken from p as message indices, with strIdx as the heading. animTick2 is
      // the selected row, drawn on layer 2 between guillemets. Item idx sits at y = 80 + the top
      // of layout cell 2 + idx, and the heading uses cell 1.
      stepPending = true;
      if(stepPending) {
         stepPending = false;
         busy2 = false;
         fadeIn = false;
         cursorSprite.resetSequence(1);
         drawBackground();
         if(screenId != 9) {
            bodyFont.setLayer(0);
            bodyFont.drawText(graphics, messages[strIdx], 64, 80 + layoutSprite.getCellTop(0, 1), 3);
         }

         // On screen 11, a player name shorter than 3 characters or with '#' as its second
         // character hides item 0. For example, "A#B" starts the loop at 1, and a selection of 0
         // is moved to 1.
         for(int idx = screenId == 11 && (playerName.length() < 3 || playerName.charAt(1) == '#')?1:0; idx < p.length; ++idx) {
            if(animTick2 == 0 && screenId == 11 && (playerName.length() < 3 || playerName.charAt(1) == '#')) {
               animTick2 = 1;
            }

            String text = messages[p[idx]];
            // On screen 14 the first item also shows the current choiceFlag text.
            if(idx == 0 && screenId == 14) {
               if(choiceFlag) {
                  text = text + "     " + messages[191];
               } else {
                  text = text + "     " + messages[192];
               }
            }

            if(idx == animTick2) {
               labelFont.setLayer(2);
               bodyFont.setLayer(2);
               bodyFont.measureText(text.getBytes());
               bodyFont.drawText(graphics, "\u00ab  " + text + "  \u00bb", 64, 80 + layoutSprite.getCellTop(0, 2 + idx), 3);
            } else {
               labelFont.setLayer(1);
               bodyFont.setLayer(0);
               bodyFont.drawText(graphics, text, 64, 80 + layoutSprite.getCellTop(0, 2 + idx), 3);
            }

            labelFont.setLayer(2);
         }

         // A reference match with currentMenu selects labels 190 and 189. Any other array gets 190
         // and 185.
         if (currentMenu == p)
        	 drawChoiceLabels(190, 189);
         else
        	 drawChoiceLabels(190, 185);
      }

      if(cursorSprite.getFrameIndex(1) < cursorSprite.getLastFrameIndex(1) + 1 || running) {
         for(int j = 0; j < p.length; ++j) {
            if(j == animTick2) {
               // The clip is limited to a band one cursor sprite tall, centred on the selected
               // row. Redrawing the background there erases the old highlight before the full clip
               // is restored and cursor sequence 1 is drawn.
               graphics.setClip(0, 80 + layoutSprite.getCellTop(0, 2 + j) - (cursorSprite.getSpriteInfo(14) >> 1), 128, cursorSprite.getSpriteInfo(14));
               drawBackground();
               graphics.setClip(0, 0, 128, 160);
               cursorSprite.drawAnimation(1, graphics, 64, 80 + layoutSprite.getCellTop(0, 2 + j), false);
               bodyFont.setLayer(2);
               String text = messages[p[j]];
               if(j == 0 && screenId == 14) {
                  if(choiceFlag) {
                     text = text + "     " + messages[191];
                  } else {
                     text = text + "     " + messages[192];
                  }
               }

               bodyFont.measureText(text.getBytes());
               bodyFont.drawText(graphics, "\u00ab  " + text + "  \u00bb", 64, 80 + layoutSprite.getCellTop(0, 2 + j), 3);
            }
         }
      }

      // blinking "new" badge on the main menu
      if(screenId == 9 && GameData.hasNewContent && !hardMode) {
         // On each 9-tick cycle the badge shows on ticks 4 to 8. For example, animTick 13 gives 4,
         // so it is drawn. On ticks 0 to 3 its cell is covered with background.
         if(animTick % 9 > 3) {
            graphics.drawImage(backgroundImage, 128, 80 + layoutSprite.getCellTop(0, 12), 10);
         } else {
            graphics.setClip(128 - layoutSprite.getCellWidth(0, 12), 80 + layoutSprite.getCellTop(0, 12) - (layoutSprite.getCellHeight(0, 12) >> 1), layoutSprite.getCellWidth(0, 12), layoutSprite.getCellHeight(0, 12));
            drawBackground();
            // Erasing the badge cell can also wipe part of row 3, so a selected row 3 is redrawn
            // with its highlight.
            if(animTick2 == 3) {
               cursorSprite.drawSprite(graphics, 14, 64, 80 + layoutSprite.getCellTop(0, 2 + animTick2), 0);
               bodyFont.drawText(graphics, "\u00ab  " + messages[p[animTick2]] + "  \u00bb", 64, 80 + layoutSprite.getCellTop(0, 2 + animTick2), 3);
            }
         }

         // animTick advances only while the badge is active, so the blink stops on other screens.
         ++animTick;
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
      linesPerPage = 110 / labelFont.getRegionHeight(0) - 4;

      String listText = "";
      String termText = "";
      String meaningText = "";

      for(int j = entryStarts[entryGroup]; j < entryStarts[entryGroup] + 5; ++j) {
         if (screenId == 21) {
            if(messages[j].trim().equals("")) {
               break;
            }

            listText = listText + messages[j].toUpperCase();
         }

         String term;
         String meaning;
         if (screenId == 22) {
            // The term-meaning entries sit entryStarts.length * 6 messages after the list entries.
            // With 4 groups that offset is 24.
            if(messages[j + entryStarts.length * 6].trim().equals("")) {
               break;
            }

            // entries are "term-meaning"
            term = messages[j + entryStarts.length * 6].substring(0, messages[j + entryStarts.length * 6].indexOf(45));
            meaning = messages[j + entryStarts.length * 6].substring(messages[j + entryStarts.length * 6].indexOf(45) + 1);
            glyphsB = labelFont.wrapText(term.trim().toUpperCase(), 42, labelFont.getRegionHeight(0));
            glyphsC = labelFont.wrapText(meaning.toUpperCase(), 66, labelFont.getRegionHeight(0));
            meaningText = meaningText + meaning.toUpperCase();
            termText = termText + term.trim().toUpperCase();

            // pad the term column to the height of the wrapped meaning
            for(int k = 0; k < glyphsC[0] - 1; ++k) {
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
         glyphsA = labelFont.wrapText(listText, 98, labelFont.getRegionHeight(0));
         // lineOffset is still 0 here, so drawing starts at y = 38. The list is drawn from line
         // scrollOffset, showing at most linesPerPage lines.
         labelFont.drawWrapped(graphics, listText.getBytes(), glyphsA, 15, 38 + lineOffset * (labelFont.getRegionHeight(0) + fontSpacing), scrollOffset, linesPerPage, 20);
         lineOffset += glyphsA[0] + 1;
      }

      if (screenId == 22) {
         labelFont.setLayer(0);
         // Both columns are wrapped again as whole texts. Terms go at x = 10 with width 42 and
         // meanings at x = 52 with width 66, so their line counts stay aligned.
         glyphsB = labelFont.wrapText(termText, 42, labelFont.getRegionHeight(0));
         labelFont.drawWrapped(graphics, termText.getBytes(), glyphsB, 10, 38 + lineOffset * (labelFont.getRegionHeight(0) + fontSpacing), scrollOffset, linesPerPage, 20);
         labelFont.setLayer(1);
         glyphsC = labelFont.wrapText(meaningText, 66, labelFont.getRegionHeight(0));
         labelFont.drawWrapped(graphics, meaningText.getBytes(), glyphsC, 52, 38 + lineOffset * (labelFont.getRegionHeight(0) + fontSpacing), scrollOffset, linesPerPage, 20);
      }

      String title = messages[titleIds[entryGroup]];
      bodyFont.setLayer(3);
      bodyFont.drawText(graphics, title, 64, 8, 3);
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
    	  if (scrollOffset + linesPerPage < glyphsC[0]) {
             graphics.setColor(16777215);
             for(int j = 4; j >= 0; --j) {
                graphics.drawLine(64 - j, 150 - j, 64 + j, 150 - j);
             }
          }
      }
      else if (scrollOffset + linesPerPage < glyphsA[0]) {
         graphics.setColor(16777215);
         for(int j = 4; j >= 0; --j) {
            graphics.drawLine(64 - j, 150 - j, 64 + j, 150 - j);
         }
      }
      drawChoiceLabels(186, 185);
   }

   private static void drawResultScreen() {
      clearScreen();
      bodyFont.setLayer(3);
      // Message 244 wins when the run was not aborted and fadeIn is set. Otherwise 169 is shown
      // when dataLoaded is set, and 168 is the single-line fallback.
      if (!abortRequested && fadeIn) {
         glyphsA = bodyFont.wrapText(messages[244], 128, 160);
         bodyFont.drawWrapped(graphics, messages[244].getBytes(), glyphsA, 64, 80, 0, -1, 3);
      }
      else if (dataLoaded) {
         glyphsA = bodyFont.wrapText(messages[169], 128, 160);
         bodyFont.drawWrapped(graphics, messages[169].getBytes(), glyphsA, 64, 80, 0, -1, 3);
      }
      else {
         bodyFont.drawText(graphics, messages[168], 64, 80, 17);
      }
      drawChoiceLabels(191, 192);
   }

   private void drawOptionMenu(int[] indices, int strIdx) {
      // Draws the whole option list in one pass. Options sit 15 pixels apart from y = 40, and the
      // selected one at animTick2 gets cursor frame 14 drawn behind it. needsRedraw and
      // stepPending are set so later screens redraw fully.
      canvasVisible = true;
      if(canvasVisible) {
         canvasVisible = false;
         clearScreen();
         needsRedraw = true;
         stepPending = true;
         bodyFont.setLayer(0);
         bodyFont.drawText(graphics, messages[strIdx], 64, -10, 3);

          for (int i = 0; i < indices.length; i++) {
              String text = messages[indices[i]];
              // On screen 32 the third option also shows the current choiceFlag text.
              if(i == 2 && screenId == 32) {
                  if(choiceFlag) {
                      text = text + "  " + messages[191];
                  } else {
                      text = text + "  " + messages[192];
                  }
              }

              if(i == animTick2) {
                  labelFont.setLayer(0);
                  bodyFont.setLayer(2);
                  cursorSprite.drawSprite(graphics, 14, 64, 40 + i * 15, 0);
              } else {
                  labelFont.setLayer(2);
                  bodyFont.setLayer(3);
              }

              bodyFont.drawText(graphics, text, 64, 40 + i * 15, 3);
              labelFont.setLayer(0);
          }
          drawChoiceLabels(190, 185);
      }

      repaintNeeded = true;
   }
}
