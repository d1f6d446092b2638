/*
 * Loads two tile sheets from resources, turns each into one combined image in sheetImages, then
 * drops their data and keeps only a run-length sprite sheet whose frames are decoded through image
 * cache 0. The tile frame totals are stored before either build runs, and allocateCache gives the
 * sprite sheet its keys before initCache sizes the ring. The Canvas paints both tile images
 * stacked under the bar, then every sprite frame in one row, while pause and destroy empty and
 * free that cache.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

// The MIDlet: loads the sheets, builds the tile sheet images and draws the sprites through the cache
public final class Game extends MIDlet
{
    // === Sheet values shared with SpriteSheet ===
    public static int          tileSize         = 16;              // side of a tile frame in pixels
    public static int[]        sheetFrameTotals = new int[2];      // frames of sheet 0, then of sheets 0 and 1
    public static Image[]      sheetImages      = new Image[2];    // one combined image per tile sheet type
    // === Instance fields ===
    private SpriteSheet        sprites;                            // run-length sheet drawn through cache 0

    // === MIDlet lifecycle ===
    protected void startApp()
    {
        // A resumed game keeps its sheets and its Canvas.
        if (sprites != null) return;

        final SpriteSheet tiles0 = new SpriteSheet();
        final SpriteSheet tiles1 = new SpriteSheet();
        tiles0.loadFromResource("/tiles0.bin");
        tiles1.loadFromResource("/tiles1.bin");

        // Written before buildSpriteSheet runs; the SpriteSheet test sets these totals the same
        // way before building a sheet.
        sheetFrameTotals[0] = tiles0.frameCount;
        sheetFrameTotals[1] = tiles0.frameCount + tiles1.frameCount;
        tiles0.buildSpriteSheet(0);
        tiles1.buildSpriteSheet(1);
        tiles0.release();
        tiles1.release();

        sprites = new SpriteSheet();
        sprites.loadFromResource("/sprites.bin");
        sprites.allocateCache(0);
        // Fewer ring slots than keys, so each paint evicts images and decodes them again.
        SpriteSheet.initCache(0, sprites.frameCount - 1);

        Display.getDisplay(this).setCurrent(new Canvas()
        {
            protected void paint(final Graphics g)
            {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(sheetImages[0], Layout.originX, Layout.barHeight,
                        Graphics.TOP | Graphics.LEFT);
                // Sheet 1 sits directly below sheet 0, offset by sheet 0's image height.
                g.drawImage(sheetImages[1], Layout.originX,
                        Layout.barHeight + sheetImages[0].getHeight(),
                        Graphics.TOP | Graphics.LEFT);

                int x = Layout.originX;
                for (int i = 0; i < sprites.frameCount; ++i)
                {
                    sprites.drawFrame(g, i, x, Layout.halfHeight, Sprite.TRANS_NONE);
                    // currentWidth is read after frame i is drawn, so the next frame starts where
                    // this one ends.
                    x += SpriteSheet.currentWidth;
                }
            }
        });
    }

    protected void pauseApp()
    {
        // Drops the decoded images but keeps the ring size, so the next paint decodes them again.
        SpriteSheet.clearCache(0);
    }

    protected void destroyApp(final boolean unconditional)
    {
        SpriteSheet.freeCache(0);
        sprites.release();
    }
}
