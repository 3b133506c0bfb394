/*
 * Holds one on-screen object's position, frames and status flags, and paints it. draw sets a clip
 * rectangle, then layers an optional stun mark, a shadow, the current frame with a small vertical
 * bob, an icon and a bubble. Static image arrays supply the extras for every instance. animTick
 * drives the bob and the flicker of the extras, and it advances only inside drawShadow, so it
 * moves only while frameIndex is 0 and glowTimer is nonzero. overlaps tests for a collision on x
 * and on a thin band at the foot of each sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    public Image[] frames;
    public int frameIndex;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Depth key for draw order; SpriteManager.updateAll overwrites it on each pass with the bottom
     * edge, y + height.
     */
    public int sortKey;
    
    public int speed;
    public int mass;
    public int clipWidth;
    public int clipHeight;
    public boolean hidden = false;
    public boolean positionChanged;
    /**
     * SpriteManager sets this to 0 when this sprite is a trap, power-up or coin that has been
     * touched.
     */
    public int solidFlag=1;
    public int stuck;
    public int glowTimer;
    /**
     * Rows at the foot of the sprite that overlapsRect uses as its vertical test band.
     */
    public int bottomInset;
    public int recoverTimer;
    public int animTick;
    public int stunTimer;
    public int hitCount= 0;
    
    public static Image[] dustFrames;
    public static Image[] shadowFrames;
    public static Image[] stunFrames;
    public static Image[] bubbleFrames;
    public static Image[] iconFrames;
    
    public boolean stunned;
    public boolean dead;
    public boolean hasIcon;
    public boolean hasBubble;
    
    public int stunTicks;
    
    
    public Sprite() {
    }
    
    /**
     * frameSeq becomes the starting frame; width and height stay 0 until setFrames is called.
     */
    public Sprite(int frameSeq, int flags, int frameCount, int frameIndex, int x, int y, int speed, int mass, int sortKey, int clipWidth, int clipHeight, int playerCar, int bottomInset)
    {
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.mass = mass;
        this.frameIndex = frameSeq;
        this.sortKey = sortKey;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
        this.solidFlag = 1;
        this.bottomInset = bottomInset;
    }

    public final void setFrames(Image[] frames) {
        this.frames = frames;
        // The size comes from the first image alone, so the array must hold at least one frame.
        width = frames[0].getWidth();
        height = frames[0].getHeight();
    }
    
    // bit 0 set marks the sprite for removal
    public int getFlags() {
        return 0;
    }

    public final void draw(Graphics graphics) {
        graphics.setClip(0,0,clipWidth,clipHeight);
        if (!hidden) {
            if (stunned) {
                drawStun(graphics);
            }

            if (frameIndex== 0 && glowTimer != 0 ) {
                drawShadow(graphics);
            }

            // animTick % 6 gives the bob cycle: 0–1 draw 4 px up, 2–3 draw 2 px up and 4–5 draw at
            // y; e.g. animTick 9 gives 3, so the frame is drawn at y-2.
            if (animTick % 6 < 2) {
                graphics.drawImage(frames[frameIndex], x, y-4,Graphics.TOP|Graphics.LEFT);
            } else if (animTick% 6 < 4) {
                graphics.drawImage(frames[frameIndex], x, y-2,Graphics.TOP|Graphics.LEFT);
            } else {
                graphics.drawImage(frames[frameIndex], x, y,Graphics.TOP|Graphics.LEFT);
            }
            if (hasIcon) {
                drawIcon(graphics);
            }
            if (hasBubble) {
                this.drawBubble(graphics);
            }
        }
    }
    private void drawShadow(Graphics graphics) {
        if (shadowFrames != null) {
            if (animTick % 6 < 4) {
                graphics.drawImage(shadowFrames[0], x +1, y+20, Graphics.TOP|Graphics.LEFT);
            }
            else {
                graphics.drawImage(shadowFrames[1], x +1, y+20, Graphics.TOP|Graphics.LEFT);
            }
        }
        
        // The value before the increment is compared, so the counter reaches 5001 and then
        // restarts at 0.
        if (animTick++ > 5000)
            animTick = 0;
    }
    private void drawStun(Graphics graphics) {
        if (!stunned) return;
        // The mark is drawn only on even animTick values, which makes it flicker.
        if (animTick % 2 == 0 && stunFrames[0] != null) {
            graphics.drawImage(stunFrames[0], x-17, y+8,Graphics.TOP|Graphics.LEFT);
        }
        // Starting from stunTicks 0, this clears the stun on the 32nd call, when the old value 31
        // exceeds 30.
        if (stunTicks++ > 30) {
            stunned = false;
        }
    }
    private void drawBubble(Graphics graphics) {
        if (!hasBubble) return;
        if (animTick % 2 == 0 && bubbleFrames[0] != null) {
            graphics.drawImage(bubbleFrames[0], x, y,Graphics.TOP|Graphics.LEFT);
        }
    }
    private void drawIcon(Graphics graphics) {
        if (!hasIcon) return;
        if (animTick % 2 == 0 && iconFrames != null) {
            graphics.drawImage(iconFrames[0], x-2, y-8,Graphics.TOP|Graphics.LEFT);
        }
    }
    
    public final boolean overlaps(Sprite sprite) {
        if (sprite == this) {
            return false;
        }
        return this.overlapsRect(sprite.x, sprite.y, sprite.width, sprite.height, sprite.bottomInset);
    }

    private boolean overlapsRect(int x, int y, int width, int height, int bottomInset) {
        // The x ranges must overlap, and on y only the bands [bottom - bottomInset, bottom) of the
        // two sprites are compared; e.g. this sprite at y=10 with height 20 and inset 4 gives
        // 26–30, and another at y=12 with the same sizes gives 28–32, so they overlap.
        if (x < this.x + this.width && this.x < x + width && y + height - bottomInset < this.y + this.height && this.y + this.height - this.bottomInset < y + height) {
            return true;
        }
        return false;
    }

}
