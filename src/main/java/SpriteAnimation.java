/*
 * Loads a packed binary sprite bank and renders it through MIDP Graphics. The bank holds image
 * regions, sprites built from cells that place regions or nested sprites with flips and axis
 * swaps, timed animation frames that each place a sprite, and a bitmap font whose glyphs are the
 * cells of sprite 0. loadData parses the sections in order, decodes palette indices with
 * unpackPixels and turns each region into an Image by writing a small indexed PNG with
 * createFrameImage, or patches per-layer palettes into one packed PNG. Drawing runs drawTile, then
 * drawSpriteFrames, then drawCell, then drawImageRegion, composing transforms by XOR, and
 * measuring reuses that same walk with drawing switched off. Text is wrapped into wrapBuffer and
 * drawn line by line through drawBytes, where control bytes and brackets switch the palette layer.
 * Many buffers and flags are static and shared by all instances, so calls on different instances
 * must not overlap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An instance holds one loaded bank, and load must run before any draw or text call, since those
 * index arrays that only loadData fills.
 */
public final class SpriteAnimation {

    /**
     * Indexed by the low three transform bits used throughout: bit 1 negates x offsets, bit 2
     * negates y offsets and bit 4 swaps the axes. So 1 maps to TRANS_MIRROR, 2 to
     * TRANS_MIRROR_ROT180 (a vertical flip), 3 to TRANS_ROT180 (both flips), and 4 to 7 to the
     * rotated variants.
     */
    public static final int[] TRANSFORM_MAP = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT270 };

    // maps character codes to sprite cell indices of sprite 0
    public byte[] charMap;

    /**
     * Extra pixels between text lines, added to the height of region 0 for each newline when
     * measuring and drawing text and in drawLines.
     */
    public int lineSpacing = 0;

    /**
     * Output of wrapBytes, shared by all instances and returned directly, so a later wrap
     * overwrites an earlier result. Slot 0 holds the line count and each line takes two slots, so
     * 100 chars hold at most 49 lines; a 50th line writes past the end and throws.
     */
    public static char[] wrapBuffer = new char[100];

    /**
     * Byte range that drawBytes and measureText process, where -1 means from the start or to the
     * end. drawLines sets them for each line and resets both to -1 when it finishes.
     */
    public static int rangeStart = -1, rangeEnd = -1;

    /**
     * Layer restored by the ']' byte, by the sequence 0x01 0xff and at the end of a text draw.
     */
    public int savedLayer;

    /**
     * When true, drawBytes saves the current layer on entry and restores it on exit. drawBytes
     * sets it back to true each time, so clearing it affects only the next call.
     */
    public boolean restoreLayer = true;

    /**
     * The eight-byte PNG file signature that opens every image createFrameImage builds.
     */
    public static final byte[] PNG_SIGNATURE = { (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A };

    /**
     * Four-byte chunk type fields. create_png_put_chunk writes one after the chunk length, and its
     * position marks where the chunk CRC starts.
     */
    public static final byte[] IHDR_TYPE = { 0x49, 0x48, 0x44, 0x52 }, PLTE_TYPE = { 0x50, 0x4C, 0x54, 0x45 }, TRNS_TYPE = { 0x74, 0x52, 0x4E, 0x53 }, IDAT_TYPE = { 0x49, 0x44, 0x41, 0x54 };

    /**
     * IHDR_IDX_PAL holds the five IHDR bytes written after width and height, giving 4 + 4 + 5 = 13
     * bytes of IHDR data. IEND_CHUNK is a whole 12-byte chunk (zero length, type and a fixed CRC),
     * because an empty chunk's CRC never changes.
     */
    public static final byte[] IHDR_IDX_PAL = { 0x08, 0x03, 0x00, 0x00, 0x00 }, IEND_CHUNK = { 0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82 };

    /**
     * The two-byte zlib header plus the header byte of a stored deflate block. It must be followed
     * by the 16-bit length and its complement, which createFrameImage writes.
     */
    public static final byte[] DEFLATE_ZLIB_HEADER = { 0x78, (byte) 0x9C, 0x01 };

    /**
     * Scratch space for each generated PNG, shared by all instances. The signature, every chunk
     * and w*h+h bytes of scanlines must fit in its 15 KiB.
     */
    public static byte[] pngBuffer = new byte[15 * 1024];

    /**
     * Write position in pngBuffer. createFrameImage resets it to 0 for each image, and every put
     * helper advances it.
     */
    public static int pngOutPos;

    /**
     * Start of the current chunk's type field, set by create_png_put_chunk; the chunk CRC covers
     * everything from here to pngOutPos.
     */
    public static int chunkTypePos;

    /**
     * Region index of the frame loop in loadData; being static, it is shared by all instances.
     */
    public static int frameCounter;

    /**
     * Byte-wise CRC-32 lookup table, filled once by the static initializer and read by crc32.
     */
    public static int[] CRC_TABLE = new int[256];

    /**
     * Holds the palette indices from unpackPixels. It is shared and reused for each region, so its
     * contents last only until the next decode, and width*height of one region must fit in 15 KiB.
     */
    public static byte[] decodeBuffer = new byte[15 * 1024];

    /**
     * 32-bit flag word read little-endian from the data. Bit 0x20000000 selects one packed image
     * per layer, which drawImageRegion cuts regions out of.
     */
    public int header;
    /**
     * Source position of each region inside the packed image. It is filled only when header bit 2
     * is set and is read as unsigned bytes.
     */
    public byte[] regionX;
    public byte[] regionY;
    public byte[] regionWidth;   // regionWidth
    public byte[] regionHeight; // regionHeight
    public byte[] animFrameCounts;  // frame count per animation
    /**
     * For each animation, the index of its first entry in the animCell arrays, so frame k of
     * animation a is entry sequenceInfoOffsets[a] + k.
     */
    public short[] sequenceInfoOffsets;
    /**
     * Four bytes per sprite; getSequenceTransform reads the fourth.
     */
    public byte[] sequenceInfoData;
    /**
     * For each cell, a region index, or a sprite index when bit 0x10 of its cellTransforms entry
     * is set.
     */
    public byte[] cellSpriteNums;
    /**
     * Signed per-cell offsets from the sprite origin. The first entry, cellXOffsets[0], also
     * serves as the spacing added after every glyph and space in the text code.
     */
    public byte[] cellXOffsets;
    public byte[] cellYOffsets;
    /**
     * The low four bits are XORed into the caller's transform, and bit 0x10 marks the cell as a
     * nested sprite.
     */
    public byte[] cellTransforms;
    /**
     * Number of cells in each sprite; together with spriteDataStartIndex it selects a contiguous
     * run of the cell arrays.
     */
    public byte[] spriteCellCount;
    public short[] spriteDataStartIndex;
    /**
     * For each animation frame: the sprite to draw, its duration in advance ticks, its offsets and
     * its transform, all reached through sequenceInfoOffsets.
     */
    public byte[] animCellSprites;
    public byte[] animCellDurations;
    public byte[] animCellSequenceDX;
    public byte[] animCellSequenceDY;
    public byte[] animCellSequenceTransforms;
    /**
     * Number of regions. The text code falls back to cell 0 when a glyph's region index is not
     * below this count.
     */
    public int regionCount;
    /**
     * ARGB colors for each layer. They are kept only while loading, and loadData sets this field
     * to null when it is done.
     */
    public int[][] palettes;
    public byte[] paletteChunks;
    /**
     * Number of palette layers; setLayer and the layer codes in text accept only indices below it.
     */
    public int layerCount;
    public int paletteSize;
    /**
     * The layer whose images drawImageRegion draws; setLayer and the layer codes in text change
     * it.
     */
    private int currentLayer;
    /**
     * Set when any loaded palette entry is not fully opaque. createFrameImage then writes a tRNS
     * chunk for every image it builds.
     */
    public boolean hasAlpha;
    /**
     * Two-byte code read from the data that picks one of the decoders in unpackPixels.
     */
    public short pixelFormat;
    /**
     * Used only by the 0x64f0 decoder: the mask extracts the color index and the shift exposes the
     * run length. Both are derived from paletteSize in loadData.
     */
    public int pixelMask;
    public int pixelShift;
    /**
     * images[layer][region] holds one Image per region, or images[layer][0] holds one packed image
     * when header bit 0x20000000 is set. Rows stay null for layers outside the load mask.
     */
    public javax.microedition.lcdui.Image[][] images;
    /**
     * When 1, drawImageRegion only widens the measure bounds and draws nothing.
     */
    public static int measuring;
    public static int measureMinX, measureMinY, measureMaxX, measureMaxY;
    /**
     * Target of the current draw, set by each public draw wrapper before it descends. Being
     * static, it is shared by all instances.
     */
    private static Graphics graphics;

    // Animation fields
    public int animCount;
    /**
     * Per-animation playback state built by initSequences. These arrays stay null until a load
     * that contains animations completes.
     */
    public int[] animCurrentFrame;
    public boolean[] animLooping;
    public boolean[] animPlaying;
    public int[] animLoopCount;
    public int[] animFrameWaitTimes;
    /**
     * Ticks spent on the current frame; a negative value stops advanceFrame from moving on.
     */
    public int[] animTimeSinceLastAction;

    static {
        byte[] iendType = { 0x49, 0x45, 0x4E, 0x44 };
        byte[] ihdrRgbaPalette = { 0x08, 0x06, 0x00, 0x00, 0x00 };
        int n, k, c;
        // Builds the standard table-driven CRC-32 that PNG uses: each entry is its byte value
        // shifted through eight rounds of the reflected polynomial 0xedb88320.
        for (n = 0; n < 256; n++) {
            c = n;
            for (k = 8; k > 0; k--) {
                if ((c & 1) == 1) {
                    c = (c >>> 1) ^ 0xedb88320;
                } else {
                    c >>>= 1;
                }
            }
            CRC_TABLE[n] = c;
        }
    }

    /**
     * Passes the mask 0xFFFFFF, so images are built for every layer index from 0 to 23.
     */
    public final void load(byte[] b, int offset) {
        loadData(b, offset, 0xFFFFFF);
    }

    // Animation helper methods
    private int getSequenceFrameTicks(int sequenceIndex, int frameIndex) {
        // Duration of one animation frame in advance ticks, read unsigned so it ranges from 0 to
        // 255; 0 makes the frame hold.
        return this.animCellDurations[this.sequenceInfoOffsets[sequenceIndex] + frameIndex] & 0xFF;
    }

    private int getFrameCount(int sequenceIndex) {
        return this.animFrameCounts[sequenceIndex] & 0xFF;
    }

    private final int getCellCount(int spriteSeq) {
         return this.spriteCellCount[spriteSeq] & 0xFF;
    }

    public final int getSpriteHeight(int spriteNumber) {
        return this.regionHeight[spriteNumber] & 0xFF;
    }

    /**
     * Each sprite owns four bytes in sequenceInfoData and seqIdx << 2 finds them; sprite 3, for
     * example, reads byte 15.
     */
    public final int getSequenceTransform(int seqIdx) {
        return this.sequenceInfoData[(seqIdx << 2) + 3] & 0xFF;
    }

    /**
     * Reads cell cellIdx of sprite seqIdx from the sprite cell arrays, not from the animation
     * frame arrays.
     */
    public final int getSequenceDX(int seqIdx, int cellIdx) {
        return this.cellXOffsets[this.spriteDataStartIndex[seqIdx] + cellIdx];
    }

    public final int getSequenceDY(int seqIdx, int cellIdx) {
        return this.cellYOffsets[this.spriteDataStartIndex[seqIdx] + cellIdx];
    }

    public final int getRegionW(int seqIdx, int cellIdx) {
        int regionIdx = this.cellSpriteNums[this.spriteDataStartIndex[seqIdx] + cellIdx] & 0xFF;
        return this.regionWidth[regionIdx] & 0xFF;
    }

    public final int getRegionH(int seqIdx, int cellIdx) {
        int regionIdx = this.cellSpriteNums[this.spriteDataStartIndex[seqIdx] + cellIdx] & 0xFF;
        return this.regionHeight[regionIdx] & 0xFF;
    }

    /**
     * Runs the normal sprite walk with measuring set, so drawImageRegion folds each region's box
     * into the static bounds; bounds receives minX, minY, maxX and maxY. If images is null or
     * every region is empty, nothing is recorded and the starting extremes come back, with min
     * above max.
     */
    private void measure(int[] bounds, int seqNum, int xOffset, int yOffset, int transform) {
        measureMinX = measureMinY = 26214400;
        measureMaxX = measureMaxY = -26214400;
        measuring = 1;

        drawSpriteFrames(seqNum, xOffset, yOffset, transform);

        measuring = 0;

        bounds[0] = measureMinX;
        bounds[1] = measureMinY;
        bounds[2] = measureMaxX;
        bounds[3] = measureMaxY;
    }

    private static void setGraphics(Graphics g) {
        SpriteAnimation.graphics = g;
    }

    public final void drawText(Graphics g, String text, int xOffset, int yOffset, int anchor) {
        setGraphics(g);
        drawString(text, xOffset, yOffset, anchor);
    }

    /**
     * lines must be the array wrapText returned for these same bytes, and text must still hold the
     * encoding that was wrapped.
     */
    public final void drawWrapped(Graphics g, byte[] text, char[] lines, int x, int y, int firstLine, int maxLines, int anchor) {
        setGraphics(g);
        drawLines(text, lines, x, y, firstLine, maxLines, anchor);
    }

    /**
     * Draws frame partIdx of animation seqNum.
     */
    private void drawPart(Graphics g, int seqNum, int partIdx, int xOffset, int yOffset, int transform) {
        setGraphics(g);
        drawTile(seqNum, partIdx, xOffset, yOffset, transform);
    }

    public final void drawSprite(Graphics g, int seqNum, int xOffset, int yOffset, int transform) {
        setGraphics(g);
        drawSpriteFrames(seqNum, xOffset, yOffset, transform);
    }

    public final void measureSprite(int[] bounds, int seqNum, int xOffset, int yOffset, int transform) {
        measure(bounds, seqNum, xOffset, yOffset, transform);
    }

    /**
     * Resolves an animation frame to its sprite. The frame's offset is negated on each flipped
     * axis, then the sprite is drawn with the frame's transform XORed in. Unlike drawCell, no
     * region size is subtracted on a flip, because the sprite's own cells mirror about the new
     * origin.
     */
    private void drawTile(int seqNum, int partIdx, int xOffset, int yOffset, int transform) {
        int offsetPos = this.sequenceInfoOffsets[seqNum] + partIdx;
        int drawIdx = this.animCellSprites[offsetPos] & 0xFF;
        int x = (transform & 1) != 0 ? xOffset - this.animCellSequenceDX[offsetPos] : xOffset + this.animCellSequenceDX[offsetPos];
        int y = (transform & 2) != 0 ? yOffset - this.animCellSequenceDY[offsetPos] : yOffset + this.animCellSequenceDY[offsetPos];
        drawSpriteFrames(drawIdx, x, y, transform ^ (this.animCellSequenceTransforms[offsetPos] & 0xF));
    }

    /**
     * Draws the sprite's cells in order, so later cells paint over earlier ones.
     */
    private void drawSpriteFrames(int seqNum, int xOffset, int yOffset, int transform) {
        int cellCount = this.spriteCellCount[seqNum] & 0xFF;

        // get each sequence cell in the sequence
        for (int i = 0; i < cellCount; i++) {
            drawCell(seqNum, i, xOffset, yOffset, transform);
        }
    }

    /**
     * Places one cell relative to the sprite origin, then draws either a nested sprite or an image
     * region at that point.
     */
    private void drawCell(int seqNum, int seqCellIdx, int xOffset, int yOffset, int transform) {
        int cellIdx = this.spriteDataStartIndex[seqNum] + seqCellIdx;
        int drawType = this.cellTransforms[cellIdx] & 0xFF;
        int drawIdx = this.cellSpriteNums[cellIdx] & 0xFF;

        int x = 0;
        int y = 0;

        // Bit 4 swaps the axes: the cell's x offset moves along y and its y offset along x. Bit 1
        // still decides the sign of the x offset and bit 2 the sign of the y offset.
        if ((transform & 4) != 0) {
            // rotated: the cell offsets swap axes
            if ((drawType & 0x10) != 0) {
                // nested sprite
                y = (transform & 1) != 0 ? yOffset - this.cellXOffsets[cellIdx] : yOffset + this.cellXOffsets[cellIdx];
                x = (transform & 2) != 0 ? xOffset - this.cellYOffsets[cellIdx] : xOffset + this.cellYOffsets[cellIdx];
            } else {
                // image region: a flip also shifts by the region size
                y = (transform & 1) != 0 ? yOffset - (this.cellXOffsets[cellIdx] + (this.regionWidth[drawIdx] & 0xFF)) : yOffset + this.cellXOffsets[cellIdx];
                x = (transform & 2) != 0 ? xOffset - (this.cellYOffsets[cellIdx] + (this.regionHeight[drawIdx] & 0xFF)) : xOffset + this.cellYOffsets[cellIdx];
            }
        } else {
            // Example of the flipped region case: with origin x 100, cell x offset 5, region width
            // 10 and transform 1, x = 100 - (5 + 10) = 85. The region spans 85..95, the mirror of
            // 105..115 about the origin.
            if ((drawType & 0x10) != 0) {
                // nested sprite
                x = (transform & 1) != 0 ? xOffset - this.cellXOffsets[cellIdx] : xOffset + this.cellXOffsets[cellIdx];
                y = (transform & 2) != 0 ? yOffset - this.cellYOffsets[cellIdx] : yOffset + this.cellYOffsets[cellIdx];
            } else {
                // image region: a flip also shifts by the region size
                x = (transform & 1) != 0 ? xOffset - (this.cellXOffsets[cellIdx] + (this.regionWidth[drawIdx] & 0xFF)) : xOffset + this.cellXOffsets[cellIdx];
                y = (transform & 2) != 0 ? yOffset - (this.cellYOffsets[cellIdx] + (this.regionHeight[drawIdx] & 0xFF)) : yOffset + this.cellYOffsets[cellIdx];
            }
        }

        // The cell's own transform bits combine by XOR, so a mirrored cell inside a mirrored
        // sprite ends up unmirrored.
        if ((drawType & 0x10) != 0) {
            drawSpriteFrames(drawIdx, x, y, transform ^ (drawType & 0xF));
        } else {
            drawImageRegion(drawIdx, x, y, transform ^ (drawType & 0xF));
        }
    }

    private void drawImageRegion(int regionIdx, int xOffset, int yOffset, int transform) {
        if (this.images == null) {
            return;
        }

        int drawW = this.regionWidth[regionIdx] & 0xFF;
        int drawH = this.regionHeight[regionIdx] & 0xFF;
        // Zero-size regions are neither drawn nor measured.
        if (drawW <= 0 || drawH <= 0) {
            return;
        }

        // Measuring records the region's box at its final position and returns without touching
        // graphics.
        if (measuring == 1) {
            if (xOffset < measureMinX) {
                measureMinX = xOffset;
            }
            if (yOffset < measureMinY) {
                measureMinY = yOffset;
            }
            if (xOffset + drawW > measureMaxX) {
                measureMaxX = xOffset + drawW;
            }
            if (yOffset + drawH > measureMaxY) {
                measureMaxY = yOffset + drawH;
            }
            return;
        }

        // In packed mode the two flip bits choose the transform: an x flip gives TRANS_MIRROR, a y
        // flip TRANS_MIRROR_ROT180 and both together TRANS_ROT180. The region is cut from the
        // layer's image at regionX and regionY.
        if ((this.header & 0x20000000) != 0) {
            // one packed image per layer, regions cut out of it
            if ((transform & 1) != 0) {
                if ((transform & 2) != 0) {
                    graphics.drawRegion(this.images[this.currentLayer][0], (this.regionX[regionIdx] & 0xFF), (this.regionY[regionIdx] & 0xFF), drawW, drawH, Sprite.TRANS_ROT180, xOffset, yOffset, 0);
                } else {
                    graphics.drawRegion(this.images[this.currentLayer][0], (this.regionX[regionIdx] & 0xFF), (this.regionY[regionIdx] & 0xFF), drawW, drawH, Sprite.TRANS_MIRROR, xOffset, yOffset, 0);
                }
            } else {
                if ((transform & 2) != 0) {
                    graphics.drawRegion(this.images[this.currentLayer][0], (this.regionX[regionIdx] & 0xFF), (this.regionY[regionIdx] & 0xFF), drawW, drawH, Sprite.TRANS_MIRROR_ROT180, xOffset, yOffset, 0);
                } else {
                    graphics.drawRegion(this.images[this.currentLayer][0], (this.regionX[regionIdx] & 0xFF), (this.regionY[regionIdx] & 0xFF), drawW, drawH, Sprite.TRANS_NONE, xOffset, yOffset, 0);
                }
            }
        } else {
            // Otherwise each region has its own image in the current layer, drawn whole with
            // TRANSFORM_MAP applied; anchor 0 is the platform's top-left.
            graphics.drawRegion(this.images[this.currentLayer][regionIdx], 0, 0, (this.regionWidth[regionIdx] & 0xFF), (this.regionHeight[regionIdx] & 0xFF), TRANSFORM_MAP[transform & 7], xOffset, yOffset, 0);
        }
    }

    // UNPACK PALETTE INDICES
    private byte[] unpackPixels(byte[] data, int offset, int width, int height) {
        // Decodes width*height palette indices into the shared decodeBuffer and returns that
        // buffer. Rows are packed back to back with no padding, starting at offset. An unknown
        // pixelFormat writes nothing and returns whatever the previous decode left there.
        int pixelIdx = 0, pixelCount = width * height;
        byte[] pixelBuf = decodeBuffer;

        if (pixelFormat == (short) 0x64f0) {
            // RLE: color index in the low bits, run length in the high bits
            while (pixelIdx < pixelCount) {
                int color, c, run;
                // Each byte holds the run length minus one in its high bits, hence the run-- >= 0
                // loop writing run + 1 pixels. With 16 colors (mask 15, shift 4), the byte 0x35
                // gives four pixels of color 5.
                c = data[offset++] & 0xFF;
                color = (byte) (c & pixelMask);
                c >>= pixelShift;
                run = c;
                while (run-- >= 0) {
                    pixelBuf[pixelIdx++] = (byte) color;
                }
            }
        } else if (pixelFormat == (short) 0x27f1) {
            // repeated color run or single literal index
            while (pixelIdx < pixelCount) {
                int c, newColor;
                c = data[offset++] & 0xFF;
                // Example: 0x83 0x07 writes three pixels of index 7. A byte up to 0x7F is itself
                // the index, so literals reach only 0..127.
                if (c > 0x7F) {
                    // detected a repeating sequence
                    newColor = (byte) (data[offset++] & 0xFF);

                    // PUSH  color to buffer
                    for (c -= 0x80; c-- > 0;) {
                        pixelBuf[pixelIdx++] = (byte) newColor;
                    }
                } else {
                    // literal palette index
                    pixelBuf[pixelIdx++] = (byte) c;
                }
            }
        } else if (pixelFormat == (short) 0x56f2) {
            // literal run or repeated color run
            while (pixelIdx < pixelCount) {
                int c;
                c = data[offset++] & 0xFF;
                // A byte with the high bit set announces c - 0x80 literal indices that follow; any
                // other byte is a count of copies of the next byte. So 0x82 0x04 0x09 writes 4 and
                // 9, and 0x03 0x05 writes 5, 5, 5.
                if (c > 0x7F) {
                    for (c -= 0x80; c-- > 0;) {
                        pixelBuf[pixelIdx++] = (byte) ((data[offset++] & 0xFF));
                    }
                } else {
                    byte newColor = (byte) (data[offset++] & 0xFF);
                    for (; c-- > 0;) {
                        pixelBuf[pixelIdx++] = newColor;
                    }
                }
            }
        } else if (pixelFormat == (short) 0x1600) {
            // 4bpp palette
            while (pixelIdx < pixelCount) {
                // High nibble first, two pixels per byte. An odd pixel count writes one entry past
                // the count, which createFrameImage does not read.
                pixelBuf[pixelIdx++] = (byte) ((data[offset] >> 4) & 0xF);
                pixelBuf[pixelIdx++] = (byte) (data[offset] & 0xF);
                offset++;
            }
        } else if (pixelFormat == (short) 0x0400) {
            // 2bpp palette
            while (pixelIdx < pixelCount) {
                // Most significant pair of bits first, four pixels per byte.
                pixelBuf[pixelIdx++] = (byte) ((data[offset] >> 6) & 0x3);
                pixelBuf[pixelIdx++] = (byte) ((data[offset] >> 4) & 0x3);
                pixelBuf[pixelIdx++] = (byte) ((data[offset] >> 2) & 0x3);
                pixelBuf[pixelIdx++] = (byte) (data[offset] & 0x3);
                offset++;
            }
        } else if (pixelFormat == (short) 0x0200) {
            // 1bpp palette
            while (pixelIdx < pixelCount) {
                // Most significant bit first, eight pixels per byte.
                pixelBuf[pixelIdx++] = (byte) ((data[offset] >> 7) & 0x1);
                pixelBuf[pixelIdx++] = (byte) ((data[offset] >> 6) & 0x1);
                pixelBuf[pixelIdx++] = (byte) ((data[offset] >> 5) & 0x1);
                pixelBuf[pixelIdx++] = (byte) ((data[offset] >> 4) & 0x1);
                pixelBuf[pixelIdx++] = (byte) ((data[offset] >> 3) & 0x1);
                pixelBuf[pixelIdx++] = (byte) ((data[offset] >> 2) & 0x1);
                pixelBuf[pixelIdx++] = (byte) ((data[offset] >> 1) & 0x1);
                pixelBuf[pixelIdx++] = (byte) (data[offset] & 0x1);
                offset++;
            }
        } else if (pixelFormat == (short) 0x5602) {
            // 8bpp
            while (pixelIdx < pixelCount) {
                pixelBuf[pixelIdx++] = (byte) (data[offset++] & 0xFF);
            }
        }
        return pixelBuf;
    }

    /**
     * The height of region 0 is the glyph height for every text metric.
     */
    public final int getFontHeight() {
        return this.regionHeight[0] & 0xFF;
    }

    public final int getImageWidth(int frame) {
        return this.regionWidth[frame] & 0xFF;
    }

    /**
     * Returns the shared wrapBuffer, which is to be passed to drawWrapped together with
     * text.getBytes() of the same string.
     */
    public final char[] wrapText(String text, int maxWidth, int lineHeight) {
        // The lineHeight argument is not used; bytes come from the platform default encoding.
        return wrapBytes(text.getBytes(), maxWidth);
    }

    // fills wrapBuffer: [0] = line count, then per line its end index and width
    private char[] wrapBytes(byte[] text, int maxWidth) {
        // Widths follow drawBytes. A space adds the region width of sprite 0's first cell plus
        // cellXOffsets[0]. A glyph adds its region width, the x offset stored at its cell index,
        // and cellXOffsets[0].
        int lineWidth = 0;
        int i, length, c;
        // pos starts at 1 because slot 0 is filled last, and each line appends its end index and
        // then its width. spaceIdx is the last break candidate and wordWidth the width added since
        // it.
        short cellIdx, pos = 1, wordWidth = 0, spaceIdx = 0;
        boolean hasSpace = false;
        length = text.length;

        for (i = 0; i < length; i++) {
            switch (c = text[i] & 0xff) {
                case 32: {
                    // compute text width
                    lineWidth += this.getRegionW(0, 0) + this.cellXOffsets[0];
                    spaceIdx = (short) i;
                    hasSpace = true;
                    wordWidth = 0;

                    // the line overflows at a space: break it here
                    if (lineWidth > maxWidth) {
                        // Trailing spaces come off the stored width. Then spaceIdx moves past any
                        // further spaces, so the recorded end is the first non-space, and i is
                        // left on the last space so the loop resumes after it. Example: for "ab
                        // cd", breaking at index 2 records end 4.
                        hasSpace = false;

                        // drop all spaces
                        int ii = spaceIdx;
                        for (; ii >= 0 && text[ii] == 32; ii--) {
                            lineWidth -= this.getRegionW(0, 0) + this.cellXOffsets[0];
                        }
                        // skip the following spaces
                        for (; spaceIdx < length && text[spaceIdx] == 32; spaceIdx++) {
                        }
                        i = --spaceIdx;
                        wrapBuffer[pos++] = (char) (spaceIdx + 1);
                        wrapBuffer[pos++] = (char) lineWidth;
                        lineWidth = 0;
                    }
                    break;
                }
                // newline
                case 10: {
                    // The recorded end is the newline's own index; drawLines skips that byte at
                    // the start of the next line.
                    wrapBuffer[pos++] = (char) i;
                    wrapBuffer[pos++] = (char) lineWidth;
                    lineWidth = 0;
                    wordWidth = 0;
                    // a space on an earlier line is no break point for this one
                    hasSpace = false;
                    break;
                }
                default: {
                    // Control bytes: 0x01 skips itself and its layer argument, 0x02 takes the next
                    // byte as a raw cell index, and any other code below 32 adds no width.
                    if (c < 32) {
                        if (c == 0x01) {
                            i++;
                            continue;
                        }

                        if (c != 0x02) {
                            continue;
                        }
                        c = text[++i] & 0xff;
                    } else {
                        c = this.charMap[c] & 0xff;
                    }

                    // An index past sprite 0's cell count, or a cell whose region is not below
                    // regionCount, falls back to cell 0, as in drawBytes.
                    if (c >= this.getCellCount(0)) {
                        c = 0;
                    }
                    cellIdx = (short) c;
                    c = this.cellSpriteNums[c] & 0xff;
                    if (c >= this.regionCount) {
                        cellIdx = 0;
                        c = 0;
                    }

                    int adv = (this.regionWidth[c] & 0xff) + this.cellXOffsets[cellIdx] + this.cellXOffsets[0];
                    wordWidth += adv;
                    lineWidth += adv;

                    // the line overflows inside a word: break at the last space
                    if (lineWidth > maxWidth && hasSpace) {
                        // Breaks at the last space on this line: trailing spaces come off the
                        // width and the stored width also drops the partial word. Setting i =
                        // spaceIdx restarts the scan at the word's first letter, so the word is
                        // measured onto the new line. A word with no earlier space on its line is
                        // never split.
                        hasSpace = false;

                        int ii = spaceIdx;
                        while (ii >= 0 && text[ii] == 32) {
                            lineWidth -= this.getRegionW(0, 0) + this.cellXOffsets[0];
                            ii--;
                        }
                        wrapBuffer[pos++] = (char) (spaceIdx + 1);
                        wrapBuffer[pos++] = (char) (lineWidth - wordWidth);
                        lineWidth = 0;
                        i = spaceIdx;
                    }
                    break;
                }
            }
        }

        // Text without a trailing newline closes its last line here with end = length. A final
        // newline adds no empty line, and a line of zero width is not recorded.
        if (lineWidth != 0) {
            wrapBuffer[pos++] = (char) (length);
            wrapBuffer[pos++] = (char) (lineWidth);
        }
        // pos equals 1 + 2 * lines, so pos / 2 is the line count; for example 7 / 2 = 3.
        wrapBuffer[0] = (char) ((pos) / 2);

        return wrapBuffer;
    }

    /**
     * Draws lines from firstLine on, at most maxLines of them, where -1 means all. Each line is
     * drawn by pointing rangeStart and rangeEnd at its bytes and calling drawBytes with anchor 0,
     * so horizontal alignment uses the width stored in lines rather than measureText.
     */
    private void drawLines(byte[] text, char[] lines, int x, int y, int firstLine, int maxLines, int anchor) {
        int lineCount, drawn = 0;
        int glyphHeight;
        int dy;
        lineCount = lines[0];
        glyphHeight = this.regionHeight[0] & 0xFF;

        if (maxLines == -1) {
            maxLines = lineCount + 1;
        }

        dy = this.lineSpacing + glyphHeight;
        // The block shift counts all lineCount lines. With glyph height 10 and spacing 2 (dy 12),
        // three lines and BOTTOM, y moves up 24 and each line then moves up 10 more, so the last
        // line's glyph bottom lands on y.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= dy * (lineCount - 1);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= (dy * (lineCount - 1)) >> 1;
        }

        // The layer is saved once for the whole block. Layer codes on one line carry into the
        // next, and the saved layer is restored after the loop.
        this.savedLayer = this.currentLayer;

        for (int i = firstLine; i < lineCount && drawn <= maxLines - 1; i++, drawn++) {
            // Line i starts where line i - 1 ended, read from slot 2i - 1, and ends at slot 2i +
            // 1; its width is in slot 2i + 2.
            rangeStart = i > 0 ? lines[(i - 1) * 2 + 1] : 0;
            rangeEnd = lines[i * 2 + 1];
            if (rangeStart < text.length && text[rangeStart] == '\n') {
                rangeStart++;
            }

            int lineX = x;
            int lineY = y + drawn * dy;

            if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
                if ((anchor & Graphics.RIGHT) != 0) {
                    lineX -= lines[(i + 1) * 2];
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    lineX -= lines[(i + 1) * 2] >> 1;
                }

                if ((anchor & Graphics.BOTTOM) != 0) {
                    lineY -= glyphHeight;
                } else if ((anchor & Graphics.VCENTER) != 0) {
                    lineY -= glyphHeight >> 1;
                }
            }

            // Clearing restoreLayer stops drawBytes from overwriting savedLayer per line.
            this.restoreLayer = false;
            this.drawBytes(text, lineX, lineY, 0);
        }

        // Resetting the range makes later drawBytes and measureText calls cover whole texts again.
        rangeStart = rangeEnd = -1;
        this.currentLayer = this.savedLayer;
    }

    public static int maxLineWidth;
    public static int textHeight;

    // MEASURE TEXT
    public final void measureText(byte[] text) {
        // Sets the static maxLineWidth and textHeight for the bytes in the current range, using
        // the same advances as drawBytes. Brackets add no width because drawBytes treats them as
        // layer switches. The spacing after the last glyph is removed once: glyphs of width 5 with
        // spacing 1 and cell offset 0 measure "ab" as 12 - 1 = 11.
        int numChars, lineWidthCounter, charCode, regionIdx, charCounter;

        maxLineWidth = 0;
        lineWidthCounter = 0;
        // Height starts at one line and grows by spacing plus glyph height for each newline.
        textHeight = this.regionHeight[0] & 0xff;
        charCounter = rangeStart >= 0 ? rangeStart : 0;
        numChars = rangeEnd >= 0 ? rangeEnd : text.length;
        for (; charCounter < numChars; charCounter++) {
            switch (charCode = text[charCounter] & 0xff) {
                case 123:
                case 93:
                case 91: {
                    break;
                }
                case 32: {
                    lineWidthCounter += this.getRegionW(0, 0) + this.cellXOffsets[0];
                    break;
                }

                case 10: {
                    if (lineWidthCounter > maxLineWidth) {
                        maxLineWidth = lineWidthCounter;
                    }
                    lineWidthCounter = 0;

                    textHeight += this.lineSpacing + (this.regionHeight[0] & 0xFF);
                    break;
                }

                // text formatting
                default: {
                    if (charCode < 32) {
                        if (charCode == 0x01) {
                            // layer switch, skip its argument
                            charCounter++;
                            break;
                        }

                        if (charCode != 0x02) {
                            break;
                        }
                        charCode = text[++charCounter] & 0xff;
                    } else {
                        charCode = this.charMap[charCode] & 0xff;
                    }

                    regionIdx = this.cellSpriteNums[charCode] & 0xff;
                    lineWidthCounter += (this.regionWidth[regionIdx] & 0xFF) + this.cellXOffsets[charCode] + this.cellXOffsets[0];
                }
            }
        }
        if (lineWidthCounter > maxLineWidth) {
            maxLineWidth = lineWidthCounter;
        }

        if (maxLineWidth > 0) {
            maxLineWidth -= this.cellXOffsets[0];
        }
    }

    /**
     * Each byte of the encoded string passes through charMap as one glyph code.
     */
    public final void drawString(String str, int xOffset, int yOffset, int anchor) {
        drawBytes(str.getBytes(), xOffset, yOffset, anchor);
    }

    /**
     * Draws the bytes in the current range, with the pen starting at the anchored position. Each
     * glyph is cell cellIdx of sprite 0, placed by drawCell at the pen, after which the pen
     * advances by the glyph's width. A newline returns the pen to startX and moves it down one
     * line.
     */
    private void drawBytes(byte[] text, int xoffset, int yoffset, int anchor) {
        int charCode, cellIdx, startX, startY, penX, penY, charCounter, numChars;
        // A nested call with restoreLayer already cleared leaves savedLayer to its caller.
        boolean restoring = this.restoreLayer;
        this.restoreLayer = true;
        startX = xoffset;
        // drawCell adds the glyph cell's own y offset back, so a glyph whose cell has the same y
        // offset as cell 0 starts at yoffset; with both at -3, startY is y + 3 and the glyph lands
        // at y.
        startY = yoffset - this.cellYOffsets[0];

        // Anchors other than top-left need the size of the text, so measureText runs over the same
        // range first. RIGHT and BOTTOM shift by the full size, HCENTER and VCENTER by half of it.
        if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
            this.measureText(text);
            if ((anchor & Graphics.RIGHT) != 0) {
                startX -= maxLineWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                startX -= maxLineWidth >> 1;
            }

            if ((anchor & Graphics.BOTTOM) != 0) {
                startY -= textHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                startY -= textHeight >> 1;
            }
        }

        penX = startX;
        penY = startY;
        if (restoring) {
            this.savedLayer = this.currentLayer;
        }

        charCounter = rangeStart >= 0 ? rangeStart : 0;
        numChars = rangeEnd >= 0 ? rangeEnd : text.length;
        for (; charCounter < numChars; charCounter++) {
            switch (charCode = text[charCounter] & 0xff) {
                // '{' and '[' switch to layer 2 when the bank has at least three layers, and ']'
                // returns to savedLayer.
                case 123: {
                    if (2 < this.layerCount) {
                        this.currentLayer = 2;
                    }
                    break;
                }
                case 91: {
                    if (2 < this.layerCount) {
                        this.currentLayer = 2;
                    }
                    break;
                }
                case 93: {
                    this.currentLayer = this.savedLayer;
                    break;
                }
                case 32: {
                    penX += this.getRegionW(0, 0) + this.cellXOffsets[0];
                    break;
                }
                case 10: {
                    penX = startX;
                    penY += this.lineSpacing + (this.regionHeight[0] & 0xFF);
                    break;
                }
                default: {
                    if (charCode < 32) {
                        if (charCode == 0x01) {
                            // layer switch, 0xff restores the saved layer
                            charCode = text[++charCounter] & 0xff;
                            if (charCode == 0xff) {
                                this.currentLayer = this.savedLayer;
                                break;
                            }

                            // An index at or above layerCount leaves the layer unchanged.
                            if (charCode < this.layerCount) {
                                this.currentLayer = charCode;
                            }
                            break;
                        }

                        if (charCode != 0x02) {
                            break;
                        }
                        charCode = text[++charCounter] & 0xff;
                    } else {
                        charCode = this.charMap[charCode] & 0xff;
                    }

                    // These fallbacks match wrapBytes, so wrapped widths agree with what is drawn.
                    if (charCode >= this.getCellCount(0)) {
                        charCode = 0;
                    }
                    cellIdx = charCode;
                    charCode = this.cellSpriteNums[charCode] & 0xff;
                    if (charCode >= this.regionCount) {
                        cellIdx = 0;
                        charCode = 0;
                    }
                    // Transform 0 leaves the glyph cell's own transform bits as the only ones
                    // applied.
                    this.drawCell(0, cellIdx, penX, penY, 0);

                    // cellIdx supplies the glyph's own x offset, and cellXOffsets[0] adds the
                    // spacing after every glyph.
                    penX += (this.regionWidth[charCode] & 0xFF) + this.cellXOffsets[cellIdx] + this.cellXOffsets[0];
                }
            }
        }

        // Only a standalone call restores the layer it saved; inside drawLines the layer persists
        // across lines.
        if (restoring) {
            this.currentLayer = this.savedLayer;
        }
    }

    /**
     * An index at or above layerCount is ignored.
     */
    public final void setLayer(int layer) {
        if (layer < this.layerCount) {
            this.currentLayer = layer;
        }
    }

    // PNG writer
    private static void create_png_put_bytes(byte[] data) {
        // Appends data at pngOutPos and advances past it.
        System.arraycopy(data, 0, pngBuffer, pngOutPos, data.length);
        pngOutPos += data.length;
    }

    /**
     * Writes a big-endian 32-bit value, the byte order PNG uses for lengths, sizes and CRCs.
     */
    private static void create_png_put_int(int i) {
        pngBuffer[pngOutPos++] = (byte) ((i >> 24) & 0xFF);
        pngBuffer[pngOutPos++] = (byte) ((i >> 16) & 0xFF);
        pngBuffer[pngOutPos++] = (byte) ((i >> 8) & 0xFF);
        pngBuffer[pngOutPos++] = (byte) (i & 0xFF);
    }

    /**
     * Starts a chunk with its length and then its type. The caller must write exactly length data
     * bytes and call create_png_write_chunk_CRC before starting another chunk.
     */
    private static void create_png_put_chunk(byte[] type, int length) {
        create_png_put_int(length);
        chunkTypePos = pngOutPos;
        create_png_put_bytes(type);
    }

    /**
     * Appends, big-endian, the CRC-32 over type and data, taken from chunkTypePos to the current
     * end.
     */
    private static void create_png_write_chunk_CRC() {
        create_png_put_int(crc32(pngBuffer, chunkTypePos, pngOutPos - chunkTypePos, 0));
    }

    /**
     * Builds an 8-bit indexed PNG in pngBuffer from frameImage (row-major, frameWidth pixels per
     * row), applies the transform while copying scanlines, and decodes the result with
     * Image.createImage. It returns null for a zero width or height. The colors come from
     * palettes[layer], so the call must happen before loadData clears palettes.
     */
    private Image createFrameImage(int layer,
                                   boolean isAdditionalImage,
                                   byte[] frameImage,
                                   int frameWidth,
                                   int frameHeight,
                                   int transform) {
        int j, k;
        long adler;
        int i;
        if (frameWidth == 0 || frameHeight == 0) {
            return null;
        }
        // Bit 4 swaps the output dimensions. Cases 4 to 7 below therefore read frameImage as
        // frameWidth rows of frameHeight pixels, which is its original shape.
        if ((transform & 0x4) != 0) {
            i = frameWidth;
            frameWidth = frameHeight;
            frameHeight = i;
        }

        pngOutPos = 0;

        // PNG header
        create_png_put_bytes(PNG_SIGNATURE);

        // IHDR (frame information)
        create_png_put_chunk(IHDR_TYPE, 13);
        create_png_put_int(frameWidth);
        create_png_put_int(frameHeight);
        create_png_put_bytes(IHDR_IDX_PAL);
        create_png_write_chunk_CRC();
        // Signature plus IHDR always take 33 bytes, so the previous image's palette chunks sit at
        // the same place. PLTE takes 12 + 3n bytes and tRNS 12 + n; with 16 colors the skip is 60
        // bytes, plus 28 with alpha. The previous image must have used the same layer and
        // hasAlpha.
        if (isAdditionalImage) {
            // palette chunks are still in the buffer from the previous frame
            pngOutPos += 12 + this.palettes[layer].length * 3;
            if (this.hasAlpha) {
                pngOutPos += 12 + this.palettes[layer].length;
            }
        } else {
            // PLTE (palette)
            create_png_put_chunk(PLTE_TYPE, this.palettes[layer].length * 3);
            for (i = 0; i < this.palettes[layer].length; i++) {
                j = this.palettes[layer][i];
                // PLTE stores the RGB part of each ARGB entry; alpha goes to tRNS.
                pngBuffer[pngOutPos++] = (byte) ((j & 0x00FF0000) >>> 16);
                pngBuffer[pngOutPos++] = (byte) ((j & 0x0000FF00) >>> 8);
                pngBuffer[pngOutPos++] = (byte) (j & 0x000000FF);
            }
            create_png_write_chunk_CRC();

            if (this.hasAlpha) {
                // tRNS (transparency)
                create_png_put_chunk(TRNS_TYPE, this.palettes[layer].length);
                for (i = 0; i < this.palettes[layer].length; i++) {
                    pngBuffer[pngOutPos++] = (byte) ((this.palettes[layer][i] & 0xFF000000) >>> 24);
                }
                create_png_write_chunk_CRC();
            }
        }

        // IDAT (data, one stored deflate block)
        int imageLength = frameWidth * frameHeight + frameHeight;

        // Each row gets a leading filter byte, hence w*h + h. The chunk length adds 3 header
        // bytes, 4 for LEN and NLEN and 4 for the Adler-32, so 16x8 pixels give 136 + 11 = 147. A
        // stored block's 16-bit length caps imageLength at 65535.
        create_png_put_chunk(IDAT_TYPE, imageLength + 11);
        System.arraycopy(DEFLATE_ZLIB_HEADER, 0, pngBuffer, pngOutPos, 3);
        pngOutPos += 3;
        // LEN and its ones' complement NLEN, little-endian as deflate requires.
        pngBuffer[pngOutPos++] = (byte) (imageLength & 0xFF);
        pngBuffer[pngOutPos++] = (byte) ((imageLength & 0xFF00) >> 8);
        pngBuffer[pngOutPos++] = (byte) ((~imageLength) & 0xFF);
        pngBuffer[pngOutPos++] = (byte) (((~imageLength) & 0xFF00) >> 8);

        // The Adler-32 covers exactly the uncompressed scanlines starting here.
        int dataStart = pngOutPos;

        switch (transform & 0x7) {
            // Each row is filter type 0 followed by that row's indices, copied unchanged.
            case 0: {
                i = 0;
                while (i < frameHeight) {
                    pngBuffer[pngOutPos++] = (byte) 0;

                    System.arraycopy(frameImage, i * frameWidth, pngBuffer, pngOutPos, frameWidth);
                    pngOutPos += frameWidth;

                    i++;
                }
                break;
            }
            // Each row reversed: a horizontal mirror.
            case 1: {
                i = 0;
                while (i < frameHeight) {
                    j = (i + 1) * frameWidth;
                    pngBuffer[pngOutPos++] = (byte) 0;
                    for (k = 0; k < frameWidth; k++) {
                        pngBuffer[pngOutPos++] = frameImage[--j];
                    }
                    i++;
                }
                break;
            }
            // Rows in reverse order: a vertical flip.
            case 2: {
                i = 0;
                while (i < frameHeight) {
                    pngBuffer[pngOutPos++] = (byte) 0;

                    System.arraycopy(frameImage, (frameHeight - i - 1) * frameWidth, pngBuffer, pngOutPos, frameWidth);
                    pngOutPos += frameWidth;

                    i++;
                }
                break;
            }
            // Rows in reverse order and each row reversed: a 180-degree turn.
            case 3: {
                i = 0;
                while (i < frameHeight) {
                    j = (frameHeight - i) * frameWidth;
                    pngBuffer[pngOutPos++] = (byte) 0;
                    for (k = 0; k < frameWidth; k++) {
                        pngBuffer[pngOutPos++] = frameImage[--j];
                    }
                    i++;
                }
                break;
            }
            // Output row i is source column i, read from the bottom source row upward.
            case 4: {
                i = 0;
                while (i < frameHeight) {
                    pngBuffer[pngOutPos++] = (byte) 0;
                    for (j = 0; j < frameWidth; j++) {
                        pngBuffer[pngOutPos++] = frameImage[(frameWidth - 1 - j) * frameHeight + i];
                    }
                    i++;
                }
                break;
            }
            // Output row i is source column frameHeight - 1 - i, read from the bottom upward.
            case 5: {
                i = 0;
                while (i < frameHeight) {
                    pngBuffer[pngOutPos++] = (byte) 0;
                    for (j = 0; j < frameWidth; j++) {
                        pngBuffer[pngOutPos++] = frameImage[(frameWidth - 1 - j) * frameHeight + (frameHeight - 1 - i)];
                    }
                    i++;
                }
                break;
            }
            // Output row i is source column i, read top down: a transpose.
            case 6: {
                i = 0;
                while (i < frameHeight) {
                    pngBuffer[pngOutPos++] = (byte) 0;
                    for (j = 0; j < frameWidth; j++) {
                        pngBuffer[pngOutPos++] = frameImage[j * frameHeight + i];
                    }
                    i++;
                }
                break;
            }
            // Output row i is source column frameHeight - 1 - i, read top down.
            case 7: {
                i = 0;
                while (i < frameHeight) {
                    pngBuffer[pngOutPos++] = (byte) 0;
                    for (j = 0; j < frameWidth; j++) {
                        pngBuffer[pngOutPos++] = frameImage[j * frameHeight + (frameHeight - 1 - i)];
                    }
                    i++;
                }
                break;
            }
        }

        // The checksum starts at 1 as Adler-32 requires. It is written big-endian after the data,
        // and the IDAT CRC then covers type, header, data and checksum.
        adler = adler32(1, pngBuffer, dataStart, imageLength);

        create_png_put_int((int) adler);
        create_png_write_chunk_CRC();

        // IEND closes the file; its bytes are fixed, so no CRC is computed.
        create_png_put_bytes(IEND_CHUNK);

        // Malformed PNG bytes make createImage throw, and loadData's catch absorbs that.
        return Image.createImage(pngBuffer, 0, pngOutPos);
    }

    /**
     * Standard reflected CRC-32: inverts the running value, folds in one byte per table lookup,
     * and inverts again. Callers pass 0 for a fresh checksum.
     */
    private static int crc32(byte[] buffer, int offset, int in_length, int crc) {
        int c;
        int length = in_length;
        c = crc ^ 0xffffffff;
        while (length-- != 0) {
            c = CRC_TABLE[(c ^ buffer[offset++]) & 0xff] ^ (c >>> 8);
        }
        return c ^ 0xffffffff;
    }

    /**
     * The sums are reduced modulo 65521 after blocks of at most 5552 bytes, the usual Adler-32
     * block size. s2 goes in the high 16 bits and s1 in the low 16.
     */
    private static long adler32(long adler, byte[] buf, int offset, int len) {
        long s1 = adler & 0xffff;
        long s2 = (adler >> 16) & 0xffff;
        int chunk;

        while (len > 0) {
            chunk = len < (5552) ? len : (5552);
            len -= chunk;
            while (true) {
                chunk--;
                if (chunk < 0) {
                    break;
                }
                // Masking treats each byte as unsigned, as the checksum requires.
                s1 += buf[offset++] & 0xFF;
                s2 += s1;
            }
            s1 %= 65521L;
            s2 %= 65521L;
        }
        return ((s2 << 16) | s1);
    }

    /**
     * Allocates one playback slot per animation, each at frame 0, playing and not looping. With no
     * animation data it returns early and the arrays stay null, which the null checks in the
     * animation methods rely on.
     */
    private void initSequences() {
        if (this.animFrameCounts == null) {
            return;
        }
        this.animCurrentFrame = new int[this.animCount];
        this.animLooping = new boolean[this.animCount];
        this.animPlaying = new boolean[this.animCount];
        this.animLoopCount = new int[this.animCount];
        this.animFrameWaitTimes = new int[this.animCount];
        this.animTimeSinceLastAction = new int[this.animCount];
        for (int i = 0; i < this.animCount; i++) {
            this.animCurrentFrame[i] = 0;
            this.animLooping[i] = false;
            this.animPlaying[i] = true;
            this.animLoopCount[i] = 0;
            this.animFrameWaitTimes[i] = 0;
            this.animTimeSinceLastAction[i] = 0;
        }
    }

    /**
     * Advances playback by one tick. With a duration of 3, the first two calls raise the counter
     * to 1 and 2, and the third reaches 3, resets it to 0 and moves to the next frame, so each
     * frame lasts three calls.
     */
    private void advanceFrame(int sequenceIndex) {
        if (this.animTimeSinceLastAction[sequenceIndex] < 0) {
            return;
        }
        int frameTicks = getSequenceFrameTicks(sequenceIndex, this.animCurrentFrame[sequenceIndex]);
        // A zero duration holds the frame indefinitely.
        if (frameTicks == 0) {
            return;
        }
        this.animTimeSinceLastAction[sequenceIndex] = this.animTimeSinceLastAction[sequenceIndex] + 1;
        if (frameTicks <= this.animTimeSinceLastAction[sequenceIndex]) {
            this.animTimeSinceLastAction[sequenceIndex] = 0;
            this.animCurrentFrame[sequenceIndex] = this.animCurrentFrame[sequenceIndex] + 1;
            // Wraps to 0 only when animLooping is set; otherwise the frame runs past the end
            // and drawAnimation handles it.
            if (this.animCurrentFrame[sequenceIndex] >= getFrameCount(sequenceIndex) && this.animLooping[sequenceIndex]) {
                this.animCurrentFrame[sequenceIndex] = 0;
            }
        }
    }

    /**
     * Returns -1 when no animation data was loaded.
     */
    public final int getFrameIndex(int sequenceIndex) {
        if (this.animFrameCounts == null) {
            return -1;
        }
        return this.animCurrentFrame[sequenceIndex];
    }

    /**
     * Restarts from frame 0 and resumes playback; the tick counter keeps its value.
     */
    public final void resetSequence(int sequenceIndex) {
        this.animCurrentFrame[sequenceIndex] = 0;
        this.animPlaying[sequenceIndex] = true;
    }

    /**
     * Stops playback, first pulling an index that is negative or past the last frame back to the
     * last frame; with 4 frames, index 5 becomes 3.
     */
    private void clampFrameIndex(int sequenceIndex) {
        boolean inRange;

        if (this.animPlaying == null) {
            return;
        }
        inRange = false;
        if ((-1 < this.animCurrentFrame[sequenceIndex]) && (this.animCurrentFrame[sequenceIndex] <= (getFrameCount(sequenceIndex) - 1))) {
            inRange = true;
        }
        if (!inRange) {
            this.animCurrentFrame[sequenceIndex] = getFrameCount(sequenceIndex) - 1;
        }
        this.animPlaying[sequenceIndex] = false;
    }

    /**
     * Any value is stored; drawAnimation treats an index at or past the frame count as the end of
     * the animation.
     */
    public final void setFrameIndex(int sequenceIndex, int frameIndex) {
        if (this.animCurrentFrame == null) {
            return;
        }
        this.animCurrentFrame[sequenceIndex] = frameIndex;
    }

    /**
     * Draws the current frame of animation sequenceIndex, then advances it while playing. Once the
     * index runs past the last frame, loop false stops on the last frame, and loop true restarts
     * at frame 0 without advancing on that call. With 4 frames and loop false, index 4 becomes 3,
     * playback stops, frame 3 is drawn and isFinished becomes true. Exceptions are printed and
     * swallowed.
     */
    public final void drawAnimation(int sequenceIndex, Graphics graphics, int x, int y, boolean loop) {
        try {
            if (this.animCurrentFrame == null) {
                return;
            }
            if (this.animCurrentFrame[sequenceIndex] < getFrameCount(sequenceIndex)) {
                this.drawPart(graphics, sequenceIndex, this.animCurrentFrame[sequenceIndex], x, y, 0);
                // The frame advances only while animPlaying is true.
                if (!this.animPlaying[sequenceIndex]) {
                    return;
                }
                this.advanceFrame(sequenceIndex);
            } else {
                if (!loop) {
                    // stop on the last frame
                    this.animCurrentFrame[sequenceIndex]--;
                    // Stepping back first turns an index equal to the frame count into the last
                    // frame; larger values are clamped by clampFrameIndex.
                    this.clampFrameIndex(sequenceIndex);
                    this.drawClamped(sequenceIndex, graphics, x, y);
                    return;
                }
                this.animCurrentFrame[sequenceIndex] = 0;
                this.drawPart(graphics, sequenceIndex, this.animCurrentFrame[sequenceIndex], x, y, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the clamped last frame, and if that throws, retries with frame 0.
     */
    private void drawClamped(int sequenceIndex, Graphics graphics, int x, int y) {
        try {
            if (this.animCurrentFrame == null) {
                return;
            }
            if (this.animCurrentFrame[sequenceIndex] > getFrameCount(sequenceIndex) - 1) {
                this.animCurrentFrame[sequenceIndex] = getFrameCount(sequenceIndex) - 1;
            }
            this.drawPart(graphics, sequenceIndex, this.animCurrentFrame[sequenceIndex], x, y, 0);
        } catch (Exception e) {
            this.animCurrentFrame[sequenceIndex] = 0;
            this.drawPart(graphics, sequenceIndex, this.animCurrentFrame[sequenceIndex], x, y, 0);
        }
    }

    /**
     * True when playback has stopped, or when no animations exist.
     */
    public final boolean isFinished(int sequenceIndex) {
        if (this.animPlaying == null) {
            return true;
        }
        if (!this.animPlaying[sequenceIndex]) {
            return true;
        }
        return false;
    }

    /**
     * Frame counts are unsigned bytes, so this is -1 for an animation with no frames.
     */
    public final int getLastFrameIndex(int sequenceIndex) {
        return getFrameCount(sequenceIndex) - 1;
    }

    // Parses the sprite data; only layers set in layerMask get images
    private void loadData(byte[] b, int offset, int layerMask) {

        // Reads the sections in a fixed order, with every multi-byte number little-endian: header,
        // regions, cells, sprites, animation frames, animations, then optional palettes with pixel
        // data and an optional packed PNG. Any exception ends parsing in the catch, which keeps
        // the fields set so far and skips initSequences.
        try {
            System.gc();
            int i;
            int animHeader;

            // skip two leading bytes
            offset++;
            offset++;

            // === [1] FLAGS 32 (4 bytes) ===
            animHeader = (b[offset++] & 0xFF);
            animHeader += ((b[offset++] & 0xFF) << 8);
            animHeader += ((b[offset++] & 0xFF) << 16);
            animHeader += ((b[offset++] & 0xFF) << 24);
            this.header = animHeader;

            // === [2] IMAGE REGIONS ===
            this.regionCount = (b[offset++] & 0xFF) + ((b[offset++] & 0xFF) << 8);
            if (this.regionCount > 0) {
                if ((animHeader & 0x22) != 0) {
                    this.regionX = new byte[this.regionCount];
                    this.regionY = new byte[this.regionCount];
                }
                this.regionWidth = new byte[this.regionCount];
                this.regionHeight = new byte[this.regionCount];
                for (int regionIdx = 0; regionIdx < this.regionCount; regionIdx++) {
                    if ((animHeader & 2) != 0) {
                        this.regionX[regionIdx] = b[offset++];
                        this.regionY[regionIdx] = b[offset++];
                    }
                    this.regionWidth[regionIdx] = b[offset++];
                    this.regionHeight[regionIdx] = b[offset++];
                }
            }

            // === [3] SPRITE CELLS ===
            int exIdx;
            // Cells: a count, then four bytes each: target index, signed x offset, signed y offset
            // and transform.
            if ((i = (b[offset++] & 0xFF) + ((b[offset++] & 0xFF) << 8)) > 0) {
                this.cellSpriteNums = new byte[i];
                this.cellXOffsets = new byte[i];
                this.cellYOffsets = new byte[i];
                this.cellTransforms = new byte[i];
                for (exIdx = 0; exIdx < i; exIdx++) {
                    this.cellSpriteNums[exIdx] = b[offset++];
                    this.cellXOffsets[exIdx] = b[offset++];
                    this.cellYOffsets[exIdx] = b[offset++];
                    this.cellTransforms[exIdx] = b[offset++];
                }
            }

            // === [4] SPRITES ===
            if ((i = (b[offset++] & 0xFF) + ((b[offset++] & 0xFF) << 8)) > 0) {
                // Sprites: a count, then four bytes each (cell count, a skipped byte, a 16-bit
                // first cell index), followed by a separate block of four bytes per sprite.
                this.spriteCellCount = new byte[i];
                this.spriteDataStartIndex = new short[i];
                for (exIdx = 0; exIdx < i; exIdx++) {
                    this.spriteCellCount[exIdx] = b[offset++];
                    offset++; // skip unused byte
                    this.spriteDataStartIndex[exIdx] = (short) ((b[offset++] & 0xFF) + ((b[offset++] & 0xFF) << 8));
                }
                i <<= 2; // sprite count * 4
                this.sequenceInfoData = new byte[i];
                for (exIdx = 0; exIdx < i; exIdx++) {
                    this.sequenceInfoData[exIdx] = b[offset++];
                }
            }

            // === [5] ANIMATION CELLS ===
            if ((i = (b[offset++] & 0xFF) + ((b[offset++] & 0xFF) << 8)) > 0) {
                // Animation frames take five bytes each: sprite, duration, signed dx, signed dy
                // and transform.
                this.animCellSprites = new byte[i];
                this.animCellDurations = new byte[i];
                this.animCellSequenceDX = new byte[i];
                this.animCellSequenceDY = new byte[i];
                this.animCellSequenceTransforms = new byte[i];
                for (exIdx = 0; exIdx < i; exIdx++) {
                    this.animCellSprites[exIdx] = b[offset++];
                    this.animCellDurations[exIdx] = b[offset++];
                    this.animCellSequenceDX[exIdx] = b[offset++];
                    this.animCellSequenceDY[exIdx] = b[offset++];
                    this.animCellSequenceTransforms[exIdx] = b[offset++];
                }
            }

            // === [6] ANIMATIONS ===
            this.animCount = (b[offset++] & 0xFF) + ((b[offset++] & 0xFF) << 8);
            if (this.animCount > 0) {
                this.animFrameCounts = new byte[this.animCount];
                this.sequenceInfoOffsets = new short[this.animCount];
                for (exIdx = 0; exIdx < this.animCount; exIdx++) {
                    this.animFrameCounts[exIdx] = b[offset++];
                    offset++; // skip unused byte
                    this.sequenceInfoOffsets[exIdx] = (short) ((b[offset++] & 0xFF) + ((b[offset++] & 0xFF) << 8));
                }
            }

            // === [7] PALETTES & IMAGE DATA ===
            if ((animHeader & 0x1000000) != 0) {
                short paletteFormat;

                // Palette header: a 16-bit format, the layer count, and a size byte where 0 stands
                // for 256 entries.
                paletteFormat = (short) ((b[offset++] & 0xFF) + ((b[offset++] & 0xFF) << 8));
                this.layerCount = b[offset++] & 0xFF;

                i = b[offset++] & 0xFF;
                this.paletteSize = (i == 0 ? 256 : i);

                // Sixteen slots, indexed by layer number.
                this.palettes = new int[16][];
                for (int j = 0; j < this.layerCount; j++) {
                    // A layer outside layerMask keeps a null palette, and its bytes are skipped.
                    if ((layerMask & (1 << j)) != 0) {
                        this.palettes[j] = new int[this.paletteSize];
                        // Four bytes per entry, assembled little-endian into an ARGB int.
                        if (paletteFormat == (short) 0x8888) {
                            for (i = 0; i < this.paletteSize; i++) {
                                int lowByte, low16, low24, argb;
                                int alpha;

                                lowByte = b[offset++] & 0xFF;
                                low16 = lowByte + ((b[offset++] & 0xFF) << 8);
                                low24 = low16 + ((b[offset++] & 0xFF) << 16);
                                argb = low24 + ((b[offset++] & 0xFF) << 24);
                                alpha = argb & 0xFF000000;
                                if (alpha != (0xFF << 24)) {
                                    this.hasAlpha = true;
                                }
                                this.palettes[j][i] = argb;
                            }
                        } else if (paletteFormat == (short) 0x4444) {
                            for (i = 0; i < this.paletteSize; i++) {
                                int lowByte, argb4444, alpha;
                                lowByte = b[offset++] & 0xFF;
                                argb4444 = lowByte + ((b[offset++] & 0xFF) << 8);

                                alpha = argb4444 & 0xf000;
                                if (alpha != 0xf000) {
                                    this.hasAlpha = true;
                                }

                                // Each 4-bit channel is repeated to fill a byte, so 0xF8C4 becomes
                                // 0xFF88CC44.
                                this.palettes[j][i] = ((argb4444 & 0xf000) << 16) | ((argb4444 & 0xf000) << 12) | ((argb4444 & 0xf00) << 12) | ((argb4444 & 0xf00) << 8) | ((argb4444 & 0xf0) << 8) | ((argb4444 & 0xf0) << 4) | ((argb4444 & 0xf) << 4) | ((argb4444 & 0xf));
                            }
                        }
                        if (paletteFormat == (short) 0x6505) {
                            for (i = 0; i < this.paletteSize; i++) {
                                int lowByte, rgb565, alpha;
                                lowByte = b[offset++] & 0xFF;
                                rgb565 = lowByte + ((b[offset++] & 0xFF) << 8);

                                // magenta is the transparent color
                                alpha = 0xFF000000;
                                if (rgb565 == 0xF81F) {
                                    alpha = 0;
                                    this.hasAlpha = true;
                                }

                                // Channels are shifted into place with zero low bits, so 0xFFFF
                                // becomes 0xFFF8FCF8.
                                this.palettes[j][i] = alpha | ((rgb565 & 0xF800) << 8) | ((rgb565 & 0x07e0) << 5) | ((rgb565 & 0x001f) << 3);
                            }
                        }
                    } else {
                        // Skipped layer: 4 bytes per entry for the 32-bit format and 2 for the
                        // others.
                        offset += (paletteFormat == (short) 0x8888 ? this.paletteSize << 2 : this.paletteSize << 1);
                    }
                }

                this.pixelFormat = (short) ((b[offset++] & 0xFF) + ((b[offset++] & 0xFF) << 8));
                // Finds the bits needed to hold index paletteSize - 1. 16 colors give shift 4 and
                // mask 15; 256 give shift 8 and mask 255, which leaves no bits for the run.
                if (this.pixelFormat == (short) 0x64f0) {
                    i = this.paletteSize - 1;
                    this.pixelShift = 0;
                    this.pixelMask = 1;
                    while (i != 0) {
                        i >>= 1;
                        this.pixelMask <<= 1;
                        this.pixelShift++;
                    }
                    this.pixelMask -= 1;
                }

                if (this.regionCount > 0) {
                    frameCounter = 0;
                    // Existing images are kept, so a later load with another mask can fill in
                    // layers left null.
                    if (this.images == null) {
                        this.images = new javax.microedition.lcdui.Image[this.layerCount][];
                    }

                    for (int j = 0; j < this.layerCount; j++) {
                        if ((layerMask & (1 << j)) != 0) {
                            if (this.images[j] == null) {
                                this.images[j] = new javax.microedition.lcdui.Image[this.regionCount];
                            }
                        }
                    }

                    byte[] frameData;
                    int baseOffset;
                    // Every layer decodes the same pixel data starting at baseOffset; the layers
                    // differ only in palette.
                    baseOffset = offset;

                    for (int j = 0; j < this.layerCount; j++) {
                        if ((layerMask & (1 << j)) != 0) {
                            boolean isAdditional = false;

                            offset = baseOffset;

                            frameCounter = 0;
                            while (frameCounter < this.regionCount) {
                                int frameSize;
                                int frameWidth, frameHeight;

                                // Each region's data starts with its 16-bit byte size, used to
                                // step to the next region whether or not that region is decoded.
                                frameSize = (short) ((b[offset++] & 0xFF) | ((b[offset++] & 0xFF) << 8));
                                frameWidth = this.regionWidth[frameCounter] & 0xFF;
                                frameHeight = this.regionHeight[frameCounter] & 0xFF;

                                // A region whose image already exists is not rebuilt.
                                if (this.images[j][frameCounter] == null) {
                                    frameData = this.unpackPixels(b, offset, frameWidth, frameHeight);
                                    this.images[j][frameCounter] = this.createFrameImage(j, isAdditional, frameData, frameWidth, frameHeight,
                                            0);
                                    // Only the first frame built for a layer writes PLTE/tRNS;
                                    // later frames of that layer reuse the bytes still in
                                    // pngBuffer, and the flag resets at the next layer because the
                                    // palette changes. An empty frame builds no image and writes
                                    // no palette.
                                    isAdditional |= this.images[j][frameCounter] != null;
                                }
                                offset += frameSize;
                                frameCounter++;
                            }
                        }
                    }
                }
            }

            // === [8] PACKED PNG (optional) ===
            if ((animHeader & 0x20000000) != 0) {
                // Packed image layout: a 16-bit PNG length, the PNG itself, then the layer count,
                // the palette size and the per-layer palette blocks.
                i = (b[offset++] & 0xFF) + ((b[offset++] & 0xFF) << 8);

                int imageDataOffset = offset;
                int paletteOffset = offset + i;

                this.layerCount = b[paletteOffset++] & 0xFF;

                int paletteByte = b[paletteOffset++] & 0xFF;
                this.paletteSize = (paletteByte == 0 ? 256 : paletteByte);

                // PLTE and tRNS chunk (with length/CRC) per layer
                int layerDataSize = this.paletteSize * 3 + 4 + this.paletteSize + 4;
                // Each layer's block is PLTE data plus its 4-byte CRC, then tRNS data plus its
                // CRC: 3n + 4 and n + 4 bytes, which is 72 for 16 colors.
                this.paletteChunks = new byte[this.layerCount * layerDataSize];
                System.arraycopy(b, paletteOffset, this.paletteChunks, 0, this.layerCount * layerDataSize);

                this.images = new javax.microedition.lcdui.Image[this.layerCount][];
                for (int j = 0; j < this.layerCount; j++) {
                    if ((layerMask & (1 << j)) != 0) {
                        // The PNG must place PLTE right after its 33-byte signature and IHDR, with
                        // tRNS right after PLTE, both sized for paletteSize. Offset 0x29 = 33 + 8
                        // skips PLTE's length and type, and the tRNS data goes 8 bytes past PLTE's
                        // end. The caller's array b is overwritten in place, once per layer.
                        int plteSize = this.paletteSize * 3 + 4;
                        int trnsSize = this.paletteSize + 4;

                        // inject the layer's palette into the PNG
                        System.arraycopy(this.paletteChunks, j * (plteSize + trnsSize), b, 0 + 0x29 + imageDataOffset, plteSize);
                        // and its transparency
                        System.arraycopy(this.paletteChunks, j * (plteSize + trnsSize) + plteSize, b, 4 + 0x29 + 4 + plteSize + imageDataOffset, trnsSize);

                        this.images[j] = new javax.microedition.lcdui.Image[1];
                        // Each layer's image is decoded right after its palette is patched in,
                        // before the next layer overwrites the same bytes.
                        this.images[j][0] = Image.createImage(b, imageDataOffset, i);
                    }
                }
                this.paletteChunks = null;
            }

            // Palettes are read only by createFrameImage during this load, so they are dropped
            // here.
            this.palettes = null;

            // re-collect
            System.gc();

            // Reached only when every section parsed without an exception.
            initSequences();

        } catch (Exception e) {
            // malformed data: keep what was loaded so far
        }
    }

}
