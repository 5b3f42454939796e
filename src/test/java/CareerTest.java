import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Career start and restart. This class runs the MIDlet on a file record store (MicroEmulator keeps
 * it in user.home/.microemulator/suite-NAME/), so that a second JVM started on the same user.home
 * is a real restart. Its static helpers serve the other career tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    static File home;
    static boolean careerStarted;

    @BeforeClass
    public static void boot() throws Exception {
        home = Files.createTempDirectory("career-home").toFile();
        System.setProperty("user.home", home.getPath());
        startOnFiles();
    }

    @AfterClass
    public static void removeHome() throws Exception {
        Files.walk(home.toPath()).map(Path::toFile).sorted((a, b) -> b.getPath().compareTo(a.getPath())).forEach(File::delete);
    }

    @Test
    public void newCareerOverwritesTheSaveWithNameAndCharacter() throws Exception {
        byte[] old = career("OLD", 3);
        row(old, 0, "OLD", 200, 9);
        save(old);
        Phone.choose(1);
        Phone.waitScreen(11);
        Phone.choose(1);
        Phone.waitScreen(35);
        Phone.press(Phone.LSK);
        Phone.waitScreen(24);
        type("23", "AD");
        Phone.press(Phone.LSK);
        assertEquals("two letters do not go on", 24, GameCanvas.screenId);
        type("4", "ADG");
        Phone.press(Phone.LSK);
        Phone.waitScreen(48);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(49);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(77);
        careerStarted = true;
        byte[] saved = record();
        assertEquals("ADG###", new String(saved, 0, 6, "ISO-8859-1"));
        assertEquals("character", 1, saved[8]);
        assertArrayEquals("ladder of character 1", new byte[] {2, 5, 0, 4, 6, 3, 7}, Arrays.copyOfRange(saved, 11, 18));
        assertEquals("rung", 0, saved[20]);
        assertArrayEquals("old score row kept", Arrays.copyOfRange(old, 32, 42), Arrays.copyOfRange(saved, 32, 42));
    }

    @Test
    public void restartContinuesTheCareer() throws Exception {
        if (!careerStarted) {
            newCareerOverwritesTheSaveWithNameAndCharacter();
        }
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-Dfile.encoding=ISO-8859-1", "-cp", System.getProperty("java.class.path"),
                "CareerTest").redirectErrorStream(true).start();
        List<String> said = new ArrayList<String>();
        BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith("career ")) {
                said.add(line);
            } else if (!line.startsWith("cGameState")) {
                System.out.println("restarted: " + line);
            }
        }
        if (!child.waitFor(1, TimeUnit.MINUTES)) {
            child.destroyForcibly();
        }
        assertEquals(Arrays.asList("career menu row 0", "career ADG character 1 opponent 2 block 1 screen 53"), said);
    }

    /** The restarted MIDlet: the career menu's first row, and where "continue" leads. */
    public static void main(String[] args) {
        try {
            startOnFiles();
            Phone.choose(1);
            Phone.waitScreen(11);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.UP);
            System.out.println("career menu row " + Phone.getInt("menuCursor"));
            if (Phone.getInt("menuCursor") != 0) {
                return;
            }
            Phone.press(Phone.FIRE);
            Phone.skipTo(53);
            System.out.println("career " + Phone.get("playerName") + " character " + Phone.getInt("playerCharacter")
                    + " opponent " + Phone.getInt("opponentIndex") + " block " + Phone.getInt("level")
                    + " screen " + GameCanvas.screenId);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        System.exit(0);
    }

    static void startOnFiles() throws Exception {
        Phone.rms = "file";
        Phone.toMenu();
    }

    /** Multi-tap keys on name entry, then waits for the pause that commits the last character. */
    static void type(String keys, String committed) throws Exception {
        Phone.press(keys);
        Phone.waitFor(committed, () -> committed.equals(Phone.get("enteredText")));
    }

    /** A saved career of character 0 (ladder 4 6 1 2 5 3 7) at the rung, block 1, empty score table. */
    static byte[] career(String name, int rung) throws Exception {
        byte[] r = new byte[144];
        System.arraycopy((name + "######").getBytes("ISO-8859-1"), 0, r, 0, 6);
        r[9] = 1;
        System.arraycopy(new byte[] {4, 6, 1, 2, 5, 3, 7}, 0, r, 11, 7);
        r[20] = (byte) rung;
        Arrays.fill(r, 32, 142, (byte) -1);
        r[143] = -1;
        return r;
    }

    /** Score table row: name padded with spaces, points and coins as 16-bit little-endian. */
    static void row(byte[] r, int row, String name, int points, int coins) throws Exception {
        int at = 32 + row * 10;
        System.arraycopy((name + "      ").getBytes("ISO-8859-1"), 0, r, at, 6);
        r[at + 6] = (byte) points;
        r[at + 7] = (byte) (points >> 8);
        r[at + 8] = (byte) coins;
        r[at + 9] = (byte) (coins >> 8);
    }

    /** Writes the record of PLAYER_STATUS; the game reads it when the career menu opens. */
    static void save(byte[] r) throws Exception {
        RecordStore store = RecordStore.openRecordStore("PLAYER_STATUS", true);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        if (records.hasNextElement()) {
            store.setRecord(records.nextRecordId(), r, 0, r.length);
        } else {
            store.addRecord(r, 0, r.length);
        }
        store.closeRecordStore();
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("PLAYER_STATUS", false);
        byte[] r = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        return r;
    }

    static int u16(byte[] r, int at) {
        return (r[at] & 255) + ((r[at + 1] & 255) << 8);
    }

    /** Saves the career, then main menu "career" → "continue" up to its first numbers board. */
    static void continueSaved(byte[] r) throws Exception {
        save(r);
        Phone.choose(1);
        Phone.waitScreen(11);
        Phone.press(Phone.FIRE);
        Phone.skipTo(55);
    }

    /** On the numbers board: the debug menu row (0 wins, 1 loses) ends the match on 76. */
    static void endMatch(int row) throws Exception {
        Phone.press('*');
        Phone.waitScreen(79);
        Phone.choose(row);
        Phone.waitScreen(76);
    }
}
