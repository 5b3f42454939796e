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
 * Writes the data files the game reads: the string tables (*.str from the "N=text" files in the
 * data dir), the word pages "/di1".."/di5" (from words.txt and the seed words), "/font.bin", the
 * three PNG images, the sounds "/0".."/11" (MIDI) and "/14", "/15" (WAV), and the sprite packs
 * (class SpritePacks below). Usage: java src/build/DataGen.java <data dir> <output dir>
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
        SpritePacks.write();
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

    static void pack(String name, byte[]... entries) throws Exception {
        pack(name, java.util.Arrays.asList(entries));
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

/**
 * Writes the sprite packs "/sc", "/f", "/m", "/l", "/w", "/i" and "/s" in the layout that
 * SpriteAnimation.loadData reads, with placeholder art: flat or outlined boxes, box glyphs, and
 * the layout cells the menus read. DataGen runs it.
 */
class SpritePacks {
    // Palette indices; 0 is transparent.
    static final int T = 0, WHITE = 1, NAVY = 2, BLUE = 3, YELLOW = 4, RED = 5, GREEN = 6, GREY = 7, TEAL = 8, PURPLE = 9, ORANGE = 10;
    static final int[] COLOURS = { 0x00000000, 0xFFFFFFFF, 0xFF182850, 0xFF3060B0, 0xFFF0D020, 0xFFC03030,
            0xFF30A040, 0xFF808080, 0xFF104848, 0xFF502060, 0xFFF08020 };
    static final int FILL = 0, LINE = 1;

    // Box frames, one row per frame: {frame, w, h, colour, style, dx, dy}; (dx, dy) is the box's
    // top-left corner relative to the point the code draws the frame at. Frames not listed are empty.
    static final int[][] CHARACTER = { // /l 0..8: bottom-centred figures
            { 0, 24, 36, GREEN, FILL, -12, -36 }, { 1, 32, 48, GREY, FILL, -16, -48 },
            { 3, 24, 36, YELLOW, LINE, -12, -36 }, { 10, 12, 10, WHITE, FILL, -6, -44 } };
    static final int[][] PORTRAIT = { // /l 9: 24x24 slots drawn by their top-left corner, 20x20 faces
            { 0, 24, 24, GREY, FILL, 0, 0 }, { 1, 24, 24, BLUE, FILL, 0, 0 }, { 15, 24, 24, YELLOW, LINE, 0, 0 },
            { 16, 24, 24, RED, LINE, 0, 0 }, { 17, 24, 24, RED, LINE, 0, 0 }, { 2, 20, 20, WHITE, FILL, 2, 2 },
            { 3, 20, 20, ORANGE, FILL, 2, 2 }, { 4, 20, 20, PURPLE, FILL, 2, 2 }, { 18, 20, 20, GREY, FILL, 2, 2 } };
    static final int[] FACES = { GREEN, RED, ORANGE, PURPLE, YELLOW, WHITE, TEAL, NAVY }; // /l 9 frames 5..12
    static final int[][] CURSOR = { // /l 10
            { 0, 24, 24, WHITE, LINE, 0, 0 },      // lock cursor over a portrait slot
            { 1, 8, 8, YELLOW, FILL, -4, -12 },    // loading spinner, above the text at (64,140)
            { 2, 8, 8, ORANGE, FILL, -4, -12 },
            { 3, 128, 35, T, FILL, 0, 0 },         // only measured: footer band of the character screen
            { 12, 40, 12, BLUE, FILL, 0, -12 },    // left soft-key plate at (0,160)
            { 13, 40, 12, BLUE, FILL, -40, -12 },  // right soft-key plate at (128,160)
            { 14, 128, 12, BLUE, FILL, -64, -6 } };// menu row highlight, centred on the row
    static final int[][] MENU_EFFECT = { { 0, 30, 40, YELLOW, LINE, -15, -40 } }; // /m 0, behind the figure at (105,144)
    static final int[][] MENU = { // /m 1
            { 0, 128, 160, NAVY, FILL, -64, -80 }, { 3, 24, 16, RED, FILL, 0, 0 }, { 4, 36, 36, BLUE, FILL, -18, -36 },
            { 5, 36, 36, YELLOW, LINE, -18, -36 }, { 7, 128, 40, BLUE, FILL, -64, 0 } };
    static final int[][] TITLE = { { 0, 128, 160, PURPLE, FILL, -64, -80 } };                    // /s 0
    static final int[][] LOADING = { { 0, 16, 4, WHITE, FILL, -8, -4 }, { 29, 14, 6, YELLOW, FILL, 0, 0 } }; // /s 2
    static final int[][] BOARD = { { 0, 112, 80, WHITE, LINE, -56, -40 } };                      // /w 0 at (64,75)
    static final int[][] EFFECT = { { 0, 100, 20, RED, FILL, -50, -10 }, { 1, 8, 8, YELLOW, FILL, -4, -4 } }; // /i 0
    static final int[][] BANNER = { // /i 1
            { 0, 128, 24, T, FILL, 0, 0 }, { 1, 128, 160, TEAL, FILL, -64, -80 }, { 2, 128, 160, PURPLE, FILL, -64, -80 },
            { 4, 106, 142, WHITE, LINE, -53, -71 }, { 6, 8, 8, RED, FILL, -10, -4 }, { 7, 24, 24, BLUE, FILL, 0, 0 },
            { 8, 24, 24, YELLOW, LINE, 0, 0 }, { 9, 80, 12, BLUE, FILL, -40, 0 }, { 10, 10, 12, GREEN, FILL, -12, 0 },
            { 11, 10, 10, YELLOW, FILL, 0, 0 }, { 21, 124, 16, BLUE, FILL, -62, -8 }, { 22, 128, 12, BLUE, FILL, -64, 0 },
            { 24, 128, 160, TEAL, FILL, -64, -80 }, { 38, 100, 14, BLUE, FILL, -50, 0 }, { 39, 80, 12, GREY, FILL, -40, 0 } };
    static final int[][] TILE = { // /i 2: tiles drawn by their top-left corner
            { 0, 28, 14, BLUE, FILL, 0, 0 }, { 1, 17, 20, BLUE, FILL, 0, 0 }, { 2, 17, 20, WHITE, FILL, 0, 0 },
            { 3, 14, 14, WHITE, FILL, 0, 0 }, { 4, 28, 20, WHITE, FILL, 0, 0 }, { 6, 28, 20, BLUE, FILL, 0, 0 },
            { 10, 14, 14, BLUE, FILL, 0, 0 }, { 30, 14, 14, YELLOW, LINE, 0, 0 }, { 36, 50, 14, YELLOW, LINE, -17, 9 },
            { 46, 14, 14, ORANGE, FILL, 0, 0 }, { 50, 14, 20, GREY, FILL, 0, 0 } };
    static final int[][] TILE_ANIMS = { { 2, 1 }, { 4, 6 }, { 3, 10 }, { 0 }, { 0 }, { 4, 6 }, { 0 }, { 36, 37 }, { 36, 37 }, { 36, 37 }, { 3, 46 } };
    static final int[][] ARROW = { // /i 3
            { 0, 124, 50, WHITE, LINE, -62, 0 }, { 2, 8, 8, WHITE, LINE, -4, -4 }, { 3, 12, 8, YELLOW, FILL, -6, -4 },
            { 4, 1, 4, YELLOW, FILL, 0, 0 }, { 5, 7, 5, WHITE, FILL, -3, -5 }, { 6, 7, 5, WHITE, FILL, -3, 0 },
            { 11, 124, 50, WHITE, LINE, -62, 0 } };

    // Layout sheets (/sc): {frame, cell, dx, dy, w, h}, offsets from (64,80); other cells are 0.
    static final int[][] MENU_LAYOUT = { { 0, 1, 0, -54, 0, 0 }, { 0, 2, 0, -32, 0, 0 }, { 0, 3, 0, -18, 0, 0 },
            { 0, 4, 0, -4, 0, 0 }, { 0, 5, 0, 10, 0, 0 }, { 0, 6, 0, 24, 0, 0 }, { 0, 7, 0, 38, 0, 0 },
            { 0, 8, 0, 52, 0, 0 }, { 0, 12, 0, 10, 20, 9 } };
    static final int[][] SCORE_LAYOUT = { { 0, 1, -62, -72, 0, 0 }, { 0, 2, -48, 0, 0, 0 }, { 0, 3, -6, 0, 0, 0 },
            { 0, 4, 30, 0, 0, 0 }, { 0, 5, 0, -62, 0, 0 }, { 0, 6, 0, -58, 0, 0 }, { 0, 7, 0, -46, 0, 0 } };
    // versus: opponent name, opponent box (right), player box (left), player name, top to bottom
    static final int[][] VERSUS_LAYOUT = { { 0, 2, -56, -10, 36, 36 }, { 0, 3, -56, 32, 60, 10 },
            { 0, 4, 20, -50, 36, 36 }, { 0, 5, -4, -64, 60, 10 }, { 0, 6, -12, -14, 24, 16 } };
    static final int[][] SETUP_LAYOUT = { { 0, 1, 0, -66, 0, 0 }, { 0, 2, 0, -52, 0, 0 }, { 0, 3, 0, -26, 0, 0 },
            { 0, 4, 0, 0, 0, 0 }, { 0, 5, 0, -42, 80, 12 }, { 0, 6, 0, -16, 80, 12 }, { 0, 7, 0, 10, 80, 12 },
            { 0, 16, -48, 30, 0, 0 }, { 0, 17, 16, 30, 10, 10 }, { 0, 18, 28, 31, 0, 0 },
            { 1, 1, 0, -66, 0, 0 }, { 1, 11, -36, -20, 24, 24 }, { 1, 12, 12, -20, 24, 24 } };

    // Font text colour per layer (setLayer 0..3).
    static final int[] TEXT = { 0xFFFFFFFF, 0xFFF0E8A0, 0xFFF0D020, 0xFF60E0F0 };

    static class Sprite {
        List<int[]> modules = new ArrayList<>(); // w, h, colour, style
        List<int[]> cells = new ArrayList<>();   // module, dx, dy
        List<int[]> frames = new ArrayList<>();  // cell count, first cell
        List<int[]> aframes = new ArrayList<>(); // frame, duration, dx
        List<int[]> anims = new ArrayList<>();   // aframe count, first aframe
        int[][] palettes;                        // one per layer; null = no images

        int module(int w, int h, int colour, int style) {
            modules.add(new int[] { w, h, colour, style });
            return modules.size() - 1;
        }

        // Frame i always uses module i; a box taller than 80 is one module drawn as two halves,
        // so that it fits the 15 KB decode buffer.
        void box(int w, int h, int colour, int style, int dx, int dy) {
            int parts = h > 80 ? 2 : 1;
            int m = module(w, h / parts, colour, style);
            frames.add(new int[] { parts, cells.size() });
            for (int p = 0; p < parts; p++) {
                cells.add(new int[] { m, dx, dy + p * h / parts });
            }
        }

        void boxes(int count, int[][] rows) {
            for (int f = 0; f < count; f++) {
                int[] r = { f, 0, 0, T, FILL, 0, 0 };
                for (int[] row : rows) {
                    if (row[0] == f) {
                        r = row;
                    }
                }
                box(r[1], r[2], r[3], r[4], r[5], r[6]);
            }
        }

        // an animation showing the given frames one tick each
        void anim(int... frameIds) {
            anims.add(new int[] { frameIds.length, aframes.size() });
            for (int f : frameIds) {
                aframes.add(new int[] { f, 1, 0 });
            }
        }

        int pixel(int[] m, int i) {
            int x = i % m[0], y = i / m[0];
            boolean edge = x == 0 || y == 0 || x == m[0] - 1 || y == m[1] - 1;
            return m[3] == LINE && !edge ? T : m[2];
        }

        byte[] bytes() {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(0);
            o.write(0);
            DataGen.u32(o, palettes == null ? 0 : 0x01000000);
            DataGen.u16(o, modules.size());
            for (int[] m : modules) {
                o.write(m[0]);
                o.write(m[1]);
            }
            DataGen.u16(o, cells.size());
            for (int[] c : cells) {
                o.write(c[0]);
                o.write(c[1]);
                o.write(c[2]);
                o.write(0);
            }
            DataGen.u16(o, frames.size());
            for (int[] f : frames) {
                o.write(f[0]);
                o.write(0);
                DataGen.u16(o, f[1]);
            }
            o.writeBytes(new byte[frames.size() * 4]);
            DataGen.u16(o, aframes.size());
            for (int[] a : aframes) {
                o.write(a[0]);
                o.write(a[1]);
                o.write(a[2]);
                o.write(0);
                o.write(0);
            }
            DataGen.u16(o, anims.size());
            for (int[] a : anims) {
                o.write(a[0]);
                o.write(0);
                DataGen.u16(o, a[1]);
            }
            if (palettes != null) {
                DataGen.u16(o, 0x8888); // 32-bit ARGB palette
                o.write(palettes.length);
                o.write(palettes[0].length);
                for (int[] p : palettes) {
                    for (int c : p) {
                        DataGen.u32(o, c);
                    }
                }
                DataGen.u16(o, 0x27F1); // runs: 0x80 + length, then the palette index
                for (int[] m : modules) {
                    ByteArrayOutputStream r = new ByteArrayOutputStream();
                    int n = m[0] * m[1];
                    for (int i = 0, run; i < n; i += run) {
                        for (run = 1; i + run < n && run < 127 && pixel(m, i + run) == pixel(m, i); run++) {
                        }
                        r.write(0x80 + run);
                        r.write(pixel(m, i));
                    }
                    DataGen.u16(o, r.size());
                    o.writeBytes(r.toByteArray());
                }
            }
            return o.toByteArray();
        }
    }

    static byte[] boxes(int count, int[][] rows, int[]... anims) {
        Sprite s = new Sprite();
        s.palettes = new int[][] { COLOURS };
        s.boxes(count, rows);
        for (int[] a : anims) {
            s.anim(a);
        }
        return s.bytes();
    }

    // Frame 0 holds one cell per character (charMap maps byte c to cell c - 32): cell 0 is the
    // space (its width + its dx = space width, its dx = letter spacing), every other cell a box.
    // Modules 0, 1 and 2 give the line height, the glyph height and the width/height of a glyph.
    static byte[] font() {
        Sprite s = new Sprite();
        s.palettes = new int[TEXT.length][];
        for (int l = 0; l < TEXT.length; l++) {
            s.palettes[l] = new int[] { 0, TEXT[l] };
        }
        s.module(3, 8, T, FILL);
        s.module(4, 6, 1, FILL);
        s.module(4, 8, T, FILL);
        s.frames.add(new int[] { 224, 0 });
        s.cells.add(new int[] { 0, 1, 0 });
        for (int c = 1; c < 224; c++) {
            s.cells.add(new int[] { 1, 0, 1 });
        }
        return s.bytes();
    }

    // Layout sheet: values only, no images; every cell has its own module for its w/h.
    static byte[] layout(int[] cellCounts, int[][] rows) {
        Sprite s = new Sprite();
        for (int f = 0; f < cellCounts.length; f++) {
            s.frames.add(new int[] { cellCounts[f], s.cells.size() });
            for (int c = 0; c < cellCounts[f]; c++) {
                int[] r = { f, c, 0, 0, 0, 0 };
                for (int[] row : rows) {
                    if (row[0] == f && row[1] == c) {
                        r = row;
                    }
                }
                s.cells.add(new int[] { s.module(r[4], r[5], T, FILL), r[2], r[3] });
            }
        }
        return s.bytes();
    }

    static void write() throws Exception {
        DataGen.pack("sc", layout(new int[] { 13 }, MENU_LAYOUT), layout(new int[] { 8 }, SCORE_LAYOUT),
                layout(new int[] { 7 }, VERSUS_LAYOUT), layout(new int[] { 19, 13 }, SETUP_LAYOUT));

        byte[] font = font();
        DataGen.pack("f", font, font, font, font, font, font);

        int[][] nine = new int[9][];
        java.util.Arrays.fill(nine, new int[] { 0, 0 });
        DataGen.pack("m", boxes(1, MENU_EFFECT, nine), boxes(8, MENU));

        int[][] portrait = java.util.Arrays.copyOf(PORTRAIT, PORTRAIT.length + FACES.length);
        for (int k = 0; k < FACES.length; k++) {
            portrait[PORTRAIT.length + k] = new int[] { 5 + k, 20, 20, FACES[k], FILL, 2, 2 };
        }
        int[][] ten = new int[10][];
        java.util.Arrays.fill(ten, new int[] { 0, 3 });
        byte[] character = boxes(11, CHARACTER, ten);
        DataGen.pack("l", character, character, character, character, character, character, character, character,
                character, boxes(19, portrait), boxes(15, CURSOR, new int[] { 1, 2 }, new int[] { 14 }));

        DataGen.pack("w", boxes(1, BOARD, new int[] { 0 }, new int[] { 0 }, new int[] { 0 }));

        Sprite tile = new Sprite();
        int[] swapped = COLOURS.clone();
        swapped[BLUE] = COLOURS[ORANGE];
        tile.palettes = new int[][] { COLOURS, swapped };
        tile.boxes(51, TILE);
        for (int[] a : TILE_ANIMS) {
            tile.anim(a);
        }
        DataGen.pack("i", boxes(3, EFFECT, new int[] { 0, 0, 0, 0 }, new int[] { 1, 2 }), boxes(40, BANNER), tile.bytes(),
                boxes(12, ARROW));

        // /s 2 anim 0 drives the 8 startup stages: 9 steps of a block moving along the bottom edge.
        Sprite loading = new Sprite();
        loading.palettes = new int[][] { COLOURS };
        loading.boxes(30, LOADING);
        loading.anims.add(new int[] { 9, 0 });
        for (int k = 0; k < 9; k++) {
            loading.aframes.add(new int[] { 0, 1, (k - 4) * 14 });
        }
        DataGen.pack("s", boxes(1, TITLE, new int[] { 0 }), new byte[0], loading.bytes());
    }
}
