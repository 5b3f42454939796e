/*
 * Tests the options screen in one boot. The sound row turns sound on, with sound 5 current, and
 * off again. The reset row asks nothing without a save. Once a PLAYER_STATUS record exists, it
 * asks on screen 35, and LSK rewrites the record with the name, unlock flags and coins cleared and
 * the table bytes at -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Options (main menu row 4, screen 14): sound toggle and reset of the saved data. */
public class OptionsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMenu(); // answers "sound off" at boot
    }

    /**
     * Phone.choose counts DOWN presses from the current cursor, so this reaches row 4 only when
     * the main menu cursor is on row 0.
     */
    static void toOptions() throws Exception {
        Phone.choose(4);
        Phone.waitScreen(14);
    }

    @Test
    public void soundRowTogglesSound() throws Exception {
        toOptions();
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.soundOn);
        assertEquals(5, GameCanvas.currentSound);
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.soundOn);
        assertEquals(14, GameCanvas.screenId);
        Phone.press(Phone.RSK);
        Phone.waitScreen(9);
    }

    @Test
    public void resetClearsSavedCareerUnlocksAndTable() throws Exception {
        toOptions();
        Phone.choose(1); // nothing saved yet: no question
        assertEquals(14, GameCanvas.screenId);
        Phone.press(Phone.RSK);
        Phone.waitScreen(9);

        // A career record laid out as the game writes it: name ANA, unlocks, 300 coins, one score row.
        byte[] saved = new byte[144];
        // Bytes 32 to 141 hold the score table, set to -1 as after a reset; the ANA row then
        // overwrites its first six bytes.
        java.util.Arrays.fill(saved, 32, 142, (byte) -1);
        System.arraycopy("ANA###".getBytes(), 0, saved, 0, 6);
        System.arraycopy("ANA   ".getBytes(), 0, saved, 32, 6);
        saved[9] = 1;
        java.util.Arrays.fill(saved, 21, 30, (byte) 1);
        // Byte 30 is the low byte and 31 the high byte: 44 + 1 × 256 = 300 coins.
        saved[30] = 44;
        saved[31] = 1;
        saved[143] = -1;
        RecordStore store = RecordStore.openRecordStore("PLAYER_STATUS", true);
        store.addRecord(saved, 0, saved.length);
        store.closeRecordStore();
        Phone.choose(1); // the career menu loads the save
        Phone.waitScreen(11);
        assertEquals("ANA", GameCanvas.playerName);
        Phone.press(Phone.RSK);
        Phone.waitScreen(9);

        toOptions();
        Phone.choose(1);
        Phone.waitScreen(35);
        Phone.press(Phone.LSK);
        Phone.waitScreen(14);
        store = RecordStore.openRecordStore("PLAYER_STATUS", false);
        byte[] after = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals("######", new String(after, 0, 6));
        // After the reset, bytes 21 to 31 (flags and coins) must read 0 and bytes 32 to 141 (the
        // table) -1, so the ANA row is gone.
        for (int i = 21; i < 142; i++) {
            assertEquals("byte " + i, i < 32 ? 0 : -1, after[i]);
        }
    }
}
