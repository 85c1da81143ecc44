/*
 * Draws text with bitmap fonts kept in two indexed slots, wraps and measures that text, and loads
 * a table of localized strings with a parallel list of keys. loadFont fills a slot, and selectFont
 * copies that slot's image, cell size, width table and line gap into the current-font fields.
 * wrapLines, measureWidth and drawGlyphs all read those fields, so each public draw or measure
 * method selects its font before it works. drawGlyphs and measureWidth share escapeState, which
 * lets a backslash start an icon escape. loadStrings has to run before loadKeys, getString and
 * localize, and the striped backgrounds drawn behind text are built on the first font load.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class k {
    
    private static Image fontImage = null;
    private static Image altPaletteImage = null;
    /**
     * Slot arrays indexed by font number, 0 or 1; when a font has no second palette,
     * altPaletteImages holds the same image as fontImages.
     */
    private static Image[] fontImages = new Image[2];
    private static Image[] altPaletteImages = new Image[2];
    public static int lineSpacing = 0;
    public static int[] lineSpacings = new int[2];
    /**
     * Screen-wide strips built once in setFontImages; they stay null until the first font is
     * registered, or if their images fail to load.
     */
    public static Image smallStripeBackground = null;
    public static Image stripeBackground = null;
    /**
     * Filled by loadStrings with 126 entries; loadKeys fills stringKeys with one key per entry at
     * the same index.
     */
    private static String[] localizedStrings = null;
    private static String[] stringKeys;
    /**
     * Vertical padding, in pixels, that drawTextWithBackground adds above the stripe; zero makes
     * it draw the stripe once with no padding.
     */
    public static byte stripeMargin = 5;
    /**
     * 0 means plain text and 1 means the previous character was a backslash; drawGlyphs and
     * measureWidth each reset it to 0 at the start, so it carries nothing from one call to the
     * next.
     */
    private static byte escapeState = 0;
    public static byte[] charWidths;
    
    /**
     * One table per font slot, indexed by glyph cell; a character's pen advance is the cell width
     * minus its entry, so an entry of 5 in an 11 px cell advances 6 px, and a negative entry
     * advances further than the cell is wide.
     */
    public static byte[][] charWidthTables = new byte[][] {
        new byte[]{11, 12, 15, 5, 9, 6, 6, 15, 11, 11, 13, 7, 14, 13, 15, 9, 6, 13, 7, 7, 8, 9, 7, 8, 7,
                   7, 13, 15, 5, 12, 10, 9, 1, 6, 7, 8, 6, 8, 8, 7, 5, 12, 9, 6, 10, 3, 5, 7, 7, 7, 7, 9, 9, 6, 7, 2, 6, 8, 7,
                   10, 14, 10, 7, 7, 8, 8, 10, 7, 8, 10, 7, 7, 13, 9, 8, 13, 2, 7, 8, 7, 8, 9, 10, 11, 8, 8, 3, 7, 8, 8, 9, 9,
                   16, 16, 16, 16, 13, 7, 14, 15, 10, 12, 8, 15, 9, 14, 16, 2, 9, 9, 2, 2
        },
        new byte[]{6,4,4,3,2,1,1,4,4,4,4,2,4,3,4,4,3,5,3,3,2,3,3,3,3,3,4,-1,-2,4,2,2,5,0,3,2,2,2,3,2,2,4,3,2,3,0,2,2,3,2,2,3,2,2,0,-2,2,2,1,3,4,3,4,4,3,3,3,3,3,4,3,3,5,3,3,5,0,3,3,3,3,4,3,4,3,2,2,3,2,4,2,2,2,5,5,5,3,4,4,4,3,4,2,4,0,5,3,5,5,5,5,5
        }
    };
    /**
     * Size of one glyph cell in the current font; these defaults hold only until selectFont runs.
     */
    public static int charWidth = 11;
    public static int charHeight = 12;
    public static  int[] cellWidths = new int[2];
    public static  int[] cellHeights = new int[2];
    /**
     * drawGlyphs sets the clip back to (0, 0, clipWidth, clipHeight) when it finishes; both values
     * start at 0.
     */
    public static int clipHeight = 0;
    public static int clipWidth = 0;

    /**
     * Builds the font image from three resources named after basePath, for example "/f.hed",
     * "/f_a.pal" and "/f.dat" for basePath "/f" and paletteSuffix "_a". It then registers the
     * image in slot fontIndex and leaves that font selected. The same loader builds the alternate
     * image, so only the palette resource changes between the two builds.
     */
    public static void loadFont(final byte fontIndex, final int cellWidth, final int cellHeight, final int spacing, final String basePath, final String paletteSuffix, final String altPaletteSuffix) throws IOException {
        final ImageSetLoader imageSetLoader = new ImageSetLoader();
        imageSetLoader.setHeader(basePath + ".hed");
        imageSetLoader.setPalette(basePath + paletteSuffix + ".pal");
        imageSetLoader.setData(basePath + ".dat");
        k.fontImages[fontIndex] = imageSetLoader.build();
        // With no alternate palette, both slots point at one image, so the drawing mode chosen
        // later makes no visible difference for this font.
        if (altPaletteSuffix != null) {
            imageSetLoader.setPalette(basePath + altPaletteSuffix + ".pal");
            k.altPaletteImages[fontIndex] = imageSetLoader.build();
        }
        else {
            k.altPaletteImages[fontIndex] = k.fontImages[fontIndex];
        }
        setFontImages(fontIndex, cellWidth, cellHeight, spacing, k.fontImages[fontIndex], k.altPaletteImages[fontIndex]);
    }

    
    /**
     * Stores the images and metrics for one slot, using the main image when altImage is null, then
     * selects the slot so the current-font fields match it.
     */
    private static void setFontImages(final byte fontIndex, final int cellWidth, final int cellHeight, final int spacing, final Image image, final Image altImage) throws IOException {
        k.fontImages[fontIndex] = image;
        if (altImage == null) {
            k.altPaletteImages[fontIndex] = k.fontImages[fontIndex];
        }
        else {
            k.altPaletteImages[fontIndex] = altImage;
        }
        k.cellWidths[fontIndex] = cellWidth;
        k.cellHeights[fontIndex] = cellHeight;
        k.lineSpacings[fontIndex] = spacing;
        selectFont(fontIndex);
        // Only the null check on the small strip guards the build, so the strips are created on
        // the first registration and are not rebuilt for later fonts.
        if (k.smallStripeBackground == null) {
            try {
                // build the stripe backgrounds once by alternating dark and light tiles across the screen width
                final Image smallDark = Image.createImage("/D2/ingame_bg_streep_small_d.png");
                final Image smallLight = Image.createImage("/D2/ingame_bg_streep_small_l.png");
                // The strip is as wide as the screen and as tall as the dark tile; the light tile
                // is placed at the dark tile's step, so only the dark tile's width sets the
                // spacing.
                k.smallStripeBackground = Image.createImage(ScreenConstants.screenWidth, smallDark.getHeight());
                boolean dark = true;
                // Tiles alternate at the tile width, starting dark: a 240 px screen with 16 px
                // tiles takes 15 tiles, and a last tile that does not fit is cut at the edge.
                for (int x = 0; x < k.smallStripeBackground.getWidth(); x += smallDark.getWidth()) {
                    if (dark) {
                        k.smallStripeBackground.getGraphics().drawImage(smallDark, x, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        k.smallStripeBackground.getGraphics().drawImage(smallLight, x, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    dark = !dark;
                }
                // Same alternating pattern as the small strip, using the taller tiles.
                final Image stripeDark = Image.createImage("/D2/ingame_bg_streep_d.png");
                final Image stripeLight = Image.createImage("/D2/ingame_bg_streep_l.png");
                k.stripeBackground = Image.createImage(ScreenConstants.screenWidth, stripeDark.getHeight());
                dark = true;
                for (int x = 0; x < k.stripeBackground.getWidth(); x += stripeDark.getWidth()) {
                    if (dark) {
                        k.stripeBackground.getGraphics().drawImage(stripeDark, x, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        k.stripeBackground.getGraphics().drawImage(stripeLight, x, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    dark = !dark;
                }
            }
            catch (Exception ex) {
                // An image that fails to load is only printed. If the small strip was already
                // made, the large one stays null and is not built again, and
                // drawTextWithBackground then skips the background.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Replaces every non-overlapping occurrence of target, left to right, by joining the text
     * between matches with the replacement. For example, the seven characters H, i, backslash, n,
     * T, h, e become "Hi", a newline and "The". When target is absent the loop never runs and the
     * text comes back as it was.
     */
    private static String replace(final String text, final String target, final String replacement) {
        String result = "";
        int start = 0;
        for (int index = text.indexOf(target, 0); index < text.length() && index > -1; index = text.indexOf(target, start)) {
            result = result + text.substring(start, index) + replacement;
            start = index + target.length();
        }
        result += text.substring(start);
        return result;
    }
    
    /**
     * Makes fontIndex the current font by copying its slot values into the fields that every
     * measure and draw step reads; a slot that was never loaded gives a null image and a zero cell
     * size.
     */
    public static void selectFont(final byte fontIndex) {
        k.fontImage = k.fontImages[fontIndex];
        k.altPaletteImage = k.altPaletteImages[fontIndex];
        k.charWidth = k.cellWidths[fontIndex];
        k.charHeight = k.cellHeights[fontIndex];
        k.charWidths = k.charWidthTables[fontIndex];
        k.lineSpacing = k.lineSpacings[fontIndex];
    }
    
    /**
     * Always wraps with font 1, and leaves font 1 selected afterwards.
     */
    public static String[] wrapText(final String text, final int maxWidth) {
        selectFont((byte)1);
        return wrapLines(text, maxWidth);
    }

    
    public static int measureWrappedHeight(final String text, final int maxWidth) {
        return measureWrappedHeightWith((byte)0, text, maxWidth);
    }

    private static int measureWrappedHeightWith(final byte fontIndex, final String text, final int maxWidth) {
        selectFont(fontIndex);
        final String[] lines = wrapLines(text, maxWidth);
        // Each line takes its cell height plus the line gap, the last line included: 3 lines at
        // height 12 with a gap of 2 give 3 * 12 + 3 * 2 = 42.
        return lines.length * k.charHeight + lines.length * k.lineSpacing;
    }

    public static void drawCenteredText(final String text, final int centerX, final int y, final int maxWidth, final int mode, final Graphics graphics) {
        drawCenteredLines((byte)0, text, centerX, y, maxWidth, mode, graphics);
    }

    /**
     * Wraps with the chosen font, then draws each line centred on centerX, each row charHeight +
     * lineSpacing below the one before.
     */
    private static void drawCenteredLines(final byte fontIndex, final String text, final int centerX, final int y, final int maxWidth, final int mode, final Graphics graphics) {
        selectFont(fontIndex);
        final String[] lines = wrapLines(text, maxWidth);
        for (int i = 0; i < lines.length; ++i) {
            // Each line is centred on its own: a 50 px line around centerX 120 starts at 120 - 25
            // = 95, and odd widths round the half down.
            final int lineX = centerX - measureWidth(lines[i]) / 2;
            drawTextWithFont(fontIndex, lines[i], lineX, y + i * (k.charHeight + k.lineSpacing), mode, graphics);
        }
    }

    /**
     * Greedy word wrap. Characters are added to the current word while their summed width is
     * tracked, and a space moves the word into committed and marks lastBreak. Once the width
     * passes maxWidth, the committed part becomes a line and scanning restarts after the last
     * space. A single word wider than maxWidth is never split and may exceed maxWidth. Empty text
     * yields one empty line.
     */
    private static String[] wrapLines(final String text, final int maxWidth) {
        String committed = "";
        int lastBreak = 0;
        String word = "";
        int lineWidth = 0;
        int lineCount = 0;
        final String expanded = replace(text, "\\n", "\n");
        // Each break happens at a different space or newline position, so there can be at most
        // length + 1 lines.
        final String[] lines = new String[expanded.length() + 1];
        lines[0] = "";
        for (int i = 0; i < expanded.length(); ++i) {
            final char ch = expanded.charAt(i);
            // The check runs before the current character is handled, so that character is read
            // again after the restart; setting i to lastBreak lets the loop increment skip the
            // space itself.
            if (lineWidth > maxWidth && !committed.equals("")) {
                // line is too wide: break it and continue after the last space
                i = lastBreak;
                lines[lineCount] = committed;
                lines[++lineCount] = "";
                lineWidth = 0;
                committed = "";
                word = "";
            }
            else {
                // A space closes the word but then falls through to the width step below, so it
                // becomes the first character of the next word; every committed word except the
                // first therefore carries its leading space.
                if (ch == ' ') {
                    committed += word;
                    lastBreak = i;
                    word = "";
                }
                // Both characters end a line, but only a newline also moves lastBreak past itself;
                // a carriage return followed by a newline ends two lines and leaves an empty line
                // between them.
                if (ch == '\n' || ch == '\r') {
                    if (ch == '\r') {
                        lines[lineCount] = committed + word;
                        lines[++lineCount] = "";
                        lineWidth = 0;
                        committed = "";
                        word = "";
                    }
                    else if (ch == '\n') {
                        lines[lineCount] = committed + word;
                        lastBreak = i + 1;
                        lines[++lineCount] = "";
                        lineWidth = 0;
                        committed = "";
                        word = "";
                    }
                }
                else {
                    word += ch;
                    // Width is summed one character at a time, so a backslash adds nothing and the
                    // character after it is measured as a plain glyph, not as an icon.
                    lineWidth += measureWidth("" + ch);
                }
            }
        }
        // Stores the unfinished last line, then copies the used entries into an array of exact
        // length.
        lines[lineCount] = committed + word;
        final String[] result = new String[lineCount + 1];
        for (int j = 0; j < result.length; ++j) {
            result[j] = lines[j];
        }
        return result;
    }

    public static void drawText(final String text, final int x, final int y, final int mode, final Graphics graphics) {
        drawTextWithFont((byte)0, text, x, y, mode, graphics);
    }

    public static void drawTextAlt(final String text, final int x, final int y, final int mode, final Graphics graphics) {
        drawTextWithFont((byte)1, text, x, y, mode, graphics);
    }

    /**
     * Mode 1 draws with the main palette image; any other value draws with the alternate one.
     */
    private static void drawTextWithFont(final byte fontIndex, final String text, final int x, final int y, final int mode, final Graphics graphics) {
        selectFont(fontIndex);
        if (mode == 1) {
            drawGlyphs(k.fontImage, x, y, text, graphics);
        }
        else {
            drawGlyphs(k.altPaletteImage, x, y, text, graphics);
        }
    }

    /**
     * Reads a count line and then exactly 126 lines, as raw bytes, from a resource found through
     * this class. If the first line is not a number, NumberFormatException is thrown before the
     * array is replaced, and the finally block still closes the stream.
     */
    public static void loadStrings(final String path) throws Exception {
        final InputStream stream = Class.forName("k").getResourceAsStream(path);
        final DataInputStream dataInputStream = new DataInputStream(stream);
        try {
            // the first line must be a number; its value is not used
            Integer.parseInt(readLine(dataInputStream));
            k.localizedStrings = new String[126];
            for (int i = 0; i < k.localizedStrings.length; ++i) {
                try {
                    // readLine reports a read error itself and returns what it has so far, so once
                    // the stream ends each remaining entry becomes an empty string.
                    k.localizedStrings[i] = readLine(dataInputStream);
                }
                catch (Exception ex) {
                    System.out.println("Read Language Data Exception: " + ex.toString());
                }
            }
        }
        finally {
            dataInputStream.close();
        }
    }

    public static void loadKeys(final String path) throws Exception {
        final InputStream stream = Class.forName("k").getResourceAsStream(path);
        final DataInputStream dataInputStream = new DataInputStream(stream);
        try {
            // Line i holds the key of localizedStrings[i], so loadStrings must have run first.
            k.stringKeys = new String[k.localizedStrings.length];
            for (int i = 0; i < k.stringKeys.length; ++i) {
                // Lines past the end of the resource come back empty, as in loadStrings.
                k.stringKeys[i] = readLine(dataInputStream);
            }
        }
        finally {
            dataInputStream.close();
        }
    }

    /**
     * Reads bytes up to a newline or the end of the stream, whichever comes first; a read error is
     * printed and treated as the end of the line.
     */
    private static String readLine(final DataInputStream dataInputStream) {
        char c = '\n';
        String line = "";
        while (true) {
            try {
                // Each byte becomes one char, so only single-byte text reads as written; a byte of
                // 0x80 or above is sign-extended to a char from 0xFF80 up.
                c = (char)dataInputStream.readByte();
            }
            catch (Exception ex) {
                System.out.println("err: " + ex.toString());
                c = '\n';
            }
            if (c == '\n') {
                break;
            }
            line += c;
        }
        // trim removes a carriage return left before the newline, and also any leading and
        // trailing spaces of the text.
        return line.trim();
    }

    /**
     * Draws s one cell at a time from the glyph image, starting at (x, y), clipping to each cell
     * and moving the pen right by the glyph's advance. A backslash is not drawn; the character
     * after it chooses an icon cell and a placement offset. Most icons are drawn without
     * advancing, so they overlap the next character. Any exception is printed and ends the
     * drawing.
     */
    private static void drawGlyphs(final Image image, final int x, final int y, final String s, final Graphics graphics) {
        try {
            // glyphs are stored column by column in the font image
            final int rows = image.getHeight() / k.charHeight;
            int penX = x;
            final int penY = y;
            final int length = s.length();
            // Resetting here stops an escape left over from an earlier string, or from
            // measureWidth, from affecting the first character.
            k.escapeState = 0;
            for (int i = 0; i < length; ++i) {
                int offsetX = 0;
                int offsetY = 0;
                final char ch = s.charAt(i);
                int glyph = 0;
                // Two backslashes draw one literal backslash cell (92 - 32 = 60) and advance the
                // pen like a plain character.
                if (ch == '\\' && k.escapeState == 1) {
                    glyph = ch - 32;
                    k.escapeState = 0;
                }
                else if (k.escapeState == 1) {
                    // a backslash turns the next character into an icon glyph
                    switch (ch) {
                        case '#': {
                            glyph = 97;
                            offsetX = -k.charWidth / 3;
                            if (k.altPaletteImage != k.altPaletteImages[0]) {
                                offsetX += 2;
                            }
                            break;
                        }
                        case '$': {
                            glyph = 98;
                            break;
                        }
                        case '%': {
                            glyph = 99;
                            offsetX = k.charWidth / 3 - 2;
                            break;
                        }
                        case '*': {
                            glyph = 104;
                            offsetX = -1;
                            break;
                        }
                        case ';': {
                            glyph = 100;
                            break;
                        }
                        case '<': {
                            glyph = 101;
                            offsetX = k.charWidth / 4;
                            offsetY = k.charHeight;
                            break;
                        }
                        case '=': {
                            glyph = 102;
                            offsetX = 0;
                            break;
                        }
                        case '>': {
                            glyph = 103;
                            break;
                        }
                        case '|': {
                            glyph = 107;
                            break;
                        }
                        case '}': {
                            glyph = 105;
                            break;
                        }
                        case '~': {
                            glyph = 106;
                            offsetX = k.charWidth / 3;
                            break;
                        }
                        // Any other character after a backslash keeps glyph 0, the cell of a
                        // space, and is drawn without advancing.
                        default: {
                            break;
                        }
                    }

                    // For these icons a positive offsetY lifts the cell. Before an uppercase
                    // letter it is lifted a full cell height, before a lowercase letter charHeight
                    // - 4, and at the end of the string charHeight - 1. Before any other character
                    // the offset set in the switch stays as it was. A semicolon gets its own fixed
                    // offsets instead.
                    if (glyph == 97 || glyph == 98 || glyph == 99 || glyph == 27 || glyph == 28 || glyph == 100 ||
                        glyph == 105 || glyph == 104 ||
                        glyph == 106) {
                        if (ch == ';') {
                            offsetY = -(k.charHeight / 2 - 1);
                            offsetX = k.charWidth / 4;
                        }
                        else if (ch == '<') {
                            offsetY = k.charHeight - 1;
                        }
                        else if (i < s.length() - 1) {
                            if (s.charAt(i + 1) >= 'A' && s.charAt(i + 1) <= 'Z') {
                                offsetY = k.charHeight;
                            }
                            else if (s.charAt(i + 1) >= 'a' && s.charAt(i + 1) <= 'z') {
                                offsetY = k.charHeight - 4;
                            }
                        }
                        else {
                            offsetY = k.charHeight - 1;
                        }
                        // The first three icons are lifted one pixel more over uppercase letters
                        // and one pixel less over lowercase ones, with one further pixel less over
                        // 'a'.
                        if (glyph == 97 || glyph == 98 || glyph == 99) {
                            if (s.charAt(i + 1) >= 'A' && s.charAt(i + 1) <= 'Z') {
                                offsetY = k.charHeight + 1;
                            }
                            else if (s.charAt(i + 1) >= 'a' && s.charAt(i + 1) <= 'z') {
                                offsetY = k.charHeight - 5;
                                if (s.charAt(i + 1) == 'a') {
                                    offsetY = k.charHeight - 6;
                                }
                            }
                        }
                    }
                    else if (ch == '=' || ch == '>' || ch == '|') {
                        // These three icons reset the escape state here, so the advance step after
                        // drawing moves the pen past them.
                        offsetY = k.charHeight / 2 - 5;
                        if (ch == '|') {
                            offsetX = k.charWidth / 5;
                        }
                        k.escapeState = 0;
                    }
                }
                else if (k.escapeState == 0) {
                    // A backslash only sets the state and draws nothing, so it takes no width.
                    if (ch == '\\') {
                        k.escapeState = 1;
                        continue;
                    }
                    glyph = s.charAt(i) - 32;
                    // These are the cells of 'g', 'j', 'p', 'q' and 'y' (for example 103 - 32 =
                    // 71). A negative offsetY lowers the cell. With height 12 the base is -12 / 4
                    // = -3; font 0 raises it to 0, or to 1 for 'g', 'p' and 'y', and the other
                    // font raises it to -1.
                    if (glyph == 71 || glyph == 74 || glyph == 80 || glyph == 81 || glyph == 89) {
                        offsetY = -k.charHeight / 4;
                        if (k.altPaletteImage == k.altPaletteImages[0]) {
                            offsetY += 3;
                            if (glyph == 71) {
                                ++offsetY;
                            }
                            if (glyph == 80) {
                                ++offsetY;
                            }
                            if (glyph == 89) {
                                ++offsetY;
                            }
                        }
                        else {
                            offsetY += 2;
                        }
                    }
                }
                // Cells from 'a' (97 - 32 = 65) onward, icons included, sit one index lower in the
                // image, so 'a' uses cell 64; measureWidth applies the same shift.
                if (glyph >= 65) {
                    --glyph;
                }
                // Font-0-only nudges keyed by the character itself, so they apply whether or not
                // it followed a backslash. Worked example with 11 x 12 cells, a backslash, then
                // '#' before 'A': offsetX = -11 / 3 = -3, the uppercase rule gives offsetY 12 and
                // the icon rule 13. Here offsetY becomes 13 - 5 = 8 and offsetX -3 + 2 = -1, so
                // the cell lands 1 px right of and 8 px above the pen, and 'A' is then drawn at
                // the same pen position.
                if (k.altPaletteImage == k.altPaletteImages[0]) {
                    if (ch == '&') {
                        offsetY = -3;
                    }
                    else if (ch == '#') {
                        offsetY -= 5;
                        offsetX += 2;
                    }
                    else if (ch == '%') {
                        offsetY -= 5;
                        offsetX -= 5;
                    }
                    else if (ch == '!') {
                        offsetY = -3;
                    }
                    else if (ch == '~') {
                        offsetX = -2;
                        offsetY -= 2;
                    }
                    else if (ch == '$') {
                        offsetY -= 9;
                    }
                    else if (ch == '>') {
                        offsetY -= 8;
                    }
                    else if (ch == '=') {
                        offsetY -= 4;
                    }
                }
                // Cells run down each column first: with 8 rows, cell 33 ('A') is in column 33 / 8
                // = 4, row 33 % 8 = 1, so with 11 x 12 cells the image is shifted by (44, 12) to
                // bring that cell under the pen.
                final int sourceX = glyph / rows * k.charWidth;
                final int imageY = penY - glyph % rows * k.charHeight;
                final int imageX = penX - sourceX;
                // The clip and the image move by the same offsets, so the whole cell is drawn at
                // (penX - offsetX, penY - offsetY).
                graphics.setClip(penX - offsetX, penY - offsetY, k.charWidth, k.charHeight);
                graphics.drawImage(image, imageX - offsetX, imageY - offsetY, Graphics.TOP | Graphics.LEFT);
                // In state 0 the pen moves by the cell width minus the table entry. State 1 means
                // a non-advancing icon was just drawn, so the state is cleared and the pen stays
                // where it is.
                switch (k.escapeState) {
                    case 0: {
                        penX += k.charWidth - k.charWidths[glyph];
                        break;
                    }
                    case 1: {
                        k.escapeState = 0;
                        continue;
                    }
                }
            }

            // Once all characters are drawn, the clip is set back to the stored screen size.
            graphics.setClip(0, 0, k.clipWidth, k.clipHeight);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Sums pen advances using the current font's width table and drawGlyphs' rules, so callers
     * must first select the font they will draw with. An escaped backslash counts as one
     * backslash. '=', '>' and '|' after a backslash count their icon's advance, and the other icon
     * characters count nothing. For "Ab" the width is (w - t[33]) + (w - t[65]), with 'b' using 98
     * - 33 = 65.
     */
    public static int measureWidth(final String s) {
        int width = 0;
        k.escapeState = 0;
        final int length = s.length();
        int advance = 0;
        for (int i = 0; i < length; ++i) {
            // The escaped backslash falls through to the measuring step below and is counted as a
            // plain backslash.
            if (s.charAt(i) == '\\' && k.escapeState == 1) {
                k.escapeState = 0;
            }
            else if ((s.charAt(i) == '=' || s.charAt(i) == '>' || s.charAt(i) == '|') && k.escapeState == 1) {
                // these icons advance the pen in drawGlyphs, by their cell one index down
                k.escapeState = 0;
                width += k.charWidth - k.charWidths[s.charAt(i) == '=' ? 101 : s.charAt(i) == '>' ? 102 : 106];
                continue;
            }
            else if ((s.charAt(i) == '#' || s.charAt(i) == '*' || s.charAt(i) == '%' || s.charAt(i) == '}' || s.charAt(i) == '~' || s.charAt(i) == '$' || s.charAt(i) == ';' || s.charAt(i) == '<') && k.escapeState == 1) {
                // These icons are drawn without moving the pen, so they add no width.
                k.escapeState = 0;
                continue;
            }
            else {
                if (s.charAt(i) == '\\') {
                    k.escapeState = 1;
                    continue;
                }
                k.escapeState = 0;
            }
            // Characters from 'a' up read one index lower, matching the cell shift in drawGlyphs.
            if (s.charAt(i) >= 'a') {
                advance = k.charWidth - k.charWidths[s.charAt(i) - 32 - 1];
            }
            else {
                advance = k.charWidth - k.charWidths[s.charAt(i) - 32];
            }
            width += advance;
        }
        return width;
    }

    /**
     * An index past the end of the table gives an empty string; a negative index, or a call before
     * loadStrings, throws.
     */
    public static String getString(final int index) {
        if (index >= k.localizedStrings.length) {
            return "";
        }
        return k.localizedStrings[index];
    }

    /**
     * Searches the keys in order and the first match wins. Its string instance is returned
     * unchanged, which findIconCode's identity checks rely on. A missing key returns the key
     * itself, and an empty string comes back when no keys are loaded.
     */
    public static String localize(final String key) {
        if (k.stringKeys == null) {
            return "";
        }
        for (int i = 0; i < k.stringKeys.length; ++i) {
            if (key.equals(k.stringKeys[i])) {
                return k.localizedStrings[i];
            }
        }
        return key;
    }

    /**
     * Draws at the top-left margin either the icon found for s or s itself on a striped
     * background.
     */
    public static void drawStartText(final String s, final Graphics graphics) {
        final byte iconCode = findIconCode(s);
        if (iconCode != -1) {
            drawIcon((byte)0, iconCode, ScreenConstants.marginX, ScreenConstants.marginY, 2, graphics);
        }
        else {
            drawTextWithBackground(s, ScreenConstants.marginX, ScreenConstants.marginY, graphics);
        }
    }

    /**
     * Right-aligned counterpart of drawStartText; the widths come from whichever font is selected
     * when it is called.
     */
    public static void drawEndText(final String s, final Graphics graphics) {
        final byte iconCode = findIconCode(s);
        if (iconCode != -1) {
            drawIcon((byte)0, iconCode, ScreenConstants.screenWidth - (ScreenConstants.marginX + k.charWidth), ScreenConstants.marginY, 2, graphics);
        }
        else {
            // The text ends at the right margin: with screen width 240, margin 4 and a 50 px
            // string, it starts at 240 - 4 - 50 = 186.
            drawTextWithBackground(s, ScreenConstants.screenWidth - ScreenConstants.marginX - measureWidth(s), ScreenConstants.marginY, graphics);
        }
    }

    // compares by identity against the loaded string instances
    public static byte findIconCode(final String s) {
        // Returns -1 when s is none of the listed entries. A string with equal text but a
        // different instance does not match, so callers must pass the instance returned by
        // getString or localize.
        byte code = -1;
        try {
            if (s == getString(19)) {
                code = 97;
            }
            else if (s == getString(21)) {
                code = 97;
            }
            else if (s == getString(20)) {
                code = 111;
            }
            else if (s == getString(17)) {
                code = 97;
            }
            else if (s == getString(76)) {
                code = 97;
            }
            else if (s == getString(77)) {
                code = 111;
            }
            else if (s == getString(82)) {
                code = 83;
            }
            else if (s == getString(81)) {
                code = 69;
            }
            else if (s == getString(83)) {
                code = 55;
            }
            else if (s == getString(84)) {
                code = 97;
            }
        }
        catch (Exception ex) {
            // Any exception, such as getString running before the strings are loaded, yields 97
            // instead of -1.
            code = 97;
        }
        return code;
    }

    /**
     * Draws one cell, chosen by code, from the selected font's image. These cells are laid out row
     * by row, unlike the column-first order of drawGlyphs. Mode 2 uses the alternate palette image
     * and any other mode the main one.
     */
    public static void drawIcon(final byte fontIndex, final byte iconCode, final int x, final int y, final int mode, final Graphics graphics) {
        selectFont(fontIndex);

        final Image image = (mode == 2) ? k.altPaletteImage : k.fontImage;

        // icons are laid out in rows of 14 cells
        final int row = iconCode / 14;
        final int column = iconCode % 14;

        // The clip is set to the full screen before and after, so this method leaves a
        // screen-sized clip rather than the one drawGlyphs restores.
        graphics.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
        graphics.setClip(x, y, k.charWidth, k.charHeight);
        // Code 97 sits at row 97 / 14 = 6, column 97 % 14 = 13, so with 11 x 12 cells the image is
        // shifted by (143, 72).
        graphics.drawImage(image, x - column * k.charWidth, y - row * k.charHeight, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
    }

    /**
     * Draws the striped strip behind s when the strip exists, then draws s with font 0 and the
     * alternate palette; the width is measured with the font that is current at the call.
     */
    public static void drawTextWithBackground(final String s, final int x, final int y, final Graphics g) {
        if (k.stripeBackground != null) {
            // The clip runs from 5 px left of x to 1 px past the end of the text, and from
            // stripeMargin above y down to y plus the strip height.
            g.setClip(x - 5, y - k.stripeMargin, measureWidth(s) + 6, k.stripeBackground.getHeight() + k.stripeMargin);
            if (k.stripeMargin != 0) {
                // With a margin of 5 and a 20 px strip, the clip runs from y - 5 for 25 px. The
                // first copy starts at y - 5 + 5 / 2 = y - 3. The clip then shrinks by 2 * 5 to 15
                // px, and a second copy is drawn at y - 5.
                g.drawImage(k.stripeBackground, g.getClipX(), g.getClipY() + k.stripeMargin / 2, Graphics.TOP | Graphics.LEFT);
                g.setClip(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() - (k.stripeMargin << 1));
                g.drawImage(k.stripeBackground, g.getClipX(), g.getClipY(), Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawImage(k.stripeBackground, g.getClipX(), g.getClipY(), Graphics.TOP | Graphics.LEFT);
            }
        }
        // drawText ends by setting the clip to clipWidth by clipHeight, so the narrow clip above
        // does not remain.
        drawText(s, x, y, 2, g);
    }
}
