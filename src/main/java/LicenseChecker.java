/*
 * Validates the license and then either returns the display to the game canvas and resumes play,
 * or shows a "License expired" form whose OK command ends the MIDlet. GHERO6.checkingLicense is
 * set while validation runs and cleared only on the paths that resume, so it stays set while the
 * denial form is shown.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class LicenseChecker implements Runnable, CommandListener {
    GHERO6 midlet;
    Command okCommand;
    Form licenseForm;
    private final GHERO6 owner;

    public LicenseChecker(GHERO6 owner, GHERO6 midlet) {
        this.owner = owner;
        this.midlet = null;
        this.midlet = midlet;
    }

    public void run() {
        GHERO6.checkingLicense = true;
        LicenseValidator validator = new LicenseValidator(GameController.licenseUrl, GameController.licenseProductId, GameController.licenseVersion, GameController.licenseVendor, GameController.licenseChannel, this.midlet);
        int result = validator.validate();
        // Results 1 and -1 deny access unless featureFlags[2] is set; any other result resumes
        // play.
        if (result == 1 || result == -1) {
            if (GameController.featureFlags[2]) {
                GHERO6.checkingLicense = false;
                this.midlet.setCurrent(GHERO6.gameCanvas);
                GameController.resume();
            } else {
                licenseForm = new Form("Access Denied");
                licenseForm.append("License expired");
                // Type 1 is Command.SCREEN, with priority 1.
                okCommand = new Command("OK", 1, 1);
                licenseForm.addCommand(okCommand);
                licenseForm.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(licenseForm);
            }
        } else {
            // Clearing the flag means a later check that returns 1 or -1 shows the denial form
            // instead of resuming.
            GameController.featureFlags[2] = false;
            GHERO6.checkingLicense = false;
            midlet.setCurrent(GHERO6.gameCanvas);
            GameController.resume();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // notifyDestroyed ends the MIDlet without the platform calling destroyApp.
            this.midlet.notifyDestroyed();
        }
    }
}
