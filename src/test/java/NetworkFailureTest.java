import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 6: with the score server stopped a request fails cleanly, and the next song load shows notice 59, then the song list. */
public class NetworkFailureTest {
    @Test
    public void stoppedServerSendsNextSongLoadBackToTheList() throws Exception {
        int port = GameRunner.freePort();
        Process server = GameRunner.scoreServer(port);
        try {
            GameRunner.startFull("Glu-Score-Server-URL: http://127.0.0.1:" + port + "/");
            GameRunner.toMainMenu();
            GameRunner.task(8);
            assertEquals(4, ScoreClient.resultCode);
        } finally {
            server.destroy();
        }
        server.waitFor();
        GameRunner.task(8);
        assertEquals(0, ScoreClient.resultCode);

        GameRunner.key(GameRunner.FIRE);   // play
        GameRunner.waitState(49);
        GameRunner.key(GameRunner.FIRE);   // first difficulty
        GameRunner.waitState(50);
        GameRunner.key(GameRunner.FIRE);   // first song
        GameRunner.waitState(59);
        assertEquals(100, GameFlow.state);
        GameRunner.key(GameRunner.FIRE);
        GameRunner.waitState(50);
    }
}
