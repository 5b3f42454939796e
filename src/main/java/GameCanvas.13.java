/*
 * Holds the game's shared state in static fields and handles saving, the high score table,
 * resource loading, sound and the frame loop for a 128×160 MIDP canvas. Player status and the
 * score table are written together as one 144-byte record in the "PLAYER_STATUS" record store and
 * read back in the same order. Screens load layout data from a pack into packData, read from it,
 * and then must call unloadPack. The run loop repaints only while needsRepaint is set. hideNotify
 * and showNotify pause the loop, remember the playing sound and flag a full redraw plus a one-time
 * resume message.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves as both the screen and the loop thread. Almost all state is static, so every method works
 * on one shared game instance no matter which object calls it.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static boolean soundOn = true;
   public static boolean redrawAll;
   public static boolean redrawNeeded = true;
   public static int defaultOffset = 145;
   public static int counter = 0;
   /**
    * Set by showNotify and cleared by showResumeMessage, so the resume message is drawn once each
    * time the canvas returns to the foreground.
    */
   public static boolean interruptPending;
   /**
    * Set by hideNotify when the interruption falls in one of the play states it sends to state 32.
    */
   public static boolean pausedByInterrupt;
   public static boolean firstRun = true;
   public static int[] totalScores = {0, 0};
   public static long timestamp = 0L;
   public static String inputText = "";
   public static String[] texts;
   public static int currentScreen = -1;
   public static int difficulty;
   public static int subState;
   public static char[] charBuffer;
   public static int[][] grid;
   public static int bonus;
   public static int coins;
   public static int cursorPos;
   public static boolean[] flags;
   /**
    * Set when hideNotify steps subState back by one while in state 76.
    */
   public static boolean subStateRewound;
   public static char lastChar;
   public static final char[][] charTable;
   public static Random random;
   public static int tickValue;
   public static char[] wrappedText;
   private static Image bufferImage;
   private static SpriteAnimation[] sprites;
   private static SpriteAnimation listFont;
   private static SpriteAnimation messageFont;
   public boolean shown = true;
   private static int anchorX;
   private static int anchorY;
   /**
    * Shared scratch box filled by measureSprite. Indices 0 and 2 hold x values and 1 and 3 hold y
    * values. Each getWidth or getHeight call overwrites it.
    */
   public static int[] bounds;
   public static int headerY;
   public static int rankColumnX;
   public static int nameColumnX;
   public static int scoreColumnX;
   public static int statColumnX;
   public static int separatorY;
   public static int firstRowY;
   public static int secondRowY;
   /**
    * Vertical step between score rows, taken from the gap between the layout's first two row
    * markers.
    */
   public static int rowHeight;
   public static String[] highScoreNames;
   public static int[] highScorePoints;
   public static int[] highScoreStats;
   public static String playerName;
   public static boolean savedFlag;
   /**
    * Row of the score most recently placed in the table. While it is -1, addHighScore inserts a
    * new sorted row. Otherwise it adds points to that row.
    */
   public static int lastScoreIndex;
   public static int[] bonusScores;
   /**
    * Each used row holds name bytes 0–5, points in bytes 6–7 and the stat in bytes 8–9, both as
    * little-endian 16-bit values. A row whose first two bytes are -1 counts as empty. Row 10 is a
    * spare row that is never drawn.
    */
   public static byte[][] highScores;
   public static int lastKey;
   public static int packIndex;
   public static int loadedEntry;
   public static int packEntryCount;
   public static int[] packOffsets;
   /**
    * Entry bytes of the current pack, indexed by entry number. They are valid only between a load
    * and unloadPack.
    */
   public static byte[][] packData;
   public static InputStream packStream;
   public static Graphics graphics;
   public static boolean needsRepaint;
   public static int gameState;
   public static int previousState;
   public static int nextState;
   public static boolean running;
   public static int messageLineSpacing;
   public static String[] strings;
   public static boolean paused;
   public static boolean musicLoop;
   public static boolean musicSelected;
   public static boolean fromGameOver;
   public int frameCounter = 0;
   public static long lastFrameTime;
   public static long pauseTime;
   /**
    * Index of the sound that was playing when hideNotify ran, so showNotify can restart it. -1
    * means nothing to resume.
    */
   public int interruptedSound = -1;
   public static final int[] soundIds;
   public static SoundPlayer soundPlayer;
   public static int playingSound;

   /**
    * Measures frame 0-anchored and returns the absolute distance between the two x values, so the
    * result does not depend on which edge comes first.
    */
   private static int getWidth(SpriteAnimation sprite, int frame) {
      sprite.measureSprite(bounds, frame, 0, 0, 0);
      return Math.abs(bounds[2] - bounds[0]);
   }

   private static int getHeight(SpriteAnimation sprite, int frame) {
      sprite.measureSprite(bounds, frame, 0, 0, 0);
      return Math.abs(bounds[3] - bounds[1]);
   }

   /**
    * Does nothing unless showNotify has set interruptPending. It draws the wrapped message centred
    * on 64,80 within 128×160, then clears the flag so later calls skip it.
    */
   private static void showResumeMessage() {
      if (interruptPending) {
         clearScreen();
         messageFont.setLayer(0);
         messageFont.lineSpacing = messageLineSpacing;
         wrappedText = messageFont.wrapText(strings[197], 128, 160);
         messageFont.drawWrapped(graphics, strings[197].getBytes(), wrappedText, 64, 80, 0, -1, 3);
         drawSoftkeys(191, 192);
         interruptPending = false;
      }
   }

   // Copies the stored high score table into the name and value arrays.
   private static void readUserSettings() {
      // With false this loads the saved record, which also refills highScores before the table is
      // copied.
      clearRecordStore(false);
      highScoreNames = new String[11];
      highScorePoints = new int[11];
      highScoreStats = new int[11];

      for(int row = 0; row < 11; ++row) {
         // Reading stops at the first empty row, so that row and every later one keep a null name
         // and drawHighScores shows them as dashes.
         if (highScores[row][0] == -1 && highScores[row][1] == -1) {
            return;
         }

         byte[] name = new byte[6];

         for(int i = 0; i < 6; ++i) {
            name[i] = highScores[row][i];
         }

         highScoreNames[row] = new String(name);
         byte[] value;
         (value = new byte[2])[0] = highScores[row][6];
         value[1] = highScores[row][7];
         // Points are unsigned 16-bit, so bytes {44, 1} give 44 + 1·256 = 300.
         highScorePoints[row] = getFromMap(value);
         value[0] = highScores[row][8];
         value[1] = highScores[row][9];
         highScoreStats[row] = getFromMap(value);
      }
   }

   /**
    * Layout positions are frame offsets measured from the screen centre 64,80. For example, row
    * offsets 20 and 30 give firstRowY 100, secondRowY 110 and rowHeight 10. The pack is released
    * before the stored table is read.
    */
   private static void loadHighScoreLayout() {
      loadPack("/sc");
      SpriteAnimation layout;
      (layout = new SpriteAnimation()).load(getPackEntry(1), 0);
      headerY = 80 + layout.getFrameOffsetY(0, 1);
      rankColumnX = 64 + layout.getFrameOffsetX(0, 1);
      nameColumnX = 64 + layout.getFrameOffsetX(0, 2);
      scoreColumnX = 64 + layout.getFrameOffsetX(0, 3);
      statColumnX = 64 + layout.getFrameOffsetX(0, 4);
      separatorY = 80 + layout.getFrameOffsetY(0, 5);
      firstRowY = 80 + layout.getFrameOffsetY(0, 6);
      secondRowY = 80 + layout.getFrameOffsetY(0, 7);
      rowHeight = secondRowY - firstRowY;
      unloadPack();
      readUserSettings();
   }

   private static void drawHighScores() {
      loadHighScoreLayout();
      clearScreen();
      // After a game over, a line of text replaces the softkey labels at the bottom.
      if (!fromGameOver) {
         drawSoftkeys(189, 185);
      } else {
         listFont.setLayer(0);
         listFont.drawString(graphics, strings[173] + " " + strings[12], 32, 150, 20);
      }

      listFont.setLayer(0);
      listFont.drawString(graphics, strings[198], rankColumnX, headerY, 20);
      listFont.drawString(graphics, strings[199], nameColumnX, headerY, 20);
      listFont.drawString(graphics, strings[232], scoreColumnX, headerY, 20);
      listFont.drawString(graphics, strings[233], statColumnX, headerY, 20);
      // 16777215 is 0xFFFFFF, white in Graphics' RGB form. Anchor 20 is TOP|LEFT.
      graphics.setColor(16777215);
      graphics.drawLine(0, separatorY, 128, separatorY);
      listFont.setLayer(0);

      // Only rows 0–9 are listed. The spare row 10 never appears.
      for(int row = 0; row < 10; ++row) {
         if (highScoreNames[row] != null) {
            listFont.drawString(graphics, "" + (row + 1), rankColumnX, firstRowY + row * rowHeight, 20);
            listFont.drawString(graphics, highScoreNames[row].toUpperCase(), nameColumnX, firstRowY + row * rowHeight, 20);
            listFont.drawString(graphics, "" + highScorePoints[row], scoreColumnX, firstRowY + row * rowHeight, 20);
            listFont.drawString(graphics, "" + highScoreStats[row], statColumnX, firstRowY + row * rowHeight, 20);
         } else {
            listFont.drawString(graphics, "" + (row + 1), rankColumnX, firstRowY + row * rowHeight, 20);
            listFont.drawString(graphics, "----", nameColumnX, firstRowY + row * rowHeight, 20);
            listFont.drawString(graphics, "---", scoreColumnX, firstRowY + row * rowHeight, 20);
            listFont.drawString(graphics, "---", statColumnX, firstRowY + row * rowHeight, 20);
         }
      }

      // Cleared after a full draw so the run loop does not repaint until something sets it again.
      needsRepaint = false;
   }

   // Little-endian 16-bit encoding.
   private static byte[] putOnMap(int value) {
      byte[] bytes;
      (bytes = new byte[2])[0] = (byte)(value & 255);
      bytes[1] = (byte)(value >> 8 & 255);
      return bytes;
   }

   private static int getFromMap(byte[] bytes) {
      return (bytes[0] & 255) + ((bytes[1] & 255) << 8);
   }

   // Packs the player status and the high score table into one record.
   private static byte[] serializeStatus() {
      // The layout is name 0–5, first total 6–7, screen 8, difficulty 9, cursor 10, bonus scores
      // 11–17, second total 18–19, bonus 20, flags 21–29, coins 30–31, table rows 32–141, saved
      // flag 142 and last index 143. With the seven bonus scores and nine flags that
      // deserializeStatus reads, this fills exactly 144 bytes.
      byte[] data = new byte[144];
      int pos = 0;
      byte[] name = new byte[6];
      byte[] nameBytes = playerName.getBytes();

      int i;
      // Copies at most six bytes in practice, because the name buffer is six long. Any unused tail
      // is padded with '#' (35), which deserializeStatus strips.
      for(i = 0; i < nameBytes.length; ++i) {
         name[i] = nameBytes[i];
      }

      for(; i < 6; ++i) {
         name[i] = 35;
      }

      for(i = 0; i < name.length; ++i) {
         data[pos++] = name[i];
      }

      byte[] value = putOnMap(totalScores[0]);

      for(i = 0; i < value.length; ++i) {
         data[pos++] = value[i];
      }

      // Screen, difficulty and cursor keep only their low 8 bits.
      data[pos++] = (byte)(currentScreen & 255);
      data[pos++] = (byte)(difficulty & 255);
      data[pos++] = (byte)(cursorPos & 255);

      for(i = 0; i < bonusScores.length; ++i) {
         data[pos++] = (byte)(bonusScores[i] & 255);
      }

      value = putOnMap(totalScores[1]);

      for(i = 0; i < value.length; ++i) {
         data[pos++] = value[i];
      }

      data[pos++] = (byte)bonus;

      for(i = 0; i < flags.length; ++i) {
         data[pos++] = (byte)((flags[i] ? 1 : 0) & 255);
      }

      data[pos++] = (byte)(coins & 255);
      data[pos++] = (byte)(coins >> 8 & 255);
      if (highScores == null) {
         resetHighScores();
      }

      // Copies only columns 0–9 of each row, matching the ten-byte entries built by addHighScore.
      for(i = 0; i < 11; ++i) {
         for(int column = 0; column < 10; ++column) {
            data[pos++] = highScores[i][column];
         }
      }

      if (savedFlag) {
         data[pos++] = 1;
      } else {
         data[pos++] = 0;
      }

      data[pos] = (byte)lastScoreIndex;
      return data;
   }

   /**
    * Reads fields in exactly the order serializeStatus writes them. Any change to one side must be
    * made to the other.
    */
   private static void deserializeStatus(byte[] data) {
      int pos = 0;
      byte[] name = new byte[6];

      int i;
      for(i = 0; i < 6; ++i) {
         name[i] = data[pos];
         ++pos;
      }

      playerName = new String(name);
      // Cuts the padding at the first '#' found after position 0.
      if (playerName.indexOf(35) > 0) {
         playerName = playerName.substring(0, playerName.indexOf(35));
      }

      byte[] value = new byte[2];

      for(i = 0; i < 2; ++i) {
         value[i] = data[pos++];
      }

      totalScores[0] = getFromMap(value);
      currentScreen = data[pos++] & 255;
      difficulty = data[pos++] & 255;

      for(i = 0; i < 1; ++i) {
         cursorPos = data[pos++] & 255;
      }

      for(i = 0; i < 7; ++i) {
         bonusScores[i] = data[pos++] & 255;
      }

      value = new byte[2];

      for(i = 0; i < 2; ++i) {
         value[i] = data[pos++];
      }

      totalScores[1] = getFromMap(value);
      bonus = data[pos++] & 255;
      int[] flagValues = new int[9];

      for(i = 0; i < flags.length; ++i) {
         flagValues[i] = data[pos++] & 255;
         if (flagValues[i] == 0) {
            flags[i] = false;
         } else {
            flags[i] = true;
         }
      }

      coins = data[pos++] & 255;
      coins += (data[pos++] & 255) << 8;

      for(i = 0; i < 11; ++i) {
         for(int column = 0; column < 10; ++column) {
            highScores[i][column] = data[pos++];
         }
      }

      if (data[pos++] == 1) {
         savedFlag = true;
      } else {
         savedFlag = false;
      }

      // Read without masking, so a stored -1 comes back as -1 and insertion stays enabled.
      lastScoreIndex = data[pos];
   }

   /**
    * Allocates on first use and then marks every byte as -1, which makes every row count as empty.
    */
   private static void resetHighScores() {
      if (highScores == null) {
         highScores = new byte[11][11];
      }

      for(int row = 0; row < 11; ++row) {
         for(int column = 0; column < 11; ++column) {
            highScores[row][column] = -1;
         }
      }

   }

   /**
    * Empties the spare row so an insertion always has room to push the lowest entry into it.
    */
   private static void clearLastHighScore() {
      for(int column = 0; column < 10; ++column) {
         highScores[10][column] = -1;
      }

   }

   /**
    * Shorter names are padded with spaces to six bytes, and both numbers are stored little-endian.
    * When lastScoreIndex is -1 a new sorted row is inserted. Otherwise the points are added to the
    * row at that index.
    */
   private static void addHighScore(String name, int points, int stat) {
      byte[] entry = new byte[10];

      int index;
      for(int i = 0; i < 6; ++i) {
         if (i < name.length()) {
            entry[i] = (byte)name.charAt(i);
         } else {
            entry[i] = 32;
         }
      }

      byte[] value = putOnMap(points);
      entry[6] = value[0];
      entry[7] = value[1];
      value = putOnMap(stat);
      entry[8] = value[0];
      entry[9] = value[1];
      if ((index = getAvailableRecord()) == -1) {
         clearLastHighScore();
         insertHighScore(entry);
      } else {
         updateHighScore(entry, index);
      }
   }

   // Inserts the entry at its sorted position, shifting lower rows down.
   private static void insertHighScore(byte[] entry) {
      // The entry bubbles down. At the first empty row, or the first row with no more points, it
      // swaps into place and the displaced row is carried on to the next rows. With rows 500 and
      // 300 and an empty row, entry 400 lands in row 1 and 300 moves to row 2.
      for(int row = 0; row < 11; ++row) {
         byte[] value;
         (value = new byte[2])[0] = entry[6];
         value[1] = entry[7];
         int entryPoints = getFromMap(value);
         value[0] = highScores[row][6];
         value[1] = highScores[row][7];
         int rowPoints = getFromMap(value);
         if (highScores[row][0] == -1 || entryPoints >= rowPoints) {
            // Only the first placement is recorded. Later swaps move displaced rows, not the new
            // entry.
            if (lastScoreIndex == -1) {
               lastScoreIndex = row;
            }

            for(int column = 0; column < 10; ++column) {
               byte swap = highScores[row][column];
               highScores[row][column] = entry[column];
               entry[column] = swap;
            }
         }
      }

   }

   private static String readName(byte[] entry) {
      byte[] name = new byte[6];

      for(int i = 0; i < 6; ++i) {
         name[i] = entry[i];
      }

      return new String(name);
   }

   private static int getAvailableRecord() {
      return lastScoreIndex;
   }

   // Adds the entry's points to the stored row and re-sorts it upwards.
   private static void updateHighScore(byte[] entry, int row) {
      // The whole row is overwritten with the entry, so name and stat come from the entry while
      // points become the sum. A stored 200 plus 150 gives 350.
      readName(entry);
      readName(highScores[row]);
      byte[] value;
      (value = new byte[2])[0] = highScores[row][6];
      value[1] = highScores[row][7];
      int storedPoints = getFromMap(value);
      value[0] = entry[6];
      value[1] = entry[7];
      byte[] sum = putOnMap(storedPoints + getFromMap(value));

      for(int column = 0; column < 10; ++column) {
         highScores[row][column] = entry[column];
      }

      highScores[row][6] = sum[0];
      highScores[row][7] = sum[1];
      moveHighScoreUp(row);
   }

   /**
    * Makes a single upward pass, swapping whenever the row above has no more points.
    * lastScoreIndex follows the moved entry, and ties move up.
    */
   private static void moveHighScoreUp(int row) {
      for(int i = row; i > 0; --i) {
         byte[] value;
         (value = new byte[2])[0] = highScores[i][6];
         value[1] = highScores[i][7];
         int points = getFromMap(value);
         value[0] = highScores[i - 1][6];
         value[1] = highScores[i - 1][7];
         if (getFromMap(value) <= points) {
            for(int column = 0; column < 10; ++column) {
               byte swap = highScores[i][column];
               highScores[i][column] = highScores[i - 1][column];
               highScores[i - 1][column] = swap;
            }

            lastScoreIndex = i - 1;
         }
      }

   }

   /**
    * With false, the last two flags keep their values. Bonus scores are reset to -1.
    */
   private static void resetPlayerStatus(boolean allFlags) {
      playerName = "";
      totalScores[0] = 0;
      cursorPos = 0;
      totalScores[1] = 0;
      difficulty = 1;

      for(int i = 0; i < (allFlags ? flags.length : flags.length - 2); ++i) {
         flags[i] = false;
      }

      bonus = 0;

      for(int i = 0; i < bonusScores.length; ++i) {
         bonusScores[i] = -1;
      }

   }

   // Saves the status record when save is true, otherwise loads it.
   private static boolean clearRecordStore(boolean save) {
      boolean done = false;
      RecordStore store = null;

      try {
         // Opens or creates the store and uses only its first record. A save overwrites that
         // record or adds it when the store is empty. A load with no record leaves all state
         // unchanged and returns false.
         RecordEnumeration enumeration = (store = RecordStore.openRecordStore("PLAYER_STATUS", true)).enumerateRecords(null, null, false);
         if (save) {
            byte[] data = serializeStatus();
            if (enumeration.hasNextElement()) {
               store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }

            done = true;
         } else if (enumeration.hasNextElement()) {
            deserializeStatus(store.getRecord(enumeration.nextRecordId()));
            done = true;
         }

         enumeration.destroy();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Closing happens in its own try so the store is closed even when reading or writing has
      // thrown.
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return done;
   }

   public final void run() {
      while(running) {
         if (!paused) {
            if (needsRepaint) {
               repaint();
               serviceRepaints();
            }

            try {
               long now = System.currentTimeMillis();
               // Aims for one frame every 83 ms. If 30 ms passed since the last frame, delay is
               // 53. A slow frame is clamped to the 10 ms minimum.
               long delay = 83L - (now - lastFrameTime);
               lastFrameTime = now;
               if (delay < 10L) {
                  delay = 10L;
               }

               Thread.sleep(delay + 100L);
            } catch (Exception e) {
            }
         }
      }

      // Leaving the loop ends the application, so clearing running is how the game shuts down.
      GloftCYL.instance.destroyApp(true);
   }

   public final void hideNotify() {
      // In states 53 and 60, sub-state 2 drops back to 1 before pausing.
      if ((53 == gameState || 60 == gameState) && subState == 2) {
         subState = 1;
      }

      paused = true;
      needsRepaint = false;
      interruptedSound = playingSound;
      lastKey = -1;
      // States 50–75 and 78 switch to state 32, except state 65, which keeps its state. All of
      // them are marked as paused by an interrupt.
      if (gameState >= 50 && gameState < 76 || gameState == 78) {
         if (gameState != 65) {
            setGameState(32);
         }

         pausedByInterrupt = true;
      }

      if (gameState == 76) {
         --subState;
         subStateRewound = true;
      }

      // The sound is stopped, but its index stays in interruptedSound for showNotify.
      if (interruptedSound >= 0) {
         pauseSound();
      }

   }

   public final void showNotify() {
      shown = true;
      paused = false;
      lastKey = -1;
      // Every redraw flag is set so the whole screen is redrawn after the interruption, and
      // interruptPending makes showResumeMessage draw once.
      pauseTime -= System.currentTimeMillis() - pauseTime;
      needsRepaint = true;
      redrawNeeded = true;
      redrawAll = true;
      interruptPending = true;
      if (interruptedSound >= 0) {
         resumeSound();
      }

   }

   /**
    * When nothing is actually playing, playingSound is cleared instead of stopping.
    */
   private static void pauseSound() {
      if (isSoundPlaying()) {
         stopSoundIfEnabled();
      } else {
         playingSound = -1;
      }
   }

   private void resumeSound() {
      // In states 32, 12, 14, 15, 16, 21, 22 and 23 the sound is not restarted, and
      // interruptedSound keeps its value.
      if (gameState != 32 && gameState != 12 && gameState != 14 && gameState != 15 && gameState != 16 && gameState != 21 && gameState != 22 && gameState != 23) {
         System.out.println("playing sound after interrupt.." + interruptedSound);
         playSound(interruptedSound);
         interruptedSound = -1;
      }

   }

   /**
    * Creates the single SoundPlayer once and runs it on its own thread. Later calls return early.
    */
   private static void startSoundThread() {
      try {
         System.gc();
         if (soundPlayer != null) {
            return;
         }

         soundPlayer = new SoundPlayer();

         try {
            (new Thread(soundPlayer)).start();
         } catch (Exception e) {
            return;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Nothing plays for a negative index, an index whose soundIds slot is -1, or while sound is
    * off. Any other accepted sound stops the current one first.
    */
   public static void playSound(int sound) {
      if (sound < 0) {
         return;
      }

      if (soundIds[sound] == -1) {
         return;
      }

      if (!soundOn) {
         return;
      }

      // Sounds 5, 11, 20 and 21 never cut off a sound that is already playing.
      if (sound != 5 && sound != 11 && sound != 20 && sound != 21 || !isSoundPlaying()) {
         if (sound == 24 && (isSoundPlaying() || isSoundPlaying())) {
            return;
         }

         // Sound 7 selects looping music and sound 8 selects music played once.
         if (sound == 7) {
            musicSelected = true;
            musicLoop = true;
         } else if (sound == 8) {
            musicSelected = true;
            musicLoop = false;
         }

         if (soundOn) {
            stopSound();
            if (soundPlayer != null) {
               SoundPlayer.play(sound);
               // Records the index SoundPlayer reports, which pauseSound and hideNotify later
               // read.
               playingSound = SoundPlayer.currentSound;
            }
         }
      }
   }

   private static void stopSound() {
      if (soundPlayer != null) {
         SoundPlayer.stop();
      }

      playingSound = -1;
   }

   /**
    * Ignores invalid indexes and silent slots, then stops whatever is playing rather than only the
    * given sound.
    */
   private static void stopSoundIfActive(int sound) {
      if (sound < 0) {
         return;
      }

      if (soundIds[sound] == -1) {
         return;
      }

      if (isSoundPlaying()) {
         stopSoundIfEnabled();
      }
   }

   private static void stopSoundIfEnabled() {
      if (!soundOn) {
         return;
      }

      stopSound();
   }

   private static boolean isSoundPlaying() {
      if (SoundPlayer.isPlaying()) {
         return true;
      }

      return false;
   }

   // Reads a table of length-prefixed 8-bit strings from a resource.
   private static String[] readStringTable(String path) {
      String[] table = null;

      try {
         InputStream stream = path.getClass().getResourceAsStream(path);
         byte[] header = new byte[2];
         stream.read(header);
         int count;
         table = new String[count = readShort(header)];

         for(int i = 0; i < count; ++i) {
            byte[] lengthBytes = new byte[2];
            stream.read(lengthBytes);
            int length;
            byte[] chars = new byte[length = readShortAt(lengthBytes, 0)];
            stream.read(chars);
            StringBuffer buffer;
            (buffer = new StringBuffer()).setLength(length);

            for(int c = 0; c < length; ++c) {
               buffer.setCharAt(c, (char)(chars[c] & 255));
            }

            table[i] = buffer.toString();
         }

         stream.close();
      } catch (Exception e) {
      }

      return table;
   }

   private static int readShort(byte[] bytes) {
      return bytes[0] & 255 | (bytes[1] & 255) << 8;
   }

   private static int readShortAt(byte[] bytes, int offset) {
      return bytes[offset] & 255 | (bytes[offset + 1] & 255) << 8;
   }

   // Loads every entry of a pack: entry count, offset table, then the entry data.
   private static void loadPack(String path) {
      try {
         packStream = "".getClass().getResourceAsStream(path);
         packEntryCount = packStream.read() & 255;
         packEntryCount += (packStream.read() & 255) << 8;
         packOffsets = new int[packEntryCount];

         for(int i = 0; i < packEntryCount; ++i) {
            packOffsets[i] = packStream.read() & 255;
            packOffsets[i] += (packStream.read() & 255) << 8;
            packOffsets[i] += (packStream.read() & 255) << 16;
            packOffsets[i] += (packStream.read() & 255) << 24;
         }

         packData = new byte[packEntryCount][];

         for(int i = 0; i < packEntryCount - 1; ++i) {
            int size;
            if ((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
               packData[i] = new byte[size];
               packStream.read(packData[i]);
            }
         }

         packStream.close();
         packStream = null;
      } catch (Exception e) {
      }
   }

   /**
    * Skips the data of earlier entries and stops after reading the requested one. Only that slot
    * is filled, and it is null when its size is zero. packData stays set until unloadPack is
    * called.
    */
   private static byte[] loadPackEntry(String path, int entry) {
      try {
         packStream = "".getClass().getResourceAsStream(path);
         packEntryCount = packStream.read() & 255;
         packEntryCount += (packStream.read() & 255) << 8;
         packOffsets = new int[packEntryCount];

         for(int i = 0; i < packEntryCount; ++i) {
            packOffsets[i] = packStream.read() & 255;
            packOffsets[i] += (packStream.read() & 255) << 8;
            packOffsets[i] += (packStream.read() & 255) << 16;
            packOffsets[i] += (packStream.read() & 255) << 24;
         }

         packData = new byte[packEntryCount][];

         for(int i = 0; i < packEntryCount - 1; ++i) {
            int size = packOffsets[i + 1] - packOffsets[i];
            if (i == entry) {
               if (size > 0) {
                  packData[i] = new byte[size];
                  packStream.read(packData[i]);
                  break;
               }
            } else {
               packStream.skip(size);
            }
         }

         packStream.close();
         packStream = null;
      } catch (Exception e) {
      }

      return packData[entry];
   }

   private static void unloadPack() {
      packOffsets = null;
      packData = null;
      packEntryCount = 0;
   }

   private static byte[] getPackEntry(int entry) {
      return packData[entry];
   }

   /**
    * Unlike showResumeMessage, this draws on every call, using font layer 3.
    */
   private static void showMessage() {
      String text = strings[170];
      messageFont.setLayer(3);
      messageFont.lineSpacing = messageLineSpacing;
      wrappedText = messageFont.wrapText(text, 128, 160);
      clearScreen();
      messageFont.drawWrapped(graphics, text.getBytes(), wrappedText, 64, 80, 0, -1, 3);
      drawSoftkeys(191, 192);
   }
}
