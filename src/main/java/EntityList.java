import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The sprites of a race, drawn in the order they are held.
 */
public class EntityList extends Vector {

    public final void add(Sprite sprite) {
        addElement(sprite);
    }

    public final void draw(Graphics graphics) {
        // Sprites are drawn in the order they were added, so later ones paint over earlier ones.
        for (int index = 0; index < size(); ++index) {
            ((Sprite)elementAt(index)).draw(graphics);
        }
    }

    /**
     * The index of the first sprite that the given sprite overlaps, or -1 when it overlaps none.
     */
    public final int findContact(Sprite sprite) {
        // Only the first overlap is reported, even when several sprites overlap.
        for (int index = 0; index < size(); ++index) {
            if (sprite.overlaps((Sprite)elementAt(index))) {
                return index;
            }
        }
        return -1;
    }
}
