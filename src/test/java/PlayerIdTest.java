import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Task 7 asks the score server stand-in for a player id; the profile keeps it over a restart. */
public class PlayerIdTest {
    @Test
    public void playerIdSurvivesRestart() throws Exception {
        int port = GameRunner.freePort();
        Process server = GameRunner.scoreServer(port);
        try {
            File home = Files.createTempDirectory("rms").toFile();
            String first = GameRunner.runChild(home, PlayerIdTest.class, String.valueOf(port), "request");
            assertTrue(first, first.contains("result 4"));
            int id = playerId(first);
            assertTrue(first, id > 0);
            String restarted = GameRunner.runChild(home, PlayerIdTest.class, String.valueOf(port));
            assertEquals(restarted, id, playerId(restarted));
        } finally {
            server.destroy();
        }
    }

    private static int playerId(String out) {
        Matcher m = Pattern.compile("player id (-?\\d+)").matcher(out);
        assertTrue(out, m.find());
        return Integer.parseInt(m.group(1));
    }

    /** Child JVM: starts the full game pointed at the stand-in, runs task 7 if asked, prints the profile's id. */
    public static void main(String[] args) throws Exception {
        GameRunner.startFull("Glu-Score-Server-URL: http://127.0.0.1:" + args[0] + "/");
        GameRunner.toMainMenu();
        if (args.length > 1) {
            GameRunner.task(7);
            System.out.println("result " + ScoreClient.resultCode);
        }
        System.out.println("player id " + PlayerProfile.playerId);
    }
}
