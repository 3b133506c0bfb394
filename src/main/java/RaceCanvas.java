/*
 * Runs every screen of a small racing game on a shared 128×116 offscreen buffer. A fixed-rate
 * timer advances game state and asks for repaints, paint() picks a drawing routine by screenId,
 * and key events are routed by the same screenId. Screen changes go through changeScreen, which
 * freezes the timer under a placeholder id and then calls loadScreen on a separate thread;
 * loadScreen frees the previous images, loads the new ones and sets the final screenId. A race is
 * built by initGame and then advanced jointly by the timer (speed, clock, sprite updates) and
 * paintRace (rank, finish line, item effects, results and saving), with most of this state held in
 * static fields shared by the timer, event, loader and network threads. The Runnable run() posts
 * to the server address from the app properties in up to three steps chosen by authStep and
 * reports the outcome on screen 32.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 主遊戲畫面的Canvas類別
 *  run()依authStep送出手機號碼、驗證密碼，或上傳分數並取得排名
 */
public final class RaceCanvas extends Canvas implements Runnable
{
    /**
     * Owning MIDlet, used to switch displays, read app properties such as gid, uid, url and email,
     * open the upload form and end the application.
     */
    public MainMidlet midlet;
    public SaveData saveData;
    public Timer timer;
    /**
     * Rows of scrolled text shown per page by paintCredits; a page step moves (textLineCount - 1)
     * rows, so one row repeats. loadScreen sets it to 7, or to 3 for the ending.
     */
    public byte textLineCount = 7;
    /**
     * 0 while driving, 1 while the three-item pause menu is open, 2 while the plain Pause overlay
     * set by hideNotify is shown.
     */
    public byte menuMode;
    public byte menuIndex;
    /**
     * Menu selection waiting to be applied; the timer copies it into menuIndex on the fifth tick
     * after a navigation key, while the car drives back in.
     */
    public byte pendingMenuIndex;
    /**
     * Current story stage, 1 to 5, read from the save in loadScreen(11); course icons whose index
     * is below it are shown unlocked.
     */
    public static byte stage;
    /**
     * Timer tick count, raised every 83 ms; it drives animation, blinking, the countdown and the
     * race clock, and is reset to 0 when a race starts and when several screens load.
     */
    public static int frameCounter;
    /**
     * Width in pixels of each black fade bar, from 0 to 64; at 64 the left and right bars meet and
     * cover the whole 128-pixel width.
     */
    public static int fadeWidth;
    /**
     * Vertical offset of scrolled text, 0 or negative in steps of 10 pixels per row, so
     * -scrollOffset/10 is the first visible row.
     */
    public static int scrollOffset;
    public static int scrollTarget;
    /**
     * Offscreen buffer and its Graphics, created once and shared by every instance; each painter
     * draws here and paint copies the result to the screen.
     */
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public static Image coverImage;
    public static Image footerImage;
    public static Image[] arrowImages;
    public static boolean carCrashing;
    /**
     * Sprites of the current race, filled by initGame with the player, an overlay Coin and four
     * rivals, plus traps dropped later; releaseImages drops it.
     */
    public static SpriteManager spriteList;
    public String[] textLines;
    public String[] menuItems;
    public String[] pauseItems;
    /**
     * While true the timer advances nothing and only repaints screen 90, so pause and fade frames
     * show a frozen race.
     */
    public static boolean transitioning;
    public static boolean fadingIn;
    /**
     * Screen being shown: 90 race, 91 story course map, 92 practice course pick, 11 title, 12 main
     * menu, 31 loading, 33 stage intro, 32 upload status, 41, 42, 60 and 80 text screens, 50 high
     * score, 20 exit, and 30 while a change is pending.
     */
    public int screenId;
    /**
     * Sent as the f field of the score upload; 1 from construction, then set to 0 once a step-3
     * response body has been read.
     */
    public int sessionMode;
    public static Hero player;
    public static Enemy[] rivals;
    /**
     * 0-based course shown on screens 91 and 92; in story mode loadScreen sets it to stage - 1.
     */
    public static int courseIndex;
    public static int spinFrames;
    public static int powerUpChoice;
    /**
     * Ticks since the last automatic speed step, capped at 10; a value of 7 or more lets the timer
     * raise the road speed by one.
     */
    public static int boostCharge;
    public static int raceStep;
    /**
     * X of the start or finish line graphic, moved left by the road speed on each race frame.
     */
    public static int finishX;
    /**
     * Player place from 1 to 5, counted from screen x positions while showRanking holds.
     */
    public static int rank;
    public static int leaderDistance;
    /**
     * Racer holding the largest x this frame: 0 to 3 for a rival, 4 for the player; leaderDistance
     * keeps that x and the lightning item strikes this racer.
     */
    public static int leaderIndex;
    /**
     * Race frames since the lightning item was used: 0 to 9 the bolt falls, 10 to 19 the leader is
     * slowed, 20 ends the effect.
     */
    public static int powerUpTimer;
    public static int secondsPart;
    public static int minutesPart;
    public static int hoursPart;
    /**
     * Race clock in whole seconds, raised by the timer about once per second.
     */
    public static int raceTime;
    /**
     * Frames since the finish line was crossed; paintRace uses it to pick which results phase to
     * draw.
     */
    public static int finishTimer;
    /**
     * Mode chosen in the main menu: 91 for the story run, 92 for practice. It decides the road
     * number, the loading screen and where the results lead.
     */
    public static int nextScreen;
    /**
     * Ticks since the last main-menu navigation key; the next navigation key is accepted only once
     * it is above 4.
     */
    public static int menuDelay;
    public static int tileCount;
    public static int roadNumber;
    /**
     * True while the Continue / New game prompt replaces the main menu list.
     */
    public static boolean showContinueMenu;
    /**
     * Makes the scenery and road layers redraw fully on the next race frame; set before a race and
     * cleared after one frame.
     */
    public static boolean needsRedraw;
    public static boolean startReadyFlag;
    public static boolean spinPending;
    public static boolean requestFailedFlag;
    public static boolean rivalsActive;
    public static boolean introScrolling;
    public static boolean finishScrolling;
    public static boolean startLinePending;
    public static boolean powerUpActive;
    public static boolean raceOver;
    public static boolean newRecord;
    public static boolean recordPending;
    public static boolean showRanking;
    public static boolean raceIntroDone;
    public String[] continueItems;
    public String[] mapNames;
    public static Image[] roadTiles;
    public static Image[] itemImages;
    public static Image[] mapIndicators;
    public static Image[] lightImages;
    public static Image[] startEndImages;
    public static Image[] mapIcons;
    public static Image[] miniCars;
    public static Image[] barImages;
    public static Image[] decorImages;
    public static Image[] signImages;
    public static Image[] scrollImages;
    public static Image[] miniMapBars;
    public static Image[] nonplayImages;
    public static Image[] cityTiles;
    /**
     * Top-left corners of the five course icons on the map image, indexed by courseIndex.
     */
    public static int[][] mapPositions;
    /**
     * Best practice times per course as six-digit hhmmss strings; 999999 marks a course with no
     * time yet.
     */
    public static String[] bestTimes;
    public static Image trackImage;
    public static Image menuImage;
    public static Image startEndImage;
    public static Image overlayImage;
    public static Image endingImage;
    public static Image thunderImage;
    public static Image blurImage;
    public static Image itemBoxImage;
    public static Image mapIconImage;
    public static Random random;
    public static TileLayer road;
    public static TileLayer scenery;
    /**
     * Palette passed to ImageLoader for most decoded images; road tiles and rival frames use the
     * per-course palette in paletteDataBytes instead.
     */
    public static byte[] palette;
    public String secondsText;
    public String minutesText;
    public String hoursText;
    public String rankSuffix;
    public String tileFile;
    public static byte[] tileData;
    public static byte[] paletteDataBytes;
    public static Coin overlaySprite;
    public static int score = 0;
    /**
     * Set by loadScreen once a story race has loaded; the next key on screen 33 then starts the
     * race.
     */
    public static boolean startReady;
    public static int bonusPoints = 0;
    /**
     * Set when the practice course changes; the timer reloads the scenery tiles on its next tick
     * and clears it, and left/right keys are ignored until then.
     */
    public static boolean loadingTile;
    public static int tileLoadTimer;
    public static SoundPlayer introMusic;
    public static SoundPlayer endingMusic;
    public static SoundPlayer powerSound;
    /**
     * Outcome of the current upload step, read after the request to choose how long the message
     * stays and whether stored credentials are cleared.
     */
    public boolean requestFailed;
    /**
     * Thread that owns the current upload; run() stops at its next check once this field no longer
     * refers to it, which is how Cancel and the step-2 chaining abandon a request.
     */
    public Thread workerThread;
    public String statusText = "";
    public String subText = "";
    public String detailText = "";
    /**
     * Upload step run() performs: 1 sends the phone number, 2 checks the password, 3 uploads the
     * score; run() moves it to 3 after step 2 succeeds.
     */
    public int authStep = 1;

    /**
     * Loads the palette, fills the course tables, allocates the image slots, starts the 83 ms tick
     * and creates the three sound players. The buffer is shared across instances, but the static
     * image arrays are allocated again on each construction.
     */
    public RaceCanvas (MainMidlet midlet)
    {
        this.midlet = midlet;
        // bufferGraphics is static, so a later instance reuses the buffer made by the first one.
        if (bufferGraphics == null)
        {
            bufferImage = Image.createImage (128, 116);
            bufferGraphics = bufferImage.getGraphics();
        }
        palette = ImageLoader.readResource ("/Unipal.p");
        mapPositions = new int[][] {{6, 72}, {33, 70}, {55, 84}, {82, 71}, {104, 84}};
        mapNames = new String[] {"Rockmaw", "Hajendad", "Tilisi", "Septima", "Toger"};
        // Placeholder meaning no best time; paintCourseInfo shows dashes for it and any real time
        // compares smaller.
        bestTimes = new String[] {"999999", "999999", "999999", "999999", "999999"};
        // Fifteen slots leave room for the largest scenery set, which has 13 tiles.
        cityTiles = new Image[15];
        roadTiles = new Image[8];
        barImages = new Image[4];
        decorImages = new Image[4];
        signImages = new Image[8];
        miniMapBars = new Image[2];
        mapIndicators = new Image[2];
        itemImages = new Image[5];
        miniCars = new Image[2];
        arrowImages = new Image[4];
        startEndImages = new Image[2];
        nonplayImages = new Image[4];
        lightImages = new Image[3];
        scrollImages = new Image[6];
        if (timer == null)
        {
            // timer is an instance field, so each new canvas schedules its own tick task here.
            timer = new Timer();
            //每83毫秒更新一次遊戲狀態並重繪
            timer.schedule (new TimerTask()
            {
                public void run()
                {
                    // Screen 30 is the placeholder set by changeScreen while loading, so no state
                    // moves until loadScreen sets the real screen; during a race transition only
                    // the repaint in the last branch runs, which lets paintRace animate the fade.
                    if (!transitioning && screenId != 30)
                    {
                        // Wrapping to 49 rather than 0 keeps the counter above 40, so the
                        // countdown does not reappear and the race key gate (above 30) stays open;
                        // the next tick reaches 50 and triggers a collection.
                        if (++frameCounter == 9999) frameCounter = 49;
                        // Every 50 ticks, about 4.15 s, a garbage collection is requested.
                        if (frameCounter % 50 == 0) System.gc();
                        // These four screens update on every tick and then repaint at the end of
                        // this block.
                        if (screenId == 90 || screenId == 12 || screenId == 92 || screenId == 91)
                        {
                            if (screenId == 90)
                            {
                                if (boostCharge < 10) boostCharge++;
                                // Without a boost the road is capped at 12; the boost item sets
                                // 16, and this cap pulls it back once player.boosting is cleared.
                                if (!player.boosting && road.speed > 12) road.speed = 12;
                                // Scenery moves at 1 while the road moves faster than 1, giving
                                // the slower background layer.
                                if (road.speed > 1) scenery.speed = 1;
                                else scenery.speed = 0;
                                //倒數結束後開始計時
                                if (frameCounter > 30 && frameCounter % 12 == 0 && !raceOver)
                                {
                                    // The first count happens at frameCounter 36, the first
                                    // multiple of 12 above 30, right after the Go! sign; 12 ticks
                                    // of 83 ms are 996 ms, so raceTime is close to seconds.
                                    raceIntroDone = true;
                                    raceTime++;
                                }
                                //自動加速
                                if (raceIntroDone && !raceOver && road.speed < 12 && boostCharge >= 7)
                                {
                                    // boostCharge is raised before this test, so after a reset it
                                    // reaches 7 on the seventh tick; going from 0 to 12 this way
                                    // takes about 12 × 7 = 84 ticks, about 7 s.
                                    road.speed++;
                                    boostCharge = 0;
                                }
                                // Braking and other effects can push the speed below zero; it is
                                // clamped here before the sprites move.
                                if (road.speed < 0) road.speed = 0;
                                spriteList.updateAll();
                            }
                            else if (screenId == 12)
                            {
                                // A navigation key sets menuDelay to 0; on the fifth tick the
                                // value 4 applies the pending selection, and counting stops at 5,
                                // which lets handleMenuKey accept keys again.
                                if (menuDelay <= 4)
                                {
                                    if (menuDelay == 4) menuIndex = pendingMenuIndex;
                                    menuDelay++;
                                }
                                // Keeps the car drive-in animation on the menu moving.
                                if (player != null) player.update();
                            }
                            else if (screenId == 92 && loadingTile && ++tileLoadTimer >= 1)
                            {
                                //練習模式換關時重新載入場景圖塊
                                if (courseIndex == 0)
                                {
                                    // Scenery tile set and tile count per course, the same table
                                    // loadScreen uses; the counts must not exceed the 15 cityTiles
                                    // slots.
                                    tileCount = 13;
                                    tileFile = "/CityTile.d";
                                }
                                else if (courseIndex == 1)
                                {
                                    tileCount = 9;
                                    tileFile = "/MountainTile.d";
                                }
                                else if (courseIndex == 2)
                                {
                                    tileCount = 9;
                                    tileFile = "/ForestTile.d";
                                }
                                else if (courseIndex == 3)
                                {
                                    tileCount = 10;
                                    tileFile = "/DesertTile.d";
                                }
                                else
                                {
                                    tileCount = 8;
                                    tileFile = "/SnowTile.d";
                                }
                                // tileLoadTimer is raised before the test against 1, so the reload
                                // runs on the first tick after a left/right key; the decoding
                                // happens on the timer thread, and paintCourseInfo shows Loading
                                // until it finishes.
                                tileData = ImageLoader.readResource (tileFile);
                                for (int i = 0; i < tileCount; i = i + 1)
                                    cityTiles[i] = ImageLoader.createImage (16, 16, 256, tileData, palette, 0, 0, i, 0);
                                // Clearing the flag lets paintCourseInfo draw the new tiles and
                                // handleMapKey accept left/right again.
                                loadingTile = false;
                            }
                            repaint();
                            return;
                        }
                        // Screens 11, 50 and 70 go to the else branch and repaint only on every
                        // fifth tick; the other screens here are repainted by their key handlers
                        // or by run().
                        if (screenId != 11 && screenId != 50 && screenId != 70)
                        {
                            // Loading and stage-intro screens repaint this canvas and, while the
                            // MIDlet still holds one, its canvas as well; loadScreen(11) clears
                            // that reference.
                            if (screenId == 31 || screenId == 33)
                            {
                                if (midlet.canvas != null) midlet.canvas.repaint();
                                repaint();
                                return;
                            }
                            // Screen 60 scrolls up 2 pixels per tick until scrollOffset reaches
                            // scrollTarget; after that the timer stops repainting it.
                            if (screenId == 60 && scrollOffset > scrollTarget)
                            {
                                scrollOffset -= 2;
                                repaint();
                                serviceRepaints();
                                return;
                            }
                            // Exit screen: the footer logo drawn by loadScreen stays for 2 s while
                            // the timer thread sleeps, then the MIDlet is destroyed.
                            if (screenId == 20)
                            {
                                try
                                {
                                    Thread.sleep (2000);
                                }
                                catch (Exception e) {}
                                midlet.destroyApp (false);
                                midlet.notifyDestroyed();
                                return;
                            }
                        }
                        else if (frameCounter % 5 == 0)
                        {
                            repaint();
                            return;
                        }
                    }
                    else if (screenId == 90) repaint();
                }
            }, 0, 83);
        }
        // Score uploads from this session send f = 1 until a step-3 response has been read.
        sessionMode = 1;
        introMusic = new SoundPlayer ("/Introduction.mid", "audio/midi");
        introMusic.setVolume (50);
        endingMusic = new SoundPlayer ("/Ending.mid", "audio/midi");
        endingMusic.setVolume (50);
        powerSound = new SoundPlayer ("/Power.wav", "audio/x-wav");
        powerSound.setVolume (40);
        setFullScreenMode (true);
    }

    public final void paint (Graphics g)
    {
        // Each painter may change the clip, so it is reset before and after dispatch; ids without
        // a painter, such as 30 while loading, leave the previous buffer contents.
        bufferGraphics.setClip (0, 0, 128, 116);//繪圖區域
        //主遊戲畫面
        if (screenId == 90) paintRace();
        else if (screenId == 91) paintCourseSelect();
        else if (screenId == 92) paintCourseInfo();
        else if (screenId == 11 || screenId == 12) paintTitle();
        else if (screenId == 31 || screenId == 32 || screenId == 33) paintMessage();
        else if (screenId == 42 || screenId == 41 || screenId == 60 || screenId == 80) paintCredits();
        else if (screenId == 50) paintHighScore();
        else if (screenId == 20) paintFooterLogo();
        // The one-pixel black border is drawn last so it sits over every screen.
        bufferGraphics.setClip (0, 0, 128, 116);
        bufferGraphics.setColor (0, 0, 0);
        bufferGraphics.drawRect (0, 0, 127, 115);
        g.drawImage (bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void showNotify()
    {
        // In a race transitioning stays set, so the pause overlay from hideNotify remains until
        // the player resumes with the left soft key.
        if (screenId != 90) transitioning = false;
        repaint();
    }

    public final void hideNotify()
    {
        //比賽中被系統中斷時記下目前速度, 恢復遊戲時使用
        if (screenId == 90 && !transitioning) TileLayer.currentSpeed = road.speed;
        // Shows the Pause overlay at full fade width, so the race reappears covered;
        // handleRaceKey's resume path fades it out, and on other screens showNotify clears
        // transitioning again.
        transitioning = true;
        fadingIn = true;
        menuMode = 2;
        fadeWidth = 64;
        repaint();
    }

    //按鍵碼 -21/21/23/-23 為左軟鍵, -22/22 為右軟鍵
    public final void keyPressed (int keyCode)
    {
        //主遊戲畫面
        if (screenId == 90)
        {
            // During the results phase race keys are ignored until paintRace changes the screen.
            if (raceOver == false) handleRaceKey (keyCode);
            return;
        }

        //選單和標題
        if (screenId == 11 || screenId == 12) handleMenuKey (keyCode);
        //高分畫面, 回到主選單
        else if (screenId == 50)
        {
            // Right soft key leaves the high score screen for the main menu.
            if (keyCode == -22 || keyCode == 22) changeScreen (12);
        }
        //作者資訊, 故事背景, 還有結束畫面
        else if (screenId == 42 || screenId == 41 || screenId == 60 || screenId == 80)
            handleScrollKey (keyCode);
        //選關畫面
        else if (screenId == 91 || screenId == 92) handleMapKey (keyCode);
        //結局畫面
        else if (screenId == 80)
        {
            if (keyCode == -21 || keyCode == 21 || keyCode == 23 || keyCode == -23)
                changeScreen (50);
        }
        //資料送出時的過場畫面
        else if (screenId == 32)
        {
            // Clearing workerThread makes run() return at its next check without changing screens,
            // so the screen change here takes over.
            if (keyCode == -22 || keyCode == 22)
            {
                workerThread = null;
                changeScreen (50);
            }
        }
        else if (screenId == 33 && startReady == true)
        {
            // The story race starts on the first key after loading has finished; resetting
            // frameCounter starts the 3-2-1 countdown from zero.
            screenId = 90;
            startReady = false;
            frameCounter = 0;
        }
    }

    public final void keyRepeated (int keyCode)
    {
        // Held keys are handled only during a race.
        if (screenId == 90) handleRepeatKey (keyCode);
    }

    public final void keyReleased (int keyCode)
    {
        // Releasing up or down in a race stops the lane change.
        if (screenId == 90)
            handleRaceKeyRelease (keyCode);
        else if (screenId == 50)
        {
            // The left soft key opens the upload form only when a last score exists and has not
            // been uploaded, the same case in which paintHighScore blinks that score.
            if ((keyCode == -21 || keyCode == 21 || keyCode == 23 || keyCode == -23) &&
                (saveData.scores[1] != 0 && saveData.uploaded == 0))
                midlet.display.setCurrent (midlet.uploadForm ());
        }
        else if (screenId == 80)
        {
            if (keyCode == -21 || keyCode == 21 || keyCode == 23 || keyCode == -23)
                changeScreen (50);
        }
    }

    //比賽的初始化
    private void initGame()
    {
        // Called at the end of loadScreen(90) after the road and scenery tiles are loaded;
        // menuMode 0 closes any pause menu left from an earlier race.
        menuMode = 0;

        //關卡用到的影像
        try
        {
            // Any failure while loading these sprite images is swallowed, leaving the slots that
            // failed empty.
            Enemy.loadImages();
            Coin.loadImages();
            PowerUp.loadImages();
            Trap.loadImages();
            Hero.loadRaceImages();
            Hero.loadRaceFrames();
            Hero.loadRaceEffects();
            thunderImage = Image.createImage ("/ThunderStrike.i");
            // Hero.frames[1] and [2] and Enemy.frames[1] and [2] are replaced for each race; the
            // rival frames use the "/ES" + roadNumber palette, so their colours follow the course.
            tileData = ImageLoader.readResource ("/HeroSpin.d");
            Hero.frames[1] = ImageLoader.createImage (37, 25, 256, tileData, palette, 0, 0, 0, 0);
            Hero.frames[2] = ImageLoader.createImage (37, 25, 256, tileData, palette, 0, 0, 1, 0);
            tileData = ImageLoader.readResource ("/ES2.d");
            paletteDataBytes = ImageLoader.readResource ("/ES" + roadNumber + ".p");
            Enemy.frames[1] = ImageLoader.createImage (37, 25, 27, tileData, paletteDataBytes, 26, 0, 0, 0);
            Enemy.frames[2] = ImageLoader.createImage (37, 25, 27, tileData, paletteDataBytes, 26, 0, 1, 0);
            tileData = ImageLoader.readResource ("/Item.d");
            for (int i = 0; i <= 4; i = i + 1) itemImages[i] = ImageLoader.createImage (14, 14, 256, tileData, palette, 0, 0, i, 0);
            itemBoxImage = Image.createImage ("/ItemBox.i");
        }
        catch (Exception e) {}

        //精靈管理者
        spriteList = new SpriteManager();
        // player must already exist; it is created by loadScreen(12), which always comes before a
        // race.
        player.x = 31;
        player.y = 62;
        Hero.sceneMode = 0;
        player.driveInSpeed = 0;
        player.distance = 0;
        spriteList.add (player);
        overlaySprite = new Coin (-200, 300, 128, 116, 1);
        spriteList.add (overlaySprite);
        // The four rivals are created once and reused; every race resets their fields below.
        if (rivals == null)
        {
            rivals = new Enemy[4];//定義敵車的陣列
            for (int i = 0; i <= 3; i = i + 1) rivals[i] = new Enemy (-16, 78, 128, 116, 3);
        }
        //敵車的初始化
        for (int i = 0; i <= 3; i = i + 1)
        {
            rivals[i].direction = 2;
            rivals[i].speed = 0;
            rivals[i].mass = 0;
            rivals[i].boosting = false;
            rivals[i].movingUp = false;
            rivals[i].changingLane = false;
            rivals[i].spinning = false;
            rivals[i].frozen = false;//冰凍狀態
            rivals[i].speed = 1;
            rivals[i].racerIndex = i;
            rivals[i].frame = 0;//角色動畫的index
            rivals[i].linkIndex = -1;
            rivals[i].stepCount = 0;
            rivals[i].carsAhead = 11;
            spriteList.add (rivals[i]);//加入Sprite List
        }
        // Staggered grid: rivals alternate between the lanes at y 87 and y 62, each about 20
        // distance units and 20 pixels behind the one before.
        rivals[0].x = 12;
        rivals[0].y = 87;
        rivals[0].distance = -19;
        rivals[1].x = -9;
        rivals[1].y = 62;
        rivals[1].distance = -40;
        rivals[2].x = -28;
        rivals[2].y = 87;
        rivals[2].distance = -59;
        rivals[3].x = -49;
        rivals[3].y = 62;
        rivals[3].distance = -80;
        //道路
        road = new TileLayer();
        // The road layer uses the shared 360-entry schedule with the six road tiles; the scenery
        // layer uses the layout of this road with the course tiles.
        road.init (decodeSchedule(), null, (byte)0, false, (byte)1, roadTiles, 93);
        road.variant = 93;
        //場景
        scenery = new TileLayer();
        scenery.init (getRoadLayout (roadNumber), null, (byte)0, false, (byte)1, cityTiles, 94);
        scenery.variant = 94;
        introMusic.stop();
        transitioning = false;
        fadingIn = false;
        frameCounter = 0;
        startReadyFlag = true;
        requestFailedFlag = true;
        rivalsActive = true;
        spinPending = false;
        random = new Random();
        powerUpChoice = -1;
        // Starting at 10 means the first automatic speed step comes as soon as the clock starts.
        boostCharge = 10;
        introScrolling = true;
        // The start line starts at x 78 and paintRace moves it off to the left.
        finishX = 78;
        startLinePending = true;
        raceTime = 0;
        newRecord = false;
        showRanking = true;
        raceOver = false;
        powerUpActive = false;
        raceIntroDone = false;
        player.boosting = false;
        player.movingUp = false;
        player.changingLane = false;
        player.spinning = false;
        player.stunned = false;
        player.frame = 0;//角色動畫的index
        bonusPoints = 0;
        System.gc();
    }

    /**
     * Only ids 42, 41 and 80 get text here; other ids leave textLines as it is. An empty-string
     * entry makes paintCredits draw the following line as a heading.
     */
    private void setScreenText (int screenId)
    {
        //版本資訊
        if (screenId == 42) this.textLines = new String[] {"", "Developed by:", "Nimbus Games", "www.nimbusgames.example"};
        //故事背景
        else if (screenId == 41) this.textLines = new String[] {"This is the future,", "a desert ridden", "land of dust and", "grime. This is",
                "Vontara, a lawless", "place of brigands,", "thieves, renegades", "and outlaws. This",
                "is the place where", "danger knows no", "limits. Here, on", "Vontara is where",
                "it is decided, the", "best of the best", "in a fight till", "the end. Where", "gangs rule supreme",
                "after being crowned", "on the road,", "Vontara is no place", "for the weak. Here,",
                "is where Drake will", "own the gangs on", "their own turf and", "territory.", " ",
                "Here, is where it is", "decided.", "", "Key Config", "The race is on!", "Don't forget to",
                "grab power ups on", "the road to thrash", "the scumbags!", " ", "Keypad 2 - Change",
                "            Lane (Up)", "Keypad 8 - Change", "            Lane (Down)",
                "Keypad 4 - Brake", "Keypad 5 - Use", "            Power Up"};
        //結局
        else if (screenId == 80) {this.textLines = new String[] {"With dust still", "still lingering",
                "in the air and", "adrenalin pumped", "veins, the race", "finally comes to", "an end.", "Drake Slater dusts",
                "the sand off his", "boots and leaves", "Vontara in search", "of more", "challenges."};}
    }

    //切換畫面, 在另一個執行緒中載入
    public final void changeScreen (final int screen)
    {
        // Screen 30 makes the timer skip all work while resources change. Title, course screens
        // and practice races show the loading screen 31, a story race shows the stage intro 33,
        // and any other target stays on 30, which has no painter, until loadScreen finishes.
        transitioning = true;
        screenId = 30;
        transitioning = false;
        if (screen == 11 || screen == 91 || screen == 92 ||
            (screen == 90 && nextScreen == 92))
            this.screenId = 31;//please wait頁面
        //關卡介紹畫面
        else if (screen == 90) this.screenId = 33;
        // The load runs on its own thread after 50 ms, plus 1 s more before a race, so the stage
        // intro stays up for at least about a second; the anonymous class keeps the target in its
        // own field.
        new Thread()
        {
            public int targetScreen;
            {targetScreen = screen;}
            public void run()
            {
                try
                {
                    if (targetScreen == 90)
                    {
                        Thread.sleep (1000);
                    }
                    Thread.sleep (50);
                }
                catch (Exception e) {}
                loadScreen (targetScreen);
            }
        }.start();
    }

    private static void releaseSpriteImages()
    {
        // Drops the static sprite frames of rivals, dust, coins, power-ups and traps so they can
        // be collected; the hero frames are left alone.
        if (Enemy.frames != null)
            for (int i = 0; i <= 2; i = i + 1) if (Enemy.frames[i] != null) Enemy.frames[i] = null;
        if (Sprite.dustFrames != null)
            for (int i = 0; i <= 1; i = i + 1) if (Sprite.dustFrames[i] != null) Sprite.dustFrames[i] = null;
        if (Coin.frames != null)
            if (Coin.frames[0] != null) Coin.frames[0] = null;
        if (PowerUp.frames != null)
            for (int i = 0; i <= 1; i = i + 1) if (PowerUp.frames[i] != null) PowerUp.frames[i] = null;
        if (Trap.frames != null)
            for (int i = 0; i <= 1; i = i + 1) if (Trap.frames[i] != null) Trap.frames[i] = null;
    }

    //釋放記憶體空間
    private void releaseImages()
    {
        try
        {
            // Drops every cached screen image, the text lines and spriteList before a new screen
            // loads; the player and rival objects are kept. The cityTiles loop covers 13 slots,
            // the largest tile set loaded.
            if (coverImage != null) coverImage = null;
            if (this.textLines != null) this.textLines = null;
            for (int i = 0; i <= 3; i = i + 1)
            {
                if (arrowImages[i] != null) arrowImages[i] = null;
                if (barImages[i] != null) barImages[i] = null;
                if (decorImages[i] != null) decorImages[i] = null;
                if (signImages[i] != null) signImages[i] = null;
                if (nonplayImages[i] != null) nonplayImages[i] = null;
            }
            for (int i = 4; i <= 7; i = i + 1)
                if (signImages[i] != null) signImages[i] = null;
            for (int i = 0; i <= 1; i = i + 1)
            {
                if (miniMapBars[i] != null) miniMapBars[i] = null;
                if (mapIndicators[i] != null) mapIndicators[i] = null;
                if (miniCars[i] != null) miniCars[i] = null;
                if (startEndImages[i] != null) startEndImages[i] = null;
            }
            for (int i = 0; i <= 4; i = i + 1) if (itemImages[i] != null) itemImages[i] = null;
            for (int i = 0; i <= 7; i = i + 1) if (roadTiles[i] != null) roadTiles[i] = null;
            for (int i = 0; i <= 12; i = i + 1) if (cityTiles[i] != null) cityTiles[i] = null;
            for (int i = 0; i <= 2; i = i + 1) if (lightImages[i] != null) lightImages[i] = null;
            if (mapIcons != null)
                for (int i = 0; i <= 5; i = i + 1) if (mapIcons[i] != null) mapIcons[i] = null;
            if (menuImage != null) menuImage = null;
            if (startEndImage != null) startEndImage = null;
            if (overlayImage != null) overlayImage = null;
            if (itemBoxImage != null) itemBoxImage = null;
            if (startEndImage != null) startEndImage = null;
            if (blurImage != null) blurImage = null;
            if (thunderImage != null) thunderImage = null;
            if (mapIconImage != null) mapIconImage = null;
            if (trackImage != null) trackImage = null;
            if (endingImage != null) endingImage = null;
            if (spriteList != null) spriteList = null;
        }
        catch (Exception e) {}
        System.gc();
    }

    //載入畫面需要的資源, 然後切換畫面
    //90 比賽, 91 選擇關卡, 92 練習模式
    public final void loadScreen (int screen)
    {
        // Called on the loader thread started by changeScreen. It frees all images, loads what the
        // target needs, and then sets screenId, except for a story race, which stays on the intro
        // until startReady is acted on.
        releaseImages();
        releaseSpriteImages();
        if (screen == 90)
        {
            try
            {
                tileData = ImageLoader.readResource ("/Decorate.d");
                barImages[0] = ImageLoader.createImage (64, 12, 256, tileData, palette, 0, 0, 0, 0);
                barImages[1] = ImageLoader.createImage (64, 12, 256, tileData, palette, 0, 4, 0, 0);
                tileData = ImageLoader.readResource ("/MiniMapBar.d");
                miniMapBars[0] = ImageLoader.createImage (62, 8, 256, tileData, palette, 0, 0, 0, 0);
                miniMapBars[1] = ImageLoader.createImage (62, 8, 256, tileData, palette, 0, 4, 0, 0);
                for (int i = 0; i <= 1; i = i + 1)
                    mapIndicators[i] = ImageLoader.createImage (9, 4, 256, ImageLoader.readResource ("/MapIndicate.d"), palette, 0, 0, i, 0);
                tileData = ImageLoader.readResource ("/Item.d");
                for (int i = 0; i <= 4; i = i + 1) itemImages[i] = ImageLoader.createImage (14, 14, 256, tileData, palette, 0, 0, i, 0);
                //終點線
                if (startEndImage == null) startEndImage = Image.createImage ("/StartAndEnd.i");
                miniCars[0] = ImageLoader.createImage (4, 4, 256, ImageLoader.readResource ("/MiniCar.d"), palette, 0, 0, 0, 0);
                miniCars[1] = ImageLoader.createImage (4, 4, 256, ImageLoader.readResource ("/MiniCar.d"), palette, 0, 0, 1, 0);
                //道路
                if (nextScreen == 91) roadNumber = stage;
                else roadNumber = courseIndex + 1;
                // All roads share the tile shapes in Road01.d; only the palette changes per road.
                paletteDataBytes = ImageLoader.readResource ("/Road0" + roadNumber + ".p");
                tileData = ImageLoader.readResource ("/Road01.d");
                for (int i = 0; i < 6; i = i + 1) roadTiles[i] = ImageLoader.createImage (16, 16, 24, tileData, paletteDataBytes, -1, 0, i, 0);
                //場景
                if (roadNumber == 1)
                {
                    tileCount = 13;
                    tileFile = "/CityTile.d";
                }
                else if (roadNumber == 2)
                {
                    tileCount = 9;
                    tileFile = "/MountainTile.d";
                }
                else if (roadNumber == 3)
                {
                    tileCount = 9;
                    tileFile = "/ForestTile.d";
                }
                else if (roadNumber == 4)
                {
                    tileCount = 10;
                    tileFile = "/DesertTile.d";
                }
                else
                {
                    tileCount = 8;
                    tileFile = "/SnowTile.d";
                }
                tileData = ImageLoader.readResource (tileFile);
                for (int i = 0; i <= tileCount - 1; i = i + 1)
                    cityTiles[i] = ImageLoader.createImage (16, 16, 256, tileData, palette, 0, 0, i, 0);
            }
            catch (Exception e) {}
            // The first race frame redraws both tile layers fully; paintRace clears the flag after
            // it.
            needsRedraw = true;
            initGame();
        }
        //標題
        else if (screen == 11)
        {
            try
            {
                Thread.sleep (30);
            }
            catch (Exception e) {}
            //讀取存檔
            String gid = "";
            try
            {
                gid = midlet.getAppProperty ("gid");
                String uid = midlet.getAppProperty ("uid");
                saveData = new SaveData (gid, uid);
            }
            catch (Exception e) {saveData = new SaveData (gid, "");}
            // Story progress and practice best times are copied out of the save.
            stage = (byte)saveData.stage;
            for (int i = 0; i <= 4; i = i + 1) bestTimes[i] = saveData.bestTimes[i];
            try
            {
                Thread.sleep (30);
            }
            catch (Exception e) {}
            try
            {
                Hero.loadImages();
                Hero.loadMenuImages();
                if (coverImage == null) coverImage = Image.createImage ("/Cover.i");
                footerImage = Image.createImage ("/Footer.i");
            }
            catch (Exception e) {System.out.println ("Image not found\n" + e);}
            try
            {
                Thread.sleep (30);
            }
            catch (Exception e) {}
            // The title leaves intro music playing, switches the display to the MIDlet's main
            // screen, and clears the MIDlet's canvas reference, which ends the extra repaint in
            // the timer's loading branch.
            introMusic.play();
            frameCounter = 0;
            midlet.display.setCurrent (midlet.mainScreen);
            midlet.canvas.timer = null;
            midlet.canvas = null;
        }
        else if (screen == 12)
        {
            // menuItems is null only on the first menu entry, when loadScreen(11) has already
            // started the music; later returns to the menu start it again.
            if (menuItems != null) introMusic.play();

            menuItems = new String[] {"Race", "Practice", "High Score", "Sound Off", "About", "Help", "Exit"};
            pauseItems = new String[] {"Main Menu", "Sound Off", "Exit"};
            continueItems = new String[] {"Continue", "New game"};
            // The sound entries name the action a press performs, so they read Sound On while the
            // sound is off.
            if (introMusic.enabled == false)
            {
                menuItems[3] = "Sound On";
                pauseItems[1] = "Sound On";
            }
            try
            {
                coverImage = Image.createImage ("/Cover.i");
                if (blurImage == null) blurImage = Image.createImage ("/Blur.i");
                // The player car is created on the first menu entry and reused for every race and
                // map screen.
                if (player == null) player = new Hero (-47, 84, 128, 116, 3);
                player.x = -47;
                player.y = 72;
                player.direction = 1;
                Hero.sceneMode = 1;
            }
            catch (Exception e) {System.out.println ("Image not found\n" + e);}
            frameCounter = 0;
            player.boosting = false;
            player.movingUp = false;
            player.changingLane = false;
            player.spinning = false;
            player.stunned = false;
            player.frame = 0;
        }
        else if (screen == 42 || screen == 41 || screen == 60 || screen == 50 || screen == 70 || screen == 80)
        {
            // Screens 50 and 70 draw no scrolled text, so setScreenText is skipped for them.
            if (screen != 50 && screen != 70) setScreenText (screen);
            textLineCount = 7;
            scrollOffset = 0;
            try
            {
                tileData = ImageLoader.readResource ("/Decorate.d");
                barImages[2] = ImageLoader.createImage (64, 12, 256, tileData, palette, 0, 2, 0, 0);
                barImages[3] = ImageLoader.createImage (64, 12, 256, tileData, palette, 0, 6, 0, 0);
                // Up/down arrow images are only needed on the scrolling screens.
                if (screen != 50)
                {
                    tileData = ImageLoader.readResource ("/LRUD.d");
                    arrowImages[0] = ImageLoader.createImage (9, 9, 256, tileData, palette, 0, 1, 0, 0);
                    arrowImages[1] = ImageLoader.createImage (9, 9, 256, tileData, palette, 0, 3, 0, 0);
                }
            }
            catch (Exception e) {}
            //結局
            if (screen == 80)
            {
                try
                {
                    if (endingImage == null) endingImage = Image.createImage ("/Ending.i");
                }
                catch (Exception e) {}
                endingMusic.play();
                //計算分數
                int totalSeconds = Integer.parseInt (saveData.totalTime.substring (0, 2)) * 3600 +
                    Integer.parseInt (saveData.totalTime.substring (2, 4)) * 60 + Integer.parseInt (saveData.totalTime.substring (4));
                // Example: 510 s, rankSum 4 and bonus 300 give 50000 - 20400 - 1200 + 300 = 28700,
                // minus a random 0 to 11.
                score = 50000 - totalSeconds * 40 - saveData.rankSum * 300 + saveData.bonus - Math.abs (random.nextInt() % 12);
                // A finished run stores the score, clamped at 0, as the last score, resets the
                // total time, rank sum and bonus, sets stage 1 and maxStage 5, and marks the score
                // as not uploaded.
                saveData.save (score > 0 ? score : 0, "000000", 0, 0,
                    saveData.bestTimes, 1, 5, 0, saveData.uid, saveData.phoneNumber, saveData.password);
                // The ending shows three text rows per page, so each page step moves two rows.
                textLineCount = 3;
            }
            frameCounter = 0;
        }
        //選擇關卡
        else if (screen == 91)
        {
            try
            {
                tileData = ImageLoader.readResource ("/Decorate.d");
                barImages[2] = ImageLoader.createImage (64, 12, 256, tileData, palette, 0, 2, 0, 0);
                barImages[3] = ImageLoader.createImage (64, 12, 256, tileData, palette, 0, 6, 0, 0);
                if (trackImage == null) trackImage = Image.createImage ("/Track.i");
                nonplayImages[0] = Image.createImage ("/Nonplay1.i");
                nonplayImages[1] = Image.createImage ("/Nonplay2.i");
                nonplayImages[2] = Image.createImage ("/Nonplay3.i");
                nonplayImages[3] = Image.createImage ("/Nonplay4.i");
                mapIcons = new Image[6];
                tileData = ImageLoader.readResource ("/MapIcon.d");
                for (int i = 0; i <= 5; i = i + 1) mapIcons[i] = ImageLoader.createImage (19, 19, 256, tileData, palette, 0, 0, i, 0);
                mapIconImage = ImageLoader.createImage (19, 19, 256, tileData, palette, 0, 0, 6, 0);
                tileData = ImageLoader.readResource ("/Light.d");
                for (int i = 0; i <= 2; i = i + 1) lightImages[i] = ImageLoader.createImage (7, 7, 256, tileData, palette, 0, 0, i, 0);
                // In story mode the map marks the current stage's course, the only one
                // handleMapKey lets the player enter.
                courseIndex = stage - 1;
                if (courseIndex == 0)
                {
                    tileCount = 13;
                    tileFile = "/CityTile.d";
                }
                else if (courseIndex == 1)
                {
                    tileCount = 9;
                    tileFile = "/MountainTile.d";
                }
                else if (courseIndex == 2)
                {
                    tileCount = 9;
                    tileFile = "/ForestTile.d";
                }
                else if (courseIndex == 3)
                {
                    tileCount = 10;
                    tileFile = "/DesertTile.d";
                }
                else
                {
                    tileCount = 8;
                    tileFile = "/SnowTile.d";
                }
                tileData = ImageLoader.readResource (tileFile);
                for (int i = 0; i <= tileCount - 1; i = i + 1)
                    cityTiles[i] = ImageLoader.createImage (16, 16, 256, tileData, palette, 0, 0, i, 0);
                // Places the car on the map screen.
                player.x = 18;
                player.y = 45;
                player.driveInSpeed = 0;
            }
            catch (Exception e) {}
        }
        //練習模式的選關
        else if (screen == 92)
        {
            try
            {
                tileData = ImageLoader.readResource ("/Decorate.d");
                barImages[2] = ImageLoader.createImage (64, 12, 256, tileData, palette, 0, 2, 0, 0);
                barImages[3] = ImageLoader.createImage (64, 12, 256, tileData, palette, 0, 6, 0, 0);
                tileData = ImageLoader.readResource ("/LRUD.d");
                arrowImages[2] = ImageLoader.createImage (9, 9, 256, tileData, palette, 0, 2, 0, 0);
                arrowImages[3] = ImageLoader.createImage (9, 9, 256, tileData, palette, 0, 0, 0, 0);
                if (mapIconImage == null) mapIconImage = ImageLoader.createImage (19, 19, 256, ImageLoader.readResource ("/MapIcon.d"),
                     palette, 0, 0, 6, 0);
                nonplayImages[0] = Image.createImage ("/Nonplay1.i");
                nonplayImages[1] = Image.createImage ("/Nonplay2.i");
                nonplayImages[2] = Image.createImage ("/Nonplay3.i");
                nonplayImages[3] = Image.createImage ("/Nonplay4.i");
                tileData = ImageLoader.readResource ("/Light.d");
                for (int i = 0; i <= 2; i = i + 1) lightImages[i] = ImageLoader.createImage (7, 7, 256, tileData, palette, 0, 0, i, 0);
                // Practice starts on the first course, whose city tiles are loaded here; later
                // course changes reload through the timer.
                tileData = ImageLoader.readResource ("/CityTile.d");
                for (int i = 0; i < 13; i = i + 1) cityTiles[i] = ImageLoader.createImage (16, 16, 256, tileData, palette, 0, 0, i, 0);
                player.x = 18;
                player.y = 45;
                player.driveInSpeed = 0;
            }
            catch (Exception e) {}
            courseIndex = 0;
        }
        //上傳分數
        else if (screen == 32)
        {
            // The upload runs run() on a new thread; keeping it in workerThread lets Cancel and
            // step chaining abandon it.
            workerThread = new Thread (this);
            workerThread.start();
        }
        else
        {
            try
            {
                // The exit screen draws the cover behind its footer text.
                if (screen == 20)
                    if (coverImage == null) coverImage = Image.createImage ("/Cover.i");
            }
            catch (Exception e) {}
        }

        //比賽模式要等玩家按鍵才開始
        if (screen == 90 && nextScreen != 92) startReady = true;
        else screenId = screen;
        // The new screen is painted at once, before the collection runs.
        repaint();
        serviceRepaints();
        System.gc();
    }

//##########   遊戲畫面   ###################
    private void paintRace()
    {
        // Draws one race frame in layers: scenery, road, top bars, start or finish line, sprites,
        // mini map, rank, clock, countdown, item box, lightning, results, fade and pause overlays,
        // each drawn over the ones before. It also detects the finish, computes rank and leader,
        // runs item timers and saves results.
        bufferGraphics.setClip (0, 0, 128, 116);
        //畫出場景
        scenery.draw (bufferGraphics, needsRedraw);
        //畫出路面
        road.draw (bufferGraphics, needsRedraw);
        needsRedraw = false;
        bufferGraphics.setClip (0, 0, 128, 116);
        bufferGraphics.drawImage (barImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage (barImages[1], 64, 0, Graphics.LEFT | Graphics.TOP);
        //起點線
        if (introScrolling == true)
        {
            // The start line moves left with the road and is drawn as five copies stepped 6 pixels
            // left and 12 pixels down to cross every lane; once past x -32 it is gone and its
            // image is released.
            finishX -= road.speed;
            for (int i = 0; i <= 4; i = i + 1)
                bufferGraphics.drawImage (startEndImage, finishX - 6*i, 68 + 12*i,
                    Graphics.LEFT | Graphics.TOP);
            if (finishX < -32)
            {
                introScrolling = false;
                startEndImage = null;
            }
        }
        //終點線
        if (finishScrolling == true)
        {
            finishX -= road.speed;
            for (int i = 0; i <= 4; i = i + 1)
                bufferGraphics.drawImage (startEndImage, finishX - 6*i, 68 + 12*i,
                    Graphics.LEFT | Graphics.TOP);
            // The race ends when the player's x passes the finish line; the rank stops updating so
            // the shown place stays fixed, and only practice sets recordPending.
            if (player.x > finishX)
            {
                showRanking = false;
                finishScrolling = false;
                startEndImage = null;
                raceOver = true;
                finishTimer = 0;
                if (nextScreen == 92) recordPending = true;
            }
        }
        spriteList.draw (bufferGraphics);
        bufferGraphics.setClip (0, 0, 128, 116);
        bufferGraphics.setColor (0x00, 0x00, 0xff);
        //小地圖
        bufferGraphics.drawImage (miniMapBars[0], 2, 2, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage (miniMapBars[1], 64, 2, Graphics.LEFT | Graphics.TOP);
        // Twelve markers 9 pixels apart from x 10: odd positions and the last use image 1, the
        // other even ones image 0; for example i = 1 sits at x 10 and i = 12 at x 109.
        for (int i = 1; i <= 12; i = i + 1)
        {
            if (i % 2 != 1 && i != 12) bufferGraphics.drawImage (mapIndicators[0],
                10 + (i - 1)*9, 4, Graphics.LEFT | Graphics.TOP);
            else bufferGraphics.drawImage (mapIndicators[1],
                10 + (i - 1)*9, 4, Graphics.LEFT | Graphics.TOP);
        }
        //畫出敵車在小地圖的位置, 並計算名次
        if (showRanking == true)
        {
            // Rank is 5 minus the rivals whose x is below the player's; for example, ahead of
            // three rivals gives 5 - 3 = 2.
            rank = 5;
            leaderDistance = rivals[0].x;
            leaderIndex = 0;
            for (int i = 0; i <= 3; i = i + 1)
            {
                // Mini map x is distance / 70 + 10; for example 3500 gives 60, and from 7600 on
                // the marker is held at 118, the end of the bar.
                if (rivals[i].distance < 7600) bufferGraphics.drawImage (miniCars[1],
                    rivals[i].distance/70 + 10, 4, Graphics.LEFT | Graphics.TOP);
                else bufferGraphics.drawImage (miniCars[1], 118, 4,
                    Graphics.LEFT | Graphics.TOP);
                if (player.x > rivals[i].x) rank = rank - 1;
                if (rivals[i].x > leaderDistance)
                {
                    leaderDistance = rivals[i].x;
                    leaderIndex = i;
                }
            }
            if (player.x > leaderDistance)
            {
                leaderDistance = player.x;
                leaderIndex = 4;
            }
        }
        //接近終點時顯示終點線
        if (startLinePending == true && player.distance > 7600)
        {
            // Once the player passes distance 7600 the finish line is created at x 200, past the
            // right edge, and scrolls into view; startLinePending keeps this to one time per race.
            finishScrolling = true;
            try {startEndImage = Image.createImage ("/StartAndEnd.i");}
            catch (Exception e) {}
            finishX = 200;
            startLinePending = false;
        }
        //玩家在小地圖的位置
        if (player.distance < 7600) bufferGraphics.drawImage (miniCars[0],
            player.distance/70 + 10, 4, Graphics.LEFT | Graphics.TOP);
        else bufferGraphics.drawImage (miniCars[0], 118, 4,
            Graphics.LEFT | Graphics.TOP);
        // Draws the place as "rank / 5".
        BitmapFont.drawString (bufferGraphics, rank + "", 98, 14, 3, 2);
        BitmapFont.drawString (bufferGraphics, "/", 108, 17, 3, 2);
        BitmapFont.drawString (bufferGraphics, "5", 119, 20, 3, 2);
        //計時
        if (raceOver == false)
        {
            // Minutes and seconds come from raceTime / 60 and raceTime % 60, padded to two digits;
            // 125 shows 02:05.
            BitmapFont.drawString (bufferGraphics, ((raceTime/60 < 10)?("0" + raceTime/60):("" + raceTime/60)) + ":", 35, 15, 2, 2);
            BitmapFont.drawString (bufferGraphics, (raceTime%60 < 10)?("0" + raceTime%60):("" + raceTime%60), 35, 15, 2, 0);
        }
        //倒數
        if (frameCounter < 40)
        {
            // Each number stays for 10 ticks, about 0.83 s, and Go! shows from tick 30 to 39.
            if (frameCounter < 10) BitmapFont.drawString (bufferGraphics, "3", 64, 30, 2, 1);
            else if (frameCounter < 20) BitmapFont.drawString (bufferGraphics, "2", 64, 30, 2, 1);
            else if (frameCounter < 30) BitmapFont.drawString (bufferGraphics, "1", 64, 30, 2, 1);
            else if (frameCounter < 40) BitmapFont.drawString (bufferGraphics, "Go!", 64, 30, 2, 1);
        }
        //item
        bufferGraphics.setClip (0, 0, 128, 116);
        // While an item box spins the icon cycles with frameCounter % 4; after seven frames a
        // random item 0 to 4 is chosen, and -1 means the player holds no item.
        if (spinPending == true)
        {
            //轉動道具框後隨機決定道具
            powerUpChoice = -1;
            bufferGraphics.drawImage (itemBoxImage, 64, 13, Graphics.HCENTER | Graphics.TOP);
            bufferGraphics.drawImage (itemImages[frameCounter % 4], 64, 15, Graphics.HCENTER | Graphics.TOP);
            spinFrames = spinFrames + 1;
            if (spinFrames > 6)
            {
                powerUpChoice = Math.abs (random.nextInt() % 5);
                spinPending = false;
            }
        }
        else if (powerUpChoice != -1)
        {
            bufferGraphics.drawImage (itemBoxImage, 64, 13, Graphics.HCENTER | Graphics.TOP);
            bufferGraphics.drawImage (itemImages[powerUpChoice], 64, 15, Graphics.HCENTER | Graphics.TOP);
        }
        //雷擊領先者
        if (powerUpActive == true)
        {
            // powerUpTimer rises by one per race frame: frames 0 to 9 lower the bolt onto the
            // leader, frames 10 to 19 cap the leader's speed at 2 and flash a bubble on even
            // frames, and frame 20 ends the effect.
            if (powerUpTimer < 10)
            {
                bufferGraphics.setClip (0, 0, 128, 116);
                if (leaderIndex == 4) bufferGraphics.drawImage (thunderImage, player.x + 15,
                    player.y - (10 - powerUpTimer), Graphics.LEFT | Graphics.TOP);
                else bufferGraphics.drawImage (thunderImage, rivals[leaderIndex].x + 15,
                    rivals[leaderIndex].y - (10 - powerUpTimer), Graphics.LEFT | Graphics.TOP);
            }
            else if (powerUpTimer < 20)
            {
                if (leaderIndex == 4)
                {
                    if (road.speed > 3) road.speed = 2;
                    if (powerUpTimer % 2 == 0) bufferGraphics.drawImage
                        (Sprite.bubbleFrames[0], player.x, player.y, Graphics.LEFT | Graphics.TOP);
                }
                else
                {
                    if (rivals[leaderIndex].speed > 3) rivals[leaderIndex].speed = 2;
                    if (powerUpTimer % 2 == 0) bufferGraphics.drawImage
                    (Sprite.bubbleFrames[0], rivals[leaderIndex].x, rivals[leaderIndex].y, Graphics.LEFT | Graphics.TOP);
                }
            }
            else powerUpActive = false;
            powerUpTimer = powerUpTimer + 1;
        }
        if (raceOver == true)
        {
            // For the first 30 frames after the finish the road stops, the car drives off 10
            // pixels per frame and the time and place are shown; raceTime 3725 splits into
            // 01:02:05.
            if (finishTimer < 30)
            {
                road.speed = 0;
                player.x = player.x + 10;
                secondsPart = raceTime % 60;
                minutesPart = (raceTime/60)%60;
                hoursPart = (raceTime/60)/60;
                secondsText = (secondsPart < 10)?("0" + secondsPart):("" + secondsPart);
                minutesText = (minutesPart < 10)?("0" + minutesPart):("" + minutesPart);
                hoursText = (hoursPart < 10)?("0" + hoursPart):("" + hoursPart);
                BitmapFont.drawString (bufferGraphics, "Time", 64, 20, 2, 1);
                BitmapFont.drawString (bufferGraphics, "Completed:", 64, 35, 2, 1);
                BitmapFont.drawString (bufferGraphics, hoursText + ":" + minutesText + ":" + secondsText, 64, 50, 2, 1);
                BitmapFont.drawString (bufferGraphics, "Your Rank:", 64, 65, 2, 1);
                // Place suffix: 1st, 2nd, 3rd, then th for 4 and 5.
                if (rank == 1) rankSuffix = "st";
                else if (rank == 2) rankSuffix = "nd";
                else if (rank == 3) rankSuffix = "rd";
                else rankSuffix = "th";
                BitmapFont.drawString (bufferGraphics, rank + rankSuffix, 64, 80, 3, 1);
            }
            else if (nextScreen == 91)
            {
                // In story mode frames 30 to 39 show only the race, and on frame 40 the result is
                // added to the save and the next screen is chosen.
                if (finishTimer >= 40)
                {
                    raceOver = false;
                    //累計總時間
                    int tmpHour = Integer.parseInt (saveData.totalTime.substring (0,2)) + hoursPart;
                    int tmpMinutes = Integer.parseInt (
                         saveData.totalTime.substring (2, 4)) + minutesPart;
                    int tmpSeconds = Integer.parseInt (
                         saveData.totalTime.substring (4)) + secondsPart;
                    // Seconds and minutes carry into the next unit at 60; for example a saved
                    // "000550" plus 0:00:15 gives 65 s, stored as "000605".
                    if (tmpSeconds >= 60)
                    {
                        tmpSeconds = tmpSeconds - 60;
                        tmpMinutes = tmpMinutes + 1;
                    }
                    if (tmpMinutes >= 60)
                    {
                        tmpMinutes = tmpMinutes - 60;
                        tmpHour = tmpHour +1;
                    }
                    secondsText = (tmpSeconds < 10)?("0" + tmpSeconds):("" + tmpSeconds);
                    minutesText = (tmpMinutes < 10)?("0" + tmpMinutes):("" + tmpMinutes);
                    hoursText = (tmpHour < 10)?("0" + tmpHour):("" + tmpHour);
                    // After stage 5 the run ends with the ending screen; otherwise stage advances
                    // and maxStage keeps the highest stage reached. rankSum grows by rank - 1, so
                    // a win adds nothing, and the race's bonus points are added to the saved
                    // bonus.
                    if (stage == 5)
                    {
                        //最後一關
                        saveData.save (saveData.scores[1],
                            hoursText + minutesText + secondsText,
                            saveData.rankSum + (rank - 1),
                            saveData.bonus + bonusPoints,
                            saveData.bestTimes, stage, stage, saveData.uploaded,
                            saveData.uid, saveData.phoneNumber, saveData.password);
                        changeScreen (80);
                    }
                    else
                    {
                        stage++;
                        saveData.save (saveData.scores[1],
                            hoursText + minutesText + secondsText,
                            saveData.rankSum + (rank - 1),
                            saveData.bonus + bonusPoints, saveData.bestTimes, stage,
                            (stage > saveData.maxStage)?stage:saveData.maxStage, saveData.uploaded,
                            saveData.uid, saveData.phoneNumber, saveData.password);
                        changeScreen (91);
                    }
                }
            }
            else
            {
                // In practice the record screen shows from frame 30 to 59, and frame 60 returns to
                // the practice course screen.
                if (finishTimer < 60)
                {
                    //練習模式, 比較並記錄最快時間
                    if (recordPending == true)
                    {
                        // The time beats the stored best when hours, then minutes, then seconds
                        // are smaller; for example 00:01:25 beats "000130". The stored "999999" is
                        // beaten by any time under 99 hours.
                        if (hoursPart < Integer.parseInt (saveData.bestTimes[roadNumber - 1].substring (0,2)))
                            newRecord = true;
                        else if (hoursPart == Integer.parseInt (
                                 saveData.bestTimes[roadNumber - 1].substring (0,2)))
                        {
                            if (minutesPart < Integer.parseInt (saveData.bestTimes[roadNumber - 1].substring (2,4)))
                                newRecord = true;
                            else if (minutesPart == Integer.parseInt (
                                     saveData.bestTimes[roadNumber - 1].substring (2,4)) &&
                                     secondsPart < Integer.parseInt (saveData.bestTimes[roadNumber - 1].substring (4)))
                                newRecord = true;
                        }
                        // The new best goes into the static bestTimes array, which is then written
                        // with the rest of the unchanged save.
                        if (newRecord == true) bestTimes[roadNumber - 1] = hoursText + minutesText + secondsText;
                        saveData.save (saveData.scores[1], saveData.totalTime, saveData.rankSum, saveData.bonus,
                            bestTimes, saveData.stage, saveData.maxStage, saveData.uploaded,
                            saveData.uid, saveData.phoneNumber, saveData.password);
                        recordPending = false;
                    }
                    if (newRecord == true) BitmapFont.drawString (bufferGraphics, "New Record", 64, 13, 3, 1);
                    BitmapFont.drawString (bufferGraphics, "Fastest", 64, 28, 2, 1);
                    BitmapFont.drawString (bufferGraphics, "Record", 64, 43, 2, 1);
                    BitmapFont.drawString (bufferGraphics, saveData.bestTimes[roadNumber - 1].substring (0, 2) + ":" + saveData.bestTimes[roadNumber - 1].substring (2, 4) + ":" + saveData.bestTimes[roadNumber - 1].substring (4), 64, 58, 3, 1);
                    BitmapFont.drawString (bufferGraphics, "Your Record", 64, 73, 2, 1);
                    BitmapFont.drawString (bufferGraphics, hoursText + ":" + minutesText + ":" + secondsText, 64, 93, 2, 1);
                }
                else
                {
                    raceOver = false;
                    newRecord = false;
                    changeScreen (92);
                }
            }
            finishTimer = finishTimer + 1;
        }
        //淡入淡出效果
        if (transitioning == true)
        {
            // A fade-in grows both bars by 8 pixels per frame up to 64; a fade-out shrinks them,
            // and when they reach 0 the transition ends and the speed saved at pause is restored.
            if (fadingIn == true && fadeWidth < 64) fadeWidth = fadeWidth + 8;
            else if (fadingIn == false && fadeWidth > 0)
            {
                fadeWidth = fadeWidth - 8;
                if (fadeWidth <= 0)
                {
                    transitioning = false;
                    road.speed = TileLayer.currentSpeed;
                }
            }
            bufferGraphics.setColor (0, 0, 0);
            bufferGraphics.setClip (0, 0, 128, 116);
            bufferGraphics.fillRect (0, 0, fadeWidth, 116);
            bufferGraphics.fillRect (128 - fadeWidth, 0, fadeWidth, 116);
        }

        // The pause menu shows one of its three entries at a time over the blur image.
        if (menuMode == 1)//PAUSE GAME
        {
            bufferGraphics.setClip (0, 0, 128, 116);
            bufferGraphics.drawImage (blurImage, 64, 44, Graphics.HCENTER | Graphics.TOP);
            BitmapFont.drawString (bufferGraphics, pauseItems[menuIndex], 63, 51, 1, 1);
            BitmapFont.drawString (bufferGraphics, "(Press 5 to enter)", 63, 67, 1, 1);
            BitmapFont.drawString (bufferGraphics, "Select", 3, 106, 1, 0);
            BitmapFont.drawString (bufferGraphics, "Cancel", 125, 106, 1, 2);
        }
        else if (menuMode == 2)
        {
            BitmapFont.drawString (bufferGraphics, "Pause", 64, 58, 2, 1);
            BitmapFont.drawString (bufferGraphics, "Resume", 3, 106, 1, 0);
        }
    }
//############################################

    private void paintCourseSelect()
    {
        // Draws the story map: sand background, a 7 × 3 grid of 16-pixel scenery tiles from (10,
        // 8), frame images, the car, the track image, blinking lights and the five course icons.
        bufferGraphics.setClip (0, 0, 128, 116);
        bufferGraphics.setColor (210, 188, 122);
        bufferGraphics.fillRect (0, 0, 128, 116);
        byte[] layout = getTileLayout (courseIndex + 1);
        // The layout is read column by column, three entries per column (index i × 3 + j); the
        // seventh column is clipped to 12 pixels, so the grid ends at x 10 + 96 + 12 = 118.
        for (int i = 0; i <= 6; i = i + 1)
            for (int j = 0; j <= 2; j = j + 1)
                if (i < 6) bufferGraphics.drawImage (cityTiles[layout[i*3 + j]],
                     10 + 16*i, 8 + 16*j, Graphics.LEFT | Graphics.TOP);
                else
                {
                    bufferGraphics.setClip (10 + 16*i, 8 + 16*j, 12, 16);
                    bufferGraphics.drawImage (cityTiles[layout[i*3 + j]],
                         10 + 16*i, 8 + 16*j, Graphics.LEFT | Graphics.TOP);
                }
        bufferGraphics.setClip (0, 0, 128, 116);
        bufferGraphics.drawImage (barImages[3], 0, 104, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage (barImages[2], 64, 104, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage (nonplayImages[0], 64, 5, Graphics.HCENTER | Graphics.TOP);
        bufferGraphics.drawImage (nonplayImages[1], 9, 11, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage (nonplayImages[2], 113, 11, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage (nonplayImages[3], 64, 49, Graphics.HCENTER | Graphics.TOP);
        player.draw (bufferGraphics);
        bufferGraphics.drawImage (trackImage, 64, 72, Graphics.HCENTER | Graphics.TOP);
        // frameCounter % 3 lights 1, 2 or 3 lamps in turn.
        for (int i = 0; i <= (frameCounter % 3); i = i + 1)
            bufferGraphics.drawImage (lightImages[i], 90 + i*9, 51, Graphics.LEFT | Graphics.TOP);
        //遊戲進度, 未開放的關卡加上鎖
        for (int i = 0; i <= 4; i = i + 1)
        {
            // Courses at or above the current stage get the lock icon; with stage 3, icons 3 and 4
            // are locked. The current course icon then blinks for 3 ticks out of every 6.
            bufferGraphics.drawImage (mapIcons[i], mapPositions[i][0], mapPositions[i][1], Graphics.LEFT | Graphics.TOP);
            if (i >= stage) bufferGraphics.drawImage (mapIconImage, mapPositions[i][0], mapPositions[i][1], Graphics.LEFT | Graphics.TOP);
        }
        //閃爍目前的關卡
        if (frameCounter % 6 < 3) bufferGraphics.drawImage (mapIcons[5],
            mapPositions[courseIndex][0], mapPositions[courseIndex][1], Graphics.LEFT | Graphics.TOP);
        BitmapFont.drawString (bufferGraphics, "Select", 3, 107, 1, 0);
        BitmapFont.drawString (bufferGraphics, "Back",   125, 107, 1, 2);
    }

    private void paintCourseInfo()
    {
        // Same layout as the story map, but shows Loading in place of the tiles while the timer
        // reloads them, plus arrows, course name and that course's best practice time.
        bufferGraphics.setClip (0, 0, 128, 116);
        bufferGraphics.setColor (210, 188, 122);
        bufferGraphics.fillRect (0, 0, 128, 116);
        byte[] layout = getTileLayout (courseIndex + 1);
        if (loadingTile == true) BitmapFont.drawString (bufferGraphics, "Loading", 64, 30, 3, 1);
        else for (int i = 0; i<=6; i=i+1)
                for (int j = 0; j<=2; j=j+1)
                    if (i < 6) bufferGraphics.drawImage (cityTiles[layout[i*3 + j]],
                         10 + 16*i, 8 + 16*j, Graphics.LEFT | Graphics.TOP);
                    else
                    {
                        bufferGraphics.setClip (10 + 16*i, 8 + 16*j, 12, 16);
                        bufferGraphics.drawImage (cityTiles[layout[i*3 + j]],
                            10 + 16*i, 8 + 16*j, Graphics.LEFT | Graphics.TOP);
                    }
        bufferGraphics.setClip (0, 0, 128, 116);
        bufferGraphics.drawImage (barImages[3], 0, 104, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage (barImages[2], 64, 104, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage (nonplayImages[0], 64, 5, Graphics.HCENTER | Graphics.TOP);
        bufferGraphics.drawImage (nonplayImages[1], 9, 11, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage (nonplayImages[2], 113, 11, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage (nonplayImages[3], 64, 49, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i <= (frameCounter % 3); i = i + 1)
            bufferGraphics.drawImage (lightImages[i], 90 + i*9, 51, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.setClip (0, 0, 128, 116);
        // The arrows shift by frameCounter % 3, moving 0 to 2 pixels toward the centre text.
        bufferGraphics.drawImage (arrowImages[3], 26 + frameCounter%3, 63, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage (arrowImages[2], 96 - frameCounter%3, 63, Graphics.LEFT | Graphics.TOP);
        BitmapFont.drawString (bufferGraphics, "Course: 0" + (courseIndex + 1), 64, 63, 1, 1);
        BitmapFont.drawString (bufferGraphics, "Map info: " + mapNames[courseIndex] , 64, 75, 1, 1);
        // A stored 999999 means no time has been set, so dashes are shown.
        if (saveData.bestTimes[courseIndex].equals ("999999")) BitmapFont.drawString (
            bufferGraphics, "Fastest Lap: --:--:--", 5, 87, 1, 0);
        else BitmapFont.drawString (bufferGraphics, "Fastest Lap: " + saveData.bestTimes[courseIndex].substring (0, 2) + ":" + saveData.bestTimes[courseIndex].substring (2, 4) + ":" + saveData.bestTimes[courseIndex].substring (4), 5, 87, 1, 0);
        BitmapFont.drawString (bufferGraphics, "Select", 3, 107, 1, 0);
        BitmapFont.drawString (bufferGraphics, "Back", 125, 107, 1, 2);
    }

    private void paintTitle()
    {
        // Screen 11 blinks the key prompt on the cover; screen 12 shows the selected entry of
        // either the main menu or the continue prompt, with the car passing in front.
        bufferGraphics.drawImage (coverImage, 64, 0, Graphics.HCENTER | Graphics.TOP);
        if (screenId == 11)
        {
            if (frameCounter % 10 < 5) BitmapFont.drawString (bufferGraphics, "Press Any Key", 64, 86, 1, 1);
        }
        else
        {
            if (blurImage != null) bufferGraphics.drawImage (blurImage, 64, 76, Graphics.HCENTER | Graphics.TOP);
            if (showContinueMenu == false) BitmapFont.drawString (bufferGraphics, menuItems[menuIndex], 64, 80, 2, 1);
            else BitmapFont.drawString (bufferGraphics, continueItems[menuIndex], 64, 80, 2, 1);
            if (frameCounter % 10 < 5) BitmapFont.drawString (bufferGraphics, "(Press 5 to enter)", 64, 97, 1, 1);
            player.draw (bufferGraphics);
        }
        bufferGraphics.drawImage (footerImage, 64, 104, Graphics.HCENTER | Graphics.TOP);
    }

    private void paintHighScore()
    {
        // Shows the highest and the last score from the save.
        bufferGraphics.setClip (0, 0, 128, 116);
        bufferGraphics.setColor (210, 188, 122);
        bufferGraphics.fillRect (0, 0, 128, 116);
        bufferGraphics.drawImage (barImages[3], 0, 104, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage (barImages[2], 64, 104, Graphics.LEFT | Graphics.TOP);
        BitmapFont.drawString (bufferGraphics, "High Score", 10, 10, 3, 0);
        BitmapFont.drawString (bufferGraphics, "Highest Score:", 12, 30, 1, 0);
        BitmapFont.drawString (bufferGraphics, String.valueOf (saveData.scores[0]),
             17, 42, 2, 0);
        // An unuploaded, nonzero last score blinks, shown 5 ticks out of 10; uploaded or zero
        // scores stay steady.
        BitmapFont.drawString (bufferGraphics, "Last Score:", 12, 54, 1, 0);
        //尚未上傳的分數會閃爍
        if ((frameCounter % 10 < 5 && saveData.scores[1] != 0 && saveData.uploaded == 0) || saveData.uploaded == 1 || saveData.scores[1] == 0)
                BitmapFont.drawString (bufferGraphics, String.valueOf (saveData.scores[1]), 17, 66, 2, 0);
        BitmapFont.drawString (bufferGraphics, "Back", 125, 107, 1, 2);
    }

    private void paintCredits()
    {
        // Draws a window of textLineCount rows starting at row -scrollOffset/10, each row 10
        // pixels apart and shifted by scrollOffset so the page moves as one block.
        bufferGraphics.setClip (0, 0, 128, 116);
        bufferGraphics.setColor (210, 188, 122);
        bufferGraphics.fillRect (0, 0, 128, 116);
        bufferGraphics.drawImage (barImages[3], 0, 104, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.drawImage (barImages[2], 64, 104, Graphics.LEFT | Graphics.TOP);
        if (screenId == 60) BitmapFont.drawString (bufferGraphics, "Introduction", 10, 20, 3, 0);
        else if (screenId == 42) BitmapFont.drawString (bufferGraphics, "About", 5, 20, 3, 0);
        int end = -scrollOffset/10 + textLineCount;
        // The window is cut at the end of the text so the last page can be short.
        if (end > textLines.length) end = textLines.length;
        if (screenId == 41)
        {
            // A line that follows an empty entry is treated as a heading: drawn at x 5, one pixel
            // higher and in the larger font; for example "Key Config" follows "" in the story
            // text.
            for (int i=-scrollOffset/10; i<end; i++)
            {
                //空行之後的標題用大字
                if (i != 0 && textLines[i - 1].equals ("")) BitmapFont.drawString (bufferGraphics,
                    textLines[i], 5, (20 + 10*i) + scrollOffset - 1,
                    (screenId != 42)?2:1, 0);
                else BitmapFont.drawString (bufferGraphics, textLines[i], 10, (20 + 10*i) + scrollOffset,
                    (screenId != 42)?1:2, 0);
            }
        }
        else if (screenId == 80)
        {
            if (endingImage != null) bufferGraphics.drawImage (endingImage,
                64, 5, Graphics.HCENTER | Graphics.TOP);
            // Ending text starts at y 66, below the ending picture.
            for (int i=-scrollOffset/10; i<end; i++)
                BitmapFont.drawString (bufferGraphics, textLines[i], 64, (66 + 10*i) + scrollOffset,
                    1, 1);
        }
        else
        {
            for (int i=-scrollOffset/10; i<end; i++)
            {
                if (i != 0 && textLines[i - 1].equals ("")) BitmapFont.drawString (bufferGraphics,
                     textLines[i], 5, (30 + 10*i) + scrollOffset - 1,
                     (screenId != 42)?2:1, 0);
                else BitmapFont.drawString (bufferGraphics, textLines[i], 10, (30 + 10*i) + scrollOffset,
                     1, 0);
            }
        }
        // The up arrow appears once the text has been scrolled, and the down arrow while the last
        // visible row is before the last line.
        if (scrollOffset < 0) bufferGraphics.drawImage (arrowImages[0],
            60, 90, Graphics.LEFT | Graphics.TOP);
        if ((textLineCount - 1) - scrollOffset/10 < textLines.length - 1)
            bufferGraphics.drawImage (arrowImages[1], 60, 98, Graphics.LEFT | Graphics.TOP);
        if (screenId == 60 || screenId == 80)
            BitmapFont.drawString (bufferGraphics, "Next", 3, 107, 1, 0);
        if (screenId != 80)
            BitmapFont.drawString (bufferGraphics, "Back", 125, 107, 1, 2);
    }

    private void paintMessage()
    {
        // Screen 31 shows Loading with a dot count that grows every 3 ticks; "Please wait ..." is
        // 15 characters, so the text shows 12, 13, 14 or 15 of them, from no dots to all three.
        if (screenId == 31)
        {
            bufferGraphics.setClip (0, 0, 128, 116);
            bufferGraphics.setColor (210, 188, 122);
            bufferGraphics.fillRect (0, 0, 128, 116);
            String waitText = "Please wait ...";
            BitmapFont.drawString (bufferGraphics, "Loading", 64, 53, 2, 1);
            BitmapFont.drawString (bufferGraphics, waitText.substring (0, waitText.length() - 3 + frameCounter % 12/3), 64 - BitmapFont.stringWidth (waitText, 1) / 2, 68, 1, 0);
        }
        //關卡介紹
        else if (screenId == 33)
        {
            bufferGraphics.setColor (210, 188, 122);
            bufferGraphics.fillRect (0, 0, 128, 116);
            // Stage intro text for the stage being loaded; any stage above 4 uses the last text.
            BitmapFont.drawString (bufferGraphics, "Stage " + stage, 64, 15, 3, 1);
            if (stage == 1)
            {
                BitmapFont.drawString (bufferGraphics, "Challenge the Bad", 64, 38, 1, 1);
                BitmapFont.drawString (bufferGraphics, "Mojo gang in", 64, 58, 1, 1);
                BitmapFont.drawString (bufferGraphics, "Rockmaw!", 64, 78, 1, 1);
            }
            else if (stage == 2)
            {
                BitmapFont.drawString (bufferGraphics, "Challenge the Dune", 64, 38, 1, 1);
                BitmapFont.drawString (bufferGraphics, "Thrashers gang in", 64, 58, 1, 1);
                BitmapFont.drawString (bufferGraphics, "Hajendad!", 64, 78, 1, 1);
            }
            else if (stage == 3)
            {
                BitmapFont.drawString (bufferGraphics, "Challenge the Death", 64, 38, 1, 1);
                BitmapFont.drawString (bufferGraphics, "Dusters gang in", 64, 58, 1, 1);
                BitmapFont.drawString (bufferGraphics, "Tilisi!", 64, 78, 1, 1);
            }
            else if (stage == 4)
            {
                BitmapFont.drawString (bufferGraphics, "Challenge the Desert", 64, 38, 1, 1);
                BitmapFont.drawString (bufferGraphics, "Apaches gang in", 64, 58, 1, 1);
                BitmapFont.drawString (bufferGraphics, "Septima!", 64, 78, 1, 1);
            }
            else
            {
                BitmapFont.drawString (bufferGraphics, "Challenge the Scorpid", 64, 38, 1, 1);
                BitmapFont.drawString (bufferGraphics, "Weavers gang in", 64, 58, 1, 1);
                BitmapFont.drawString (bufferGraphics, "Toger!", 64, 78, 1, 1);
            }
            if (frameCounter % 6 < 3)
            {
                if (startReady == true) BitmapFont.drawString (bufferGraphics, "Press Any Key", 64, 96, 1, 1);
                else BitmapFont.drawString (bufferGraphics, "Loading", 64, 96, 1, 1);
            }
        }
        else
        {
            bufferGraphics.setClip (0, 0, 128, 116);
            bufferGraphics.setColor (210, 188, 122);
            bufferGraphics.fillRect (0, 0, 128, 116);
            // In this branch screenId is neither 31 nor 33, so the status line is drawn 30 pixels
            // higher, at y 28.
            BitmapFont.drawString (bufferGraphics, statusText, 63, 58 - ((screenId == 31)?0:30),
                 1, 1);
        }
        if (screenId == 32)
        {
            // After step 1 the ranking or progress line is shown in large type.
            if (authStep != 1)
            {
                BitmapFont.drawString (bufferGraphics, subText, 63, 46, 3, 1);
            }
            //自動換行顯示detailText
            try
            {
                int detailLength = detailText.length();
                int lineY = 0;
                // Each line takes at most wrappedTextLength characters, derived from the font
                // width; lines are spaced by the font height plus 3 and are drawn 12 pixels higher
                // during step 1, which has no subText line.
                int wrappedTextLength = 128 / (BitmapFont.charWidth - 4) - 5;
                int wrappedTextHeight = BitmapFont.charHeight + 3;
                int tempIndex = 0;
                int nextLineLength=0;
                while (tempIndex < detailLength)
                {
                    if (tempIndex + wrappedTextLength < detailLength)
                    {
                        // Breaks at the last space within the line and skips it; with no space it
                        // breaks after the last '@', which stays on the line, and with neither it
                        // cuts at the full line width.
                        nextLineLength = detailText.lastIndexOf (' ', tempIndex+wrappedTextLength);
                        if (nextLineLength < tempIndex)
                        {
                            nextLineLength = detailText.lastIndexOf ('@', tempIndex+wrappedTextLength);
                            //這一行沒有空白也沒有'@'時, 在行寬處斷行
                            if (nextLineLength < tempIndex) nextLineLength = tempIndex + wrappedTextLength - 1;
                            BitmapFont.drawString (bufferGraphics, detailText.substring (tempIndex, nextLineLength+1), 63,
                                 64 + lineY - ((authStep == 1)?12:0), 1, 1);
                        }
                        else
                            BitmapFont.drawString (bufferGraphics, detailText.substring (tempIndex, nextLineLength), 63,
                                  64 + lineY - ((authStep == 1)?12:0), 1, 1);
                        // The next line starts after the break character, and any failure while
                        // wrapping just leaves the rest undrawn.
                        tempIndex = nextLineLength+1;lineY += wrappedTextHeight;
                    }
                    else
                    {
                        BitmapFont.drawString (bufferGraphics, detailText.substring (tempIndex), 63,
                             64 + lineY - ((authStep == 1)?12:0), 1, 1);
                        tempIndex=detailLength;
                    }
                }
            }
            catch (Exception e) {}
            BitmapFont.drawString (bufferGraphics, "Cancel", 125, 105, 1, 2);
        }
    }

    private static void paintFooterLogo()
    {
        // Exit screen: the cover with the credit lines over it, shown while the timer waits before
        // ending the application.
        bufferGraphics.drawImage (coverImage, 64, 0, Graphics.HCENTER | Graphics.TOP);
        BitmapFont.drawString (bufferGraphics, "Powered by", 64, 48, 2, 1);
        BitmapFont.drawString (bufferGraphics, "Nimbus Games", 64, 73, 1, 1);
        BitmapFont.drawString (bufferGraphics, "www.nimbusgames.example", 64, 88, 1, 1);
    }

//######## 按鍵處理 ##################
    private void handleMenuKey (int keyCode)
    {
        int gameAction = this.getGameAction (keyCode);
        // On the title screen any key opens the main menu.
        if (screenId == 11)
        {
            changeScreen (12);
            return;
        }

        // The right soft key only closes the continue prompt; on the main list it does nothing.
        if (keyCode == -22 || keyCode == 22)
        {
            if (showContinueMenu == true)
            {
                showContinueMenu = false;
                menuIndex = 0;
                return;
            }
        }
        else if (gameAction == Canvas.FIRE || keyCode == KEY_NUM5 ||
            keyCode == -21 || keyCode == 21 || keyCode == 23 || keyCode == -23)
        {
            if (showContinueMenu == true)
            {
                showContinueMenu = false;
                nextScreen = 91;
                // Continue resumes at the saved stage; New game saves stage 1 with zero total
                // time, rank sum and bonus while keeping maxStage, then opens the map.
                if (menuIndex == 0)
                {
                    stage = (byte)(saveData.stage);
                    changeScreen (91);
                }
                else
                {
                    stage = 1;
                    saveData.save (
                        saveData.scores[1],
                        "000000",
                        0,
                        0,
                        saveData.bestTimes,
                        stage,
                        saveData.maxStage,
                        saveData.uploaded,
                        saveData.uid,
                        saveData.phoneNumber,
                        saveData.password);
                    changeScreen (91);
                }
                return;
            }
            // With no progress beyond stage 1 a fresh run starts at once; otherwise the Continue /
            // New game prompt is shown.
            if (menuIndex == 0)
            {
                if (saveData.stage == 1)
                {
                    nextScreen = 91;
                    stage = 1;
                    saveData.save (saveData.scores[1], "000000", 0, 0, saveData.bestTimes, stage, saveData.maxStage, saveData.uploaded, saveData.uid, saveData.phoneNumber, saveData.password);
                    changeScreen (91);
                    return;
                }
                else
                {
                    //已有進度時詢問繼續或新遊戲
                    showContinueMenu = true;
                    return;
                }
            }
            else if (menuIndex == 1)
            {
                nextScreen = 92;
                changeScreen (92);
            }
            else if (menuIndex == 2)
            {
                changeScreen (50);
                return;
            }
            else if (menuIndex == 3)
            {
                // The label is set to the opposite of the current state before all three players
                // are toggled together.
                if (introMusic.enabled)
                {
                    menuItems[3] = "Sound On";
                    pauseItems[1] = "Sound On";
                }
                else
                {
                    menuItems[3] = "Sound Off";
                    pauseItems[1] = "Sound Off";
                }
                introMusic.toggle();
                endingMusic.toggle();
                powerSound.toggle();
                return;
            }
            else if (menuIndex == 4)
            {
                changeScreen (42);
            }
            else if (menuIndex == 5)
            {
                changeScreen (41);
            }
            else
            {
                changeScreen (20);
            }
        }
        else if (gameAction == Canvas.UP || keyCode == KEY_NUM2 || gameAction == Canvas.LEFT || keyCode == KEY_NUM4)
        {
            // Navigation is ignored until menuDelay is above 4; it restarts the car's drive-in
            // from x -47 and stores the new index, which the timer applies on the fifth tick.
            // Moving up from index 0 wraps to the last entry, 6.
            if (this.menuDelay > 4)
            {
                player.x = -47;
                player.driveInSpeed = 30;
                menuDelay = 0;
                pendingMenuIndex = menuIndex;//計時器稍後才會更新menuIndex
                if (showContinueMenu == false)
                {
                    pendingMenuIndex -= 1;
                    if (pendingMenuIndex < 0) pendingMenuIndex = (byte)(menuItems.length - 1);
                }
                else
                {
                    // The continue prompt has two entries, so either direction switches between
                    // them.
                    if (pendingMenuIndex == 0) pendingMenuIndex = 1;
                    else pendingMenuIndex = 0;
                }
            }
            repaint();
        }
        else if (gameAction == Canvas.DOWN || keyCode == KEY_NUM8 || gameAction == Canvas.RIGHT || keyCode == KEY_NUM6)
        {
            if (this.menuDelay > 4)
            {
                player.x = -47;
                player.driveInSpeed = 30;
                menuDelay = 0;
                pendingMenuIndex = menuIndex;
                if (showContinueMenu == false)
                {
                    pendingMenuIndex += 1;
                    if (pendingMenuIndex > (menuItems.length - 1)) pendingMenuIndex = 0;
                }
                else
                {
                    if (pendingMenuIndex == 0) pendingMenuIndex = 1;
                    else pendingMenuIndex = 0;
                }
            }
            repaint();
        }
    }

    private void handleScrollKey (int keyCode)
    {
        //回到主選單 (結局畫面除外)
        if ((keyCode == -22 || keyCode == 22) && screenId != 80)
        {
            // The right soft key returns to the menu on every text screen but the ending; the left
            // soft key goes from screen 60 to the story map and from the ending to the high score
            // screen.
            changeScreen (12);
            return;
        }
        if (keyCode == -21 || keyCode == 21 || keyCode == 23 || keyCode == -23)
        {
            if (screenId == 60) changeScreen (91);
            else if (screenId == 80) changeScreen (50);//Ending
            return;
        }

        //捲動文字
        int gameAction = this.getGameAction (keyCode);
        //next
        if (gameAction == Canvas.DOWN || keyCode == KEY_NUM8)
        {
            // A page step moves (textLineCount - 1) × 10 pixels; with 7 rows, scrollOffset goes
            // from 0 to -60 and rows 6 to 12 show, row 6 repeating at the top. It only moves while
            // rows remain past the current page.
            if (textLineCount - scrollOffset/10 < textLines.length)
                scrollOffset -= (textLineCount - 1)*10;
        }
        //last
        else if (gameAction == Canvas.UP || keyCode == KEY_NUM2)
        {
            // Paging up stops once the first row is back at the top, at offset 0.
            if (scrollOffset < 0) scrollOffset += (textLineCount - 1)*10;
        }
        repaint();
        serviceRepaints();
    }

    private void handleMapKey (int keyCode)
    {
        int gameAction = this.getGameAction (keyCode);
        // The right soft key frees the map images of the current screen and returns to the main
        // menu.
        if (keyCode == -22 || keyCode == 22)
        {
            if (screenId == 92)
            {
                if (scrollImages != null)
                    for (int i = 0; i <= 5; i = i + 1) scrollImages[i] = null;
            }
            else
            {
                for (int i = 0; i <= 5; i = i + 1) mapIcons[i] = null;
                mapIconImage = null;
            }
            for (int i = 0; i <= 3; i = i + 1) nonplayImages[i] = null;
            changeScreen (12); //Back to main menu
        }
        else if (keyCode == -21 || keyCode == 21 || keyCode == 23 || keyCode == -23 ||
            gameAction == Canvas.FIRE || keyCode == KEY_NUM5)//enter race
        {
            // On the story map only the current stage's course starts a race; practice starts
            // whichever course is shown.
            if (screenId == 91)
            {
                //只能進入目前進度的關卡
                if (courseIndex == stage - 1)
                {
                    changeScreen (90);
                }
            }
            else changeScreen (90);
        }
        else if ((gameAction == Canvas.LEFT || keyCode == KEY_NUM4 ||
                  gameAction == Canvas.RIGHT || keyCode == KEY_NUM6) &&
                 screenId == 92 && loadingTile != true)
        {
            // Practice course selection wraps from 0 to 4 and back, then asks the timer to reload
            // the scenery tiles.
            if (gameAction == Canvas.LEFT || keyCode == KEY_NUM4)
            {
                if (courseIndex > 0) courseIndex = courseIndex - 1;
                else courseIndex = 4;
            }
            else
            {
                if (courseIndex < 4) courseIndex = courseIndex + 1;
                else courseIndex = 0;
            }
            loadingTile = true;
            tileLoadTimer = 0;
        }
        repaint();
        serviceRepaints();
    }

    private void handleRaceKey (int keyCode)
    {
        //左軟鍵開啟暫停選單
        if ((keyCode == -21 || keyCode == 21 || keyCode == 23 || keyCode == -23) && menuMode == 0)
        {
            // Opening the pause menu starts a fade-in from 0, freezes timer updates through
            // transitioning, and saves the road speed so resuming can restore it.
            fadeWidth = 0;
            fadingIn = true;
            menuMode = 1;
            menuIndex = 0;
            transitioning = true;
            try
            {
                if (blurImage == null) blurImage = Image.createImage ("/Blur.i");
            }
            catch (Exception e) {}
            //記下目前速度, 恢復遊戲時使用
            TileLayer.currentSpeed = road.speed;
            repaint();
            serviceRepaints();
            return;
        }
        //Resume
        if ((keyCode == -21 || keyCode == 21 || keyCode == 23 || keyCode == -23) && menuMode == 2)
        {
            // Resuming from the Pause overlay starts the fade-out; paintRace restores the saved
            // speed once the bars reach 0.
            fadingIn = false;
            menuMode = 0;
            if (blurImage != null) blurImage = null;
            return;
        }
        // The right soft key closes the pause menu or the Pause overlay the same way, and does
        // nothing while driving.
        if (keyCode == -22 || keyCode == 22)
        {
            //關閉暫停選單
            if (menuMode > 0)
            {
                fadingIn = false;
                if (blurImage != null) blurImage = null;
                menuMode = 0;
                repaint();
                serviceRepaints();
            }
            return;
        }
        //暫停選單
        if (menuMode > 0)
        {
            // Left and right cycle the three pause entries with wrap-around.
            int gameAction = this.getGameAction (keyCode);
            if (gameAction == Canvas.LEFT || keyCode == KEY_NUM4)
            {
                menuIndex -= 1;
                if (menuIndex < 0) menuIndex = (byte)(pauseItems.length - 1);
                repaint();
                serviceRepaints();
                return;
            }
            else if (gameAction == Canvas.RIGHT || keyCode == KEY_NUM6)
            {
                menuIndex += 1;
                if (menuIndex > (pauseItems.length - 1)) menuIndex = 0;
                repaint();
                serviceRepaints();
                return;
            }
            else if (keyCode == -21 || keyCode == 21 || keyCode == 23 || keyCode == -23 ||
                gameAction == FIRE || keyCode == KEY_NUM5)
            {
                // Main Menu leaves the race, Sound toggles every player and updates the label, and
                // Exit goes to the exit screen.
                if (menuIndex == 0)
                {
                    menuMode = 0;
                    menuIndex = 0;
                    changeScreen (12);
                    return;
                }
                else if (menuIndex == 1)
                {
                    if (introMusic.enabled) pauseItems[1] = "Sound On";
                    else pauseItems[1] = "Sound Off";
                    introMusic.toggle();
                    endingMusic.toggle();
                    powerSound.toggle();
                    return;
                }
                else
                {
                    changeScreen (20);
                    return;
                }
            }
        }
        //比賽中
        else if (carCrashing != true && menuMode == 0 && frameCounter > 30 && raceOver == false)
        {
            // Driving keys work only when not crashing, with no menu open, after the countdown
            // numbers and before the finish.
            int gameAction = this.getGameAction (keyCode);
            //煞車
            if (gameAction == Canvas.LEFT || keyCode == KEY_NUM4)
            {
                // Each brake press lowers the road speed by 1, down to 0.
                if (road.speed > 0) road.speed = road.speed - 1;
            }
            //向上換道
            else if (gameAction == Canvas.UP || keyCode == KEY_NUM2)
            {
                // Up and down set player.mass to -5 or +5 within the lanes (y above 58, or the
                // 25-pixel car bottom minus 4 above 116); handleRaceKeyRelease sets it back to 0.
                if (player.y > 58) player.mass = player.mass - 5;
            }
            //向下換道
            else if (gameAction == Canvas.DOWN || keyCode == KEY_NUM8)
            {
                if (player.y + 25 - 4 < 116)
                    player.mass = player.mass + 5;
            }
            //使用道具
            else if ((gameAction == Canvas.FIRE || keyCode == KEY_NUM5) && powerUpChoice != -1)
            {
                // Items: 0 freezes all four rivals and resets raceStep, 1 makes the player spin, 2
                // boosts to speed 16, 3 strikes the leader when that is a rival, and 4 drops a
                // trap just ahead of the car.
                if (powerUpChoice == 0)
                {
                    for (int i = 0; i <= 3; i = i + 1)
                    {
                        raceStep = 0;
                        rivals[i].frozen = true;
                    }
                }
                else if (powerUpChoice == 1)
                {
                    player.spinning = true;
                    Hero.spinTimer = 0;
                }
                else if (powerUpChoice == 2)
                {
                    player.boosting = true;
                    player.boostTimer = 0;
                    road.speed = 16;
                }
                else if (powerUpChoice == 3)
                {
                    // With the player leading, the lightning item does nothing, but the steps
                    // below still use up the item and add its bonus.
                    if (leaderIndex != 4)
                    {
                        powerUpActive = true;
                        powerUpTimer = 0;
                    }
                }
                else if (powerUpChoice == 4) spriteList.add (new Trap (0,
                         player.x + 37, player.y + 10, 16, 128, 116, 3));
                powerSound.play();
                powerUpChoice = -1;
                // Each item used adds 100 bonus points, which the story save adds to the final
                // score.
                bonusPoints += 100;
            }
        }
    }

    private void handleRepeatKey (int keyCode)
    {
        if (carCrashing != true && menuMode == 0 && frameCounter > 60)
        {
            this.getGameAction (keyCode);
        }
    }

    private void handleRaceKeyRelease (int keyCode)
    {
        int gameAction = getGameAction (keyCode);
        //放開上下鍵時停止換道
        if ((gameAction == Canvas.UP  || keyCode == KEY_NUM2) ||
            (gameAction == Canvas.DOWN || keyCode == KEY_NUM8))
        {
            // Any release of up or down clears the lane-change push.
            player.mass = 0;
        }
    }
//#############################################

    //道路圖層的排列
    private byte[] decodeSchedule()
    {
        String encodeSchedule;
        // Stages 1 to 5 all share one road schedule; a stage below 1 gives no layout.
        if (stage >= 1)
        {
            encodeSchedule =
                "4222042220422204222042220422204222b422204222942220422204222042220422204222042220422204222042229422204222a52220522205222052220522205222052220522205222b32220322203222032220322203222032220322203222032220322203222a3222932220322201222012220122201222012220122201222012220122201222012229122201222012220122201222012220122291222052220522205222a5222052220522205222052220";

            // Only the first 360 characters are decoded, one tile index per character.
            return decodeBase62 (encodeSchedule, 360);
        }

        return null;
    }

    private static byte[] getTileLayout (int tileIndex)
    {
        // Each layout has 21 scenery tile indices for the 7 × 3 map grid, read column by column;
        // every value stays below that course's tile count, for example 11 with 13 city tiles.
        if (tileIndex == 1)
        {
            byte tileArray [] = new byte [] {2, 3, 6, 1, 4, 11, 0, 5, 7, 2,
                3, 9, 1, 4, 10, 2, 3, 6, 1, 4, 11};
            return tileArray;
        }
        else if (tileIndex == 2)
        {
            byte tileArray [] = new byte [] {3, 4, 6, 2, 5, 8, 3, 4, 7, 2,
                5, 8, 3, 4, 6, 2, 5, 8, 3, 4, 6};
            return tileArray;
        }
        else if (tileIndex == 3)
        {
            byte tileArray [] = new byte [] {0, 3, 4, 1, 2, 4, 0, 7, 4, 1,
                2, 5, 0, 3, 6, 0, 3, 4, 1, 2, 4};
            return tileArray;
        }
        else if (tileIndex == 4)
        {
            byte tileArray [] = new byte [] {0, 2, 6, 1, 3, 7, 0, 2, 4, 1,
                3, 5, 0, 2, 6, 1, 3, 7, 0, 2, 4};
            return tileArray;
        }
        else if (tileIndex == 5)
        {
            byte tileArray [] = new byte [] {0, 2, 4, 1, 3, 5, 0, 2, 4, 1,
                3, 5, 0, 2, 4, 0, 2, 4, 1, 3, 5};
            return tileArray;
        }
        else return null;
    }

    //場景圖層的排列
    private byte[] getRoadLayout (int roadNumber)
    {
        // Scenery layout per road for the race layer; the decoded length is given separately from
        // the string.
        if (roadNumber == 1)
        {
            String encodeSchedule =
            "236c14bc057c239c14ac236c14bc057c239c14ac236c14bc057c239c14ac236c14bc057c239c14ac";
            return decodeBase62 (encodeSchedule, 80);
        }
        else if (roadNumber == 2)
        {
            String encodeSchedule =
            "0346125803471258034612580347125803461258034712580346125803471258";
            return decodeBase62 (encodeSchedule, 64);
        }
        else if (roadNumber == 3)
        {
            String encodeSchedule =
            "03481248074812580368034812480748125803680348124807481258036803481248074812580368";
            return decodeBase62 (encodeSchedule, 80);
        }
        else if (roadNumber == 4)
        {
            String encodeSchedule =
            "0269137802491358026913780249135802691378024913580269137802491358";
            return decodeBase62 (encodeSchedule, 64);
        }
        else if (roadNumber == 5)
        {
            String encodeSchedule =
            "02461357024613570246024613570246135702460246135702461357024602461357024613570246";
            return decodeBase62 (encodeSchedule, 64);
        }
        else return null;
    }

    //0-9, a-z, A-Z 轉為 0-61
    private static byte[] decodeBase62 (String base62String, int base62StringLength)
    {
        // Reads exactly base62StringLength characters from the start, so the string must be at
        // least that long or charAt throws; later characters are ignored. For example 'z' gives
        // 35, 'A' gives 36, and any character outside the three ranges gives -1.
        int pos = 0;
        byte[] data = new byte[base62StringLength];
        for (int i = 0; i < base62StringLength; i = i + 1)
        {
            if (base62String.charAt (pos) >= '0' && base62String.charAt (pos) <= '9')
                data[i] = (byte)(base62String.charAt (pos) - '0');
            else if (base62String.charAt (pos) >= 'a' && base62String.charAt (pos) <= 'z')
                data[i] = (byte)(base62String.charAt (pos) - 'a' + 10);
            else if (base62String.charAt (pos) >= 'A' && base62String.charAt (pos) <= 'Z')
                data[i] = (byte)(base62String.charAt (pos) - 'A' + 10 + 26);
            else data[i] = -1;
            pos = pos + 1;
        }
        return data;
    }

    // authStep 1: 送出手機號碼, 以簡訊取得密碼
    // authStep 2: 驗證密碼, 成功後接著執行 authStep 3
    // authStep 3: 上傳分數並取得排名
    public final void run()
    {
        // Clears the previous messages and shows Connecting... before the request starts.
        statusText = "Connecting...";
        subText = "";
        detailText = "";
        repaint();
        requestFailed = false;
        // thisThread is compared with workerThread at each checkpoint; once Cancel clears the
        // field or a new step replaces it, this run returns, and a return inside the try still
        // closes the connection in the finally block.
        Thread thisThread = Thread.currentThread();
        String loginURL = "";
        String payload = "";
        try
        {
            // The server address comes from the url app property. Step 1 sends the phone number,
            // step 2 adds the password and gid, and step 3 sends the platform name, uid, gid,
            // version code, last score and sessionMode.
            loginURL = midlet.getAppProperty ("url");
            if (authStep == 1)
                payload = "pn=" + saveData.phoneNumber;
            else if (authStep == 2)
                payload = "pn=" + saveData.phoneNumber + "&pw=" + saveData.password + "&gid=" + midlet.getAppProperty ("gid");
            else
                payload = "pm=" + System.getProperty ("microedition.platform") + "&uid=" + saveData.uid +
                "&gid=" + midlet.getAppProperty ("gid") + "&vc=" + saveData.versionCode + "&sc=" + saveData.scores[1] + "&f=" + sessionMode;
        }
        catch (Exception e)
        {
            // A failure while building the request counts as a failed step, with the email app
            // property shown as the detail line.
            statusText = "Authentication Failed";
            try {detailText = midlet.getAppProperty ("email");}
            catch (Exception exp2) {}
            repaint();
            requestFailed = true;
        }
        if (requestFailed == false)
        {
            HttpConnection hc = null;
            OutputStream outStream = null;
            InputStream inStream = null;
            try
            {
                // 1. Open the connection
                hc = (HttpConnection)Connector.open (loginURL);
                // 2. Set the request method and headers
                hc.setRequestMethod (HttpConnection.POST);
                hc.setRequestProperty ("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
                hc.setRequestProperty ("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                hc.setRequestProperty ("Content-Language", "en-US");
                hc.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
                if (thisThread != workerThread) return;
                // 3. Send the request. This is a POST request, so send the payload in the output stream
                try
                {
                    // A write failure is rethrown as an IOException, which the outer catch reports
                    // as Connection error.
                    outStream = hc.openOutputStream();
                    if (thisThread != workerThread) return;
                    if (payload != null) outStream.write (payload.getBytes());
                }
                catch (IOException e) {throw new IOException ("Connection error.");}
                finally
                {
                    try {if (outStream != null) outStream.close(); outStream = null;}
                    catch (IOException exp0) {outStream = null;}
                }
                if (thisThread != workerThread) return;
                // 4. Get the response status code
                int response = hc.getResponseCode();
                // Any status other than 200 is reported as Connection error.
                if (response == HttpConnection.HTTP_OK)
                {
                    statusText = "Retrieving data...";
                    repaint();
                    inStream = hc.openInputStream();
                    if (thisThread != workerThread) return;
                    // 5. Extract response message
                    if (inStream != null)
                    {
                        try
                        {
                            StringBuffer b = new StringBuffer();
                            int ch;
                            // The body is read byte by byte, each byte becoming one char.
                            while ((ch = inStream.read()) != -1)
                            {
                                b.append ((char)ch);
                            }
                            if (authStep == 3) sessionMode = 0;
                            String resultData = b.toString();
                            //回應格式: 結果|附加訊息
                            try
                            {
                                // The body is "result|detail"; only the part before the first '|'
                                // must parse as an integer, and a parse failure lands in the catch
                                // below as Failed to retrieve data.
                                int indexToDetail = resultData.indexOf ('|');
                                if (indexToDetail != -1)
                                {
                                    resultData = b.toString().substring (0, indexToDetail);
                                    detailText = b.toString().substring (indexToDetail + 1);
                                }
                            }
                            catch (Exception e) {System.out.println ("Data passing error!!!");}
                            int result = Integer.parseInt (resultData);
                            // A result of 0 means the step failed: the stored phone number and
                            // password are cleared and the email property is shown as the detail.
                            if (result == 0)
                            {
                                saveData.phoneNumber = "";
                                saveData.password = "";
                                if (authStep == 1) statusText = "Invalid phone number";
                                else statusText = "Authentication Failed";
                                try {detailText = midlet.getAppProperty ("email");}
                                catch (Exception exp1) {}
                                requestFailed = true;
                            }
                            else if (result > 100)
                            {
                                // A result above 100 is tested before the step branches, so any
                                // step shows the ranking as over 100.
                                statusText = "Your Ranking:";
                                subText = "over 100";
                            }
                            else if (authStep == 1)
                            {
                                // Step 1 success: the password arrives by SMS and a later upload
                                // attempt continues with it.
                                statusText = "Successfully send";
                                detailText = "You will receive a password via SMS shortly." +
                                    "  Once you get your password, try uploading your score again.";
                            }
                            else if (authStep == 2)
                            {
                                statusText = "Successfully verified";
                                subText = "Please wait...";
                                // Step 2 success: the detail text is the user id, saved for the
                                // step-3 upload.
                                saveData.uid = detailText;
                            }
                            else if (authStep == 3)
                            {
                                // Step 3 success: the result itself is the ranking.
                                statusText = "Your Ranking:";
                                subText = resultData;
                            }
                            // The uploaded flag becomes 1 only after a nonzero step-3 result; any
                            // other parsed response writes 0.
                            saveData.save (saveData.scores[1], saveData.totalTime, saveData.rankSum,
                                saveData.bonus, saveData.bestTimes, saveData.stage, saveData.maxStage,
                                (authStep == 3 && result != 0)?1:0,
                                saveData.uid, saveData.phoneNumber, saveData.password);
                        }
                        catch (Exception exp2)
                        {
                            statusText = "Failed to retrieve data.";
                            try {detailText = midlet.getAppProperty ("email");}
                            catch (Exception exp3) {}
                            requestFailed = true;
                        }
                        repaint();
                    }
                    else
                    {
                        statusText = "Connection error.";
                        try {detailText = midlet.getAppProperty ("email");}
                        catch (Exception exp4) {}
                        requestFailed = true;
                    }
                }
                else
                {
                    statusText = "Connection error.";
                    try {detailText = midlet.getAppProperty ("email");}
                    catch (Exception exp7) {}
                    requestFailed = true;
                }
            }
            catch (Exception e)
            {
                statusText = "Connection error.";
                try {detailText = midlet.getAppProperty ("email");}
                catch (Exception exp8) {}
                requestFailed = true;
            }
            finally
            {
                try
                {
                    // The connection and streams are closed whether the request succeeded, failed
                    // or was abandoned.
                    if (hc != null) hc.close();
                    if (inStream != null) inStream.close();
                    if (outStream != null) outStream.close();
                }
                catch (Exception exp9) {}
            }
            repaint();
        }
        // An abandoned run leaves without saving or changing screens.
        if (thisThread != workerThread) return;
        // A failed phone or password step clears both credentials and saves, so the next attempt
        // starts from step 1 data; a failed score upload keeps them.
        if (requestFailed == true && authStep < 3)
        {
            saveData.phoneNumber = "";
            saveData.password = "";
            saveData.save (saveData.scores[1], saveData.totalTime, saveData.rankSum,
                saveData.bonus, saveData.bestTimes, saveData.stage, saveData.maxStage,
                saveData.uploaded, saveData.uid, saveData.phoneNumber, saveData.password);
        }
        //訊息顯示的時間
        int timeToWait = 3000;
        // The message stays 3 s, 10 s after a failed step 1, 5 s after a failed step 2, and not at
        // all after a successful step 2.
        if (authStep == 1 && requestFailed == true) timeToWait = 10000;
        else if (authStep == 2)
        {
            if (requestFailed) timeToWait = 5000;
            else timeToWait = 0;
        }
        try
        {
            Thread.sleep (timeToWait);
        }
        catch (Exception e) {}
        if (thisThread != workerThread) return;
        // A verified password moves straight on to the score upload on a fresh thread that
        // replaces workerThread; every other outcome returns to the high score screen.
        if (authStep == 2 && requestFailed == false)
        {
            authStep = 3;
            workerThread = new Thread (this);
            workerThread.start();
        }
        else changeScreen (50);
        System.gc();
    }
}
