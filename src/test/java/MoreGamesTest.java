import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Main menu row 3, "more games" (id 6, offered while AppConfig.extendedMenu is set). */
public class MoreGamesTest {
    @Test
    public void moreGamesRowReturnsToMenuWithBadgeSeenAndSaved() throws Exception {
        Phone.toMenu();
        assertEquals(6, GameCanvas.mainMenuIds[3]);
        assertFalse(GameCanvas.newContentSeen); // the NEW badge shows
        Phone.choose(3);
        Phone.waitScreen(9);
        assertEquals(39, GameCanvas.previousScreen); // back through 13 → 8 → 39
        assertTrue(GameCanvas.newContentSeen);
        RecordStore store = RecordStore.openRecordStore("PLAYER_STATUS", false);
        byte[] saved = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(1, saved[142]); // the badge stays hidden after a restart
    }
}
