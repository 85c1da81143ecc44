/*
 * Starts GameMIDlet once in MicroEmulator's headless host and keeps the Canvas it shows. Each test
 * then checks k by drawing into a 240x320 off-screen image and reading single pixels back as
 * 24-bit colours. k's state is reached through static fields (clip size, selected font, width
 * tables, stripe images), so it is shared with the running MIDlet and between tests. The colour
 * constants are the palette and stripe values that the pixel checks expect.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** k's jobs, after GameMIDlet has been started in MicroEmulator's headless host. */
public class KTest {
    static final int BLACK = 0x000000, BASE = 0xFFFFFF, ALT = 0xFFFF00, FONT1 = 0x00FFFF;
    static final int STRIPE_DARK = 0x303060, STRIPE_LIGHT = 0x5050A0;
    static Canvas screen;

    @BeforeClass
    public static void startMIDlet() throws Exception {
        // Uses an in-memory record store and the system class loader, so GameMIDlet loads from the
        // test classpath.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        // Polls up to 200 times at 50 ms, about 10 s, until the MIDlet's Display has a current
        // displayable. If none appears, screen stays null.
        for (int i = 0; i < 200 && screen == null; i++) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() != null) {
                screen = (Canvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
    }

    static Image blank() {
        Image image = Image.createImage(240, 320);
        image.getGraphics().setColor(BLACK);
        image.getGraphics().fillRect(0, 0, 240, 320);
        return image;
    }

    /**
     * Masks off the alpha byte so the value compares with the 24-bit constants.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void theStartPaintsTheScreenThroughK() throws Exception {
        assertEquals(240, k.clipWidth);
        assertEquals(320, k.clipHeight);
        Image image = blank();
        // paint is protected in an anonymous class, so reflection with setAccessible calls it
        // directly on an off-screen Graphics.
        Method paint = screen.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(screen, image.getGraphics());
        // the title, the line in font 0 and the one in font 1
        assertEquals(BASE, pixel(image, 120, 41));
        assertEquals(BASE, pixel(image, 10, 120));
        assertEquals(FONT1, pixel(image, 10, 150));
        // left label: an icon; right label: text on the stripe
        assertEquals(ALT, pixel(image, ScreenConstants.marginX, ScreenConstants.marginY));
        // The right label ends marginX before the right edge: x = 240 - 6 - width of string 18.
        int textX = 240 - ScreenConstants.marginX - k.measureWidth(k.getString(18));
        assertEquals(ALT, pixel(image, textX, ScreenConstants.marginY));
        // Three px left of the text lies inside the stripe, which starts 5 px left of the label.
        assertEquals(STRIPE_DARK, pixel(image, textX - 3, ScreenConstants.marginY));
    }

    @Test
    public void loadFontSelectsItWithOrWithoutAnAlternatePalette() throws Exception {
        k.loadFont((byte) 1, 8, 10, 1, "/D2/font1", "_base", null);
        assertEquals(8, k.charWidth);
        assertEquals(10, k.charHeight);
        assertEquals(1, k.lineSpacing);
        k.loadFont((byte) 0, 11, 12, 2, "/D2/font0", "_base", "_alt");
        assertEquals(11, k.charWidth);
        k.selectFont((byte) 1);
        assertEquals(8, k.charWidth);
        // assertEquals on arrays compares identity here, so this checks that the selected table is
        // the very array stored for slot 1.
        assertEquals(k.charWidthTables[1], k.charWidths);
        try {
            // The "_none" palette suffix must make loadFont throw IOException.
            k.loadFont((byte) 1, 8, 10, 1, "/D2/font1", "_none", null);
            fail("a missing palette loaded");
        } catch (IOException expected) {
        }
    }

    @Test
    public void stripesAlternateDarkAndLightTilesAcrossTheScreen() {
        assertEquals(240, k.stripeBackground.getWidth());
        assertEquals(20, k.stripeBackground.getHeight());
        // The four x checks fit 16-px tiles alternating from dark at x = 0. x = 239 falls in tile
        // 14 (0-based), an even tile, so dark again.
        assertEquals(STRIPE_DARK, pixel(k.stripeBackground, 15, 0));
        assertEquals(STRIPE_LIGHT, pixel(k.stripeBackground, 16, 19));
        assertEquals(STRIPE_DARK, pixel(k.stripeBackground, 239, 0));
        assertEquals(240, k.smallStripeBackground.getWidth());
        assertTrue(k.smallStripeBackground.getHeight() < 20);
        assertNotEquals(pixel(k.smallStripeBackground, 0, 0), pixel(k.smallStripeBackground, 16, 0));
    }

    @Test
    public void measureWidthTrimsCellsAndSkipsAccents() {
        k.selectFont((byte) 0);
        // Width of "A" is the 11-px cell of font 0 less its table entry at index 'A' - 32 = 33.
        int a = 11 - k.charWidthTables[0]['A' - 32];
        assertEquals(a, k.measureWidth("A"));
        // from 'a' up the table index moves down by one
        assertEquals(2 * a + 11 - k.charWidthTables[0]['b' - 33], k.measureWidth("A\\#Ab"));
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlines() {
        // With a 12-px limit "ab cd" breaks at its space, and both \n and \r end a line.
        assertArrayEquals(new String[] {"ab", "cd", "ef", "gh"}, k.wrapText("ab cd\nef\rgh", 12));
        // Here the string holds a literal backslash followed by n, and that pair also breaks the
        // line.
        assertArrayEquals(new String[] {"ab cd", "ef"}, k.wrapText("ab cd\\nef", 200));
        // Each line costs charHeight 12 plus lineSpacing 2, as font 0 is loaded, giving 2 × 14 =
        // 28.
        assertEquals(2 * (12 + 2), k.measureWrappedHeight("ab\ncd", 200));
    }

    @Test
    public void emptyTextWrapsToOneEmptyLine() {
        assertArrayEquals(new String[] {""}, k.wrapText("", 100));
        assertArrayEquals(new String[] {"", ""}, k.wrapText("\n", 100));
        assertEquals(12 + 2, k.measureWrappedHeight("", 100));
        Image image = blank();
        // Index 200 lies past the table's 126 entries, so an empty string is drawn and row 10
        // stays black.
        k.drawCenteredText(k.getString(200), 120, 10, 100, 1, image.getGraphics());
        for (int x = 0; x < 240; x++) {
            assertEquals(BLACK, pixel(image, x, 10));
        }
    }

    @Test
    public void drawTextPicksThePaletteByModeAndRestoresTheClip() {
        Image image = blank();
        Graphics g = image.getGraphics();
        // Mode 1 draws the base palette (white) and mode 2 the alternate one (yellow). drawTextAlt
        // draws in font 1's colour (cyan).
        k.drawText("A", 10, 10, 1, g);
        k.drawText("A", 10, 30, 2, g);
        k.drawTextAlt("A", 10, 50, 2, g);
        assertEquals(BASE, pixel(image, 10, 10));
        assertEquals(ALT, pixel(image, 10, 30));
        assertEquals(FONT1, pixel(image, 10, 50));
        // The image Graphics starts with a full 240x320 clip, and drawing must leave it that way.
        assertEquals(0, g.getClipX());
        assertEquals(240, g.getClipWidth());
        assertEquals(320, g.getClipHeight());
    }

    @Test
    public void anAccentOverlaysTheNextLetter() {
        Image plain = blank();
        Image accented = blank();
        k.drawText("AB", 10, 30, 1, plain.getGraphics());
        // Comparing row 30 across the whole width shows the escape neither shifts nor widens the
        // letters that follow.
        k.drawText("\\#AB", 10, 30, 1, accented.getGraphics());
        for (int x = 0; x < 240; x++) {
            assertEquals("x " + x, pixel(plain, x, 30), pixel(accented, x, 30));
        }
        // the accent itself sits above the letter
        assertEquals(BASE, pixel(accented, 15, 25));
        assertEquals(BLACK, pixel(plain, 15, 25));
    }

    @Test
    public void drawCenteredTextCentresEachLine() {
        Image image = blank();
        // The 4-px width forces a break at the space, giving two "A" lines. Each line starts at
        // 120 minus half its width, and the second sits 14 px lower.
        k.drawCenteredText("A A", 120, 10, 4, 1, image.getGraphics());
        int left = 120 - k.measureWidth("A") / 2;
        assertEquals(BASE, pixel(image, left, 10));
        assertEquals(BLACK, pixel(image, left - 1, 10));
        assertEquals(BASE, pixel(image, left, 10 + 14));
    }

    @Test
    public void getStringReadsTheTableAndGivesEmptyPastIt() {
        assertEquals("Text Engine", k.getString(0));
        assertEquals("Text 125", k.getString(125));
        // Entries run 0 to 125, and index 126 gives "".
        assertEquals("", k.getString(126));
    }

    @Test
    public void localizeFindsKeysAndReturnsUnknownOnes() {
        assertEquals("Text Engine", k.localize("title"));
        assertEquals("Back", k.localize("back"));
        // An unknown key comes back unchanged.
        assertEquals("no such key", k.localize("no such key"));
    }

    @Test
    public void softKeysDrawIconsForKnownLabelsAndTextOnTheStripeOtherwise() {
        assertEquals(97, k.findIconCode(k.getString(17)));
        assertEquals(111, k.findIconCode(k.getString(20)));
        // A copy with the same text gives -1, so the match depends on the very String instance
        // held in the table.
        assertEquals(-1, k.findIconCode(new String(k.getString(17))));
        Image image = blank();
        // Drawn from the copy, the label falls back to text with the dark stripe 3 px left of it.
        k.drawStartText(new String(k.getString(17)), image.getGraphics());
        assertEquals(STRIPE_DARK, pixel(image, ScreenConstants.marginX - 3, ScreenConstants.marginY));
        image = blank();
        k.drawEndText(k.getString(20), image.getGraphics());
        // The icon is right-aligned using font 0's 11-px cell, and no stripe is drawn beside it.
        int iconX = 240 - ScreenConstants.marginX - 11;
        assertEquals(ALT, pixel(image, iconX, ScreenConstants.marginY));
        assertEquals(BLACK, pixel(image, iconX - 3, ScreenConstants.marginY));
    }

    @Test
    public void drawIconDrawsOneCellInTheChosenPalette() {
        Image image = blank();
        k.drawIcon((byte) 0, (byte) 97, 50, 50, 1, image.getGraphics());
        k.drawIcon((byte) 0, (byte) 97, 50, 70, 2, image.getGraphics());
        // (60, 61) is the bottom-right pixel of the 11x12 cell at (50, 50). The next pixels right
        // of and below the cell stay black.
        assertEquals(BASE, pixel(image, 60, 61));
        assertEquals(BLACK, pixel(image, 61, 50));
        assertEquals(BLACK, pixel(image, 50, 62));
        assertEquals(ALT, pixel(image, 50, 70));
    }

    @Test
    public void drawTextWithBackgroundPutsTheStripeBehindTheText() {
        Image image = blank();
        k.drawTextWithBackground("Ab", 100, 100, image.getGraphics());
        int width = k.measureWidth("Ab");
        // The text is drawn in the alternate palette. The stripe starts 5 px left of and 5 px
        // above it, at (95, 95), and still covers x = 100 + width at y = 114.
        assertEquals(ALT, pixel(image, 100, 100));
        assertEquals(STRIPE_DARK, pixel(image, 95, 95));
        assertEquals(STRIPE_DARK, pixel(image, 100 + width, 114));
        // the stripe's clip: 5 px left of the text to 1 px past its measured width
        assertEquals(BLACK, pixel(image, 94, 95));
        assertEquals(BLACK, pixel(image, 101 + width, 95));
    }
}
