import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Sprite whose two frames alternate on each getFlags call while it is active.
 */
public final class Trap extends Sprite {
    public static Image[] frames2;

    public Trap(){
    }

    public Trap(int x_,int y_,int angleIndex_,int scrollIndex_,int left_,int top_,int frameRate_){
        super(x_,1,1,frameRate_,y_, angleIndex_, scrollIndex_, 0,0, left_,top_,0,12);
        this.setFrames(frames2);
    }

    /**
     * Builds both frames only once, but tileData is reread from the resource on every call, even
     * when both frames already exist.
     */
    public static void loadFrames() throws IOException {
        if (frames2 == null) {
            frames2 = new Image[2];
        }

        RaceCanvas.tileData = ImageLoader.readResource("/Rocket01.d");
        if (frames2[0] == null) {
            frames2[0] = ImageLoader.createImage(23, 12, 256, RaceCanvas.tileData, RaceCanvas.palette, 0, 0, 0,0);
        }

        if (frames2[1] == null) {
            frames2[1] = ImageLoader.createImage(23, 12, 256, RaceCanvas.tileData, RaceCanvas.palette, 0, 0, 1,0);
        }
    }

    /**
     * While solidFlag is positive and x is not negative, this flips the frame, moves x by speed
     * minus the player's scroll speed, and returns 0. Otherwise it returns 1 and leaves the sprite
     * where it is.
     */
    public int getFlags(){
        byte flags;
        int x_=x;
        int y_=y;
        if (super.solidFlag > 0 && x_>=0){
            if (frameIndex==0){
                frameIndex=1;
            } else {
                frameIndex=0;
            }

            x=x_+super.speed-RaceCanvas.road.speed;
            y=y_;
            flags=0;
        }
        else flags=1;

        return(int)flags;
    }
}
