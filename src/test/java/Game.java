import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator's headless host starts it from the JAD, worked through its keys. The
 * game's classes come from the host's MIDlet class loader, so they are reached by reflection.
 */
final class Game {
    /**
     * Soft keys go to the host as these negative codes; digit keys are passed as their characters,
     * such as '5'.
     */
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22;

    /** Starts the game from the JAD, its url pointing at a score server on this port; returns on its first screen. */
    static void start(int scorePort) throws Exception {
        File jad = File.createTempFile("DesertRider", ".jad");
        String properties = new String(Files.readAllBytes(new File("target/DesertRider.jad").toPath()), "UTF-8");
        // The pattern stops at the end of a line, so each line starting "url: " is rewritten whole
        // and the rest of the JAD is kept.
        Files.write(jad.toPath(), properties.replaceAll("url: .*", "url: http://127.0.0.1:" + scorePort + "/score").getBytes("UTF-8"));
        final String[] args = {"--rms", "memory", "--device", "org/microemu/device/default/desertrider.xml",
            "--appclasspath", "target/classes", "--propertiesjad", jad.getPath(), "MainMidlet"};
        // The host gets a thread of its own; start then polls until the game's canvas exists, for
        // up to 30 seconds.
        new Thread(() -> Headless.main(args)).start();
        waitFor(() -> canvas() != null);
    }

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object canvas() {
        Object midlet = midlet();
        // Null while another MIDlet is current, such as the host's launcher after Exit, or before
        // MainMidlet has set mainScreen.
        return midlet != null && midlet.getClass().getName().equals("MainMidlet") ? get(midlet, "mainScreen") : null;
    }

    static int screen() {
        // Throws a RuntimeException when there is no canvas, so it is called only once canvas() is
        // set.
        return (Integer)get(canvas(), "screenId");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, and returns once the game has handled both. */
    static void key(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        handled();
    }

    /** Waits until the host's event thread, which runs the game's key handlers and paints, has run all put to it before. */
    static void handled() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially queues the count-down behind every event already put to that thread, so it
        // runs only after them.
        display().getDisplay().callSerially(done::countDown);
        if (!done.await(30, TimeUnit.SECONDS)) throw new AssertionError("events not handled; screen " + screen());
    }

    /** Steps the main menu with a key once it takes one again, and waits for the new item. */
    static void menuKey(int keyCode) throws Exception {
        // The menu takes no key until menuDelay passes 4. Waiting afterwards lets the caller read
        // the new item.
        waitFor(() -> ((Number)stat("RaceCanvas", "menuDelay")).intValue() > 4);
        key(keyCode);
        waitFor(() -> ((Number)stat("RaceCanvas", "menuDelay")).intValue() > 4);
    }

    /**
     * Steps down with 8. The menu wraps round (MenuTest steps from 6 to 0), so any item on it is
     * reached.
     */
    static void menuTo(int item) throws Exception {
        while (((Number)get(canvas(), "menuIndex")).intValue() != item) menuKey('8');
    }

    /** Saves the record as the game does, through SaveData.save with its eleven values. */
    static void save(Object... values) throws Exception {
        Object saveData = get(canvas(), "saveData");
        for (Method method : saveData.getClass().getMethods()) {
            // Every public method named save is invoked with these values. Their count and types
            // must match its parameters, or invoke throws.
            if (method.getName().equals("save")) method.invoke(saveData, values);
        }
    }

    /** Chooses a main menu item with 5 and waits for the screen it opens. */
    static void open(int item, int screenId) throws Exception {
        menuTo(item);
        key('5');
        waitScreen(screenId);
    }

    /** Holds a key down until the condition holds, as for a lane change. */
    static void hold(int keyCode, Callable<Boolean> condition) throws Exception {
        display().keyPressed(keyCode);
        try {
            waitFor(condition);
        } finally {
            // Released in finally, so a timed-out condition does not leave the key held for the
            // next test.
            display().keyReleased(keyCode);
            handled();
        }
    }

    /** Brings the game back to the main menu from wherever a test left it. */
    static void toMenu() throws Exception {
        // A test may leave another Displayable current. The canvas is shown again so that keys
        // reach the game.
        if (display().getCurrent() != canvas()) display().setCurrent((Displayable)canvas());
        // Each poll presses the keys the current screen needs. It ends on screen 12 with no
        // continue menu. Screens 30 and 31 get no key and are waited out; every other screen gets
        // the right soft key.
        waitFor(() -> {
            int screen = screen();
            if (screen == 90) {
                // Closes a pause menu that is open, opens it anew, and takes its first item.
                key(RIGHT_SOFT);
                key(LEFT_SOFT);
                key('5');
            } else if (screen == 80) key(LEFT_SOFT);
            else if (screen == 12 ? (Boolean)stat("RaceCanvas", "showContinueMenu") : screen != 30 && screen != 31) key(RIGHT_SOFT);
            return screen() == 12 && !(Boolean)stat("RaceCanvas", "showContinueMenu");
        });
    }

    /** Waits for a screen, then for its loading to finish. */
    static void waitScreen(int screenId) throws Exception {
        waitFor(() -> screen() == screenId);
        // The screen id changes before loading is done, and the fixed pause covers the rest.
        Thread.sleep(300);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // One 30-second limit per wait, polled every 10 ms. An exception from the condition ends
        // the wait at once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen " + screen());
            Thread.sleep(10);
        }
    }

    /** A game class, as the host loaded it. */
    static Class<?> type(String name) throws Exception {
        // A class of the same name from the test's own loader would be a different class, with
        // statics apart from the running game's.
        return midlet().getClass().getClassLoader().loadClass(name);
    }

    /** A field of an object, or a static field when the target is a Class. */
    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    static Object stat(String className, String name) throws Exception {
        return get(type(className), name);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>)target : target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // getDeclaredField sees only a class's own fields, so inherited ones are sought up
                // the superclasses. NoSuchFieldException escapes once Object has been searched.
                type = type.getSuperclass();
                if (type == null) throw e;
            }
        }
    }
}
