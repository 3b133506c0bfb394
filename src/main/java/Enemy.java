import javax.microedition.lcdui.Image;

/**
 * A rival car. Its speed, which traps and contacts also change, moves its screen x less the road's
 * speed, so it stays where it is on the course.
 */
public final class Enemy extends Sprite {
    public static Image[] frames;
    public int direction;
    public boolean boosting;
    public boolean movingUp;
    public boolean changingLane;
    public boolean spinning;
    public boolean frozen;
    public int racerIndex;
    public int frame;
    public int linkIndex;
    public int stepCount;
    public int carsAhead;
    public int distance;

    public Enemy() {
    }

    public Enemy(int x, int y, int clipWidth, int clipHeight, int n) {
        super(0, 0, n, 0, x, y, 0, 0, 0, clipWidth, clipHeight, 0, 12);
        setFrames(frames);
        glowTimer = 1;
    }

    // The car in the gang colours of the stage; frames 1 and 2, the spin, are filled by RaceCanvas.
    public static void loadImages() {
        if (frames == null) {
            frames = new Image[3];
        }
        frames[0] = ImageLoader.createImage(37, 25, 27, ImageLoader.readResource("/ES1.d"), ImageLoader.readResource("/ES" + RaceCanvas.roadNumber + ".p"), 26, 0, 0, 0);
    }

    public int getFlags() {
        hasBubble = frozen;
        if (frozen) {
            // The four rivals count the freeze down together.
            if (++RaceCanvas.raceStep > 120) frozen = false;
        } else if (RaceCanvas.frameCounter > 30) {
            // After the countdown the speed wanders towards a top of 11 to 13.
            if (++stepCount % 7 == 0) {
                // The remainder is -2 to 2, so its absolute value gives 0 to 2. The speed moves by
                // 1 only every 7th step, so going from 0 to 11 takes 77 steps.
                int top = 11 + Math.abs(RaceCanvas.random.nextInt() % 3);
                if (speed < top) speed = speed + 1;
                else if (speed > top) speed = speed - 1;
            }
            distance = distance + speed;
            x = x + speed;
        }
        x = x - RaceCanvas.road.speed;
        // Blocked by a car in its lane, it moves over to the other lane, at y 62 or 87.
        if (positionChanged && !changingLane) {
            changingLane = true;
            // 74 lies between the lanes, so a car in the lower lane moves up and one in the upper
            // lane moves down.
            movingUp = y > 74;
        }
        positionChanged = false;
        if (changingLane) {
            // At 5 pixels a frame, the 25 pixels between the lanes take 5 frames.
            y = y + (movingUp ? -5 : 5);
            if (y <= 62 || y >= 87) {
                y = movingUp ? 62 : 87;
                changingLane = false;
            }
        }
        // stunTimer is not reset here, so the spin's length depends on its value when frameIndex
        // is set.
        spinning = frameIndex != 0;
        if (spinning) {
            frameIndex = 1 + stunTimer % 2;
            if (++stunTimer > 12) frameIndex = 0;
        }
        // spinning was read before this frame's update, so dead stays true on the frame that ends
        // the spin.
        dead = spinning;
        return 0;
    }
}
