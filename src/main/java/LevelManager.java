/*
 * Keeps the static level table and the player's progress on it. loadLevelList opens a level
 * resource, loadLevels parses it and sorts it by id, and the result becomes levels, after which
 * PlayerProfile.load may restore progress. saveProgress and restoreProgress write and read
 * progress per level, keyed by id, and updateUnlocks derives unlock flags from the scores in each
 * tier. sumStars and the any, all and hasUnlocked checks require levels to be loaded, and
 * findLevelById also records the index it finds in GameFlow.lastTarget.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LevelManager {

    /** The (sub-)levels of the game. **/
    public static Level[] levels = null;
    /** Indicates whether all levels have been loaded from the resources. **/
    public static boolean levelsLoaded = false;
    public static boolean hintShown = false;

    /** Updates the unlock state of each level based on the current progress. **/
    static void updateUnlocks() {
        // With the short song list the unlock flags are left exactly as they are.
        if (false == GameController.completeSonglist) {
            return;
        }

        // A tier opens once at least three levels of the tier below have a positive best score;
        // nbrDoneInTier has room for tiers 0 to 4.
        int needed = 3;
        int[] nbrDoneInTier = new int[5];
        for (int i = 0; i < levels.length; i++) {
            Level lv = levels[i];
            nbrDoneInTier[lv.getTier()] += (lv.getMaxScore() > 0) ? 1 : 0;
            // Every flag is cleared first, so unlock flags restored from a save are recomputed
            // here rather than kept.
            lv.unlocked = false;
        }
        for (int i = 0; i < levels.length; i++) {
            Level lv = levels[i];
            int tier = lv.getTier();
            // Tier 0 is always open. Example: if three tier-0 levels have scores, nbrDoneInTier[0]
            // is 3 and every tier-1 level unlocks.
            if (0 == tier || nbrDoneInTier[tier - 1] >= needed) {
                lv.unlocked = true;
            }
        }
        // Practice mode overrides the computed flags and opens every level.
        if (RhythmGame.practiceEnabled) {
            for (int i = 0; i < levels.length; i++) {
                levels[i].unlocked = true;
            }
        }
    }

    /**
     * Sums stars over all difficulties of all levels.
     */
    static int sumStars() {
        int sum = 0;
        for (int i = 0; i < levels.length; i++) {
            sum += levels[i].getTotalStars();
        }
        return sum;
    }

    /**
     * True when some level reached 5 stars on at least one difficulty.
     */
    static boolean anyFullStars() {
        for (int i = 0; i < levels.length; i++) {
            if (levels[i].getMaxStars() == 5) {
                return true;
            }
        }
        return false;
    }

    // The player was able to score at least once.
    static boolean anyScored() {
        for (int i = 0; i < levels.length; i++) {
            if (levels[i].getMaxScore() > 0) {
                return true;
            }
        }
        return false;
    }

    // The player has played at least 'progress' times (it could be the same level over and over).
    static boolean anyReachedProgress(int progress) {
        for (int i = 0; i < levels.length; i++) {
            if (levels[i].playCount >= progress) {
                return true;
            }
        }
        return false;
    }

    static boolean allUnlocked() {
        updateUnlocks();
        // updateUnlocks changes nothing with the short song list, so there the stored flag of
        // levels[3] alone decides.
        if (false == GameController.completeSonglist) {
            if (levels[3].unlocked) {
                return true;
            }
            return false;
        } else {
            for (int i = 0; i < levels.length; i++) {
                if (levels[i].unlocked == false)
                    return false;
            }
            return true;
        }
    }

    static boolean hasUnlockedTier1() {
        // With the short song list the flag of levels[0] alone decides; otherwise unlocks are
        // recomputed and one open tier-1 level is enough.
        if (false == GameController.completeSonglist) {
            if (levels[0].unlocked) {
                return true;
            }
            return false;
        } else {
            updateUnlocks();
            for (int i = 0; i < levels.length; i++) {
                Level lv = levels[i];
                if (1 != lv.getTier()) {
                    continue;
                }
                if (lv.unlocked) {
                    return true;
                }
            }
            return false;
        }
    }

    static boolean hasUnlockedTier3() {
        // With the short song list the flag of levels[2] alone decides; otherwise unlocks are
        // recomputed and one open tier-3 level is enough.
        if (false == GameController.completeSonglist) {
            if (levels[2].unlocked) {
                return true;
            }
            return false;
        } else {
            updateUnlocks();
            for (int i = 0; i < levels.length; i++) {
                Level lv = levels[i];
                if (GameController.completeSonglist && 3 != lv.getTier()) {
                    continue;
                }
                if (lv.unlocked) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Tries to load the levels from the input stream.
     *
     * @param dataStream The stream containing the levels data.
     * @return An array of levels, 'null' if unable to load them.
     * @throws IOException If an I/O error is reported on the stream.
     */
    public static Level[] loadLevels(DataInputStream dataStream, boolean load) throws IOException {
        // read the level base data from the stream
        if (null == dataStream) {
            return null;
        }
        short levelCount = dataStream.readShort();
        Level[] loadedLevels = new Level[levelCount];
        for (int i = 0; i < levelCount; ++i) {
            Level level = new Level();
            // readFrom fails only for a null stream, which is excluded above, so read problems
            // reach the caller as IOException instead.
            if (false == level.readFrom(dataStream)) {
                return null;
            }
            // reset runs here, so every returned level has its score and star arrays.
            level.reset();
            loadedLevels[i] = level;
        }

        // sort the levels based on their ID
        // - simple insertion
        // - in place

        // - bubble until right position
        for (int i = loadedLevels.length - 1; i > 0; --i) {
            // This single backward pass carries the smallest id down to index 0. That element then
            // acts as a sentinel for the insertion pass below, whose inner loop stops at it
            // without checking j against zero.
            if (loadedLevels[i].id < loadedLevels[i - 1].id) {
                Level temp = loadedLevels[i - 1];
                loadedLevels[i - 1] = loadedLevels[i];
                loadedLevels[i] = temp;
            }
        }
        // - shift upward, drop when right position found
        for (int i = 2, j; i < loadedLevels.length; ++i) {
            j = i;
            Level temp = loadedLevels[i];
            while (loadedLevels[j - 1].id > temp.id) {
                loadedLevels[j] = loadedLevels[j - 1];
                j--;
            }
            loadedLevels[j] = temp;
        }

        // mark the levels as loaded
        if (load && null != loadedLevels) {
            levelsLoaded = true;
        }

        return loadedLevels;
    }

    /**
     * Linear search by id; on a match the index is also stored in GameFlow.lastTarget, which is
     * left untouched when nothing matches or levels is null.
     */
    public static Level findLevelById(int id) {
        Level level = null;

        if (levels != null)
            for (int i = 0; i < levels.length; i++) {
                if (levels[i].id == id) {
                    GameFlow.lastTarget = i;
                    level = levels[i];
                    break;
                }
            }

        return level;
    }

    /**
     * Layout: int count, then per level an int id, boolean unlocked, int playCount and three pairs
     * of int score and byte stars. Write errors are only printed.
     */
    public static void saveProgress(DataOutputStream dataOutput) {
        try {
            // A missing or empty table writes a count of 0, which restoreProgress reads as nothing
            // to restore.
            if (levels == null || levels.length == 0) {
                dataOutput.writeInt(0);
                return;
            }

            dataOutput.writeInt(levels.length);

            for (int i = 0; i < levels.length; i++) {
                // Null entries are skipped without writing anything.
                if (levels[i] == null) {
                    continue;
                }

                dataOutput.writeInt(levels[i].id);
                dataOutput.writeBoolean(levels[i].unlocked);
                dataOutput.writeInt(levels[i].playCount);

                for (int j = 0; j < 3; j++) {
                    dataOutput.writeInt(levels[i].scores[j]);
                    dataOutput.writeByte(levels[i].stars[j]);
                }
            }
        } catch (IOException e) {
            System.out.println("K3");
        }
    }

    /**
     * Returns true when there is nothing to restore (no table or a count of 0) or when all records
     * were read. Any exception, such as an early end of stream, returns false and leaves the
     * records already applied in place.
     */
    public static boolean restoreProgress(DataInputStream dataInput) {
        if (levels == null) {
            return true;
        }

        try {
            int count = dataInput.readInt();

            if (count == 0) {
                return true;
            }

            for (int i = 0; i < count; i++) {
                int id = dataInput.readInt();

                // findLevelById also updates GameFlow.lastTarget for each id it finds.
                Level level = findLevelById(id);
                if (level != null) {
                    level.unlocked = dataInput.readBoolean();
                    level.playCount = dataInput.readInt();

                    for (int j = 0; j < 3; j++) {
                        level.scores[j] = dataInput.readInt();
                        level.stars[j] = dataInput.readByte();
                    }
                } else {
                    // A record for an id not in the table is read field by field and dropped, so
                    // the stream stays aligned on the next record.
                    dataInput.readBoolean();
                    dataInput.readInt();

                    for (int j = 0; j < 3; j++) {
                        dataInput.readInt();
                        dataInput.readByte();
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("K4");
            e.printStackTrace();
            System.out.print(e.toString());
            return false;
        }

        return true;
    }

    /**
     * Finds the first start level at or after the level with this id. Returns its id only if it is
     * still locked and every level walking back from it, up to and including the nearest linked
     * level or index 0, has a positive best score; otherwise returns 0.
     */
    public static int getNextLevelId(int id) {
        if (levels == null) {
            return 0;
        }

        Level nextLevel = null;
        Level level = null;
        int levelIndex = -1;

        for (int i = 0; i < levels.length; i++) {
            level = levels[i];

            if (level.id == id) {
                levelIndex = i;
            }

            // levelIndex stays -1 until the given id is seen, so start levels before it are passed
            // over; the given level itself counts if it is a start level.
            if (level != null && level.isStart && levelIndex >= 0) {
                nextLevel = level;
                levelIndex = i;
                break;
            }
        }

        if (nextLevel == null) {
            return 0;
        }

        if (nextLevel.unlocked) {
            return 0;
        }

        // Example: ids 101, 102 and 103, with only 103 a start level and none linked. Asking for
        // 101 picks 103, then 102 and 101 must both have scores before 103 is returned.
        for (int i = levelIndex - 1; i >= 0; i--) {
            level = levels[i];

            if (level.scores == null || level.getMaxScore() == 0) {
                return 0;
            }

            if (level.hasLink || i == 0) {
                return nextLevel.id;
            }
        }

        return 0;
    }

    /**
     * With featureFlags[2] set, levels is assigned directly from one resource, keeps its old value
     * only if an exception is thrown, and the profile is not loaded. Otherwise the resource
     * depends on the song list, levels is always replaced (possibly by null), and
     * PlayerProfile.load runs only for a non-null table.
     */
    public static void loadLevelList(boolean forcePlusLevelList) {
        DataInputStream stream = null;
        if (GameController.featureFlags[2]) {
            try {
                levels = LevelManager.loadLevels(stream = Strings.openStream(50332073), false);
            } catch (Exception e) {

            }
        } else {
            Level[] loadedLevels = null;
            try {
                if (false == GameController.completeSonglist) {
                    loadedLevels = loadLevels(stream = Strings.openStream(50332015), false);
                } else {
                    loadedLevels = loadLevels(stream = Strings.openStream(50332073), false);
                }
            } catch (Exception e) {
            }
            levels = loadedLevels;
            if (levels != null) {
                PlayerProfile.load(false);
            }
        }
        // The stream is closed on every path; it is still null if opening it threw.
        StreamUtil.closeQuietly(stream);
    }
}
