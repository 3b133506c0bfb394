/*
 * Draws a scrolling band of tiles through an off-screen buffer and moves it by speed pixels per
 * frame. init sizes the grid from the tile image and screen sizes, and it must run before draw.
 * Each draw shows the previous buffer shifted by speed, repaints the buffer from
 * RaceCanvas.bufferImage and the tiles, shows it, then calls scroll. scroll advances scrollPos
 * and, after a full tile, rotates the tile array by one stripe. Layout 2 moves tiles vertically;
 * other layouts place rows right to left across the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {
    public byte layout;
    public byte scrollPos=0;
    public int offset;
    public int speed;
    public byte cycles=0;
    public int tileWidth;
    public int tileHeight;
    public int rows;
    public int columns;
    /**
     * When set, scroll passes stripes between this array and tiles so that both cycle as one
     * longer sequence.
     */
    public byte[] prevTiles=null;
    public byte[] tiles;
    public int stripes;
    public boolean atStart;
    public Image[] tileImages;
    public Image buffer; 
    public Graphics bufferGraphics;
    public boolean loop=false;
    public boolean finished=false;
    public int stride;
    public int variant=0;
    public int screenWidth=140;
    public int screenHeight=116;
    public static int currentSpeed;

     public void init(byte[] tiles_,byte[] prevTiles_,byte speed_,boolean loop_,byte layout_,Image[] tileImages_,int variant_){
        try{
            variant=variant_;
            tileImages=tileImages_;
            tiles=tiles_;
            prevTiles=prevTiles_;
            speed=speed_;
            tileWidth=tileImages[0].getWidth();
            tileHeight=tileImages[0].getHeight();
            layout=layout_;
            if(this.layout==2){
                // One extra row means a partly scrolled row never leaves a gap; layouts other than
                // 2 swap the roles of the screen axes.
                columns = screenWidth / tileWidth + (screenWidth % tileWidth > 0?1:0);
                rows = screenHeight / tileHeight + 1 + (screenHeight % tileHeight > 0?1:0);
            } else {
                columns = screenHeight / tileHeight + (screenHeight % tileHeight > 0?1:0);
                rows = screenWidth / tileWidth + 1 + (screenWidth % tileWidth > 0?1:0);
            }
            // Replaces the column count just computed, so columns depends only on variant while
            // rows keeps its screen-based value.
            if(variant==93)
               columns = 5;
             else columns = 4;

            stride=columns;
            stripes=tiles.length/columns;
            // draw starts reading at offset, so only the last columns*rows entries appear; for
            // example 40 tiles, 4 columns and 6 rows give 10 stripes and offset 16.
            offset=(tiles.length)-(columns*rows);
            cycles=0;
            scrollPos=0;
            atStart=true;
            finished=false;
            loop=loop_;
            if(variant==94){
                // One tile of margin in each direction leaves room for a tile that is partly
                // scrolled in.
                buffer = Image.createImage(screenWidth+tileWidth,64+tileHeight);
                bufferGraphics = buffer.getGraphics();
                return;
            }
           buffer = Image.createImage(screenWidth+tileWidth,screenHeight+tileHeight);
                bufferGraphics = buffer.getGraphics();
        }catch(Exception ee){}
    }

    public void draw(Graphics graphicsContext,boolean paintAll){
        int tileCounter=0;
        int pixelX=0;
        int pixelY=0;
        byte tileIndex=0;

        // Assigns the field, so speed stays 0 on later frames until init sets it again.
        if(RaceCanvas.transitioning)
            speed=0;

        if(layout==2){
            graphicsContext.drawImage(buffer,0,finished?0:speed,Graphics.TOP|Graphics.LEFT);
        } else {
          if(variant==93)
            graphicsContext.setClip(finished?0:-speed,52,screenWidth+speed,64);
           else graphicsContext.setClip(finished?0:-speed,0,screenWidth+speed,52);
            graphicsContext.drawImage(buffer,finished?0:-speed,0,Graphics.TOP|Graphics.LEFT);
        }
         bufferGraphics.drawImage(RaceCanvas.bufferImage,0,0,Graphics.TOP|Graphics.LEFT);
        tileCounter=offset;
        for (int currentRow = 0; currentRow < rows; currentRow++) {
          for (int currentColumn=0; currentColumn < columns;currentColumn++) {
                // Without paintAll only rows 0 and 1 are redrawn; tileCounter advances only for
                // drawn tiles, which works because those are the first entries read from offset.
                if(paintAll||currentRow<=1){
            tileIndex = tiles[tileCounter];
            pixelX = currentColumn * tileWidth;
            pixelY =  (currentRow-1)*this.tileHeight+scrollPos;
            if(variant==93){
                if(layout!=2){
                   // Horizontal placement: row index sets x from the right, shifted left by
                   // scrollPos, and column index sets y below a 52-pixel band.
                   pixelX=(rows-1)*tileWidth-(currentRow*tileWidth)-scrollPos;
                   pixelY=52+currentColumn*tileHeight;
                }

                // Tiles above 8 are spawn markers and are drawn as tile 0
                if(tileIndex>8){
                    // Each marker spawns only while its flag is true and then clears that flag, so
                    // one flag setting yields at most one spawn.
                    if(tileIndex==9){
                        if(RaceCanvas.raceIntroDone){
                           RaceCanvas.raceIntroDone=false;
                           RaceCanvas.overlaySprite.x=screenWidth;
                           // Math.abs of a remainder in -30..30 gives 0..30, so y falls in 68..98.
                           RaceCanvas.overlaySprite.y=68+Math.abs(RaceCanvas.random.nextInt()%31);
                        }
                    } else {
                        if(tileIndex==10){
                            if(RaceCanvas.startReadyFlag){
                               RaceCanvas.startReadyFlag=false;

                               RaceCanvas.spriteList.add(new PowerUp(0,screenWidth,68+Math.abs(RaceCanvas.random.nextInt()%31),screenWidth,screenHeight,2));
                            }
                        } else {
                            if(tileIndex==11){
                               if(RaceCanvas.rivalsActive){
                                   RaceCanvas.rivalsActive=false;
                                   RaceCanvas.spriteList.add(new PowerUp(1,screenWidth,68+Math.abs(RaceCanvas.random.nextInt()%31),screenWidth,screenHeight,2));
                               }
                            }
                        }
                    }

                    tileIndex=0;
                }
            } else {
                if(tileIndex==20){
                    tileIndex=13;
                }
                if(layout!=2){
                    pixelX=(rows-1)*tileWidth-(currentRow*tileWidth)-scrollPos;
                    pixelY=10+currentColumn*tileHeight;
                }
            }

            bufferGraphics.drawImage(tileImages[tileIndex],pixelX, pixelY ,Graphics.TOP|Graphics.LEFT);
                tileCounter++;}
            }
        }

        graphicsContext.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);

        scroll();
    }
    
    private void scroll(){
        byte[] newTiles;
        int lastStripe;
        // After a full tile, the last stripe moves to the front and the rest shift back one
        // stripe. scrollPos is a byte, so tileHeight plus speed must stay below 128.
        if(scrollPos > tileHeight){
            scrollPos=0;
            cycles++;
            newTiles=new byte[tiles.length];

            lastStripe=(stripes-1) * stride;

            if(prevTiles!=null){
                System.arraycopy(prevTiles,lastStripe,newTiles,0,stride);
                // arraycopy handles overlapping ranges as if through a temporary copy, so this
                // shifts prevTiles back one stripe in place.
                System.arraycopy(prevTiles,0,prevTiles,stride,lastStripe);
                System.arraycopy(tiles,lastStripe,prevTiles,0,stride);
            } else System.arraycopy(tiles,lastStripe,newTiles,0,stride);

            System.arraycopy(tiles,0,newTiles,stride,lastStripe);
                
            // After stripes-rows shifts the window shows the array's first rows stripes; finished
            // then freezes scrollPos and drops the speed offset in draw.
            if((loop&&atStart)&&cycles == stripes - rows)
                finished=true;
            
            // After stripes shifts the array is back in its starting order.
            if (cycles == stripes){
                cycles = 0;
                atStart=true;
            }

            tiles = newTiles;
        }

        if(!finished)
            scrollPos=(byte)(scrollPos+speed);

    }

}
