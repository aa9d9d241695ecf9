import static org.junit.Assert.*;

import org.junit.Test;

/**
 * With the upsell enabled for a push WAP type, the main menu's upsell row (38, then 40)
 * hands the URL to platformRequest and ends the MIDlet. MicroEmulator's headless platformRequest
 * opens nothing: it only reports the URL as an info message, which the test listens for.
 */
public class UpsellTest {
    @Test
    public void upsellRowHandsItsUrlToPlatformRequestAndEnds() throws Exception {
        final String url = "http://localhost/upsell";
        final StringBuffer requested = new StringBuffer();
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> requested.append(text));
        GameRunner.start(true, "Glu-Upsell-Enabled: true", "Glu-Wap-Type: push", "Glu-Upsell-URL: " + url);
        GameRunner.toMainMenu();

        // For another WAP type the upsell is a page (39) that shows the URL: the demo row's option 1.
        GameController.wapType = "0";
        GameRunner.choose(StateMachine.messageArgs[3]);
        GameRunner.waitState(33);
        GameRunner.choose(MenuHandler.SOFT_KEY_OPTION_1);
        GameRunner.waitState(39);
        assertTrue(TextViewer.text, TextViewer.text.endsWith("\n" + url));
        GameController.wapType = "2";
        GameRunner.key(GameRunner.RSK);
        GameRunner.waitState(18);

        GameRunner.choose(Strings.getString(570360241));
        GameRunner.waitState(38);
        GameRunner.key(GameRunner.FIRE);
        GameRunner.waitFor("the URL to reach platformRequest", () -> requested.toString().endsWith(": " + url), 5000);
        GameRunner.waitFor("the MIDlet to end", GameRunner::ended, 5000);
    }
}
