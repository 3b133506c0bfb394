import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. Its one RaceCanvas is both the loading screen and the game; the
 * upload form asks for what the next step of RaceCanvas.run() needs.
 */
public final class MainMidlet extends MIDlet implements CommandListener {
    public Display display;
    public RaceCanvas canvas;
    public RaceCanvas mainScreen;
    private TextField entry;
    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.BACK, 1);

    public void startApp() {
        // startApp runs again after every pause, so the canvas is built and shown only on the
        // first start.
        if (display == null) {
            display = Display.getDisplay(this);
            canvas = mainScreen = new RaceCanvas(this);
            display.setCurrent(canvas);
            canvas.changeScreen(11);
        }
    }

    public void pauseApp() {
    }

    // The host closes the sound players itself.
    public void destroyApp(boolean unconditional) {
    }

    /**
     * The upload form: the phone number while none is saved, else the password, and no entry once a
     * uid is saved.
     */
    public Form uploadForm() {
        Form form = new Form("Upload Score");
        entry = null;
        if (mainScreen.saveData.uid.equals("")) {
            if (mainScreen.saveData.phoneNumber.equals("")) entry = new TextField("Phone number", "", 20, TextField.PHONENUMBER);
            else entry = new TextField("Password", "", 20, TextField.PASSWORD);
            form.append(entry);
        } else form.append("Upload your last score?");
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        return form;
    }

    public void commandAction(Command command, Displayable displayable) {
        // The canvas comes back first, so Back also returns to it.
        display.setCurrent(mainScreen);
        if (command == backCommand) return;
        if (entry == null) mainScreen.authStep = 3;
        else if (mainScreen.saveData.phoneNumber.equals("")) {
            mainScreen.authStep = 1;
            mainScreen.saveData.phoneNumber = entry.getString();
        } else {
            mainScreen.authStep = 2;
            mainScreen.saveData.password = entry.getString();
        }
        mainScreen.changeScreen(32);
    }
}
