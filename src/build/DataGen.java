import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the data files the game reads, other than the sprite packs: the string tables (*.str from
 * the "N=text" files in the data dir), the word pages "/di1".."/di5" (from words.txt and the seed
 * words), "/font.bin", the three PNG images and the sounds "/0".."/11" (MIDI) and "/14", "/15" (WAV).
 * Usage: java src/build/DataGen.java <data dir> <output dir>
 */
public class DataGen {
    static File out;

    // MIDI notes of each sound, an eighth note each: 0 menu music, 1 match won, 2 match lost, 3 and 4
    // wipes, 5 menu select, 6 word or sum handed in, 7 good answer, 8 miss, 9 round lost, 10 round
    // won, 11 character chosen.
    static final int[][] TUNES = { { 60, 64, 67, 72, 67, 64, 60 }, { 60, 64, 67, 72 }, { 67, 64, 60, 55 }, { 72, 79 },
            { 79, 72 }, { 84 }, { 76, 81 }, { 72, 76, 79 }, { 60, 59 }, { 64, 60 }, { 67, 72 }, { 79, 84 } };

    // Pixels of the NEW badge: N = white, anything else = red.
    static final String[] NEW_BADGE = { "..................", ".N...N.NNNN.N...N.", ".NN..N.N....N...N.",
            ".N.N.N.NNN..N.N.N.", ".N..NN.N....NN.NN.", ".N...N.NNNN.N...N.", ".................." };

    public static void main(String[] args) throws Exception {
        File data = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        table(data, "strings04", "");
        table(data, "aboutmaster04", "");
        table(data, "Questions_Hard04", "0");
        wordPages(data, table(data, "Questions_Medium04", ""));

        byte[] font = new byte[256];
        for (int c = 32; c < 256; c++) {
            font[c] = (byte) (c - 32);
        }
        write("font.bin", font);

        int[] badge = new int[18 * 7];
        for (int i = 0; i < badge.length; i++) {
            badge[i] = NEW_BADGE[i / 18].charAt(i % 18) == 'N' ? 0xFFFFFFFF : 0xFFD02020;
        }
        png("NEW.png", 18, 7, badge);
        png("TRANSPARENT_WHITE.png", 8, 8, fill(0x80FFFFFF));
        png("TRANSPARENT_BLUE.png", 8, 8, fill(0x802040C0));

        for (int i = 0; i < TUNES.length; i++) {
            midi("" + i, TUNES[i]);
        }
        wav("14", 1000); // round won
        wav("15", 300); // round lost
    }

    /** Reads NAME.txt ("N=text" lines, '#' lines are comments) and writes /NAME.str; missing entries get def. */
    static String[] table(File data, String name, String def) throws Exception {
        List<String> entries = new ArrayList<>();
        for (String line : lines(new File(data, name + ".txt"))) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            int n = Integer.parseInt(line.substring(0, eq));
            while (entries.size() <= n) {
                entries.add(def);
            }
            entries.set(n, line.substring(eq + 1));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        u16(bytes, entries.size());
        for (String s : entries) {
            byte[] b = s.getBytes("ISO-8859-1");
            if (!new String(b, "ISO-8859-1").equals(s)) {
                throw new IllegalArgumentException(name + ": not Latin-1: " + s);
            }
            u16(bytes, b.length);
            bytes.write(b);
        }
        write(name + ".str", bytes.toByteArray());
        return entries.toArray(new String[0]);
    }

    /**
     * Pages 0 and 1 list every 2- and 3-letter word; page k + 1 lists, as "word1" lines, the words
     * of 4 to 9 letters that seed word k can spell, shortest first. loadDictionaryPage reads pages
     * 0..48 from /di1, 49..98 from /di2, 99..148 from /di3, 149..198 from /di4 and 199.. from /di5
     * (page 251, for seed 250, is written too, although loadDictionaryPage stops at page 250).
     */
    static void wordPages(File data, String[] seeds) throws Exception {
        StringBuilder shortWords = new StringBuilder();
        List<String> longWords = new ArrayList<>();
        for (String w : lines(new File(data, "words.txt"))) {
            if (w.isEmpty() || w.startsWith("#")) {
                continue;
            }
            if (w.length() < 4) {
                shortWords.append(w).append('\n');
            } else {
                longWords.add(w);
            }
        }
        longWords.sort((a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
        List<byte[]> pages = new ArrayList<>();
        pages.add(shortWords.toString().getBytes("US-ASCII"));
        pages.add(pages.get(0));
        for (int k = 1; k < seeds.length; k++) {
            StringBuilder page = new StringBuilder();
            for (String w : longWords) {
                int[] left = new int[26];
                for (char c : seeds[k].toCharArray()) {
                    left[c - 'a']++;
                }
                boolean fits = true;
                for (char c : w.toCharArray()) {
                    fits &= --left[c - 'a'] >= 0;
                }
                if (fits) {
                    page.append(w).append("1\n");
                }
            }
            pages.add(page.toString().getBytes("US-ASCII"));
        }
        int[] first = { 0, 49, 99, 149, 199, pages.size() };
        for (int f = 0; f < 5; f++) {
            pack("di" + (f + 1), pages.subList(first[f], first[f + 1]));
        }
    }

    /** u16 LE entry count (entries + 1), u32 LE offsets with a terminator, then the entries. */
    static void pack(String name, List<byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        u16(bytes, entries.size() + 1);
        int offset = 0;
        u32(bytes, offset);
        for (byte[] e : entries) {
            u32(bytes, offset += e.length);
        }
        for (byte[] e : entries) {
            bytes.write(e);
        }
        write(name, bytes.toByteArray());
    }

    static int[] fill(int argb) {
        int[] pixels = new int[64];
        java.util.Arrays.fill(pixels, argb);
        return pixels;
    }

    /** An RGBA PNG, 8 bits a channel, no filtering. */
    static void png(String name, int w, int h, int[] argb) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                raw.write(p >> 16);
                raw.write(p >> 8);
                raw.write(p);
                raw.write(p >>> 24);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[4096];
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        be32(ihdr, w);
        be32(ihdr, h);
        ihdr.write(new byte[] { 8, 6, 0, 0, 0 });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
        chunk(bytes, "IHDR", ihdr.toByteArray());
        chunk(bytes, "IDAT", idat.toByteArray());
        chunk(bytes, "IEND", new byte[0]);
        write(name, bytes.toByteArray());
    }

    static void chunk(ByteArrayOutputStream bytes, String type, byte[] body) throws Exception {
        be32(bytes, body.length);
        byte[] t = type.getBytes("US-ASCII");
        bytes.write(t);
        bytes.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        be32(bytes, (int) crc.getValue());
    }

    /** A format-0 MIDI file at 96 ticks a quarter: piano, one note after another. */
    static void midi(String name, int[] notes) throws Exception {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] { 0, (byte) 0xC0, 0 });
        for (int n : notes) {
            track.write(new byte[] { 0, (byte) 0x90, (byte) n, 100, 48, (byte) 0x80, (byte) n, 64 });
        }
        track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("MThd".getBytes("US-ASCII"));
        be32(bytes, 6);
        bytes.write(new byte[] { 0, 0, 0, 1, 0, 96 });
        bytes.write("MTrk".getBytes("US-ASCII"));
        be32(bytes, track.size());
        track.writeTo(bytes);
        write(name, bytes.toByteArray());
    }

    /** A 0.15 s square-wave beep of the given pitch: 8 kHz, 8-bit mono PCM. */
    static void wav(String name, int hz) throws Exception {
        int samples = 1200;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("RIFF".getBytes("US-ASCII"));
        u32(bytes, 36 + samples);
        bytes.write("WAVEfmt ".getBytes("US-ASCII"));
        u32(bytes, 16);
        u16(bytes, 1);
        u16(bytes, 1);
        u32(bytes, 8000);
        u32(bytes, 8000);
        u16(bytes, 1);
        u16(bytes, 8);
        bytes.write("data".getBytes("US-ASCII"));
        u32(bytes, samples);
        for (int i = 0; i < samples; i++) {
            bytes.write(i * hz * 2 / 8000 % 2 == 0 ? 0xA0 : 0x60);
        }
        write(name, bytes.toByteArray());
    }

    static List<String> lines(File file) throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null;) {
                lines.add(line);
            }
        }
        return lines;
    }

    static void u16(ByteArrayOutputStream bytes, int v) {
        bytes.write(v);
        bytes.write(v >> 8);
    }

    static void u32(ByteArrayOutputStream bytes, int v) {
        u16(bytes, v);
        u16(bytes, v >> 16);
    }

    static void be32(ByteArrayOutputStream bytes, int v) {
        bytes.write(v >> 24);
        bytes.write(v >> 16);
        bytes.write(v >> 8);
        bytes.write(v);
    }

    static void write(String name, byte[] b) throws Exception {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(b);
        }
    }
}
