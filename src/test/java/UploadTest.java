/*
 * Drives score upload through the running game's screens and forms, against ScoreServer on a free
 * local port. The helpers store a new unsent score through Game.save, open the High Score screen,
 * open the upload form with the left soft key and fire OK. Each test then polls the canvas's
 * statusText until the expected server outcome appears. The tests run in name order: the first
 * registers a number and uploads, and the second clears that identity and ends by stopping the
 * server, which would break anything run after it. After each test the game goes back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** Score upload from the High Score screen, against the score server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadTest {
    static HttpServer server;

    @BeforeClass
    public static void startGame() throws Exception {
        // Port 0 lets the system pick a free port, and the game is started with that port so its
        // requests reach this server.
        server = ScoreServer.start(0);
        Game.start(server.getAddress().getPort());
        Game.waitScreen(11);
        Game.key('1');
        Game.waitScreen(12);
    }

    @After
    public void backToMenu() throws Exception {
        // Each test then begins its newScore from the same menu.
        Game.toMenu();
    }

    /**
     * Fetched on every call rather than kept, so a replaced save object is still seen.
     */
    static Object saveData() {
        return Game.get(Game.canvas(), "saveData");
    }

    /** A new last score, not uploaded, as the ending saves it; then the High Score screen. */
    static void newScore(int score) throws Exception {
        // The stored best times, uid, phone number and password are passed back unchanged, so a
        // registered player is not asked for them again.
        Object save = saveData();
        Game.save(score, "000000", 0, 0, Game.get(save, "bestTimes"), 1, 5, 0, Game.get(save, "uid"), Game.get(save, "phoneNumber"),
            Game.get(save, "password"));
        Game.open(2, 50);
    }

    /** The left soft key on High Score opens the upload form; returns its entry, or null when it asks none. */
    static TextField uploadForm() throws Exception {
        Game.key(Game.LEFT_SOFT);
        Game.waitFor(() -> Game.display().getCurrent() instanceof Form);
        Form form = (Form)Game.display().getCurrent();
        // A later upload from a player who already has a uid asks for no entry, which gives null.
        return form.get(0) instanceof TextField ? (TextField)form.get(0) : null;
    }

    static void ok() throws Exception {
        // Fires the midlet's OK command at the current form as if the key were pressed, then waits
        // for the game to show its next screen.
        Game.display().commandAction((Command)Game.get(Game.midlet(), "okCommand"), Game.display().getCurrent());
        Game.waitScreen(32);
    }

    static void waitStatus(String text) throws Exception {
        Game.waitFor(() -> text.equals(Game.get(Game.canvas(), "statusText")));
    }

    @Test
    public void a_uploadSendsThePhoneThenThePasswordThenTheScore() throws Exception {
        newScore(777);
        TextField entry = uploadForm();
        assertEquals("Phone number", entry.getLabel());
        // Digits only, so the server answers 1 and stores a password for this number.
        entry.setString("5551234");
        ok();
        waitStatus("Successfully send");
        Game.waitScreen(50);

        entry = uploadForm();
        assertEquals("Password", entry.getLabel());
        // The password the server generated for this number.
        entry.setString(ScoreServer.passwords.get("5551234"));
        ok();
        waitStatus("Your Ranking:");
        // The first score held for this gid ranks 1.
        assertEquals("1", Game.get(Game.canvas(), "subText"));
        Game.waitScreen(50);
        assertEquals(1, ((Number)Game.get(saveData(), "uploaded")).intValue());
        assertTrue(((String)Game.get(saveData(), "uid")).length() > 0);

        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(12);
        newScore(500);
        assertEquals(null, uploadForm());
        ok();
        waitStatus("Your Ranking:");
        // With 777 and 500 held, one score beats 500, so its rank is 2.
        assertEquals("2", Game.get(Game.canvas(), "subText"));
        Game.waitScreen(50);
        assertEquals(1, ((Number)Game.get(saveData(), "uploaded")).intValue());
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(12);
    }

    @Test
    public void b_mistakesShowTheirMessagesAndCancelReturns() throws Exception {
        // With the identity cleared, the form asks for a phone number again.
        Game.set(saveData(), "uid", "");
        Game.set(saveData(), "phoneNumber", "");
        newScore(600);
        // The '#' fails the server's digits-only check, so it answers 0 and the number is not
        // stored.
        uploadForm().setString("555#12");
        ok();
        waitStatus("Invalid phone number");
        assertEquals("", Game.get(saveData(), "phoneNumber"));
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(50);

        uploadForm().setString("5559876");
        ok();
        waitStatus("Successfully send");
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(50);
        TextField entry = uploadForm();
        assertEquals("Password", entry.getLabel());
        entry.setString("wrong");
        ok();
        waitStatus("Authentication Failed");
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(50);

        // With the server stopped the request cannot connect, and the canvas shows its contact
        // detail.
        server.stop(0);
        uploadForm().setString("5551111");
        ok();
        waitStatus("Connection error.");
        assertEquals("support@nimbusgames.example", Game.get(Game.canvas(), "detailText"));
        // The email is longer than a line after its '@': its paint wraps it and returns.
        ((Canvas)Game.canvas()).repaint();
        Game.handled();
        Game.key(Game.RIGHT_SOFT);
        Game.waitScreen(50);
        // No upload reached a ranking, so the flag stays 0.
        assertEquals(0, ((Number)Game.get(saveData(), "uploaded")).intValue());
    }
}
