/**
 * The screen's size and where the soft-key labels go: drawStartText puts the left label at
 * (marginX, marginY) and drawEndText the right one at the right edge less marginX. The stripe
 * behind a label reaches 5 px left of it and from 5 px above it to 20 px below it.
 */
final class ScreenConstants {
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    public static final int marginX = 6;
    public static final int marginY = 296;
}
