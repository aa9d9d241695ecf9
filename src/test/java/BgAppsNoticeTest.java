import org.junit.Test;

/** With Glu-BG-Apps-Notify set, its notice (65) follows the sound prompt, and "no" ends the MIDlet. */
public class BgAppsNoticeTest {
    @Test
    public void noticeAfterSoundPromptAndNoEnds() throws Exception {
        GameRunner.start(true, "Glu-BG-Apps-Notify: Other Apps|Close other apps before you play.");
        GameRunner.waitState(4);
        GameRunner.key(GameRunner.FIRE);
        GameRunner.waitState(33);
        GameRunner.key(GameRunner.FIRE);
        GameRunner.waitFor("the notice", () -> StateMachine.state == 33 && "Other Apps".equals(ListMenu.title), 5000);
        GameRunner.choose(Strings.getString(570360219));
        GameRunner.waitFor("the MIDlet to end", GameRunner::ended, 5000);
    }
}
