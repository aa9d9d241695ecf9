import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

/**
 * Stream helpers for ScoreClient: quiet closing, and the two-byte check value of a packet
 * header. The check value is a 16-bit sum, kept big-endian in a 2-byte state array.
 */
public class StreamUtil {
    public static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            // nothing left to do with a stream that will not close
        }
    }

    public static void closeQuietly(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            // as above
        }
    }

    public static void closeQuietly(Connection c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // as above
        }
    }

    /** Starts the check value from the header fields and the key string. */
    public static byte[] startCheck(short magic, int serverId, int clientMajor, int clientMinor,
            int sessionId, int playerSlot, String key) {
        int sum = magic + serverId + clientMajor + clientMinor + sessionId + playerSlot;
        for (int i = 0; i < key.length(); i++) {
            sum += key.charAt(i);
        }
        return toState(sum);
    }

    /** Adds the bytes of header, prefix and payload to the state; a null array adds nothing. */
    public static byte[] addToCheck(byte[] state, byte[] header, byte[] prefix, byte[] payload) {
        int sum = ((state[0] & 0xFF) << 8) | (state[1] & 0xFF);
        sum = add(add(add(sum, header), prefix), payload);
        return toState(sum);
    }

    /** Copies the first n bytes of state into dst at off. */
    public static void copyInto(byte[] state, int n, byte[] dst, int off) {
        System.arraycopy(state, 0, dst, off, n);
    }

    private static int add(int sum, byte[] data) {
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                sum += data[i] & 0xFF;
            }
        }
        return sum;
    }

    private static byte[] toState(int sum) {
        return new byte[] {(byte) (sum >> 8), (byte) sum};
    }
}
