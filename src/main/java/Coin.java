import javax.microedition.lcdui.Image;

/**
 * The item box on the road. TileLayer's marker 9 puts it ahead; a car that drives into it takes
 * it, and when that car is the player's the power-up roulette starts.
 */
public final class Coin extends Sprite {
    public static Image[] frames;

    public Coin() {
    }

    public Coin(int x, int y, int clipWidth, int clipHeight, int n) {
        super(0, 0, n, 0, x, y, 0, 0, 0, clipWidth, clipHeight, 0, 12);
        setFrames(frames);
    }

    public static void loadImages() {
        if (frames == null) {
            frames = new Image[1];
        }
        // One 14x14 frame, with palette index 0 transparent.
        frames[0] = ImageLoader.createImage(14, 14, 256, ImageLoader.readResource("/Coin.d"), RaceCanvas.palette, 0, 0, 0, 0);
    }

    public int getFlags() {
        x = x - RaceCanvas.road.speed;
        // This runs on the first frame that solidFlag is 0 and sets it back to 1, so it acts once
        // each time the flag is cleared. spinPending is raised only when stuck is 0.
        if (solidFlag == 0) {
            if (stuck == 0) {
                RaceCanvas.spinPending = true;
                RaceCanvas.spinFrames = 0;
            }
            // Off the road until the marker brings it back.
            solidFlag = 1;
            x = -200;
        }
        return 0;
    }
}
