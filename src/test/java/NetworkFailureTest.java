import static org.junit.Assert.*;

import org.junit.Test;

/** With the score server stopped a request fails cleanly, and the next song load shows notice 59, then the song list. */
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

        // A reply that ends before the length it announces fails too; it is not read as rankings.
        final java.net.ServerSocket cut = new java.net.ServerSocket(port, 1, java.net.InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (java.net.Socket s = cut.accept()) {
                java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
                int length = 0;
                for (String line; !(line = in.readLine()).isEmpty(); ) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                in.readFully(new byte[length]);
                s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 64\r\n\r\n\0\3\0\0S\0".getBytes("ISO-8859-1"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        GameRunner.task(8);
        cut.close();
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
