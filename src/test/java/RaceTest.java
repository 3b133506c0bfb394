import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Races, campaign and practice, in one run of the game; each test starts and ends on the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    /**
     * Name order matters: a_ expects the campaign at stage 1 and leaves it there, and the later
     * tests save their own progress.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Game.start(9);
        // The title is passed once here, so every test starts from the menu.
        Game.waitScreen(11);
        Game.key('1');
        Game.waitScreen(12);
    }

    @After
    public void backToMenu() throws Exception {
        Game.toMenu();
    }

    static int num(Object target, String name) {
        return ((Number)Game.get(target, name)).intValue();
    }

    static int stat(String name) throws Exception {
        return ((Number)Game.stat("RaceCanvas", name)).intValue();
    }

    static Object saveData() {
        return Game.get(Game.canvas(), "saveData");
    }

    /** Saves progress as the game does: stage, total time, rank sum and bonus. */
    static void saveProgress(int stage, String totalTime, int rankSum, int bonus) throws Exception {
        Object save = saveData();
        // The first value becomes scores[1], the last score, so passing its current value keeps
        // it. The best times are kept, and max stage is set to 5.
        Game.save(((int[])Game.get(save, "scores"))[1], totalTime, rankSum, bonus, Game.get(save, "bestTimes"), stage, 5, 0, "", "", "");
    }

    /** Waits out the countdown of a race that has begun. */
    static void waitForGo() throws Exception {
        Game.waitScreen(90);
        Game.waitFor(() -> stat("frameCounter") > 31);
    }

    /** Once the start line is behind, puts the player just short of the finish line and waits for the result to pass. */
    static void finish(int nextScreen) throws Exception {
        Game.waitFor(() -> !(Boolean)Game.stat("RaceCanvas", "introScrolling"));
        // Set only once the intro has scrolled away. The race then crosses the line itself, so
        // raceOver comes from the game's own finish.
        Game.set(Game.stat("RaceCanvas", "player"), "distance", 7590);
        Game.waitFor(() -> (Boolean)Game.stat("RaceCanvas", "raceOver"));
        Game.waitScreen(nextScreen);
    }

    /** A practice race on the first course, under way. */
    static Object practiceRace() throws Exception {
        Game.open(1, 92);
        Game.key('5');
        waitForGo();
        return Game.stat("RaceCanvas", "player");
    }

    /** Clears the player's way: the rivals well behind, and no hazard on the road or still to come from its markers. */
    static void clearRoad() throws Exception {
        for (Object rival : (Object[])Game.stat("RaceCanvas", "rivals")) Game.set(rival, "x", -200);
        Game.set(Game.type("RaceCanvas"), "startReadyFlag", false);
        Game.set(Game.type("RaceCanvas"), "rivalsActive", false);
        // A paint under way may still be placing a hazard.
        Game.handled();
        for (Object sprite : sprites()) if (sprite.getClass().getSimpleName().equals("PowerUp")) Game.set(sprite, "x", -200);
    }

    /** The race's sprites as they are now; the game's own threads change the list. */
    static Object[] sprites() throws Exception {
        return ((List<?>)Game.stat("RaceCanvas", "spriteList")).toArray();
    }

    /** Uses a power-up, with the item box off the road so that no roulette starts and changes the choice. */
    static void usePowerUp(int choice) throws Exception {
        Game.set(Game.stat("RaceCanvas", "overlaySprite"), "x", -200);
        // A roulette still running would overwrite the choice, so it is waited out before the
        // choice is set.
        Game.waitFor(() -> !(Boolean)Game.stat("RaceCanvas", "spinPending"));
        Game.set(Game.type("RaceCanvas"), "powerUpChoice", choice);
        Game.key('5');
    }

    /** Waits for the game to draw this many more race frames. */
    static void frames(int count) throws Exception {
        int frame = stat("frameCounter");
        // frame is taken before waiting, so the count starts now. Using >= covers frames drawn
        // between polls.
        Game.waitFor(() -> stat("frameCounter") >= frame + count);
    }

    static void pauseToMenu() throws Exception {
        // The left soft key opens the pause menu. Key 5 takes its first item, which leaves the
        // race for the menu.
        Game.key(Game.LEFT_SOFT);
        Game.key('5');
        Game.waitScreen(12);
    }

    @Test
    public void a_campaignRacesStageOneThenTheLastStageToTheEnding() throws Exception {
        Game.open(0, 91);
        assertEquals(1, stat("stage"));
        Game.key('5');
        Game.waitScreen(33);
        Game.waitFor(() -> (Boolean)Game.stat("RaceCanvas", "startReady"));
        Game.key('1');
        waitForGo();
        // Waiting for raceTime above 0 makes the saved total time differ from 000000.
        Game.waitFor(() -> stat("raceTime") > 0);
        finish(91);
        Object save = saveData();
        assertEquals(2, stat("stage"));
        assertEquals(2, num(save, "stage"));
        assertEquals(2, num(save, "maxStage"));
        assertNotEquals("000000", Game.get(save, "totalTime"));
        // The rank sum grows by rank - 1, so a first place adds 0.
        assertEquals(stat("rank") - 1, num(save, "rankSum"));
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(12);

        // Progress as at the last stage: stage 5, total 000500, rank sum 2, bonus 300.
        saveProgress(5, "000500", 2, 300);
        Game.key('5');
        // With progress saved, choosing the campaign shows the continue menu. Its first item
        // continues at the saved stage.
        assertEquals(true, Game.stat("RaceCanvas", "showContinueMenu"));
        Game.key('5');
        Game.waitScreen(91);
        assertEquals(5, stat("stage"));
        Game.key('5');
        Game.waitScreen(33);
        Game.waitFor(() -> (Boolean)Game.stat("RaceCanvas", "startReady"));
        Game.key('1');
        waitForGo();
        finish(80);
        // The ending scores the totals saved with this race, then starts the campaign anew.
        int seconds = 300 + stat("raceTime");
        int rankSum = 2 + stat("rank") - 1;
        int bonus = 300 + stat("bonusPoints");
        int score = ((int[])Game.get(saveData(), "scores"))[1];
        int expected = 50000 - 40 * seconds - 300 * rankSum + bonus;
        assertTrue(score + " against " + expected, score <= expected && score > expected - 12);
        assertEquals(score, ((int[])Game.get(saveData(), "scores"))[0]);
        assertEquals(1, num(saveData(), "stage"));
        // From the ending, the left soft key opens the high scores (screen 50).
        Game.key(Game.LEFT_SOFT);
        Game.waitScreen(50);
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(12);
    }

    @Test
    public void b_continueOrNewGameWhenProgressIsSaved() throws Exception {
        saveProgress(3, "000200", 1, 100);
        Game.menuTo(0);
        Game.key('5');
        assertEquals(true, Game.stat("RaceCanvas", "showContinueMenu"));
        // The right soft key closes the continue menu. Opened again, its second item starts a new
        // game, which resets stage, total time, rank sum and bonus.
        Game.key(Game.RIGHT_SOFT);
        assertEquals(false, Game.stat("RaceCanvas", "showContinueMenu"));
        Game.key('5');
        Game.menuKey('8');
        Game.key('5');
        Game.waitScreen(91);
        assertEquals(1, stat("stage"));
        assertEquals(1, num(saveData(), "stage"));
        assertEquals("000000", Game.get(saveData(), "totalTime"));
        assertEquals(0, num(saveData(), "rankSum"));
        assertEquals(0, num(saveData(), "bonus"));
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(12);
    }

    @Test
    public void c_practicePicksACourseAndSavesANewRecord() throws Exception {
        Game.open(1, 92);
        // Key 6 picks the next course. Its tiles must finish loading before 5 starts the race.
        Game.key('6');
        assertEquals(1, stat("courseIndex"));
        Game.waitFor(() -> !(Boolean)Game.stat("RaceCanvas", "loadingTile"));
        Game.key('5');
        waitForGo();
        // courseIndex 1 runs road 2.
        assertEquals(2, stat("roadNumber"));
        Game.waitFor(() -> !(Boolean)Game.stat("RaceCanvas", "introScrolling"));
        Game.set(Game.stat("RaceCanvas", "player"), "distance", 7590);
        Game.waitFor(() -> (Boolean)Game.stat("RaceCanvas", "newRecord"));
        Game.waitScreen(92);
        String best = ((String[])Game.get(saveData(), "bestTimes"))[1];
        assertNotEquals("999999", best);
        assertEquals("999999", ((String[])Game.get(saveData(), "bestTimes"))[0]);
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(12);
    }

    @Test
    public void d_drivingBrakesChangesLaneAndRivalsPass() throws Exception {
        Object player = practiceRace();
        Object road = Game.stat("RaceCanvas", "road");
        clearRoad();
        // The race keys wait while the car is knocked about.
        Game.waitFor(() -> num(road, "speed") == 12 && !(Boolean)Game.stat("RaceCanvas", "carCrashing"));
        // The speed steps up again once boostCharge is back at 7: from 0, seven frames away.
        Game.set(Game.type("RaceCanvas"), "boostCharge", 0);
        Game.key('4');
        // Key 4 brakes one step, from 12 to 11.
        assertEquals(11, num(road, "speed"));
        int y = num(player, "y");
        // Key 8 moves the car to a larger y; key 2 brings it back to y 58.
        Game.hold('8', () -> num(player, "y") > y);
        Game.hold('2', () -> num(player, "y") == 58);
        // Braking until the rivals are all past, however long they take.
        Game.waitFor(() -> {
            Game.key('4');
            return stat("rank") == 5;
        });
        pauseToMenu();
    }

    @Test
    public void e_itemBoxPowerUpsAndHazards() throws Exception {
        Object player = practiceRace();
        clearRoad();
        Object box = Game.stat("RaceCanvas", "overlaySprite");
        // The item box, put in the player's way until the player takes it.
        Game.waitFor(() -> {
            // An x below 0 means the box has left the road or been taken. Each poll puts it back
            // 20 ahead of the player, in the player's lane.
            if (num(box, "x") < 0) {
                Game.set(box, "y", num(player, "y"));
                Game.set(box, "x", num(player, "x") + 20);
            }
            return (Boolean)Game.stat("RaceCanvas", "spinPending");
        });
        // -1 means the roulette has not yet settled on a power-up.
        Game.waitFor(() -> stat("powerUpChoice") != -1);

        usePowerUp(0);
        Object[] rivals = (Object[])Game.stat("RaceCanvas", "rivals");
        for (Object rival : rivals) assertEquals(true, Game.get(rival, "frozen"));
        int distance = num(rivals[0], "distance");
        frames(3);
        // A frozen rival's distance stays the same over 3 frames.
        assertEquals(distance, num(rivals[0], "distance"));

        usePowerUp(1);
        assertEquals(true, Game.get(player, "spinning"));

        usePowerUp(2);
        assertEquals(true, Game.get(player, "boosting"));
        assertTrue(num(Game.stat("RaceCanvas", "road"), "speed") > 12);

        // A rival far enough ahead to stay the leader for a while.
        Game.set(rivals[0], "x", 600);
        Game.waitFor(() -> stat("leaderIndex") == 0);
        usePowerUp(3);
        assertEquals(true, Game.stat("RaceCanvas", "powerUpActive"));

        usePowerUp(4);
        boolean dropped = false;
        for (Object sprite : sprites()) dropped |= sprite.getClass().getSimpleName().equals("Trap");
        assertTrue(dropped);
        assertEquals(500, stat("bonusPoints"));

        // A hazard in the player's way slows the car and spins it.
        Game.waitFor(() -> !(Boolean)Game.get(player, "spinning") && num(player, "frameIndex") == 0);
        Object road = Game.stat("RaceCanvas", "road");
        Game.waitFor(() -> num(road, "speed") >= 8);
        clearRoad();
        Object hazard = Game.type("PowerUp").getConstructor(int.class, int.class, int.class, int.class, int.class, int.class)
            .newInstance(0, num(player, "x") + 4, num(player, "y") + 10, 128, 116, 2);
        Object sprites = Game.stat("RaceCanvas", "spriteList");
        // getMethod must be given the host loader's Sprite, the parameter type of add there.
        sprites.getClass().getMethod("add", Game.type("Sprite")).invoke(sprites, hazard);
        Game.waitFor(() -> (Boolean)Game.stat("RaceCanvas", "carCrashing"));
        assertTrue(num(road, "speed") < 8);
        pauseToMenu();
    }

    @Test
    public void f_pauseMenuResumesAndHidingPauses() throws Exception {
        practiceRace();
        clearRoad();
        Object road = Game.stat("RaceCanvas", "road");
        Game.waitFor(() -> num(road, "speed") >= 5);
        Game.key(Game.LEFT_SOFT);
        Object canvas = Game.canvas();
        // Left soft during a race opens the pause menu (menuMode 1). The speed is noted to check
        // it after resuming.
        assertEquals(1, num(canvas, "menuMode"));
        int saved = ((Number)Game.stat("TileLayer", "currentSpeed")).intValue();
        Game.key('6');
        assertEquals(1, num(canvas, "menuIndex"));
        Game.key('4');
        assertEquals(0, num(canvas, "menuIndex"));
        // Right soft resumes (menuMode 0). During the transition, speed builds back to at least
        // the noted value.
        Game.key(Game.RIGHT_SOFT);
        assertEquals(0, num(canvas, "menuMode"));
        Game.waitFor(() -> !(Boolean)Game.stat("RaceCanvas", "transitioning"));
        assertTrue(num(road, "speed") >= saved);

        // Another Displayable taking the screen pauses the race with menuMode 2; left soft then
        // resumes it.
        Game.display().setCurrent(new javax.microedition.lcdui.Form("Incoming call"));
        Game.waitFor(() -> num(canvas, "menuMode") == 2);
        // The key comes after the canvas is shown again: the host handles both in turn.
        Game.display().setCurrent((javax.microedition.lcdui.Displayable)canvas);
        Game.key(Game.LEFT_SOFT);
        assertEquals(0, num(canvas, "menuMode"));
        Game.waitFor(() -> !(Boolean)Game.stat("RaceCanvas", "transitioning"));
        pauseToMenu();
    }
}
