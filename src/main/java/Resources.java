import java.io.InputStream;
import javax.microedition.rms.RecordStore;

/**
 * Saved records and sound files. Record store n is named "rs" + n and holds one record: store 0
 * the settings, 1 the profile, 7 the language (GameController, PlayerProfile).
 */
public class Resources {

    /** True when store exists and holds a record. */
    public static boolean exists(int store) {
        try {
            RecordStore rs = RecordStore.openRecordStore("rs" + store, false);
            int n = rs.getNumRecords();
            rs.closeRecordStore();
            return n > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The bytes of record in store. Callers only catch IOException while parsing them, so a
     * failed read gives an empty array, which fails their parse and takes their fallback.
     */
    public static byte[] read(int store, int record) {
        try {
            RecordStore rs = RecordStore.openRecordStore("rs" + store, false);
            try {
                byte[] data = rs.getRecord(record);
                return data != null ? data : new byte[0];
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** Stores data as record, creating the store (its first record) when needed. */
    public static void write(int store, int record, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore("rs" + store, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(record, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Removes the whole store; a missing store is already gone. */
    public static void delete(int store) {
        try {
            RecordStore.deleteRecordStore("rs" + store);
        } catch (Exception e) {
        }
    }

    public static void deleteRecord(int store) {
        delete(store);
    }

    /** The sound file of id, or null (silence) when there is none. */
    public static InputStream openSound(int id) {
        return Strings.openStream(id);
    }

    /** Called by Actions after each player is built: one more resource loaded. */
    public static void onSoundLoaded(int id) {
        Strings.loadProgress++;
    }
}
