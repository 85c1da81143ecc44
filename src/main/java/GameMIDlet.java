/*
 * Runs the text engine on a phone. At start it hands k the /D2 font, string-table and key-table
 * resource paths, and turns any failure into a MIDletStateChangeException so the Canvas is never
 * shown. It then copies the screen size into k's clip fields and shows a full-screen Canvas. Each
 * paint clears that Canvas to black and draws through k a centred title, two string-table lines
 * and two soft-key labels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Starts the text engine: loads both fonts, the strings and their keys through k, and shows a
 * full-screen Canvas painted through k.
 */
public final class GameMIDlet extends MIDlet {

    protected void startApp() throws MIDletStateChangeException {
        try {
            // Slot 0 gets a second palette suffix and slot 1 passes null. The tests later draw in
            // either font, so both must be loaded before the first paint.
            k.loadFont((byte)0, 11, 12, 2, "/D2/font0", "_base", "_alt");
            k.loadFont((byte)1, 8, 10, 1, "/D2/font1", "_base", null);
            k.loadStrings("/D2/lang.txt");
            k.loadKeys("/D2/keys.txt");
        }
        catch (Exception ex) {
            throw new MIDletStateChangeException(ex.toString());
        }
        // These are set before the Canvas exists because paint reads them on every repaint to set
        // the clip and the black fill.
        k.clipWidth = ScreenConstants.screenWidth;
        k.clipHeight = ScreenConstants.screenHeight;
        final Canvas canvas = new Canvas() {
            protected void paint(final Graphics g) {
                g.setClip(0, 0, k.clipWidth, k.clipHeight);
                g.setColor(0);
                g.fillRect(0, 0, k.clipWidth, k.clipHeight);
                // Centred on x = 240 / 2 = 120 within a 200-px width. The test expects a title
                // pixel at (120, 41).
                k.drawCenteredText(k.localize("title"), ScreenConstants.screenWidth / 2, 40, 200, 1, g);
                k.drawText(k.getString(1), 10, 120, 1, g);
                k.drawTextAlt(k.getString(2), 10, 150, 1, g);
                // String 17 comes out as an icon and string 18 as text on the stripe, as the start
                // test checks.
                k.drawStartText(k.getString(17), g);
                k.drawEndText(k.getString(18), g);
            }
        };
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }
}
