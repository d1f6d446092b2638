/*
 * Boots the headless emulator with Game as the MIDlet, waits for its Canvas, then reads both tile
 * sheet images through reflection and checks their size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts Game as the emulator does and waits for its Canvas
public class GameTest
{
    @Test
    public void startShowsCanvasWithBuiltTileSheets() throws Exception
    {
        Headless.main(new String[] { "--rms", "memory", "Game" });

        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Polls at most 100 times, 100 ms apart, so the test gives up after about ten seconds.
        for (int i = 0; i < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof Canvas); ++i)
            Thread.sleep(100);
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof Canvas);

        // The emulator loads Game through its own class loader, so its statics are read from there.
        final Image[] images = (Image[]) midlet.getClass().getField("sheetImages").get(null);
        // 128 by 16 is one row of eight 16-pixel tiles, the row width buildSpriteSheet uses.
        assertEquals(128, images[0].getWidth());
        assertEquals(16, images[0].getHeight());
        assertEquals(128, images[1].getWidth());
        assertEquals(16, images[1].getHeight());
    }
}
