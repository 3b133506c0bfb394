import javax.microedition.lcdui.Image;

/**
 * A hazard on the road, of kind 0 or 1, placed by TileLayer's markers 10 and 11. A car that hits it
 * loses speed and spins; then, or once it has scrolled off, it is removed.
 */
public final class PowerUp extends Sprite {
    public static Image[] frames;

    public PowerUp() {
    }

    public PowerUp(int kind, int x, int y, int clipWidth, int clipHeight, int n) {
        super(kind, 0, n, 0, x, y, 0, 0, 0, clipWidth, clipHeight, 0, 12);
        setFrames(frames);
    }

    public static void loadImages() {
        if (frames == null) {
            frames = new Image[2];
        }
        RaceCanvas.tileData = ImageLoader.readResource("/Obstacle.d");
        // Kinds 0 and 1 are frames 0 and 1 of one strip of 16x12 frames, so frame 1 starts at byte
        // 192.
        for (int i = 0; i <= 1; i = i + 1) frames[i] = ImageLoader.createImage(16, 12, 256, RaceCanvas.tileData, RaceCanvas.palette, 0, 0, i, 0);
    }

    public int getFlags() {
        x = x - RaceCanvas.road.speed;
        // Returns 1, to be removed, once solidFlag has dropped to 0 or the right edge has passed x
        // 0. Example: 16 wide, it goes at x -16.
        return (solidFlag > 0 && x > -width) ? 0 : 1;
    }
}
