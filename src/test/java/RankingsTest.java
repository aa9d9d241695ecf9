import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/** Task 8 submits the best scores and reads back the rankings the stand-in built from all it was sent. */
public class RankingsTest {
    @Test
    public void rankingsIncludeAnotherPlayersScores() throws Exception {
        int port = GameRunner.freePort();
        Process server = GameRunner.scoreServer(port);
        try {
            GameRunner.startFull("Glu-Score-Server-URL: http://127.0.0.1:" + port + "/");
            GameRunner.toMainMenu();
            Level song = LevelManager.levels[0];

            // Another player, sent earlier in ScoreClient's bytes: 'T' for an id, then 'S' with a better score.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeShort("RIVAL".length() + 4);
            d.writeByte("RIVAL".length() + 4);
            d.writeByte(1);
            d.writeUTF("RIVAL");
            int rival = post(port, 'T', b).readInt();
            // Reset empties the buffer so the same stream can write the 'S' payload.
            b.reset();
            d.writeInt(rival);
            d.writeByte(0);
            d.writeByte(0);   // client type
            d.writeUTF("RIVAL");
            d.writeByte(2);   // scores: the song and the total
            d.writeByte(0);
            // Two pairs of score id and score: 9000 on the song and 9000 on the total.
            d.writeInt(song.id);
            d.writeInt(9000);
            d.writeInt(10001);
            d.writeInt(9000);
            post(port, 'S', b);

            // 5000 stays below the rival's 9000, so the player must rank second.
            song.recordScore((byte) 0, 5000, (byte) 3);
            // Task 7 first gets the player id, as in PlayerIdTest.
            GameRunner.task(7);
            GameRunner.task(8);
            assertEquals(4, ScoreClient.resultCode);
            boolean total = false;
            for (int i = 0; i < EntryLoader.entries.length; i++) {
                ItemInfo e = EntryLoader.entries[i];
                if (e.id == song.id || e.id == 10001) {
                    total |= e.id == 10001;
                    assertArrayEquals(new String[] {"RIVAL", "PLAYER"}, e.labels);
                    assertArrayEquals(new int[] {1, 2}, e.values);
                    assertEquals(5000, e.playerScore);
                    assertEquals(2, e.playerRank);
                } else {
                    assertArrayEquals(new String[] {"PLAYER"}, e.labels);
                }
            }
            assertTrue(total);
        } finally {
            server.destroy();
        }
    }

    /** Posts the 18-byte request header (check bytes 0) and the payload, and returns the reply after its 6-byte header. */
    private static DataInputStream post(int port, char type, ByteArrayOutputStream payload) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(0x0109);
        d.writeShort(payload.size());
        d.writeInt(0);
        d.writeShort(11341);
        d.write(new byte[6]);
        d.writeByte(type);
        d.writeByte(0x24);
        payload.writeTo(d);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/octet-stream");
        c.getOutputStream().write(b.toByteArray());
        DataInputStream in = new DataInputStream(c.getInputStream());
        assertEquals(6, in.skipBytes(6));
        return in;
    }
}
