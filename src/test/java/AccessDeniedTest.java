/*
 * Starts the game with the licence refused and no demo flag, then presses OK on the denial form by
 * calling its command listener directly, which is fetched by reflection, and waits up to 5000 ms
 * for the MIDlet to end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Without the demo flag the refused licence shows "Access Denied"; OK ends the MIDlet. */
public class AccessDeniedTest {
    @Test
    public void refusedLicenceWithoutDemoShowsAccessDenied() throws Exception {
        GameRunner.start(false);
        Form form = (Form) GameRunner.current();
        assertEquals("Access Denied", form.getTitle());
        assertEquals(2, StateMachine.state);
        LicenseChecker checker = (LicenseChecker) getListener(form);
        checker.commandAction(checker.okCommand, form);
        GameRunner.waitFor("the MIDlet to end", new GameRunner.Condition() {
            public boolean holds() {
                return GameRunner.ended();
            }
        }, 5000);
    }

    /**
     * Reads the non-public listener field declared on Displayable; setAccessible lifts the access
     * check, and a field of another name throws NoSuchFieldException.
     */
    private static Object getListener(Form form) throws Exception {
        java.lang.reflect.Field f = javax.microedition.lcdui.Displayable.class.getDeclaredField("listener");
        f.setAccessible(true);
        return f.get(form);
    }
}
