/*
 * Runs a nine-tile word game on a 128x160 MIDP canvas and draws each frame by dispatching on a
 * scene id. To start a round, resetBoard and nextSlotType mark each tile as a vowel or consonant
 * slot, and dealLetters fills those slots from a seed word. isValidWord checks a player's word
 * against word lists held in fields, using dictionary pages that loadDictionaryPage reads from
 * resources. chooseWord picks the opponent's answer, using chance values from the settings
 * strings. Every paint stores the Graphics in a static field and calls updateScreen, which calls
 * the handler for screenId. changeScene is the single place that switches scenes and resets the
 * per-scene counters and timers that the handlers share through static fields.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements
Runnable {
   public static boolean menuVisible;
   public static boolean needsRedraw;
   /**
    * Starts true so that runLoading clears the screen only on its first frame, then sets this to
    * false.
    */
   public static boolean running = true;
   public static int gameLevel = 0;
   public static int boardX = 42;
   public static int enteredLength = 12;
   public static int boardWidth = 125;
   public static int boardY = 39;
   public static int boardHeight = 145;
   private static SpriteAnimation cursorSprite;
   public static int animationStep = 0;
   /**
    * One-shot flag: a scene handler does its setup drawing on the first frame where this is true,
    * then clears it, and the scene that hands over control sets it again.
    */
   public static boolean stepPending;
   /**
    * Flipped by every resetBoard call, so rounds alternate; when true, tile 0 of the new board is
    * forced to be a consonant slot.
    */
   public static boolean opponentStarts;
   /**
    * Set by isValidWord when the matched dictionary entry contains the character '7' anywhere,
    * including its numeric suffix; nothing shown here clears it.
    */
   public static boolean hasSeven;
   public static boolean soundEnabled = true;
   private static boolean paused;
   public static String[] textLines = {"", "", "", "", "", "", "", ""};
   public static int[] roundStats = {0, 0, 0};
   public static int[] rankGain = {0, 0};
   public static int[] rankPoints = {0, 0};
   /**
    * Time at which runIntroFade drew its text; the fade scene ends 3500 ms after it.
    */
   public static long lastMillis = 0L;
   public static String currentWord = "";
   /**
    * First set by chooseWord to a word with the same length as the player's word; replaced by a
    * six-letter word when a hit happens on a word of four letters or fewer.
    */
   public static String suggestedWord = "";
   public static int wordCount = 0;
   /**
    * One-shot difficulty nudge: chooseWord adds 10 to its hit threshold and then clears the flag;
    * easierNext subtracts 10 in the same way.
    */
   public static boolean harderNext;
   public static int turnCount = 0;
   public static int hintCount = 0;
   public static boolean easierNext;
   public static int comboCount = 0;
   public static String[] dictionaryLines;
   public static int bonusCount = 0;
   public static int levelIndex = 0;
   public static int timeLeft;
   public static int timeLimit;
   public static int cursorX;
   /**
    * The seed word that the last dealLetters call drew its letters from; wordIndex holds that
    * word's index in seedWords.
    */
   public static String sourceWord;
   public static int cursorY;
   public static int selectedTile;
   /**
    * Frame counter shared by the blinking prompt and the title banner; it is incremented on each
    * drawn frame and is not reset by changeScene.
    */
   public static int animTick;
   public static boolean[] tileUsed;
   public static int menuIndex;
   public static int menuCount;
   public static int roundScore;
   public static int letterCount;
   public static int wordLength;
   public static int vowelTotal;
   public int selectedLetter = 0;
   public static int consonantTotal;
   public static int maxLetters;
   /**
    * One entry per tile (nine in all): 0 marks a vowel slot, 1 a consonant slot, and 2 an
    * unassigned slot, as resetBoard sets them.
    */
   public int[] tileTypes;
   public int tilesPlaced = 0;
   public int turnScore = 0;
   public int turnBonus = 0;
   /**
    * Counts the vowel and consonant slots handed out since the last resetBoard; nextSlotType uses
    * these counts to balance the slots three and three.
    */
   public int vowelSlots = 0;
   public int consonantSlots = 0;
   public boolean boardFull = false;
   public static Random random;
   public static int bestScore;
   public static int bestWords;
   public static int gamesPlayed;
   public static int wordIndex;
   public String[] twoLetterWords;
   public String[] threeLetterWords;
   public String[] longWords;
   public static boolean busy;
   /**
    * Last scene in the range 50..76, or scene 78, that was left through changeScene; applyReward
    * reads it to decide the reward.
    */
   public static int previousGameScene;
   public static boolean inGame;
   public static char[] glyphsA;
   public int playerTurn;
   public static int frameCount;
   public static int menuScroll;
   private static SpriteAnimation splashSprite;
   private static SpriteAnimation activeMenu;
   private static Image backgroundImage;
   private static SpriteAnimation buttonB;
   private static SpriteAnimation messageFont;
   private static SpriteAnimation labelFont;
   private static SpriteAnimation bodyFont;
   public static int loadingStep;
   public static int[] group8Ids;
   public static final int[] group1Ids;
   public static final int[] group2Ids;
   public static final int[] group3Ids;
   public static final int[] group4Ids;
   public static final int[] group5Ids;
   public static final int[] group6Ids;
   public static final int[] group7Ids;
   /**
    * Row highlighted by the parameterless drawMenu and tested by scene 14; changeScene sets it to
    * 0 unless the scene being left is 48.
    */
   private static int azIndex;
   private static int azOffset;
   public static boolean resultsShown;
   public static int activePlayer;
   public static int playerCount;
   public static int soundId;
   public static String playerName;
   public static int nameCursor;
   public static byte[][] frameData;
   public static int helpTopic;
   public static int loadProgress;
   public static InputStream resourceStream;
   /**
    * The Graphics of the current paint call, stored so the static drawing helpers can use it; it
    * is valid only while paint runs.
    */
   public static Graphics graphics;
   /**
    * Cleared at the start of every paint; handlers set it again to ask for another frame.
    */
   public static boolean repaintNeeded;
   /**
    * Scene id that updateScreen switches on; set only through changeScene.
    */
   public static int screenId;
   public static int previousScreen;
   public static int sceneTick;
   public static boolean fadeOut;
   public static int textSpacing;
   public static String[] messages;
   /**
    * Indexed by dealLetters from 1 up to the top of its largest range, and read at character
    * positions 0 to 8, so each entry used needs at least nine letters.
    */
   public static String[] seedWords;
   /**
    * Numeric strings parsed on use: entries 1 to 4 are hit chances per level, 5 to 8 and 9 to 12
    * are the length thresholds per level, and 60 plus levelIndex holds the difficulty mode.
    */
   public static String[] settings;
   public static boolean gameStarted;
   public boolean debugOverlay = false;
   public static long sceneStartMillis;
   public static int sceneSound;

   private String dealLetters() {
      int[] vowelPattern = {0, 1, 0, 0, 1, 1, 0, 1, 1};
      int[] altVowelPattern = {0, 1, 0, 1, 1, 1, 0, 1, 1};
      // Index into seedWords; it stays 0 only if the vowel count matches none of the ranges.
      int index = 0;
      int vowelTiles = 0;
      String vowels = "";
      String consonants = "";
      for (int i = 0; i < 9; i++) {
         if (tileTypes[i] == 0) {
            vowelTiles++;
         }
      }
      // the number of vowel tiles picks the range of seed words
      if (vowelTiles <= 2) {
         index = randomBetween(1, 251);
      } else if (vowelTiles == 3) {
         index = randomBetween(1, 35);
      } else if (vowelTiles == 4) {
         index = randomBetween(35, 149);
      } else if (vowelTiles == 5) {
         index = randomBetween(149, 242);
      } else if (vowelTiles >= 6) {
         index = randomBetween(242, 251);
      }
      // Sorts the nine seed letters into a vowel pool and a consonant pool; only a, e, i, o and u
      // count as vowels.
      for (int i = 0; i < 9; i++) {
         char letter;
         if (isVowel(letter = seedWords[index].charAt(i))) {
            vowels = new StringBuffer().append(vowels).append(letter).toString();
         } else {
            consonants = new StringBuffer().append(consonants).append(letter).toString();
         }
      }
      // Each pool is shuffled over its full length so the order within a pool is random.
      String shuffledVowels = String.valueOf(shuffle(vowels, vowels.length()));
      String shuffledConsonants = String.valueOf(shuffle(consonants, consonants.length()));
      char[] letters = new char[9];
      int vowelPos = 0;
      int consonantPos = 0;
      for (int i = 0; i < 9; i++) {
         // With three to six vowel slots, each slot takes the next letter from its own pool. If a
         // pool runs out, or a slot is of type 2, that slot keeps the default char value.
         if (vowelTiles <= 6 && vowelTiles >= 3) {
            if (tileTypes[i] == 0) {
               if (vowelPos < shuffledVowels.length()) {
                  letters[i] = shuffledVowels.charAt(vowelPos++);
               }
            } else if (tileTypes[i] == 1 && consonantPos < shuffledConsonants.length()) {
               letters[i] = shuffledConsonants.charAt(consonantPos++);
            }
         } else {
            // Outside that range the seed word is copied in order, and after the loop only its
            // first six positions are shuffled, so positions 6 to 8 keep their seed order.
            letters[i] = seedWords[index].charAt(i);
         }
      }
      if (vowelTiles > 6 || vowelTiles < 3) {
         letters = shuffle(String.valueOf(letters), 6);
      }
      sourceWord = seedWords[index];
      wordIndex = index;
      return String.valueOf(letters);
   }

   /**
    * Two- and three-letter words need an exact match in their own list; longer words are checked
    * with matchesEntry against entries of the form word-then-number. It returns at the first match
    * found.
    */
   private boolean isValidWord(String word) {
      int matches = 0;
      if (word.length() == 2) {
         int length = twoLetterWords.length;
         for (int i = 0; i < length; i++) {
            if (word.equals(twoLetterWords[i])) {
               if (twoLetterWords[i].indexOf("7") >= 0) {
                  hasSeven = true;
               }
               return true;
            }
         }
         return false;
      }
      if (word.length() == 3) {
         int length = threeLetterWords.length;
         for (int i = 0; i < length; i++) {
            if (word.equals(threeLetterWords[i])) {
               if (threeLetterWords[i].indexOf("7") >= 0) {
                  hasSeven = true;
               }
               return true;
            }
         }
         return false;
      }
      int length = longWords.length;
      for (int i = 0; i < length; i++) {
         if (matchesEntry(word, longWords[i])) {
            if (longWords[i].indexOf("7") >= 0) {
               hasSeven = true;
            }
            return true;
         }
      }
      return false;
   }

   /**
    * Maps a page index to one of five resources and an entry number within it. For example, 120
    * gives "/di3" with entry 21, 49 gives "/di2" with entry 0, and an index above 250 leaves the
    * path empty with entry 0.
    */
   private static String[] loadDictionaryPage(int index) {
      String path = "";
      int entry = 0;
      if (index < 49) {
         path = "/di1";
         entry = index;
      } else if (index < 99) {
         path = "/di2";
         entry = index - 50 + 1;
      } else if (index < 149) {
         path = "/di3";
         entry = index - 100 + 1;
      } else if (index < 199) {
         path = "/di4";
         entry = index - 150 + 1;
      } else if (index <= 250) {
         path = "/di5";
         entry = index - 200 + 1;
      }
      byte[] data = readResource(path, entry);
      // The resource cache is cleared as soon as the bytes are read, so that a later getResource
      // call cannot see this page.
      clearResources();
      int offset = 0;
      int lineCount = 0;
      String[] lines = new String[700];
      StringBuffer buffer = new StringBuffer();
      // Splits on byte 10 and turns each byte straight into a char, so the text is read one byte
      // per character. The scratch array holds at most 700 lines.
      for (int i = 0; i < data.length; i++) {
         byte value;
         if ((value = data[i]) == 10) {
            lines[lineCount] = buffer.toString().trim();
            // StringBuffer.delete clamps the end to the current length, so passing the capacity
            // empties the buffer.
            buffer.delete(0, buffer.capacity());
            lineCount++;
         } else {
            buffer.append((char) value);
         }
      }
      // The text after the last newline is kept as a final line, even when it is empty, so a page
      // ending in a newline gives one empty line at the end.
      lines[lineCount] = buffer.toString().trim();
      buffer.delete(0, buffer.capacity());
      String[] result = new String[lineCount + 1];
      for (int i = 0; i <= lineCount; i++) {
         result[i] = lines[i];
      }
      return result;
   }

   // shuffles the first count characters
   private static char[] shuffle(String text, int count) {
      // Works on a new char array, so the input string is not changed. Starting from position
      // count minus 1 and moving down to position 1, each position is swapped with an index
      // returned by randomInt(i - 1); characters from position count onward never move.
      char[] chars = text.toCharArray();
      for (int i = count; i > 1; i--) {
         int swapIndex = randomInt(i - 1);
         char tmp = chars[swapIndex];
         chars[swapIndex] = chars[i - 1];
         chars[i - 1] = tmp;
      }
      return chars;
   }

   /**
    * Decides whether the opponent finds a strong word. A roll is compared against the level's
    * chance from settings plus a bonus. For example, settings[2] = 60 with mode 3 gives a
    * threshold of 70, so a roll of 65 is a hit. A level outside 1 to 4 always misses.
    */
   private String chooseWord(int level, String word, String[] entries) {
      int slot = 0;
      int lengthChoice = 0;
      int bonus = 0;
      int hit = 0;
      if (Integer.parseInt(settings[60 + levelIndex]) == 3) {
         bonus = 10;
      } else if (Integer.parseInt(settings[60 + levelIndex]) == 4) {
         bonus = 20;
      }
      // The easier and harder adjustments are used once and then cleared, so they affect only this
      // call.
      if (easierNext) {
         bonus -= 10;
         easierNext = false;
      }
      if (harderNext) {
         bonus += 10;
         harderNext = false;
      }
      int roll = randomInt(100) + 1;
      switch (level) {
         case 1:
            if (roll < Integer.parseInt(settings[1]) + bonus) {
               hit = 1;
               break;
            }
            hit = 0;
            break;
         case 2:
            if (roll < Integer.parseInt(settings[2]) + bonus) {
               hit = 1;
               break;
            }
            hit = 0;
            break;
         case 3:
            if (roll < Integer.parseInt(settings[3]) + bonus) {
               hit = 1;
               break;
            }
            hit = 0;
            break;
         case 4:
            if (roll < Integer.parseInt(settings[4]) + bonus) {
               hit = 1;
               break;
            }
            hit = 0;
            break;
         default:
            break;
      }
      // On a hit, a second roll picks the length. Below settings[4+level] keeps the same length,
      // below settings[8+level] goes one letter shorter, and anything else goes longer.
      int lengthRoll = randomInt(100) + 1;
      suggestedWord = findWordOfLength(word.length(), word, entries);
      if (hit != 0) {
         switch (level) {
            case 1:
               if (lengthRoll < Integer.parseInt(settings[5])) {
                  lengthChoice = 0;
                  break;
               }
               if (lengthRoll < Integer.parseInt(settings[9])) {
                  lengthChoice = 1;
                  break;
               }
               lengthChoice = 2;
               break;
            case 2:
               if (lengthRoll < Integer.parseInt(settings[6])) {
                  lengthChoice = 0;
                  break;
               }
               if (lengthRoll < Integer.parseInt(settings[10])) {
                  lengthChoice = 1;
                  break;
               }
               lengthChoice = 2;
               break;
            case 3:
               if (lengthRoll < Integer.parseInt(settings[7])) {
                  lengthChoice = 0;
                  break;
               }
               if (lengthRoll < Integer.parseInt(settings[11])) {
                  lengthChoice = 1;
                  break;
               }
               lengthChoice = 2;
               break;
            case 4:
               if (lengthRoll < Integer.parseInt(settings[8])) {
                  lengthChoice = 0;
                  break;
               }
               if (lengthRoll < Integer.parseInt(settings[12])) {
                  lengthChoice = 1;
                  break;
               }
               lengthChoice = 2;
               break;
            default:
               break;
         }
         // A player's word of four letters or fewer is always answered with a six-letter word,
         // whatever lengthChoice is. The two findWordOfLength calls roll separately, so
         // suggestedWord can differ from the word returned.
         if (word.length() <= 4) {
            suggestedWord = findWordOfLength(6, word, entries);
            return findWordOfLength(6, word, entries);
         }
         switch (lengthChoice) {
            case 0:
               return findWordOfLength(word.length(), word, entries);
            case 1:
               return findWordOfLength(word.length() - 1, word, entries);
            case 2:
               // Adds between zero and the number of letters left to nine: for a five-letter word
               // that is randomInt(5).
               return findWordOfLength(word.length() + randomInt(9 - word.length() + 1), word, entries);
            default:
               return word;
         }
      }
      // On a miss, the letters of a four-letter word come back scrambled.
      return String.valueOf(shuffle(findWordOfLength(4, word, entries), 4));
   }

   // entries are words followed by a number; returns a word of the given length
   private static String findWordOfLength(int length, String word, String[] entries) {
      Object result = null;
      int chance = randomInt(100);
      // Scans from the last entry down to entry 1; entry 0 is never checked in the loop. An entry
      // qualifies when its character at position length is a digit and the one before it is not.
      for (int i = entries.length - 1; i > 0; i--) {
         if (entries[i].length() >= length + 1) {
            String prefix;
            if (Character.isDigit((prefix = entries[i].substring(0, length + 1)).charAt(prefix.length() - 1))
                    && !Character.isDigit(prefix.charAt(prefix.length() - 2))) {
               // An entry equal to the player's own word is returned only when the chance roll is
               // above 90; otherwise the scan goes on.
               if (!prefix.substring(0, prefix.length() - 1).equals(word)) {
                  return prefix.substring(0, prefix.length() - 1);
               }
               if (chance > 90) {
                  return prefix.substring(0, prefix.length() - 1);
               }
            }
         } else {
            // An entry shorter than length+1 returns the letters before its first digit, so this
            // result can be shorter than the requested length.
            String prefix = "";
            for (int j = 0; j < entries[i].length(); j++) {
               if (Character.isDigit(entries[i].charAt(j))) {
                  return prefix;
               }
               prefix = new StringBuffer().append(prefix).append(entries[i].charAt(j)).toString();
            }
         }
      }
      // Fallback when no entry qualified: strips the number from an entry chosen by
      // randomInt(entries.length - 1).
      return stripNumber(entries[randomInt(entries.length - 1)]);
   }

   // returns 0 for a vowel slot and 1 for a consonant slot, at most three of each until both are full
   private int nextSlotType(int preferred) {
      // Once both kinds have three slots, the type is a coin flip. Until then, a kind that has
      // reached three forces the other kind, and otherwise the result is the opposite of
      // preferred. For example, preferred 0 with counts 1 and 1 returns 1 and raises
      // consonantSlots to 2.
      if (vowelSlots >= 3 && consonantSlots >= 3) {
         int type;
         if ((type = randomInt(2)) == 0) {
            vowelSlots++;
         } else {
            consonantSlots++;
         }
         return type;
      }
      if (vowelSlots >= 3 && consonantSlots < 3) {
         consonantSlots++;
         return 1;
      }
      if (consonantSlots >= 3 && vowelSlots < 3) {
         vowelSlots++;
         return 0;
      }
      if (preferred == 0) {
         consonantSlots++;
         return 1;
      }
      vowelSlots++;
      return 0;
   }

   /**
    * Starts a new board: all nine slots unassigned, the slot counters at zero, and the first-move
    * side swapped.
    */
   private void resetBoard() {
      roundStats[0] = 0;
      tileTypes = new int[9];
      boardFull = false;
      tilesPlaced = 0;
      vowelSlots = 0;
      consonantSlots = 0;
      for (int i = 0; i < 9; i++) {
         tileTypes[i] = 2;
      }
      opponentStarts = !opponentStarts;
      if (opponentStarts) {
         tileTypes[0] = 1;
         consonantSlots++;
      }
   }

   /**
    * Drops the word lists; isValidWord must not be called again until they are filled.
    */
   private void releaseWordLists() {
      longWords = null;
      twoLetterWords = null;
      threeLetterWords = null;
   }

   /**
    * Tests lowercase letters only, so uppercase vowels and 'y' count as consonants.
    */
   private static boolean isVowel(char letter) {
      if (letter != 'a' && letter != 'e' && letter != 'i' && letter != 'o' && letter != 'u') {
         return false;
      }
      return true;
   }

   /**
    * Scans from the end for a digit whose left neighbour is not a digit and returns the text
    * before it. For example, "cat42" gives "cat". The scan stops at position 2, so at least two
    * characters come back, and an entry with no such digit gives the fixed fallback string.
    */
   private static String stripNumber(String entry) {
      for (int i = entry.length() - 1; i > 1; i--) {
         if (Character.isDigit(entry.charAt(i)) && !Character.isDigit(entry.charAt(i - 1))) {
            return entry.substring(0, i);
         }
      }
      return "NOTPOSSIBLE";
   }

   /**
    * The word must be a strict prefix of the entry and be followed straight away by a digit. For
    * example, "cat" matches "cat3" but not "cats3" or "cat".
    */
   private static boolean matchesEntry(String word, String entry) {
      if (word.length() < entry.length() && entry.startsWith(word) && Character.isDigit(entry.charAt(word.length()))) {
         return true;
      }
      return false;
   }

   private void drawTitleBanner() {
      // For the first 20 ticks the layer follows 2, 1, 1, 0, 0, 2 and so on, from 2 - (animTick /
      // 2) % 3, giving a pulse effect.
      if (++animTick < 21) {
         bodyFont.setLayer(2 - animTick / 2 % 3);
         drawBackground(false);
         bodyFont.drawString(messages[255], 64, 46, 17);
         bodyFont.drawString(messages[240], 64, 118, 17);
         bodyFont.setLayer(0);
         return;
      }
      // After the banner, the score is raised, submitted with the first rank value, saved and
      // stored. It is then reset before moving on to scene 23.
      roundScore += 602;
      submitScore(playerName, rankPoints[0], roundScore);
      saveState(false);
      roundScore = 0;
      persistData(true);
      changeScene(23);
      resultsShown = false;
   }

   /**
    * Draws the group7Ids entries one below the other, 15 pixels apart. The row at azIndex gets
    * font layer 2 and the cursor sprite, and the layer is set back to 0 after every row.
    */
   private static void drawMenu() {
      clearScreen();
      menuVisible = true;
      stepPending = true;
      for (int i = 0; i < group7Ids.length; i++) {
         String name = messages[group7Ids[i]];
         if (i == azIndex) {
            labelFont.setLayer(2);
            cursorSprite.drawSprite(graphics, 14, 64, 40 + i * 15, 0);
         } else {
            labelFont.setLayer(0);
         }
         labelFont.drawText(graphics, name, 64, 20 + i * 15, 3);
         labelFont.setLayer(0);
      }
      drawChoiceLabels(190, 185);
      repaintNeeded = true;
   }

   /**
    * Applies a reward only when returning from game scenes 55, 62 or 71 to 73. The gains are kept
    * in rankGain for display, added to rankPoints, and then the game goes to scene 59. From any
    * other scene nothing changes and the scene stays the same.
    */
   private static void applyReward() {
      if (previousGameScene == 55) {
         rankGain[0] = 9;
         rankGain[1] = 6;
         rankPoints[0] += rankGain[0];
         rankPoints[1] += rankGain[1];
         changeScene(59);
         return;
      }
      if (previousGameScene == 62) {
         rankGain[0] = 9;
         rankGain[1] = 6;
         rankPoints[0] += rankGain[0];
         rankPoints[1] += rankGain[1];
         changeScene(59);
         return;
      }
      if (previousGameScene == 71 || previousGameScene == 73 || previousGameScene == 72) {
         rankGain[0] = 5;
         rankGain[1] = 3;
         rankPoints[0] += rankGain[0];
         rankPoints[1] += rankGain[1];
         changeScene(59);
      }
   }

   public final void paint(Graphics paramGraphics) {
      graphics = paramGraphics;
      // The debug overlay draws a red "C" marker in the top-left corner.
      if (debugOverlay) {
         paramGraphics.setColor(0xFF0000);
         paramGraphics.drawString("C", 10, 10, 20);
      }
      // needsRedraw and busy work as a pair: a pending redraw clears busy for this frame, and
      // afterwards busy is set again and the request is marked as handled.
      if (needsRedraw) {
         busy = false;
      }
      repaintNeeded = false;
      updateScreen();
      if (!busy) {
         needsRedraw = false;
         busy = true;
      }
   }

   /**
    * Logs the scene id to standard output and calls the handler for screenId. Most handlers set
    * repaintNeeded to keep frames coming, and animationStep counts every frame painted.
    */
   private void updateScreen() {
      System.out.println(new StringBuffer().append("cGameState ").append(screenId).toString());
      switch (screenId) {
         case 0:
            runSplash();
            break;
         case 1:
            runIntroFade();
            repaintNeeded = true;
            break;
         case 4:
            showMessage();
            break;
         case 5:
            runLoading();
            break;
         case 6:
            drawLoadingScreen();
            repaintNeeded = true;
            break;
         case 7:
            runTitle();
            break;
         case 8:
            // Scene 8 draws its labels once and passes control straight on to scene 39.
            drawChoiceLabels(189, 189);
            changeScene(39);
            break;
         case 9:
            inGame = false;
            drawMenu(group8Ids, 1);
            repaintNeeded = true;
            break;
         case 10:
            drawMenu(group1Ids, 2);
            repaintNeeded = true;
            break;
         case 11:
            drawMenu(group2Ids, 3);
            repaintNeeded = true;
            break;
         case 12:
            drawMenu(group6Ids, 4);
            repaintNeeded = true;
            break;
         case 13: {
            boolean _screenChangeNeeded;
            // Topic pairs share one AppConfig.update argument, and unknown topics use 0. helpTopic
            // is then set to -1, so later frames of this scene always pass 0.
            switch (helpTopic) {
               case 3:
               case 13:
                  _screenChangeNeeded = AppConfig.update(21);
                  break;
               case 5:
               case 15:
                  _screenChangeNeeded = AppConfig.update(23);
                  break;
               case 6:
               case 17:
               case 18:
                  _screenChangeNeeded = AppConfig.update(25);
                  break;
               case 7:
               case 16:
                  _screenChangeNeeded = AppConfig.update(24);
                  break;
               case 9:
               case 14:
                  _screenChangeNeeded = AppConfig.update(32);
                  break;
               case 19:
                  _screenChangeNeeded = AppConfig.update(26);
                  break;
               default:
                  _screenChangeNeeded = AppConfig.update(0);
                  break;
            }
            helpTopic = -1;
            if (AppConfig.activeView != null) {
               stopSound(0);
               fadeOut = false;
            }
            // A true result from update ends this scene: the sound stops and control goes to scene
            // 8.
            if (_screenChangeNeeded) {
               stopSound(0);
               changeScene(8);
            }
            AppConfig.paint(graphics);
            repaintNeeded = true;
            break;
         }
         case 14:
            drawMenu(group5Ids, 5);
            repaintNeeded = true;
            drawChoiceLabels(190, 185);
            // Under these conditions the bottom-left label area is cropped and redrawn with other
            // labels. The clip is then set back to the whole 128x160 screen, so later drawing is
            // not cut off.
            if (azIndex == 1 && (playerName.length() < 3 || playerName.charAt(1) == '#') && frameData[0][0] == -1) {
               graphics.setClip(0, 160 - measureHeight(cursorSprite, enteredLength), 64, measureHeight(cursorSprite, enteredLength));
               repaintBackground();
               graphics.setClip(0, 0, 128, 160);
               drawChoiceLabels(189, 185);
            }
            break;
         case 15:
            updateAbout();
            repaintNeeded = true;
            break;
         case 16:
            stopSound(0);
            drawResultScreen();
            break;
         case 20:
            drawMenu(group3Ids, 14);
            repaintNeeded = true;
            break;
         case 21:
         case 22:
            drawDictionaryPage();
            break;
         case 23:
            drawScoreScreen();
            break;
         case 24:
            paintNameEntry();
            break;
         case 28:
            drawOptionMenu(group6Ids, 4);
            break;
         case 32:
            drawOptionMenu(group4Ids, 187);
            break;
         case 33:
            drawTitleBanner();
            repaintNeeded = true;
            break;
         case 35:
            showSplash();
            break;
         case 38:
            drawRoundStart();
            repaintNeeded = true;
            break;
         case 39:
            drawIntro();
            break;
         case 48:
            drawTitleScreen();
            repaintNeeded = true;
            break;
         case 49:
            // The test on resultsShown has an empty body, so drawResults runs on every frame.
            if (resultsShown) {}
            drawResults();
            repaintNeeded = true;
            break;
         case 50:
            updateTitleScene();
            repaintNeeded = true;
            break;
         case 51:
            updateVersusScene();
            repaintNeeded = true;
            break;
         case 52:
            updateRoundScene();
            repaintNeeded = true;
            break;
         case 53:
            updateMenuScene();
            repaintNeeded = true;
            break;
         case 54:
            updateStartScene();
            repaintNeeded = true;
            break;
         case 55:
            updateFrame();
            repaintNeeded = true;
            break;
         case 56:
            updateStartPhase();
            repaintNeeded = true;
            break;
         case 57:
            updateResultPhase();
            repaintNeeded = true;
            break;
         case 58:
            updateCreditsScroll();
            repaintNeeded = true;
            break;
         case 59:
         case 67:
            updateMenuPhase();
            repaintNeeded = true;
            break;
         case 60:
            updateMenu();
            repaintNeeded = true;
            break;
         case 62:
            drawPuzzle();
            repaintNeeded = true;
            break;
         case 63:
            drawBoard();
            repaintNeeded = true;
            break;
         case 64:
            updateWordReveal();
            repaintNeeded = true;
            break;
         case 65:
            drawHeader();
            repaintNeeded = true;
            break;
         case 66:
            updateGuessResult();
            repaintNeeded = true;
            break;
         case 76:
            updateGame();
            repaintNeeded = true;
            break;
         case 77:
            drawPlayerSetup();
            repaintNeeded = true;
            break;
         case 78:
            drawStatusMessage();
            break;
         case 79:
            drawMenu();
            break;
         default:
            break;
      }
      animationStep++;
   }

   private static final void clearScreen() {
      fillScreen(0x000000);
   }

   private static final void fillScreen(int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, 128, 160);
   }

   /**
    * Saves the current scene as the previous one before switching, and sets back the counters
    * every scene shares: sceneTick, frameCount, and the start time. azIndex is kept only when
    * leaving scene 48. Entering scene 32 first stops the scene sound, and entering scene 9 starts
    * sound 0 when either check says it is not playing.
    */
   private static void changeScene(int scene) {
      if ((screenId >= 50 && screenId <= 76) || screenId == 78) {
         previousGameScene = screenId;
      }
      if (scene == 32) {
         stopSound(sceneSound);
      }
      previousScreen = screenId;
      screenId = scene;
      if (scene == 33) {
         gameStarted = true;
      }
      sceneTick = 0;
      if (previousScreen != 48) {
         azIndex = 0;
      }
      frameCount = 0;
      sceneStartMillis = System.currentTimeMillis();
      repaintNeeded = true;
      if (scene == 9 && !Font.isActive()) {
         playSound(0);
      }
      if (scene == 9 && !isSoundPlaying()) {
         playSound(0);
      }
   }

   /**
    * Loads sprite resources 0 and 2 from "/s" into activeMenu and buttonB, then clears the
    * resource cache. It moves to the loading scene after one frame.
    */
   private static void runSplash() {
      if (splashSprite == null) {
         loadResourceIndex("/s");

         activeMenu = new SpriteAnimation();
         activeMenu.load(getResource(0), 0);

         buttonB = new SpriteAnimation();
         buttonB.load(getResource(2), 0);

         clearResources();
      }

      clearScreen();
      changeScene(5);
   }

   /**
    * The first frame only draws the title animation and returns. After that, the blinking prompt
    * appears once the animation reaches its last frame.
    */
   private void runTitle() {
      if (stepPending) {
         activeMenu.drawAnimation(0, graphics, 64, 80, false);
         repaintNeeded = true;
         stepPending = false;
         return;
      }
      activeMenu.drawAnimation(0, graphics, 64, 80, false);
      if (activeMenu.getFrameIndex(0) == activeMenu.getLastFrameIndex(0)) {
         drawMessage();
      }
      repaintNeeded = true;
   }

   // blinking prompt under the title
   private static void drawMessage() {
      String msg = messages[171];
      messageFont.measureText(msg.getBytes());

      // The prompt shows when animTick % 9 is 4 to 8, so it is visible on 5 of every 9 frames.
      if (animTick % 9 > 3) {
         messageFont.drawText(graphics, msg, 64, 131, 17);
      }
      animTick++;
   }

   private static void runIntroFade() {
      // The text is wrapped to a 108-pixel width and drawn once, centred, on the first frame. The
      // timer starts then.
      if (stepPending) {
         clearScreen();
         labelFont.lineSpacing = textSpacing;
         glyphsA = labelFont.wrapText(messages[256], 108, 160);
         labelFont.drawWrapped(graphics, messages[256].getBytes(), glyphsA, 64, 80, 0, -1, 3);

         lastMillis = System.currentTimeMillis();
         stepPending = false;
      }

      // After 3.5 seconds it goes to scene 4 and sets stepPending again, so that scene also does
      // its first-frame setup.
      if (System.currentTimeMillis() - lastMillis > 3500L) {
         changeScene(4);
         stepPending = true;
      }
      repaintNeeded = true;
   }

   private void runLoading() {
      if (running) {
         clearScreen();

         running = false;
      }

      // Up to nine progress sprites are drawn 16 pixels apart along the bottom edge, one more each
      // time frameCount rises.
      if (frameCount <= 8) {
         for (int i = 0; i <= frameCount; i++) {
            buttonB.drawSprite(graphics, 29, i * 16, 160 - buttonB.getSpriteInfo(29) - buttonB.getSpriteInfo(0) - 1, 0);
         }
      }

      // A load stage runs when the animation reaches frameCount eighths of its last frame index.
      // For example, with a last frame of 16 and frameCount 3, it runs at frame 6.
      if (buttonB.getFrameIndex(0) == frameCount * buttonB.getLastFrameIndex(0) / 8) {
         loadStage();
      }

      buttonB.drawAnimation(0, graphics, 64, 160, false);

      if (buttonB.isFinished(0)) {
         try {
            // The 2-second pause runs inside paint, so the screen stays frozen until it ends. The
            // scene then moves to the intro fade with its first-frame flag set.
            Thread.sleep(2000L);
         } catch (Exception sequence) {
         }
         changeScene(1);
         stepPending = true;
         repaintNeeded = true;
      }

      repaintNeeded = true;
   }
}
