/*
 * Builds binary request packets, posts them over HTTP to Config.serverUrl and parses the replies.
 * requestToken (type 84) sends the user name and stores the returned session token. checkLicense
 * (type 83) sends that token with per-level scores and hands the rest of the reply to
 * LicenseParser. Both build a payload, wrap it with buildPacket (an 18-byte header with a
 * checksum, optional extra data, then the payload) and call sendPacket, which checks the cancelled
 * flag between blocking steps. The outcome is reported in status (2 running, 4 done, 0 failed, or
 * errorCode). All state is static and shared, so only one request can run at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Canvas;

public class ProtocolClient {
  /**
   * A reply whose type byte equals this value is reported by requestToken as status -4.
   */
  public static byte errorCode = -4;
  public static byte versionFlag = 1;
  public static byte typeFlag = 0;
  private static byte requestType;
  public static boolean cancelled = false;
  public static int status = 1;
  private static short magic = 11341;
  private static int seqNo = 0;
  private static int appId = 0;
  private static int platformId = 0;
  private static int keyLo = 0;
  private static int keyHi = 0;
  private static byte[] payload = null;
  /**
   * The header buffer is reused and overwritten for every packet.
   */
  private static byte[] header = new byte[18];
  private static byte[] extraData = null;
  private static byte headerFlags = 4;
  private static int sequence = 0;
  public static byte[][] responseChunks;
  public static int[] chunkSizes;
  public static boolean debugMode = false;
  public static int requestSize;
  public static int responseSize;
  public static int tempValue;
  public static String debugStep = "";
  public static String debugError = "";
  public static String debugMessage = "";
  public static boolean flagA = false;
  public static HttpConnection httpConnection = null;
  public static OutputStream outStream = null;
  public static DataInputStream inStream = null;
  public static byte[] responseBytes = null;
  public static int responseOffset = 0;
  public static boolean flagB = false;

  public static void buildHeader() {
    int payloadLength = payload.length;
    int headerLength = 18;
    if (extraData != null) {
      headerLength += extraData.length;
    }

    header[0] = 1;
    // The header length is stored in 2-byte units, so the default 18 is stored as 9. Replies are
    // decoded by doubling this byte.
    header[1] = (byte)(headerLength >> 1);
    // The payload length goes big-endian into bytes 2 and 3, so lengths above 65535 wrap.
    header[2] = (byte)(payloadLength >> 8);
    header[3] = (byte)payloadLength;
    header[4] = (byte)platformId;
    header[5] = (byte)appId;
    header[6] = 0;
    header[7] = 0;
    header[8] = (byte)(magic >> 8);
    header[9] = (byte)magic;
    header[10] = (byte)(seqNo >> 8);
    header[11] = (byte)seqNo;
    header[12] = (byte)(sequence >> 8);
    header[13] = (byte)sequence;
    // The checksum bytes are zeroed before the checksum is computed over the header, so the value
    // never depends on the previous packet's checksum.
    header[14] = 0;
    header[15] = 0;
    header[16] = requestType;
    // OR-ing 32 into the default headerFlags of 4 gives 36.
    header[17] = (byte)(headerFlags | 32);
    // checksum over header, extra data and payload goes into bytes 14..15
    IoUtil.writeChecksum(IoUtil.checksumUpdate(IoUtil.checksumStart(magic, keyLo, platformId, appId, seqNo, keyHi, "sioux"), header, extraData, payload), 2, header, 14);
  }

  private static void fillExtraData() {
    if (extraData != null) {
      extraData[0] = 2;
      extraData[1] = 8;
      extraData[2] = 0;
      extraData[3] = -80;
      extraData[4] = 0;
      extraData[5] = -53;
      extraData[6] = 16;
      extraData[7] = 64;
    }
  }

  /**
   * Stores data as the shared payload first, because buildHeader reads payload and its length.
   * Example: a 10-byte payload with no extra data gives a 28-byte packet, with the payload
   * starting at offset 18.
   */
  private static byte[] buildPacket(byte[] data) {
    payload = data;
    fillExtraData();
    buildHeader();
    int headerLength = header.length;
    // While extraData is null, fillExtraData does nothing and the packet holds only the header and
    // the payload.
    int extraLength = extraData != null ? extraData.length : 0;
    int payloadLength = payload.length;
    byte[] packet = new byte[headerLength + extraLength + payloadLength];
    System.arraycopy(header, 0, packet, 0, headerLength);
    if (extraData != null) {
      System.arraycopy(extraData, 0, packet, headerLength, extraLength);
    }

    System.arraycopy(payload, 0, packet, headerLength + extraLength, payloadLength);
    return packet;
  }

  /**
   * Posts data and returns the response body of exactly the announced length. It returns null on
   * cancellation, on an exception, on a short read, or when the length is zero or unknown. The
   * response code is never checked, so an error page of known length is returned like a valid
   * reply.
   */
  public static byte[] sendPacket(byte[] data) {
    if (debugMode) {
      debugStep = "B1";
    }

    // The shared fields are reset first, so an early return never hands back the previous
    // response.
    httpConnection = null;
    outStream = null;
    inStream = null;
    responseBytes = null;
    if (debugMode) {
      debugStep = "B2";
    }

    byte[] emptyResult;
    try {
      if (debugMode) {
        debugStep = "B3";
      }

      String urlSuffix = UrlUtil.getUrlSuffix(true);
      // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
      httpConnection = (HttpConnection)Connector.open(Config.serverUrl + urlSuffix, 3, true);
      // Each cancelled check lets another thread abort between blocking calls. The finally block
      // still closes the connection after a cancelled return.
      if (cancelled) {
        emptyResult = null;
        return emptyResult;
      }

      httpConnection.setRequestMethod("POST");
      httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
      httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
      httpConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
      if (cancelled) {
        emptyResult = null;
        return emptyResult;
      }

      if (debugMode) {
        debugStep = "B4";
      }

      httpConnection.setRequestProperty("Connection", "close");

      if (debugMode) {
        debugStep = "B5";
      }

      outStream = ((OutputConnection)httpConnection).openOutputStream();
      if (debugMode) {
        debugStep = "B6";
      }

      if (cancelled) {
        emptyResult = null;
        return emptyResult;
      }

      if (debugMode) {
        requestSize = data.length;
      }

      outStream.write(data);
      if (debugMode) {
        debugStep = "B7";
      }

      if (cancelled) {
        emptyResult = null;
        return emptyResult;
      }

      if (debugMode) {
        debugStep = "B8";
      }

      outStream.flush();
      if (debugMode) {
        debugStep = "B9";
      }

      if (cancelled) {
        emptyResult = null;
        return emptyResult;
      }

      if (debugMode) {
        debugStep = "B10";
      }

      // The output stream is closed before the response code is requested, which finishes the
      // request body.
      IoUtil.closeQuietly(outStream);
      if (cancelled) {
        emptyResult = null;
        return emptyResult;
      }

      if (debugMode) {
        debugStep = "B11";
      }

      int responseCode = httpConnection.getResponseCode();
      if (debugMode) {
        debugStep = "B12";
      }

      if (cancelled) {
        emptyResult = null;
        return emptyResult;
      }

      if (debugMode) {
        debugStep = "B13";
      }

      inStream = ((InputConnection)httpConnection).openDataInputStream();
      if (cancelled) {
        emptyResult = null;
        return emptyResult;
      }

      // getLength returns -1 when no length is announced, so the body is skipped and null is
      // returned.
      int contentLength = (int)((ContentConnection)httpConnection).getLength();
      if (debugMode) {
        responseSize = contentLength;
      }

      if (cancelled) {
        emptyResult = null;
        return emptyResult;
      }

      if (debugMode) {
        debugStep = "B14";
      }

      if (contentLength > 0) {
        int readCount = 0;
        int offset = 0;
        responseBytes = null;
        responseBytes = new byte[contentLength];
        if (debugMode) {
          debugStep = "B15";
        }

        // Reads until the announced length is filled or the stream reports -1. Example: for a
        // length of 100, reads of 60 and then 40 stop at offset 100.
        while(offset != contentLength && readCount != -1) {
          readCount = inStream.read(responseBytes, offset, contentLength - offset);
          offset += readCount;
        }
        // A stream that ends before the announced length gives no response.
        if (readCount == -1) {
          responseBytes = null;
        }

        if (debugMode) {
          debugStep = "B16";
        }
      }

      return responseBytes;
    } catch (Exception e) {
      // The callers also set status to 0 when they receive null.
      status = 0;
      responseBytes = null;
      if (debugMode) {
        e.printStackTrace();
        System.out.println(e.toString());
        debugError = "Err: B1";
        debugMessage = e.toString();
      }

    } finally {
      closeConnections();
      // When this is set, full-screen mode is switched off and on again after every attempt,
      // including cancelled and failed ones.
      if (Config.resetFullScreen) {
        ((Canvas)Config.canvas).setFullScreenMode(false);
        ((Canvas)Config.canvas).setFullScreenMode(true);
      }

   }

    // This is reached only after an exception, when responseBytes has just been set to null.
    return responseBytes;
  }

  /**
   * The fields are nulled after closing, so a second call finds nothing left to close.
   */
  public static void closeConnections() {
    IoUtil.closeQuietly(outStream);
    IoUtil.closeQuietly(httpConnection);
    IoUtil.closeQuietly(inStream);
    outStream = null;
    httpConnection = null;
    inStream = null;
  }

  /**
   * Allocates two empty chunk slots with sizes of zero.
   */
  public static void initBuffers() {
    responseChunks = new byte[2][];
    chunkSizes = new int[2];
    for(int i = 0; i < chunkSizes.length; ++i) {
      chunkSizes[i] = 0;
    }
  }

  /**
   * The payload is a short length, a byte length, the byte 1, and the user name as UTF. Length is
   * 2 plus the name length plus 2, so "bob" gives 7 in both fields. A null user name makes
   * writeUTF throw, which returns false.
   */
  public static boolean requestToken(String account, int option) {
    cancelled = false;
    status = 2;
    requestType = 84;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer);
    ByteArrayInputStream responseInput = null;
    DataInputStream in = null;
    byte[] packet = null;

    try {
      if (debugMode) {
        debugStep = "D1";
      }

      int baseLength = 2;
      int length = baseLength + (Session.userName == null ? 0 : Session.userName.length() + 2);
      out.writeShort(length);
      out.writeByte(length);
      out.writeByte(1);
      out.writeUTF(Session.userName);
      if (debugMode) {
        debugStep = "D2";
      }

      packet = buildPacket(buffer.toByteArray());
      if (debugMode) {
        debugStep = "D3";
      }

      IoUtil.closeQuietly(out);
      IoUtil.closeQuietly(buffer);
      byte[] response = sendPacket(packet);
      // The shared reference is dropped, and the local response keeps the data.
      responseBytes = null;
      packet = null;
      if (debugMode) {
        debugStep = "D4";
      }

      if (response == null) {
        status = 0;
        return false;
      }

      responseInput = new ByteArrayInputStream(response);
      in = new DataInputStream(responseInput);
      if (debugMode) {
        debugStep = "D5";
      }

      byte[] responseHeader = new byte[6];

      int headerLength;
      try {
        if (debugMode) {
          debugStep = "D6";
        }

        in.readFully(responseHeader);
        // Byte 1 of the reply gives the header length in 2-byte units. For example, 9 means 18
        // bytes, so 12 bytes are skipped after the 6 already read, leaving the stream at the body.
        headerLength = (responseHeader[1] & 255) * 2;
        if (headerLength > 6) {
          byte[] skipped = new byte[headerLength - 6];
          in.readFully(skipped);
        }

        if (debugMode) {
          debugStep = "D7";
        }
      } catch (Exception e) {
        if (debugMode) {
          e.printStackTrace();
          System.out.println(e.toString());
          debugError = "Err: D8";
          debugMessage = e.toString();
        }

        status = 0;
        boolean failed = false;
        return failed;
      }

      // Byte 4 is the reply type. The errorCode reply is kept apart from other unexpected types so
      // that callers can see status -4.
      if (responseHeader[4] == errorCode) {
        status = errorCode;
        return false;
      }

      if (responseHeader[4] != 84) {
        System.out.println("Unexpected response!");
        status = 0;
        return false;
      }

      if (debugMode) {
        debugStep = "D9";
      }

      // The token is the first int after the reply header.
      Session.sessionToken = in.readInt();
    } catch (Exception e) {
      status = 0;
      return false;
    } finally {
      IoUtil.closeQuietly(out);
      IoUtil.closeQuietly(buffer);
      IoUtil.closeQuietly(in);
      IoUtil.closeQuietly(responseInput);
    }

    // Status 4 is set only after the whole reply has been read.
    status = 4;
    return true;
  }

  /**
   * Sends the session token, a zero byte, typeFlag, the user name, an entry count, the game mode,
   * an id/score int pair for each level, and then a closing pair. The count includes that closing
   * pair. Example: 3 levels with expert mode off and versionFlag 1 give a count of 4, unchanged
   * ids, and a closing id of 10001. Expert mode adds 20000 to every id, so the closing id becomes
   * 30001.
   */
  public static boolean checkLicense() {
    cancelled = false;
    status = 2;
    requestType = 83;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer);
    ByteArrayInputStream responseInput = null;
    DataInputStream in = null;
    byte[] packet = null;

    int counter;
    try {
      if (debugMode) {
        debugStep = "E1";
      }

      out.writeInt(Session.sessionToken);
      out.writeByte(0);
      out.writeByte(typeFlag);
      out.writeUTF(Session.userName);
      out.writeByte((byte)(Level.levels.length + 1));
      out.writeByte(Config.gameMode);
      counter = 0;
      int total = 0;

      for(int index = 0; index < Level.levels.length; ++index) {
        out.writeInt(Settings.expertMode ? Level.levels[index].id + 20000 : Level.levels[index].id);
        int score = Level.levels[index].getScore();
        out.writeInt(score);
        total += score;
      }

      out.writeInt(10000 + versionFlag + (Settings.expertMode ? 20000 : 0));
      // The closing pair carries the sum of all level scores.
      out.writeInt(total);
      packet = buildPacket(buffer.toByteArray());
      if (debugMode) {
        debugStep = "E2";
      }

      IoUtil.closeQuietly(out);
      IoUtil.closeQuietly(buffer);
      byte[] response = sendPacket(packet);
      responseBytes = null;
      packet = null;
      if (response == null) {
        status = 0;
        boolean failed = false;
        return failed;
      }

      responseInput = new ByteArrayInputStream(response);
      in = new DataInputStream(responseInput);
      if (debugMode) {
        debugStep = "E3";
      }

      byte[] responseHeader = new byte[6];

      int headerLength;
      try {
        if (debugMode) {
          debugStep = "E4";
        }

        in.readFully(responseHeader);
        headerLength = (responseHeader[1] & 255) * 2;
        if (headerLength > 6) {
          byte[] skipped = new byte[headerLength - 6];
          in.readFully(skipped);
        }

        if (debugMode) {
          debugStep = "E5";
        }

        // Only type 83 is accepted. An errorCode reply is not treated apart here and ends with
        // status 0.
        if (responseHeader[4] != 83) {
          System.out.println("Unexpected response: " + responseHeader[4]);
          status = 0;
          boolean unexpected = false;
          return unexpected;
        }
      } catch (Exception e) {
        if (debugMode) {
          e.printStackTrace();
          System.out.println(e.toString());
          debugError = "Err: E6";
          debugMessage = e.toString();
        }

        status = 0;
        return false;
      }

      // LicenseParser reads the body after the header, and any exception it throws makes the
      // method return false with status 0.
      LicenseParser.parse(in);
    } catch (Exception e) {
      status = 0;
      return false;
    } finally {
      IoUtil.closeQuietly(out);
      IoUtil.closeQuietly(buffer);
      IoUtil.closeQuietly(in);
      IoUtil.closeQuietly(responseInput);
    }

    status = 4;
    return true;
  }
}
