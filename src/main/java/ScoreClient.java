import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// ──────────────────────────────────────────────────────────
//  Score server client.
//
//  Talks to the ranking server over HTTP POST using a
//  binary protocol.  Two requests are used:
//
//      Request 'T' — fetch the player id
//      Request 'S' — submit scores and read the ranking entries
//
//  Each request starts with an 18-byte header.
// ──────────────────────────────────────────────────────────
public class ScoreClient
{
    // ── Error / status flags ────────────────────────────────

    /** Response code the server sends on error. */
    public static byte serverErrorCode = -4;

    /** Client version byte sent with the score report. */
    public static byte gameVersion = 1;

    /** Client-type identifier. */
    public static byte clientType = 0;

    /** Request-type code of the current in-flight request. */
    private static byte requestType;

    /** Set to TRUE to interrupt a pending HTTP download. */
    public static boolean cancelled = false;

    /**
     *  Final outcome of the HTTP request:
     *      2 = in-progress
     *      0 = error
     *      4 = success
     *      other = server error code
     */
    public static int resultCode = 1;

    // ── Wire-format header fields ───────────────────────────

    private static short magicNumber = 11341;
    private static int sessionId = 0;
    private static int clientMinor = 0;
    private static int clientMajor = 0;
    private static int serverId = 0;
    private static int playerSlot = 0;
    private static byte[] payload = null;
    private static byte[] header = new byte[18];
    private static byte[] prefixBytes = null;
    private static byte headerFlags = 4;
    private static int sequenceNo = 0;

    // ── Pending / incoming data queues ──────────────────────

    public static byte[][] pendingBlocks;
    public static int[] pendingSizes;

    // ── Debug fields ────────────────────────────────────────

    public static boolean debugMode = false;
    public static int debugRequestLength,
        debugResponseLength,
        debugExtra;
    public static String debugStep = "";
    public static String debugError = "";
    public static String debugErrorDetail = "";

    // ── Active connection streams ───────────────────────────

    public static boolean requestPending = false;
    public static HttpConnection connection = null;
    public static OutputStream outputStream = null;
    public static DataInputStream inputStream = null;
    public static byte[] responseBody = null;
    public static int responseOffset = 0;
    public static boolean responseReady = false;

    // ────────────────────────────────────────────────────────
    //  Header construction
    // ────────────────────────────────────────────────────────

    /**
     *  Fill the 18-byte outgoing header with protocol metadata.
     */
    public static void fillHeader()
    {
        // payload must be set before this runs; buildPacket assigns it first.
        int bodyLen = payload.length;
        int hdrLen = 18;
        // The prefix counts toward the header length sent in byte 1.
        if (prefixBytes != null)
            hdrLen += prefixBytes.length;

        // ── Header layout (big-endian) ──
        header[0] = 1;
        // The length is sent halved, so the total header length must be even. Example: 18 header
        // bytes plus an 8-byte prefix give 26, sent as 13. The response parsers multiply by 2 in
        // the same way.
        header[1] = (byte)(hdrLen >> 1);         // header length / 2
        // The body length is 16 bits. 300 bytes go out as 0x01, 0x2C, and anything over 65535
        // wraps.
        header[2] = (byte)(bodyLen >> 8);        // body length hi
        header[3] = (byte)bodyLen;               // body length lo

        header[4] = (byte)clientMajor;
        header[5] = (byte)clientMinor;
        header[6] = 0;
        header[7] = 0;

        header[8] = (byte)(magicNumber >> 8);
        header[9] = (byte)magicNumber;

        header[10] = (byte)(sessionId >> 8);
        header[11] = (byte)sessionId;

        header[12] = (byte)(sequenceNo >> 8);
        header[13] = (byte)sequenceNo;

        // These two bytes are zero while the derived value is computed over the header, then get
        // overwritten with it. They must be cleared first.
        header[14] = 0;
        header[15] = 0;

        header[16] = requestType;
        // Bit 0x20 is always set; with headerFlags 4 this byte is 0x24.
        header[17] = (byte)(headerFlags | 0x20);

        // Derive a two-byte value from the header fields, header,
        // prefix and payload, and store it at header[14].
        byte[] check = StreamUtil.startCheck(magicNumber, serverId,
            clientMajor, clientMinor, sessionId, playerSlot, "YOUR_SIGNING_KEY");
        // The prefix bytes are added too, so fillPrefix must run before this.
        check = StreamUtil.addToCheck(check, header, prefixBytes, payload);

        StreamUtil.copyInto(check, 2, header, 14);
    }

    /**
     *  Fill the prefix block.
     */
    private static void fillPrefix()
    {
        // Without a prefix buffer nothing is written, and packets carry only header and payload.
        if (prefixBytes == null) return;

        // prefixBytes must hold at least 8 bytes.
        prefixBytes[0] = 2;
        prefixBytes[1] = 8;
        prefixBytes[2] = 0;
        prefixBytes[3] = (byte)176;
        prefixBytes[4] = 0;
        prefixBytes[5] = (byte)203;
        prefixBytes[6] = 16;
        prefixBytes[7] = 64;
    }

    /**
     *  Concatenate header + prefix + payload into one buffer.
     */
    private static byte[] buildPacket(byte[] rawPayload)
    {
        payload = rawPayload;
        fillPrefix();
        // Order matters: fillHeader reads payload.length and covers the prefix in its derived
        // value, so both must be in place first.
        fillHeader();

        int headerLen = header.length;
        int prefixLen = (prefixBytes != null) ? prefixBytes.length : 0;
        int payloadLen = payload.length;

        // Layout is header, then prefix, then payload, matching the length in header byte 1.
        byte[] result = new byte[headerLen + prefixLen + payloadLen];
        System.arraycopy(header, 0, result, 0, headerLen);
        if (prefixBytes != null)
            System.arraycopy(prefixBytes, 0, result, headerLen, prefixLen);
        System.arraycopy(payload, 0, result, headerLen + prefixLen, payloadLen);
        return result;
    }

    // ────────────────────────────────────────────────────────
    //  HTTP POST
    // ────────────────────────────────────────────────────────

    /**
     *  Send a POST request to the server.  The base URL is
     *  obtained from the game configuration and the query
     *  part is appended to it.
     */
    public static byte[] postRequest(byte[] data)
    {
        if (debugMode) debugStep = "B1";

        // Clears the previous request's state; responseBody is also what this method returns.
        connection = null;
        outputStream = null;
        inputStream = null;
        responseBody = null;

        if (debugMode) debugStep = "B2";

        try
        {
            if (debugMode) debugStep = "B3";

            String query = MainCanvas.buildQuery(true);

            // The URL is scoreServerUrl followed by the query; the last argument asks for timeout
            // exceptions.
            connection = (HttpConnection) Connector.open(
                GameController.scoreServerUrl + query,
                Connector.READ_WRITE, true);

            // Each cancelled check returns null while the finally block still closes the streams.
            // resultCode is left unchanged here, and callers turn the null into 0.
            if (cancelled) return null;

            // ── Standard MIDP HTTP headers ──
            connection.setRequestMethod("POST");
            // Request properties must be set before the body is written, while the HttpConnection
            // is still in setup state.
            connection.setRequestProperty("User-Agent",
                "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Type",
                "application/octet-stream");
            connection.setRequestProperty("Content-Length",
                String.valueOf(data.length));

            if (cancelled) return null;

            if (debugMode) debugStep = "B4";
            connection.setRequestProperty("Connection", "close");

            if (debugMode) debugStep = "B5";
            outputStream = connection.openOutputStream();

            if (debugMode) debugStep = "B6";
            if (cancelled) return null;

            if (debugMode)
                debugRequestLength = data.length;
            outputStream.write(data);

            if (debugMode) debugStep = "B7";
            if (cancelled) return null;

            // Flush and close the request body
            if (debugMode) debugStep = "B8";
            outputStream.flush();

            if (debugMode) debugStep = "B9";
            if (cancelled) return null;

            if (debugMode) debugStep = "B10";
            // The request body is closed before the response is requested.
            StreamUtil.closeQuietly(outputStream);

            if (cancelled) return null;

            if (debugMode) debugStep = "B11";
            // Forces the request out and the response headers in; the returned status code is not
            // used.
            connection.getResponseCode();

            if (debugMode) debugStep = "B12";
            if (cancelled) return null;

            if (debugMode) debugStep = "B13";
            inputStream = connection.openDataInputStream();

            if (cancelled) return null;

            // getLength returns -1 when the server sends no length. In that case no body is read
            // and null is returned.
            int responseLen = (int)
                connection.getLength();
            if (debugMode)
                debugResponseLength = responseLen;

            if (cancelled) return null;

            if (debugMode) debugStep = "B14";

            if (responseLen > 0)
            {
                int readTotal = 0;
                int bytesRead = 0;
                responseBody = null;
                responseBody = new byte[responseLen];

                if (debugMode) debugStep = "B15";
                // read may return fewer bytes than asked for, so reading repeats until the buffer
                // is full or the stream ends.
                while (readTotal != responseLen
                    && bytesRead != -1)
                {
                    bytesRead = inputStream.read(
                        responseBody, readTotal,
                        responseLen - readTotal);
                    readTotal += bytesRead;
                }
                // A stream that ends before the announced length gives no response.
                if (bytesRead == -1)
                    responseBody = null;

                if (debugMode) debugStep = "B16";
            }
        }
        catch (Exception ex)
        {
            // Any exception from the connection marks the request as failed, and a part read
            // before it is dropped.
            resultCode = 0;
            responseBody = null;
            if (debugMode)
            {
                ex.printStackTrace();
                System.out.println(ex.toString());
                debugError = "Err: B1";
                debugErrorDetail = ex.toString();
            }
        }
        finally
        {
            // Runs on every exit, including the early returns for cancellation.
            closeStreams();

            // Done after every request, whatever its outcome.
            if (GameController.toggleFullscreen)
            {
                GameController.canvas
                    .setFullScreenMode(false);
                GameController.canvas
                    .setFullScreenMode(true);
            }
        }

        return responseBody;
    }

    /**
     *  Close all three streams safely.
     */
    public static void closeStreams()
    {
        StreamUtil.closeQuietly(outputStream);
        StreamUtil.closeQuietly(connection);
        StreamUtil.closeQuietly(inputStream);
        // The fields are cleared so the next request starts with no streams.
        outputStream = null;
        connection = null;
        inputStream = null;
    }

    // ────────────────────────────────────────────────────────
    //  Pending-block queue management
    // ────────────────────────────────────────────────────────

    public static void initBlocks()
    {
        // Two slots, each with a size starting at 0.
        pendingBlocks = new byte[2][];
        pendingSizes = new int[2];

        for (int i = 0; i < pendingSizes.length; i++)
        {
            pendingSizes[i] = 0;
        }
    }

    // ────────────────────────────────────────────────────────
    //  Request 'T' — fetch player identity
    // ────────────────────────────────────────────────────────

    /**
     *  Send the player name and store the player id
     *  returned by the server.
     */
    public static boolean requestPlayerId(String playerName, int signature)
    {
        // Clears any cancel left over from an earlier request.
        cancelled = false;
        resultCode = 2;  // in-progress
        requestType = 84;  // 'T' = 0x54

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        byte[] responseData = null;

        try
        {
            if (debugMode) debugStep = "D1";

            // ── Build payload ──
            int nameLen = 0;
            if (PlayerProfile.playerName != null)
                nameLen = PlayerProfile.playerName.length() + 2;  // 2 for length prefix
            nameLen += 2;

            dos.writeShort(nameLen);
            // The same length goes out as a short and as a byte; the byte keeps only the low 8
            // bits.
            dos.writeByte(nameLen);
            dos.writeByte(1);
            // writeUTF throws on a null name, and the outer catch turns that into resultCode 0.
            dos.writeUTF(PlayerProfile.playerName);

            if (debugMode) debugStep = "D2";

            // Wrap in protocol envelope
            byte[] fullPacket = buildPacket(baos.toByteArray());

            if (debugMode) debugStep = "D3";

            StreamUtil.closeQuietly(dos);
            StreamUtil.closeQuietly(baos);

            // ── Send request ──
            responseData = postRequest(fullPacket);
            // The static buffer is dropped; the response stays in responseData.
            responseBody = null;

            if (debugMode) debugStep = "D4";

            if (responseData == null)
            {
                resultCode = 0;
                return false;
            }

            bais = new ByteArrayInputStream(responseData);
            dis = new DataInputStream(bais);

            if (debugMode) debugStep = "D5";

            // ── Parse response header ──
            byte[] headerBuf = new byte[6];

            try
            {
                if (debugMode) debugStep = "D6";
                dis.readFully(headerBuf);

                // headerBuf[1] = total header length / 2
                int hdrTotal = (headerBuf[1] & 0xff) * 2;
                if (hdrTotal > 6)
                {
                    byte[] extra = new byte[hdrTotal - 6];
                    dis.readFully(extra);
                }

                if (debugMode) debugStep = "D7";
            }
            catch (Exception ex)
            {
                if (debugMode)
                {
                    ex.printStackTrace();
                    System.out.println(ex.toString());
                    debugError = "Err: D8";
                    debugErrorDetail = ex.toString();
                }
                resultCode = 0;
                return false;
            }

            // headerBuf[4] = response request-type code
            if (headerBuf[4] == serverErrorCode)
            {
                resultCode = serverErrorCode;
                return false;
            }

            // Any other type code means the response does not answer this request.
            if (headerBuf[4] != 84)  // must be 'T' back
            {
                System.out.println("Unexpected response!");
                resultCode = 0;
                return false;
            }

            if (debugMode) debugStep = "D9";

            // ── Read the response block ──
            PlayerProfile.playerId = dis.readInt();
        }
        catch (Exception ex)
        {
            resultCode = 0;
            return false;
        }
        finally
        {
            StreamUtil.closeQuietly(dos);
            StreamUtil.closeQuietly(baos);
            StreamUtil.closeQuietly(dis);
            StreamUtil.closeQuietly(bais);
        }

        // Success is set only when the try block ran to its end.
        resultCode = 4;  // success
        return true;
    }

    // ────────────────────────────────────────────────────────
    //  Request 'S' — submit scores and read ranking entries
    // ────────────────────────────────────────────────────────

    /**
     *  Submit the player's scores to the ranking server and
     *  read the entries it sends back.
     */
    public static boolean submitScoreReport()
    {
        cancelled = false;
        resultCode = 2;  // in-progress
        // Must be set before buildPacket, because fillHeader copies it into header byte 16.
        requestType = 83;  // 'S' = 0x53

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        byte[] responseData = null;

        try
        {
            if (debugMode) debugStep = "E1";

            // ── Build payload ──
            int scoreSum = 0;

            // player id
            dos.writeInt(PlayerProfile.playerId);
            dos.writeByte(0);
            // client type code
            dos.writeByte(clientType);
            // player name
            dos.writeUTF(PlayerProfile.playerName);
            // number of score entries (levels plus the total)
            int scoreEntries = LevelManager.levels.length;
            // The count covers the levels plus the total record: 3 levels send 4. The byte wraps
            // above 255.
            dos.writeByte((byte)(scoreEntries + 1));
            dos.writeByte(GameController.stateByte);

            // per-level scores
            for (int i = 0; i < LevelManager.levels.length; i++)
            {
                int scoreId;
                if (RhythmGame.twoDifficulties)
                    scoreId = LevelManager.levels[i].id + 20000;
                else
                    scoreId = LevelManager.levels[i].id;

                dos.writeInt(scoreId);
                int bestScore = LevelManager.levels[i].getMaxScore();
                dos.writeInt(bestScore);
                // The total is a plain int sum and wraps past Integer.MAX_VALUE.
                scoreSum += bestScore;
            }

            // grand total packet
            dos.writeInt(10000 + gameVersion
                + (RhythmGame.twoDifficulties ? 20000 : 0));
            dos.writeInt(scoreSum);

            // ── Wrap in envelope ──
            byte[] fullPacket = buildPacket(baos.toByteArray());

            if (debugMode) debugStep = "E2";

            StreamUtil.closeQuietly(dos);
            StreamUtil.closeQuietly(baos);

            // ── Send request ──
            responseData = postRequest(fullPacket);
            responseBody = null;

            if (responseData == null)
            {
                resultCode = 0;
                return false;
            }

            bais = new ByteArrayInputStream(responseData);
            dis = new DataInputStream(bais);

            if (debugMode) debugStep = "E3";

            // ── Parse response header ──
            byte[] headerBuf = new byte[6];

            try
            {
                if (debugMode) debugStep = "E4";
                dis.readFully(headerBuf);

                int hdrTotal = (headerBuf[1] & 0xff) * 2;
                if (hdrTotal > 6)
                {
                    byte[] extra = new byte[hdrTotal - 6];
                    dis.readFully(extra);
                }

                if (debugMode) debugStep = "E5";
                // Checked after the whole header is skipped, so the stream is left at the ranking
                // data.
                if (headerBuf[4] != 83)  // must be 'S'
                {
                    System.out.println("Unexpected response: "
                        + headerBuf[4]);
                    resultCode = 0;
                    return false;
                }
            }
            catch (Exception ex)
            {
                if (debugMode)
                {
                    ex.printStackTrace();
                    System.out.println(ex.toString());
                    debugError = "Err: E6";
                    debugErrorDetail = ex.toString();
                }
                resultCode = 0;
                return false;
            }

            // ── Read the ranking data ──
            EntryLoader.readEntries(dis);
        }
        catch (Exception ex)
        {
            resultCode = 0;
            return false;
        }
        finally
        {
            StreamUtil.closeQuietly(dos);
            StreamUtil.closeQuietly(baos);
            StreamUtil.closeQuietly(dis);
            StreamUtil.closeQuietly(bais);
        }

        resultCode = 4;  // success
        return true;
    }
}
