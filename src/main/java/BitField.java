/*
 * Keeps a fixed-size bit set in one byte array whose header set keeps up to date, while get and
 * count read it back. Buffers should come from create or read so the header matches the bit area.
 */
import java.io.DataInputStream;
import java.io.IOException;

// Layout: total bit count (short), number of set bits (short), then the bits.
public class BitField {

    public static byte[] create(int bitCount) {
        // The four header bytes plus the bits rounded up to whole bytes, so 10 bits need 4 + 2 = 6
        // bytes. The new array starts with a set-bit count of zero.
        int byteCount = 4 + ((bitCount + 7) / 8);
        byte[] buf = new byte[byteCount];
        ByteIO.writeShort(buf, 0, (short)bitCount);
        return buf;
    }

    public static byte[] read(DataInputStream in) throws IOException {
        int bitCount = in.readUnsignedShort();
        int byteCount = 4 + ((bitCount + 7) / 8);
        byte[] buf = new byte[byteCount];
        ByteIO.writeShort(buf, 0, (short)bitCount);
        // Fills offset 2 to the end of the buffer, so the stored set-bit count and the bit bytes
        // both come from the stream.
        in.readFully(buf, 2, 2 + ((bitCount + 7) / 8));
        return buf;
    }

    public static void set(byte[] buf, int bit, boolean value) {
        int byteIndex = 4 + (bit / 8);
        int mask = 1 << (bit % 8);
        int current = buf[byteIndex];
        int delta = 0;

        if (value) {
            if (!get(buf, bit)) {
                buf[byteIndex] = (byte)(current | mask);
                delta = 1;
            }
        } else if (get(buf, bit)) {
            buf[byteIndex] = (byte)(current & ~mask);
            delta = -1;
        }

        // delta is nonzero only when the bit actually flips, so setting a bit to the value it
        // already has leaves the count unchanged.
        short count = (short)(count(buf) + delta);
        ByteIO.writeShort(buf, 2, count);
    }

    public static boolean get(byte[] buf, int bit) {
        int byteIndex = 4 + (bit / 8);
        int mask = 1 << (bit % 8);
        return (buf[byteIndex] & mask) != 0;
    }

    public static int count(byte[] buf) {
        return 0xFFFF & ByteIO.readShort(buf, 2);
    }
}
