// STAND-IN: not the game's real score server. A small local HTTP server that answers
// ScoreClient's 'T' (player id) and 'S' (submit scores, read rankings) requests from what it
// has been sent, kept in memory only. It is not compiled into the game.
//
//   java stubs/ScoreServer.java PORT      (listens on 127.0.0.1 only)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    static final int HEADER = 18;             // request header length (prefix-free)
    static final byte TYPE_ERROR = -4;        // ScoreClient.serverErrorCode

    static final Map<String, Integer> idsByName = new HashMap<>();
    static final Map<Integer, String> names = new HashMap<>();
    // score id (level id, or 10001 for the total; +20000 in hard mode) -> player id -> best score
    static final Map<Integer, Map<Integer, Integer>> scores = new HashMap<>();
    static int nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("ScoreServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        byte[] req = ex.getRequestBody().readAllBytes();
        byte type = TYPE_ERROR;
        byte[] body = new byte[0];
        try {
            // Byte 1 is the header length / 2; the payload follows the header.
            int hdr = (req[1] & 0xff) * 2;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(req, hdr, req.length - hdr));
            if (req[16] == 'T') {
                body = playerId(in);
                type = 'T';
            } else if (req[16] == 'S') {
                body = submit(in);
                type = 'S';
            }
        } catch (Exception e) {
            type = TYPE_ERROR;
            body = new byte[0];
        }
        // 6-byte reply header: 1, header length / 2, body length, type, 0.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {1, 3, (byte) (body.length >> 8), (byte) body.length, type, 0});
        out.write(body);
        byte[] reply = out.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, reply.length);   // sets Content-Length
        OutputStream os = ex.getResponseBody();
        os.write(reply);
        os.close();
    }

    // 'T': short length, byte length, byte 1, UTF name -> int player id (the same for a known name).
    static byte[] playerId(DataInputStream in) throws IOException {
        in.readShort();
        in.readByte();
        in.readByte();
        String name = in.readUTF();
        Integer id = idsByName.get(name);
        if (id == null) {
            id = nextId++;
            idsByName.put(name, id);
            names.put(id, name);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeInt(id);
        return b.toByteArray();
    }

    // 'S': int player id, byte 0, byte client type, UTF name, byte count, byte type, then count x
    // (int score id, int score). Stores the scores, then answers a ranking per submitted id.
    static byte[] submit(DataInputStream in) throws IOException {
        int player = in.readInt();
        in.readByte();
        in.readByte();
        String name = in.readUTF();
        int count = in.readByte() & 0xff;
        in.readByte();
        names.put(player, name);
        Map<Integer, Integer> sent = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            int id = in.readInt();
            int score = in.readInt();
            sent.put(id, score);
            Map<Integer, Integer> table = scores.computeIfAbsent(id, k -> new HashMap<>());
            Integer old = table.get(player);
            if (old == null || score > old) {
                table.put(player, score);
            }
        }

        // Per id: short N of entries; per entry int id, short M rows, rows of int player id,
        // int score, UTF name, int rank. Rows are the top ten, then the sender's own row if lower.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(sent.size());
        for (int id : sent.keySet()) {
            List<Map.Entry<Integer, Integer>> rows = new ArrayList<>(scores.get(id).entrySet());
            rows.sort((x, y) -> Integer.compare(y.getValue(), x.getValue()));
            List<Integer> shown = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                if (i < 10 || rows.get(i).getKey() == player) {
                    shown.add(i);
                }
            }
            out.writeInt(id);
            out.writeShort(shown.size());
            for (int i : shown) {
                Map.Entry<Integer, Integer> row = rows.get(i);
                // Rank 1 is the best; equal scores share a rank.
                int rank = 1;
                while (rank - 1 < i && rows.get(rank - 1).getValue() > row.getValue()) {
                    rank++;
                }
                out.writeInt(row.getKey());
                out.writeInt(row.getValue());
                out.writeUTF(names.get(row.getKey()));
                out.writeInt(rank);
            }
        }
        return b.toByteArray();
    }
}
