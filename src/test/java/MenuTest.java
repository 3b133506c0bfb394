/*
 * Runs the title, the main menu and its screens against a single game started once, with JUnit
 * running the tests in name order so each can rely on the screen the previous one left. After
 * every test Game.toMenu brings the game back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title, the main menu and its screens, in one run of the game; each test ends on the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Game.start(9);
    }

    @After
    public void backToMenu() throws Exception {
        Game.toMenu();
    }

    @Test
    public void a_startShowsLoadingThenTitleWithCover() throws Exception {
        // The loading screen 31 comes before the title 11, so waiting for 31 first checks that it
        // is shown at all.
        Game.waitScreen(31);
        Game.waitScreen(11);
        assertNotNull(Game.stat("RaceCanvas", "coverImage"));
        assertNotNull(Game.stat("RaceCanvas", "footerImage"));
        Game.key('1');
        Game.waitScreen(12);
    }

    @Test
    public void b_arrowsStepTheMenuWithTheCarDrivingIn() throws Exception {
        Object canvas = Game.canvas();
        Object player = Game.stat("RaceCanvas", "player");
        // Moving from item 0 to item 1 starts the car's drive-in. driveInSpeed drops by one each
        // update until it reaches 0, where the car stands at x 58.
        Game.menuKey('8');
        assertTrue(((Number)Game.get(player, "driveInSpeed")).intValue() > 0);
        Game.waitFor(() -> ((Number)Game.get(player, "driveInSpeed")).intValue() == 0);
        assertEquals(1, ((Number)Game.get(canvas, "menuIndex")).intValue());
        assertEquals(58, Game.get(player, "x"));
        // '2' steps back and wraps at the top, so from item 1 two presses give 1 → 0 → 6; '6'
        // steps forward and wraps from 6 to 0.
        Game.menuKey('2');
        Game.menuKey('2');
        assertEquals(6, ((Number)Game.get(canvas, "menuIndex")).intValue());
        Game.menuKey('6');
        assertEquals(0, ((Number)Game.get(canvas, "menuIndex")).intValue());
    }

    @Test
    public void c_soundOffSilencesThePlayersAndOnAgain() throws Exception {
        Game.menuTo(3);
        // Choosing item 3 turns off all three sound players and relabels the item as "Sound On".
        Game.key('5');
        for (String sound : new String[] {"introMusic", "endingMusic", "powerSound"})
            assertEquals(false, Game.get(Game.stat("RaceCanvas", sound), "enabled"));
        assertEquals("Sound On", ((String[])Game.get(Game.canvas(), "menuItems"))[3]);
        // The left soft key chooses the same item, turning sound on again.
        Game.key(Game.LEFT_SOFT);
        assertEquals(true, Game.get(Game.stat("RaceCanvas", "powerSound"), "enabled"));
        assertEquals("Sound Off", ((String[])Game.get(Game.canvas(), "menuItems"))[3]);
    }

    @Test
    public void d_aboutAndHelpOpenAndHelpScrolls() throws Exception {
        Game.open(4, 42);
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(12);
        Game.open(5, 41);
        // Each '8' scrolls the help text up by 60 pixels, and '2' scrolls it back.
        Game.key('8');
        assertEquals(-60, Game.stat("RaceCanvas", "scrollOffset"));
        Game.key('2');
        assertEquals(0, Game.stat("RaceCanvas", "scrollOffset"));
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(12);
    }

    @Test
    public void e_highScoreOpensAndReturns() throws Exception {
        Game.open(2, 50);
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(12);
    }

    /** Exit ends the MIDlet; started again from the host's launcher, it reads back what it saved. */
    @Test
    public void f_exitEndsAndTheSavedRecordIsReadBack() throws Exception {
        String[] times = {"999999", "999999", "010203", "999999", "999999"};
        // Here the seventh value, 4, is the one read back as maxStage, and the sixth, 3, as the
        // stage.
        Game.save(1234, "000456", 3, 200, times, 3, 4, 0, "", "", "");
        Game.open(6, 20);
        Game.waitFor(() -> !Game.midlet().getClass().getName().equals("MainMidlet"));
        ((org.microemu.app.Common)org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Game.waitFor(() -> Game.canvas() != null && Game.screen() == 11);
        Object saveData = Game.get(Game.canvas(), "saveData");
        assertEquals(3, ((Number)Game.stat("RaceCanvas", "stage")).intValue());
        assertEquals("010203", ((String[])Game.stat("RaceCanvas", "bestTimes"))[2]);
        assertEquals(1234, ((int[])Game.get(saveData, "scores"))[0]);
        assertEquals("000456", Game.get(saveData, "totalTime"));
        assertEquals(3, Game.get(saveData, "rankSum"));
        assertEquals(200, Game.get(saveData, "bonus"));
        assertEquals((short)4, Game.get(saveData, "maxStage"));
    }
}
