import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Sprite whose two frames alternate on each getFlags call while it is active.
 */
public final class Trap extends Sprite {
    public static Image[] frames;

    public Trap(){
    }

    public Trap(int frameSeq_,int x_,int y_,int speed_,int clipWidth_,int clipHeight_,int frameIndex_){
        super(frameSeq_,1,1,frameIndex_,x_, y_, speed_, 0,0, clipWidth_,clipHeight_,0,12);
        this.setFrames(frames);
    }

    /**
     * Builds both frames only once, but tileData is reread from the resource on every call, even
     * when both frames already exist.
     */
    public static void loadImages() throws IOException {
        if (frames == null) {
            frames = new Image[2];
        }

        RaceCanvas.tileData = ImageLoader.readResource("/Rocket01.d");
        if (frames[0] == null) {
            frames[0] = ImageLoader.createImage(23, 12, 256, RaceCanvas.tileData, RaceCanvas.palette, 0, 0, 0,0);
        }

        if (frames[1] == null) {
            frames[1] = ImageLoader.createImage(23, 12, 256, RaceCanvas.tileData, RaceCanvas.palette, 0, 0, 1,0);
        }
    }

    /**
     * While solidFlag is positive and x is not negative, this flips the frame, moves x by speed
     * minus the player's scroll speed, and returns 0. Otherwise it returns 1 and leaves the sprite
     * where it is.
     */
    public int getFlags(){
        int flags;
        if (solidFlag > 0 && x>=0){
            if (frameIndex==0){
                frameIndex=1;
            } else {
                frameIndex=0;
            }

            x=x+speed-RaceCanvas.road.speed;
            flags=0;
        }
        else flags=1;

        return flags;
    }
}
