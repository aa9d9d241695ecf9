import static org.junit.Assert.*;


import org.junit.Test;

/** The start, through the real GHERO6, with the refusing licence stand-in. */
public class StartTest {
    @Test
    public void demoStartsAfterRefusedLicence() throws Exception {
        GameRunner.start(true);
        assertSame(GHERO6.gameCanvas, GameRunner.current());
        assertTrue(GameController.featureFlags[2]);
        GameRunner.waitFor("the control loop to leave state 2", new GameRunner.Condition() {
            public boolean holds() {
                return StateMachine.state != 2;
            }
        }, 20000);
    }
}
