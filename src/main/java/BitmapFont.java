import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text with MIDP's system fonts. Sizes 1 to 3 are small, medium and large; the
 * anchor is 0 left, 1 centre or 2 right of x, with y at the top of the text.
 */
public final class BitmapFont {
    /**
     * Index 0 is size 1. Only size 1 is plain; sizes 2 and 3 are bold.
     */
    private static final Font[] fonts = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)};
    private static final int[] anchors = {Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT};
    // Size 1's cell: a glyph of middling width and the 4 pixels of spacing that paintMessage's wrap
    // takes off again; and its line height.
    public static int charWidth = fonts[0].charWidth('0') + 4;
    public static int charHeight = fonts[0].getHeight();

    /**
     * White text on a black shadow, so it reads on the dark road and on the light screens alike.
     */
    public static void drawString(Graphics g, String text, int x, int y, int size, int anchor) {
        // size must be 1 to 3 and anchor 0 to 2, or the array lookups here throw.
        g.setFont(fonts[size - 1]);
        g.setColor(0x000000);
        // The shadow goes 1 pixel right and down and is drawn first, so the white text sits on top
        // of it.
        g.drawString(text, x + 1, y + 1, Graphics.TOP | anchors[anchor]);
        g.setColor(0xffffff);
        g.drawString(text, x, y, Graphics.TOP | anchors[anchor]);
    }

    public static int stringWidth(String text, int size) {
        // This width leaves out the extra pixel the shadow adds on the right.
        return fonts[size - 1].stringWidth(text);
    }
}
