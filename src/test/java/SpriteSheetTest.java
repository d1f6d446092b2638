/*
 * Writes small sheets byte by byte in the layout readFrom parses and checks what SpriteSheet makes
 * of them: header fields and offsets, run-length decoding, drawing with transforms, ring eviction,
 * eight-tile rows of a built tile sheet, cache key ranges, the frame width rule and palette
 * selection. Caches are static, so every test starts by freeing them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

// SpriteSheet's jobs on small sheets written here in the format readFrom reads
public class SpriteSheetTest
{
    private static final int RED    = 0xFFFF0000;
    private static final int GREEN  = 0xFF00FF00;
    private static final int VIOLET = 0xFF8800CC;
    private static final int BLUE   = 0xFF0000FF;
    /**
     * A new mutable Image starts all white, so WHITE marks a pixel nothing was drawn on.
     */
    private static final int WHITE  = 0xFFFFFFFF;

    // === Sheets and helpers ===
    @BeforeClass
    public static void startDevice()
    {
        // Images need the emulator's device.
        Headless.main(new String[] { "--rms", "memory" });
    }

    @Before
    public void freeCaches()
    {
        // allocateCache hands out keys from a running static base, so without freeing, one test's
        // keys would shift another's.
        for (int type = 0; type < 3; ++type)
            SpriteSheet.freeCache(type);
    }

    private static SpriteSheet read(final ByteArrayOutputStream bytes)
    {
        final SpriteSheet sheet = new SpriteSheet();
        sheet.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return sheet;
    }

    // 16 by 16 frames, palettes { VIOLET, BLUE } and { GREEN, RED }; the last frame is colour 1
    private static SpriteSheet fixedSheet(final int frames) throws IOException
    {
        return read(fixedSheetBytes(frames));
    }

    private static ByteArrayOutputStream fixedSheetBytes(final int frames) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // Header in readFrom's order: flags, frame width and height, frame count, pixel byte count
        // (16 by 16 = 256 per frame), two counts, then four 16-bit palette entries.
        out.writeInt(0x400);
        out.write(new byte[] { 16, 16 });
        out.writeShort(frames);
        out.writeInt(frames * 256);
        out.write(new byte[] { 2, 2 });
        out.writeShort(0xF80C);
        out.writeShort(0xF00F);
        out.writeShort(0xF0F0);
        out.writeShort(0xFF00);
        for (int i = 0; i < frames * 256; ++i)
            out.writeByte(i < (frames - 1) * 256 ? 0 : 1);
        return bytes;
    }

    // 4 bits per pixel, palette { RED, GREEN }: frame 0 is 3 by 2, one RED pixel then five GREEN;
    // frame 1 is 2 by 2 RED
    private static SpriteSheet runLengthSheet(final int flags) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // The 4 becomes pixelMask 0x0f, and the 3 is the number of run bytes written after the
        // palette.
        out.writeInt(flags);
        out.writeByte(4);
        out.writeInt(3);
        out.write(new byte[] { 1, 2 });
        out.writeShort(0xFF00);
        out.writeShort(0xF0F0);
        out.write(new byte[] { 0x00, 0x41, 0x30 });
        out.writeShort(2);
        out.write(new byte[] { 3, 2, 2, 2 });
        // The per-frame run byte counts 2 and 1 are written as bytes or, with flag 0x200000, as
        // shorts; readFrom turns both into offsets { 0, 2 }.
        if ((flags & 0x200000) == 0)
            out.write(new byte[] { 2, 1 });
        else
        {
            out.writeShort(2);
            out.writeShort(1);
        }
        return read(bytes);
    }

    private static int pixel(final Image image, final int x, final int y)
    {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    // === Jobs ===
    @Test
    public void readsFixedAndRunLengthSheets() throws IOException
    {
        final SpriteSheet fixed = fixedSheet(2);
        assertEquals(2, fixed.frameCount);
        assertEquals(16, fixed.frameWidth);
        assertEquals(16, fixed.frameHeight);
        assertArrayEquals(new int[] { 0, 256 }, fixed.frameOffsets);
        assertEquals(VIOLET, fixed.palettes[0][0]);
        assertEquals(0, fixed.currentPalette);

        // A resource stream may hand out the pixel data a few bytes a read.
        final SpriteSheet chunked = new SpriteSheet();
        // Each read is capped at 100 bytes, so the 512 pixel bytes arrive over at least six reads;
        // equal pixelData shows readFrom keeps reading until all arrive.
        chunked.readFrom(new DataInputStream(
                new ByteArrayInputStream(fixedSheetBytes(2).toByteArray())
                {
                    public synchronized int read(final byte[] b, final int off, final int len)
                    {
                        return super.read(b, off, Math.min(len, 100));
                    }
                }));
        assertArrayEquals(fixed.pixelData, chunked.pixelData);

        for (final int flags : new int[] { 0x80000, 0x80000 | 0x200000 })
        {
            final SpriteSheet runLength = runLengthSheet(flags);
            assertEquals(2, runLength.frameCount);
            assertEquals(0x0f, runLength.pixelMask);
            assertArrayEquals(new byte[] { 3, 2, 2, 2 }, runLength.frameSizes);
            assertArrayEquals(new int[] { 0, 2 }, runLength.frameOffsets);
            assertEquals(0, runLength.currentPalette);
        }
    }

    @Test
    public void decodeFrameRepeatsEachRun() throws IOException
    {
        final SpriteSheet sheet = runLengthSheet(0x80000);
        // Frame 0 is 3 by 2, so six pixels go into the shared static pixels buffer; only those six
        // are compared.
        sheet.decodeFrame(0, 6);
        assertArrayEquals(new int[] { RED, GREEN, GREEN, GREEN, GREEN, GREEN },
                Arrays.copyOf(SpriteSheet.pixels, 6));
    }

    @Test
    public void drawFrameDrawsTransformsAndEvictsTheOldest() throws IOException
    {
        final SpriteSheet sheet = runLengthSheet(0x80000);
        sheet.allocateCache(0);
        // A ring of one slot, so drawing a second key must evict the first.
        SpriteSheet.initCache(0, 1);
        final Image image = Image.createImage(8, 8);

        sheet.drawFrame(image.getGraphics(), 0, 1, 1, Sprite.TRANS_NONE);
        // Drawn at (1, 1) the 3 by 2 frame covers x 1 to 3 and y 1 to 2; x 4 lies just past it.
        assertEquals(RED, pixel(image, 1, 1));
        assertEquals(GREEN, pixel(image, 3, 1));
        assertEquals(GREEN, pixel(image, 1, 2));
        assertEquals(WHITE, pixel(image, 4, 1));

        sheet.drawFrame(image.getGraphics(), 0, 4, 4, Sprite.TRANS_MIRROR);
        // Mirrored at (4, 4), the RED first column moves to x = 4 + 2 = 6.
        assertEquals(GREEN, pixel(image, 4, 4));
        assertEquals(RED, pixel(image, 6, 4));

        // One ring slot: frame 1 takes it from frame 0.
        sheet.drawFrame(image.getGraphics(), 1, 0, 0, Sprite.TRANS_NONE);
        assertNull(SpriteSheet.imageCache[0][0]);
        assertNotNull(SpriteSheet.imageCache[0][1]);
        // Slot 0 now records key 1.
        assertEquals(1, SpriteSheet.cacheSlots[0][0]);
    }

    @Test
    public void buildSpriteSheetPlacesEightTilesARow() throws IOException
    {
        final SpriteSheet sheet = fixedSheet(9);
        Game.sheetFrameTotals[0] = 2;
        Game.sheetFrameTotals[1] = 11;
        // Totals 2 and 11 make sheet 1 span 11 - 2 = 9 tiles: eight fill the first 128-pixel row,
        // the ninth starts a second, giving height 32.
        sheet.buildSpriteSheet(1);

        final Image image = Game.sheetImages[1];
        assertEquals(128, image.getWidth());
        assertEquals(32, image.getHeight());
        // (127, 15) is the corner of tile 7, colour 0; the last frame shows BLUE at the start of
        // row two, and the image stays 0 beyond it.
        assertEquals(VIOLET, pixel(image, 127, 15));
        assertEquals(BLUE, pixel(image, 0, 16));
        assertEquals(BLUE, pixel(image, 15, 31));
        assertEquals(0, pixel(image, 16, 16));
    }

    @Test
    public void cacheKeysRangesAndResets() throws IOException
    {
        final SpriteSheet first = fixedSheet(2);
        final SpriteSheet second = runLengthSheet(0x80000);
        first.allocateCache(1);
        second.allocateCache(1);
        // The first sheet takes keys 0 to 3 for two frames in two palettes, so the second starts
        // at 4 and takes 4 and 5.
        assertEquals(0, first.cacheBase);
        assertEquals(4, second.cacheBase);

        // A size of -1 makes the ring as large as all six keys, each slot -1 for empty.
        SpriteSheet.initCache(1, -1);
        assertEquals(6, SpriteSheet.cacheSize[1]);
        assertArrayEquals(new short[] { -1, -1, -1, -1, -1, -1 }, SpriteSheet.cacheSlots[1]);

        final Image image = Image.createImage(16, 16);
        first.selectPalette(1);
        first.drawFrame(image.getGraphics(), 1, 0, 0, Sprite.TRANS_NONE);
        second.drawFrame(image.getGraphics(), 1, 0, 0, Sprite.TRANS_NONE);
        // Palette 1, frame 1 of the first sheet lands on key 3; frame 1 of the second on 4 + 1 =
        // 5.
        assertNotNull(SpriteSheet.imageCache[1][3]);
        assertNotNull(SpriteSheet.imageCache[1][5]);

        SpriteSheet.clearCache(1);
        assertArrayEquals(new Image[6], SpriteSheet.imageCache[1]);
        assertArrayEquals(new short[] { -1, -1, -1, -1, -1, -1 }, SpriteSheet.cacheSlots[1]);
        // Clearing empties images, slots and the next-slot index but keeps the ring size.
        assertEquals(0, SpriteSheet.cacheNext[1]);
        assertEquals(6, SpriteSheet.cacheSize[1]);

        SpriteSheet.freeCache(1);
        second.allocateCache(1);
        // Freeing resets key allocation, so the next sheet starts from key 0 again.
        assertEquals(0, second.cacheBase);
    }

    // === Rules ===
    @Test
    public void frameWidthIsElevenForTwoFrameRanges()
    {
        final SpriteSheet sheet = new SpriteSheet();
        sheet.frameSizes = new byte[2 * 160];
        Arrays.fill(sheet.frameSizes, (byte) 5);

        for (final int index : new int[] { 14, 25, 141, 152 })
            assertEquals(5, sheet.getFrameWidth(index, 0));
        for (final int index : new int[] { 15, 24, 142, 151 })
        {
            // Inside either range a second argument of 0 gives 11, while -1 gives the stored 5.
            assertEquals(11, sheet.getFrameWidth(index, 0));
            assertEquals(5, sheet.getFrameWidth(index, -1));
        }
    }

    @Test
    public void paletteSelectionAndFramesThatDrawNothing() throws IOException
    {
        final SpriteSheet sheet = fixedSheet(2);
        // Reselecting palette 0 and asking for palette 2 of two both report false; only a change
        // to 1 reports true.
        assertFalse(sheet.selectPalette(0));
        assertFalse(sheet.selectPalette(2));
        assertTrue(sheet.selectPalette(1));
        assertEquals(1, sheet.currentPalette);

        sheet.allocateCache(0);
        SpriteSheet.initCache(0, -1);
        final Image image = Image.createImage(16, 16);
        // Frame 2 is past the last frame; with palette -1 frame 0 leaves the pixel white, and
        // neither draw stores an image under any of the four keys.
        sheet.drawFrame(image.getGraphics(), 2, 0, 0, Sprite.TRANS_NONE);
        assertTrue(sheet.selectPalette(-1));
        sheet.drawFrame(image.getGraphics(), 0, 0, 0, Sprite.TRANS_NONE);
        assertEquals(WHITE, pixel(image, 0, 0));
        assertArrayEquals(new Image[4], SpriteSheet.imageCache[0]);
    }
}
