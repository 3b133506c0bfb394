/*
 * Checks the game's rules by calling its classes directly: palette image decoding with frames,
 * orientations and transparency, save-data merging, sprite contacts, single racer steps and road
 * markers that spawn items. The one-time setup starts the headless host and puts a fresh road into
 * RaceCanvas's static field. Several tests change shared statics such as the road speed,
 * frameCounter and random. So each test sets the statics it reads before it acts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on the game's classes directly; the headless host runs beside them
 * for its display and record store.
 */
public class RulesTest {

    /**
     * Runs once for the class. The road must exist before any sprite update reads or changes its
     * speed.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        Game.start(9);
        RaceCanvas.road = new TileLayer();
    }

    /**
     * Reads the whole image back as ARGB ints in row-major order, with the scanline equal to the
     * width, so the pixel at x, y sits at y times width plus x. A 3 by 2 image gives six entries.
     */
    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void imageLoaderPaletteFramesOrientationAndTransparency() {
        byte[] palette = {0, 0, 0, (byte)255, 0, 0, 0, (byte)255, 0, 0, 0, (byte)255};
        // Two frames of 3 by 2: the second is what is drawn.
        byte[] pixels = {0, 0, 0, 0, 0, 0, 1, 2, 3, 3, 2, 1};
        // Expected colours are fully opaque ARGB, so an entry of 0 below means a fully transparent
        // pixel.
        int red = 0xffff0000, green = 0xff00ff00, blue = 0xff0000ff;
        Image plain = ImageLoader.createImage(3, 2, 4, pixels, palette, -1, 0, 1, 0);
        // The drawn frame holds indices 1,2,3 / 3,2,1, read row by row through the palette.
        assertArrayEquals(new int[] {red, green, blue, blue, green, red}, pixels(plain));
        // Orientation code 2 leaves this left-right symmetric pattern unchanged.
        Image turned = ImageLoader.createImage(3, 2, 4, pixels, palette, -1, 2, 1, 0);
        assertArrayEquals(new int[] {red, green, blue, blue, green, red}, pixels(turned));
        // Code 4 reverses each row.
        Image mirrored = ImageLoader.createImage(3, 2, 4, pixels, palette, -1, 4, 1, 0);
        assertArrayEquals(new int[] {blue, green, red, red, green, blue}, pixels(mirrored));
        // Code 1 swaps the sides: a 3 by 2 frame comes out 2 wide and 3 high.
        Image rotated = ImageLoader.createImage(3, 2, 4, pixels, palette, -1, 1, 1, 0);
        assertEquals(2, rotated.getWidth());
        assertEquals(3, rotated.getHeight());
        // Index 0 is the see-through one; the palette may start further in.
        Image clear = ImageLoader.createImage(3, 2, 3, pixels, palette, 0, 0, 1, 1);
        // Indices 1 and 2 now read green and blue, one entry further into the palette than before,
        // and index 3 comes out as 0.
        assertArrayEquals(new int[] {green, blue, 0, 0, blue, green}, pixels(clear));
    }

    @Test
    public void saveDataKeepsTheHighestScoreAndTheFirstBeatenTime() {
        // A fresh store under this name starts at stage 1.
        SaveData save = new SaveData("rules", "");
        assertEquals(1, save.stage);
        save.save(900, "000100", 2, 50, new String[] {"999999", "000130", "999999", "999999", "999999"}, 2, 2, 0, "", "", "");
        save.save(400, "000200", 3, 60, new String[] {"000059", "000120", "999999", "999999", "999999"}, 3, 3, 0, "u1", "", "");
        // Reopening the same name reads back what the two saves wrote. The 900 stays first, with
        // the lower 400 kept second, while the other fields take the second save's values.
        SaveData again = new SaveData("rules", "");
        assertEquals(900, again.scores[0]);
        assertEquals(400, again.scores[1]);
        assertArrayEquals(new String[] {"000059", "000130", "999999", "999999", "999999"}, again.bestTimes);
        assertEquals("000200", again.totalTime);
        assertEquals(3, again.rankSum);
        assertEquals(60, again.bonus);
        assertEquals(3, again.stage);
        assertEquals("u1", again.uid);
        // Minutes count before seconds: 01:00 does not beat 00:59.
        again.save(400, "000200", 3, 60, new String[] {"000100", "000130", "999999", "999999", "999999"}, 3, 3, 0, "u1", "", "");
        assertEquals("000059", again.bestTimes[0]);
    }

    /**
     * Gives every sprite the same 37 by 25 box with an inset of 12, so contacts in these tests
     * depend only on x and y. Cars 25 apart in y do not touch, as the -1 further down shows.
     */
    static <T extends Sprite> T at(T sprite, int x, int y) {
        sprite.x = x;
        sprite.y = y;
        sprite.width = 37;
        sprite.height = 25;
        sprite.bottomInset = 12;
        return sprite;
    }

    @Test
    public void hazardsTrapsAndTheItemBoxOnContact() {
        SpriteManager sprites = new SpriteManager();
        Hero hero = at(new Hero(), 31, 62);
        Enemy enemy = at(new Enemy(), 31, 87);
        // The hazard overlaps the hero: same y, x only 9 apart against a width of 37. The trap
        // overlaps the enemy in the same way.
        PowerUp hazard = at(new PowerUp(), 40, 62);
        Trap trap = at(new Trap(), 40, 87);
        sprites.add(hero);
        sprites.add(enemy);
        sprites.add(hazard);
        sprites.add(trap);
        RaceCanvas.road.speed = 7;
        enemy.speed = 12;
        sprites.updateAll();
        // Each contact is resolved twice: the hazard costs the road 5 twice and spins the car; the
        // trap drops a rival to 1, then to 0.
        assertEquals(0, RaceCanvas.road.speed);
        // A solidFlag of 0 marks the hazard and the trap as used up.
        assertEquals(0, hazard.solidFlag);
        assertEquals(0, enemy.speed);
        assertEquals(0, trap.solidFlag);
        // A frame other than 0 shows the spin started.
        assertTrue(hero.frameIndex != 0);

        // A spinning car rides over a trap and leaves it.
        Trap second = at(new Trap(), 40, 62);
        sprites.add(second);
        hero.spinning = true;
        RaceCanvas.road.speed = 9;
        sprites.updateAll();
        assertEquals(1, second.solidFlag);
        assertEquals(9, RaceCanvas.road.speed);

        // The item box: the player's starts the roulette, a rival's does not.
        Coin box = at(new Coin(), 31, 87);
        // Only the rival and the box remain, so nothing but the rival can touch the box.
        sprites.removeAllElements();
        sprites.add(enemy);
        sprites.add(box);
        RaceCanvas.spinPending = false;
        sprites.updateAll();
        sprites.updateAll();
        assertFalse(RaceCanvas.spinPending);
        // The rival's touch moves the box far off to the left without starting the roulette.
        assertTrue(box.x < -100);
        // The box goes back on the hero's row, so this time the player's car reaches it.
        at(box, 31, hero.y);
        sprites.add(hero);
        sprites.updateAll();
        sprites.updateAll();
        assertTrue(RaceCanvas.spinPending);
    }

    @Test
    public void carsInOneLanePushAndTheRearOneTakesTheOthersSpeedAndMovesOver() {
        RaceCanvas.frameCounter = 40;
        SpriteManager sprites = new SpriteManager();
        Hero hero = at(new Hero(), 31, 62);
        Enemy behind = at(new Enemy(), 10, 62);
        sprites.add(hero);
        sprites.add(behind);
        RaceCanvas.road.speed = 8;
        behind.speed = 12;
        // findContact returns the list index of the touching sprite, here the hero at 0.
        assertEquals(0, sprites.findContact(behind));
        assertEquals(-1, sprites.findContact(at(new Enemy(), 31, 87)));
        sprites.updateAll();
        // The rear car takes the road speed of 8 and is set flush behind the hero at hero.x - 37.
        // Its lane change moves it from 62 to 67 in this step.
        assertEquals(8, behind.speed);
        assertEquals(hero.x - 37, behind.x);
        assertTrue(behind.changingLane);
        assertEquals(67, behind.y);
        // Drawn from the top of the screen down.
        assertTrue(((Sprite)sprites.elementAt(0)).sortKey <= ((Sprite)sprites.elementAt(1)).sortKey);
    }

    @Test
    public void theRacersSteps() {
        RaceCanvas.road.speed = 10;
        Hero hero = at(new Hero(), 31, 60);
        hero.mass = -5;
        // With mass -5, one step lifts the car from 60 to 58, and its distance gains the road
        // speed of 10.
        hero.getFlags();
        assertEquals(58, hero.y);
        assertEquals(10, hero.distance);
        hero.boosting = true;
        // Thirty-one steps are enough for the boost to end.
        for (int i = 0; i <= 30; i++) hero.getFlags();
        assertFalse(hero.boosting);

        RaceCanvas.frameCounter = 10;
        Enemy enemy = at(new Enemy(), 20, 62);
        enemy.speed = 12;
        enemy.getFlags();
        // At frameCounter 10 the rival's x falls from 20 to 10, equal to the road speed, and its
        // distance does not grow.
        assertEquals(10, enemy.x);
        assertEquals(0, enemy.distance);
        RaceCanvas.frameCounter = 40;
        // A seeded Random makes any random choice in the step repeatable.
        RaceCanvas.random = new java.util.Random(1);
        enemy.getFlags();
        // At frameCounter 40 the distance gains the rival's own speed of 12.
        assertEquals(12, enemy.distance);
        enemy.frozen = true;
        RaceCanvas.raceStep = 0;
        // While frozen at raceStep 0 the rival gains no distance and shows a bubble. At raceStep
        // 120 the freeze ends.
        enemy.getFlags();
        assertEquals(12, enemy.distance);
        assertTrue(enemy.hasBubble);
        RaceCanvas.raceStep = 120;
        enemy.getFlags();
        assertFalse(enemy.frozen);
    }

    @Test
    public void roadMarkersPlaceTheItemBoxAndHazardsOncePerFlag() {
        Image[] images = new Image[9];
        for (int i = 0; i < images.length; i++) images[i] = Image.createImage(16, 16);
        // Two distinct blank frames, so each spawned hazard's frameIndex can be told apart.
        PowerUp.frames = new Image[] {images[0], images[1]};
        RaceCanvas.bufferImage = Image.createImage(128, 116);
        RaceCanvas.overlaySprite = new Coin();
        RaceCanvas.spriteList = new SpriteManager();
        RaceCanvas.random = new java.util.Random();
        RaceCanvas.raceIntroDone = true;
        RaceCanvas.startReadyFlag = true;
        RaceCanvas.rivalsActive = true;
        byte[] tiles = new byte[50];
        // Marker tiles sit at positions 3, 7, 12 and 20 of a 50-tile road, with value 10 used
        // twice.
        tiles[3] = 9;
        tiles[7] = 10;
        tiles[12] = 11;
        tiles[20] = 10;
        TileLayer road = new TileLayer();
        road.init(tiles, null, (byte)0, false, (byte)1, images, 93);
        // After one draw with all three flags set, the box sits at x 140, the road holds two
        // hazards with frames 0 and 1, and every flag has been cleared.
        road.draw(Image.createImage(128, 116).getGraphics(), true);
        assertEquals(140, RaceCanvas.overlaySprite.x);
        assertTrue(RaceCanvas.overlaySprite.y >= 68 && RaceCanvas.overlaySprite.y <= 98);
        assertEquals(2, RaceCanvas.spriteList.size());
        assertEquals(0, ((Sprite)RaceCanvas.spriteList.elementAt(0)).frameIndex);
        assertEquals(1, ((Sprite)RaceCanvas.spriteList.elementAt(1)).frameIndex);
        assertFalse(RaceCanvas.raceIntroDone || RaceCanvas.startReadyFlag || RaceCanvas.rivalsActive);
    }
}
