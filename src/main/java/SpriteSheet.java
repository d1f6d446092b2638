/*
 * Reads a palette-indexed sprite sheet from a binary stream, decodes single frames to ARGB on
 * demand and draws them through a shared image cache. Loading reads a flag word, a header with
 * palettes and raw pixel data, an optional per-frame size table, then per-frame byte lengths that
 * become offsets. Drawing decodes a frame into the static pixels array and wraps it as an Image
 * stored in one of three static caches, evicting older entries ring-buffer style. allocateCache
 * must run for every sheet of a cache type before initCache sizes that type, and both must precede
 * drawFrame. The static pixels and currentWidth/currentHeight are shared by all sheets and
 * overwritten on each decode.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Palette-based sprite sheet: loads, decodes, caches and draws frames
public final class SpriteSheet
{
    // === Static decode buffers ===
    private static int[]       pixelBuffer     = new int[2048];          // shared buffer for small frames
    /**
     * Points at pixelBuffer for frames of 2048 pixels or fewer, so its contents last only until
     * the next decode.
     */
    public static int[]        pixels;                                   // RGB output of the last decode
    // === Instance fields ===
    public byte[]              pixelData;                                // raw pixel data
    public int[]               frameOffsets;                             // byte offset per frame in pixelData
    public int[][]             palettes;                                 // all palettes [index][colorIdx]
    public int                 currentPalette = -1;                     // currently selected palette
    public int                 flags;                                   // header bitfield flags
    public int                 frameWidth;                              // fixed frame width (when flag 0x400)
    public int                 frameHeight;                             // fixed frame height (when flag 0x400)
    public int                 pixelDataLength;                         // total pixel data length
    public int                 bitsPerPixel;                            // bits of the palette index in a run byte
    public int                 pixelMask;                               // (1 << bitsPerPixel) - 1
    public int                 frameCount;                              // number of frames in sheet
    public byte[]              frameSizes;                              // packed w[i], h[i] per frame

    public static int currentWidth;
    public static int currentHeight;

    public int cacheBase;       // first cache key of this sheet
    public int currentCache = -1;  // which cache this sheet writes to

    // === Sprite cache arrays (shared by all sheets) ===
    public  static Image[][] imageCache;    // imageCache[cacheType][cacheKey]
    /**
     * Each type's slots list the keys currently holding images in insertion order; -1 marks an
     * empty slot.
     */
    public  static short[][] cacheSlots;    // cacheSlots[cacheType][slotIndex] = cache key or -1

    public  static int[] cacheCapacity;   // cacheCapacity[type] - total cache keys allocated
    public  static int[] cacheNext;       // cacheNext[type] - next insertion index (ring buffer)
    public  static int[] cacheSize;       // cacheSize[type] - number of ring slots
    // === File loading ===
    public final void loadFromResource(final String filename)
    {
        try
        {
            // The resource is resolved through the String class; any exception, including a
            // missing resource, makes the call return with the sheet left partly or wholly
            // unfilled.
            final DataInputStream dis = new DataInputStream(
                    filename.getClass().getResourceAsStream(filename));
            
            readFrom(dis);
            dis.close();
        }
        catch (final Exception ex) { return; }
    }

    public final void readFrom(final DataInputStream dis)
    {
        try
        {
            int cursor = 0;

            // Stream order matters: flag word, header with palettes and pixel data, optional size
            // table, then per-frame lengths.
            flags = dis.readInt();
            readHeader(dis);

            // When present, this table's count replaces any frameCount read by the header, and
            // each frame stores width then height as unsigned bytes.
            if ((flags & 0x80000) != 0)
            {
                frameCount = dis.readUnsignedShort();
                frameSizes = new byte[frameCount << 1];
                dis.readFully(frameSizes);
            }

            frameOffsets = new int[frameCount];

            for (int i = 0; i < frameCount; ++i)
            {
                // Offsets are running sums of frame byte lengths, e.g. lengths 12 and 30 give
                // offsets 0 and 12.
                frameOffsets[i] = cursor;

                // Fixed-size frames take Game.tileSize squared bytes each; other frames store
                // their length as an unsigned byte, or as a signed short when flag 0x200000 is
                // set.
                if ((flags & 0x400) != 0)
                    cursor += Game.tileSize * Game.tileSize;
                else if (0 == (flags & 0x200000))
                    cursor += dis.read();
                else
                    cursor += dis.readShort();
            }

            // Selects palette 0 so the sheet can be drawn immediately; on a failed read this line
            // is skipped and currentPalette stays -1, which makes drawFrame and copyFrame do
            // nothing.
            selectPalette(0);
        }
        catch (final Exception ex) {}

        System.gc();
    }

    private void readHeader(final DataInputStream dis)
    {
        try
        {
            if ((flags & 0x400) != 0)
            {
                frameWidth  = dis.read() & 0xff;
                frameHeight = dis.read() & 0xff;
                frameCount  = dis.readShort() & 0xffff;
            }
            else
            {
                bitsPerPixel = dis.read() & 0xff;
                // Keeps the low bitsPerPixel bits of a run byte, e.g. 4 bits gives 0xff >> 4 =
                // 0x0f.
                pixelMask    = 0xff >> (8 - bitsPerPixel);
            }

            pixelDataLength = dis.readInt();
            // Palette count and palette size are each one unsigned byte, so up to 255 palettes of
            // up to 255 colours.
            palettes = new int[dis.read() & 0xff][];

            final int palSize = dis.read() & 0xff;
            for (int p = 0; p < palettes.length; ++p)
            {
                palettes[p] = new int[palSize];

                for (int i = 0; i < palSize; ++i)
                {
                    // 4-bit ARGB expanded to 8-bit ARGB
                    final int argb = dis.readUnsignedShort();

                    // Each 4-bit channel is multiplied by 0x11 to fill 8 bits, e.g. 0xF800 becomes
                    // 0xFF880000.
                    palettes[p][i] =
                        ((argb & 0xf000) >>> 12) * 0x11000000 & 0xff000000
                            | ((argb & 0x0f00) >>> 8) * 0x00110000 & 0x00ff0000
                            | ((argb & 0x00f0) >>> 4) * 0x00001100 & 0x0000ff00
                            | (argb & 0x000f) * 0x11;
                }
            }

            pixelData = new byte[pixelDataLength];
            dis.readFully(pixelData);
        }
        catch (final Exception ex) {}

        System.gc();
    }

    // === Frame and palette management ===
    public final boolean selectPalette(final int index)
    {
        // Returns false both for an index past the last palette and for the palette already in
        // use, so false does not always mean an error.
        if (index >= palettes.length || currentPalette == index) return false;

        currentPalette = index;
        return true;
    }

    /**
     * Results go to the static currentWidth/currentHeight, which the caller must read before
     * another sheet loads a size.
     */
    public final void loadFrameSize(final int index)
    {
        if ((flags & 0x400) != 0)
        {
            currentWidth  = frameWidth;
            currentHeight = frameHeight;
        }
        else
        {
            final int off = index << 1;
            currentWidth  = frameSizes[off] & 0xff;
            currentHeight = frameSizes[off + 1] & 0xff;
        }
    }

    public final int getFrameWidth(final int index, final int colorMode)
    {
        // Reads the size table unless colorMode is non-negative and the index lies in 15..24 or
        // 142..151, in which case the fixed width 0x0b is returned.
        if (colorMode <= -1
            || (index < 15 || index > 24)
            && (index < 142 || index > 151))
            return frameSizes[index << 1] & 0xff;
        else
            return 0x0b;
    }

    // === Pixel decoding ===
    public final void decodeFrame(final int index, final int pixelCount)
    {
        try
        {
            int cursor   = 0;
            int dataPos  = 0;

            // Frames larger than the shared 2048-entry buffer get their own array.
            if (pixelCount > 2048)
                pixels = new int[pixelCount];
            else
                pixels = pixelBuffer;

            final int[] pal = palettes[currentPalette];
            dataPos = frameOffsets[index];

            // In fixed-size mode each byte is a direct palette index, one pixel per byte.
            while (cursor < pixelCount)
            {
                if ((flags & 0x400) != 0)
                {
                    pixels[cursor++] = pal[pixelData[dataPos++] & 0xff];
                }
                else
                {
                    // run-length byte: high bits repeat count, low bits palette index
                    int run = (pixelData[dataPos] & 0xff) >> bitsPerPixel;
                    final int pixel = pal[pixelData[dataPos++] & pixelMask];

                    do
                        pixels[cursor++] = pixel;
                    while (--run >= 0);
                }
            }
        }
        catch (final Exception ex) { ex.printStackTrace(); }
    }

    // === Frame rendering ===
    public final void drawFrame(final Graphics g, final int index,
            final int x, final int y, final int transform)
    {
        // Skips frames past the end and sheets with no palette selected.
        if (index >= frameCount || currentPalette < 0) return;

        loadFrameSize(index);
        if (currentWidth <= 0 || currentHeight <= 0) return;

        // Palettes occupy consecutive blocks of frameCount keys after cacheBase, e.g. base 40, 20
        // frames, palette 1, frame 3 gives key 63.
        final int cacheKey = index + cacheBase + currentPalette * frameCount;

        if (imageCache[currentCache][cacheKey] == null)
        {
            final int slotIndex = cacheNext[currentCache];
            final short evictKey = cacheSlots[currentCache][slotIndex];

            // Drops the image whose key held this slot, freeing room in a cache with fewer slots
            // than keys.
            if (evictKey >= 0)
                imageCache[currentCache][evictKey] = null;

            // Slots store keys as short, so cache keys must stay within 0..32767.
            cacheSlots[currentCache][slotIndex] = (short) cacheKey;

            // Advances the ring, e.g. with 4 slots index 3 wraps to 0.
            cacheNext[currentCache] = (cacheNext[currentCache] + 1) % cacheSize[currentCache];

            decodeFrame(index, currentWidth * currentHeight);

            imageCache[currentCache][cacheKey] = Image.createRGBImage(pixels,
                    currentWidth, currentHeight, true);
        }

        // Transformed draws use the whole frame as the source region.
        if (transform == Sprite.TRANS_NONE)
            g.drawImage(imageCache[currentCache][cacheKey], x, y, Graphics.TOP | Graphics.LEFT);
        else
            g.drawRegion(imageCache[currentCache][cacheKey], 0, 0, currentWidth,
                    currentHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);

        // Drops the reference to the decode array once the image exists.
        pixels = null;
    }

    // === Release ===
    public final void release()
    {
        pixelData    = null;
        frameOffsets = null;
        palettes     = null;
    }

    // === Builds one combined sheet image, 8 tiles per row ===
    public final void buildSpriteSheet(final int sheetType)
    {
        // Sheets are 8 tiles wide; sheet type 0 holds the first sheetFrameTotals[0] frames and
        // type 1 the rest up to sheetFrameTotals[1].
        final int sheetWidth = 8 * Game.tileSize;
        final int numFrames = sheetType == 0 ? Game.sheetFrameTotals[0]
            : Game.sheetFrameTotals[1] - Game.sheetFrameTotals[0];

        // Ceiling division, e.g. 19 frames gives 2 + 1 = 3 rows.
        int rowCount    = (numFrames >> 3) + (numFrames % 8 == 0 ? 0 : 1);
        int sheetHeight = rowCount * Game.tileSize;
        final int[] buf = new int[sheetWidth * sheetHeight];

        int destX = 0;
        int destY = 0;
        int i     = 0;

        // The running index i counts up across 8 * numFrames calls; copyFrame returns early for
        // any index at or past this sheet's frameCount.
        for (int row = 0; row < 8; ++row)
            for (int col = 0; col < numFrames; ++col)
            {
                copyFrame(buf, i++, destX, destY, sheetWidth);

                // Moves right by one tile and wraps to the next tile row after 8 tiles.
                if ((destX += Game.tileSize) >= sheetWidth)
                {
                    destX = 0;
                    destY += Game.tileSize;
                }
            }

        Game.sheetImages[sheetType] = Image.createRGBImage(buf, sheetWidth, sheetHeight, true);

        System.gc();
    }

    // === Copies a decoded frame into an RGB buffer ===
    public final void copyFrame(final int[] dest, final int frameIdx,
            final int destX, final int destY, final int destWidth)
    {
        if (frameIdx >= frameCount || currentPalette < 0) return;

        loadFrameSize(frameIdx);
        if (currentWidth <= 0 || currentHeight <= 0) return;

        decodeFrame(frameIdx, currentWidth * currentHeight);

        int srcPos  = 0;
        // E.g. destX 32, destY 16 and a 128-pixel-wide destination start at 16 * 128 + 32 = 2080.
        int destPos = destY * destWidth + destX;

        // Copies one frame row at a time because source rows are currentWidth long while
        // destination rows are destWidth long.
        for (int row = 0; row < currentHeight; ++row)
        {
            System.arraycopy(pixels, srcPos, dest, destPos, currentWidth);
            srcPos  += currentWidth;
            destPos += destWidth;
        }

        pixels = null;
    }

    // === Static: cache management ===
    public static final void clearCache(final int type)
    {
        // Empties images and slots but keeps the type's capacity and slot count, so sheets keep
        // their cacheBase and the cache can be refilled at once.
        for (int i = 0; i < imageCache[type].length; ++i)
            imageCache[type][i] = null;

        for (int i = 0; i < cacheSlots[type].length; ++i)
            cacheSlots[type][i] = -1;

        cacheNext[type] = 0;
    }

    public static final void initCache(final int type,
            final int slots)
    {
        // A negative slot count gives one slot per key, so entries are never evicted.
        final int numSlots = slots < 0 ? cacheCapacity[type] : slots;
        cacheSize[type] = numSlots;

        cacheSlots[type] = new short[numSlots];
        // Sized by the capacity that allocateCache calls have summed so far, so sheets allocated
        // after this call get keys past the end of this array.
        imageCache[type] = new Image[cacheCapacity[type]];

        for (int i = 0; i < cacheSlots[type].length; ++i)
            cacheSlots[type][i] = -1;
    }

    public static final void freeCache(final int type)
    {
        imageCache[type] = null;
        cacheSlots[type] = null;
        // Resetting capacity makes the next allocateCache for this type hand out bases from 0
        // again.
        cacheCapacity[type] = 0;
        cacheNext[type] = 0;
        cacheSize[type] = 0;
    }

    public final void allocateCache(final int type)
    {
        // Reserves one key per frame per palette, e.g. 2 palettes of 20 frames give base 0 and the
        // next sheet base 40.
        cacheBase = cacheCapacity[type];
        cacheCapacity[type] += palettes.length * frameCount;

        currentCache = type;
    }

    static
    {
        // Three cache types; their inner arrays stay null until initCache is called for each.
        imageCache    = new Image[3][];
        cacheSlots    = new short[3][];
        cacheCapacity = new int[3];
        cacheNext     = new int[3];
        cacheSize     = new int[3];
    }
}
