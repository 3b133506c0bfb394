import javax.microedition.lcdui.Image;

/**
 * The player's car. In the menu it drives in and stops; in a race it keeps its x while the road
 * scrolls under it, and changes lane by mass, which the lane keys set.
 */
public final class Hero extends Sprite {
    public static Image[] frames;
    public static int sceneMode;
    public static int spinTimer;
    public int driveInSpeed;
    public int distance;
    public int direction;
    public boolean boosting;
    public int boostTimer;
    public boolean movingUp;
    public boolean changingLane;
    public boolean spinning;
    public int frame;

    public Hero() {
    }

    public Hero(int x, int y, int clipWidth, int clipHeight, int n) {
        super(0, 0, n, 0, x, y, 0, 0, 0, clipWidth, clipHeight, 0, 12);
        setFrames(frames);
        glowTimer = 1;
        hasIcon = true;
    }

    // The car; frames 1 and 2, the spin, are filled by RaceCanvas.
    public static void loadImages() {
        if (frames == null) {
            frames = new Image[3];
        }
        frames[0] = ImageLoader.createImage(37, 25, 256, ImageLoader.readResource("/Hero.d"), RaceCanvas.palette, 0, 0, 0, 0);
    }

    public static void loadMenuImages() {
        // Two 35x6 frames from one strip, so frame 1 starts at byte 210. tileData is reused here
        // as scratch space.
        shadowFrames = new Image[2];
        RaceCanvas.tileData = ImageLoader.readResource("/Shadow.d");
        for (int i = 0; i <= 1; i = i + 1) shadowFrames[i] = ImageLoader.createImage(35, 6, 256, RaceCanvas.tileData, RaceCanvas.palette, 0, 0, i, 0);
    }

    public static void loadRaceImages() {
        iconFrames = new Image[] {ImageLoader.createImage(8, 8, 256, ImageLoader.readResource("/Icon.d"), RaceCanvas.palette, 0, 0, 0, 0)};
    }

    // The boost flame behind the car.
    public static void loadRaceFrames() {
        stunFrames = new Image[] {ImageLoader.createImage(16, 10, 256, ImageLoader.readResource("/Flame.d"), RaceCanvas.palette, 0, 0, 0, 0)};
    }

    // The bubble over a frozen or thunderstruck car.
    public static void loadRaceEffects() {
        bubbleFrames = new Image[] {ImageLoader.createImage(37, 25, 256, ImageLoader.readResource("/Bubble.d"), RaceCanvas.palette, 0, 0, 0, 0)};
    }

    // The menu's drive-in: the car rolls in at speed and slows to a stop.
    public void update() {
        if (sceneMode == 1 && driveInSpeed > 0) {
            // The division truncates. Example: starting at 20, the car moves 45 pixels over 20
            // frames and the last 3 steps move it 0.
            x = x + driveInSpeed / 4;
            driveInSpeed = driveInSpeed - 1;
        }
    }

    public int getFlags() {
        y = y + mass;
        // y + 21 > 115 is the same test as y > 94, so y always ends in 58 to 94.
        if (y < 58) y = 58;
        else if (y + 21 > 115) y = 94;
        distance = distance + RaceCanvas.road.speed;
        if (boosting) {
            // The flame starts only on the first boost frame. boostTimer is not reset here, and
            // the boost ends on the frame it reaches 31.
            if (boostTimer == 0) {
                stunned = true;
                stunTicks = 0;
            }
            if (++boostTimer > 30) boosting = false;
        }
        // Its own spin takes precedence: while it lasts, the knock animation and stunTimer are
        // skipped. spinTimer is static, so all Hero instances share it.
        if (spinning) {
            frameIndex = 1 + spinTimer % 2;
            if (++spinTimer > 30) {
                spinning = false;
                frameIndex = 0;
            }
        } else if (frameIndex != 0) {
            // Knocked into a spin by a hazard or a spinning car.
            frameIndex = 1 + stunTimer % 2;
            if (++stunTimer > 12) frameIndex = 0;
        }
        // The race keys wait while the car is knocked about.
        RaceCanvas.carCrashing = !spinning && frameIndex != 0;
        // A spinning car knocks the cars it touches and rides over traps and hazards.
        dead = spinning;
        return 0;
    }
}
