import java.io.DataInputStream;
import java.util.Vector;

public class EntryLoader {

    public static int entryIndex = 0;

    public static int[] recentIds = new int[10];

    public static String[] recentNames = new String[10];

    public static int entryCount;

    public static ItemInfo[] entries;

    public static int selected = 0;

    /**
     * Reads a short entry count, then per entry an int id, a short row count, and rows of int
     * profile id, int score, UTF name and int rank. A count of zero or less returns true and
     * leaves entries as it was.
     */
    public static boolean readEntries(DataInputStream dataInputStream) {
        if (dataInputStream == null) {
            return false;
        }
        try {
            entryCount = dataInputStream.readShort();

            if (entryCount <= 0) {
                return true;
            }

            Vector keptEntries = new Vector();


            for (int i = 0; i < entryCount; i++) {
                ItemInfo itemInfo = new ItemInfo();

                itemInfo.id = dataInputStream.readInt();

                if (RhythmGame.twoDifficulties) {
                    // With twoDifficulties only ids above 20000 count, shifted down by 20000; the
                    // rest become 0.
                    if (itemInfo.id > 20000) {
                        itemInfo.id -= 20000;
                    } else {
                        itemInfo.id = 0;
                    }
                }

                if (itemInfo.id == 10000 + ScoreClient.gameVersion) {
                    itemInfo.name = Strings.getString(570360249);
                } else {
                    Level levelInfo = LevelManager.findLevelById(itemInfo.id);

                    if (levelInfo != null) {
                        itemInfo.name = levelInfo.tags[0];
                    } else {
                        itemInfo.name = null;
                    }
                }

                short rowCount = dataInputStream.readShort();

                Vector rowNames = new Vector();
                Vector rowRanks = new Vector();

                // Every row must be read, even past the tenth, to keep the stream aligned with the
                // next entry.
                for (int n = 0; n < rowCount; n++) {
                    int profileId = dataInputStream.readInt();
                    int score = dataInputStream.readInt();
                    String profileName = dataInputStream.readUTF();
                    int rank = dataInputStream.readInt();

                    // The player's own row sets playerScore and playerRank wherever it appears in the
                    // list.
                    if (profileId == PlayerProfile.playerId) {
                        itemInfo.playerScore = score;
                        itemInfo.playerRank = rank;
                    }

                    // Only the first ten rows with nonzero rank become labels, so the vectors
                    // never exceed 10 and match the arrays sized below.
                    if (n < 10 && rank != 0) {
                        rowNames.addElement(profileName);
                        rowRanks.addElement(new Integer(rank));
                    }

                }
                itemInfo.values = new int[Math.min(Math.min(rowCount, rowRanks.size()), 10)];
                itemInfo.labels = new String[itemInfo.values.length];
                for (int n = 0; n < rowNames.size(); n++) {
                    itemInfo.labels[n] = rowNames.elementAt(n).toString();
                    itemInfo.values[n] = Integer.parseInt(rowRanks.elementAt(n).toString());
                }



                // The game entry is always kept; other entries only when a level with that id was
                // found.
                if (itemInfo.id == 10000 + ScoreClient.gameVersion) {
                    keptEntries.addElement(itemInfo);
                } else if (itemInfo.name != null) {
                    keptEntries.addElement(itemInfo);
                }
            }
            entryCount = keptEntries.size();
            if (entryCount != 0) {
                entries = new ItemInfo[entryCount];

                for (int j = 0; j < entryCount; j++) {
                    entries[j] = (ItemInfo) keptEntries.elementAt(j);
                    if (entries[j].id == 10000 + ScoreClient.gameVersion) {
                        ScrollMenu.gameEntryIndex = j;
                    }
                }
                return true;
            } else {
                // When no entry is kept, entries is cleared and false is returned. A read error
                // does the same, and entryCount may still hold the raw count.
                entries = null;
            }
        } catch (Exception exception) {
            entries = null;
            exception.printStackTrace();
            System.out.print(exception.toString());
        }

        return false;
    }


}
