/*
 * Holds the saved player profile in static fields and stores it as one binary record, passed to
 * Resources with arguments 1, 1. save writes the fields in a fixed order, appends LevelManager's
 * progress and pads to 1024 bytes. load reads them back in the same order. The reset flag also
 * drops LevelManager.levels and its hint flag.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class PlayerProfile
{
    public static String playerName;
    public static int playerId;
    /**
     * Three counters indexed by difficulty; GameFlow increments one per finished round in mode 0.
     */
    public static int[] levelScores;
    public static int gamesPlayed;
    public static int bestScore;
    /**
     * One bit per award, bits 0 to 15, as tested by GameFlow.isUnlocked.
     */
    public static int unlockMask;
    public static boolean tutorialSeen;
    public static boolean hintsEnabled;
    public static int coinsEarned;
    public static int totalScore;
    public static int totalPoints;

    static
    {
        playerId = -1;
        bestScore = 0;
    }

    /**
     * Puts every field back to its default; stateChanged true also clears LevelManager.levels and
     * hintShown.
     */
    public static void reset(boolean stateChanged)
    {
        playerName = "PLAYER";
        playerId = -1;
        levelScores = new int[3];

        for (int i = 0; i < 3; i++)
            levelScores[i] = 0;

        gamesPlayed = 0;
        bestScore = 0;
        unlockMask = 0;
        tutorialSeen = false;
        hintsEnabled = false;
        coinsEarned = 0;
        totalScore = 0;
        totalPoints = 0;
        if (stateChanged)
        {
            LevelManager.levels = null;
            LevelManager.hintShown = false;
        }
    }

    /**
     * The field order here must match load exactly, since the record holds no field names or
     * version.
     */
    public static void save()
    {
        ByteArrayOutputStream bytearrayoutputstream = null;
        DataOutputStream dataoutputstream = null;

        try
        {
            bytearrayoutputstream = new ByteArrayOutputStream(1024);
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeUTF(playerName);
            dataoutputstream.writeInt(playerId);
            // A null levelScores, as before any load or reset, is written as three zeros.
            if (levelScores == null)
                levelScores = new int[3];
            for (int i = 0; i < 3; i++)
                dataoutputstream.writeInt(levelScores[i]);

            dataoutputstream.writeInt(gamesPlayed);
            dataoutputstream.writeInt(bestScore);
            dataoutputstream.writeInt(unlockMask);
            dataoutputstream.writeBoolean(tutorialSeen);
            dataoutputstream.writeBoolean(hintsEnabled);
            dataoutputstream.writeInt(coinsEarned);
            dataoutputstream.writeInt(totalScore);
            dataoutputstream.writeInt(totalPoints);
            LevelManager.saveProgress(dataoutputstream);

            // pad the record to 1024 bytes
            for (int paddingBytes = 1024 - bytearrayoutputstream.size(); paddingBytes-- > 0;)
                bytearrayoutputstream.write(0);

            bytearrayoutputstream.close();
            // Only a fully built record reaches Resources.write; an IOException before this point
            // prints K2 and writes nothing.
            Resources.write(1, 1, bytearrayoutputstream.toByteArray());
        }
        catch (IOException e)
        {
            System.out.println("K2");
        }
        finally
        {
            try
            {
                if (bytearrayoutputstream != null)
                    bytearrayoutputstream.close();
                if (dataoutputstream != null)
                    dataoutputstream.close();
            }
            catch (IOException e)
            {
                System.out.println("K1");
            }
        }
    }

    /**
     * Reads the record in save's order; the zero padding after LevelManager's data is never read.
     */
    public static void load(boolean stateChanged)
    {
        boolean restored = false;
        if (Resources.exists(1))
        {
            ByteArrayInputStream bytearrayinputstream = null;
            DataInputStream datainputstream = null;

            try
            {
                bytearrayinputstream = new ByteArrayInputStream(Resources.read(1, 1));
                datainputstream = new DataInputStream(bytearrayinputstream);
                // If reading fails part way, restored stays false, so the values already read here
                // are overwritten by reset below.
                playerName = datainputstream.readUTF();
                playerId = datainputstream.readInt();
                levelScores = new int[3];
                for (int i = 0; i < 3; i++)
                    levelScores[i] = datainputstream.readInt();

                gamesPlayed = datainputstream.readInt();
                bestScore = datainputstream.readInt();
                unlockMask = datainputstream.readInt();
                tutorialSeen = datainputstream.readBoolean();
                hintsEnabled = datainputstream.readBoolean();
                coinsEarned = datainputstream.readInt();
                totalScore = datainputstream.readInt();
                totalPoints = datainputstream.readInt();
                restored = LevelManager.restoreProgress(datainputstream);
            }
            catch (IOException e) { }
            finally
            {
                try
                {
                    if (bytearrayinputstream != null)
                        bytearrayinputstream.close();
                    if (datainputstream != null)
                        datainputstream.close();
                }
                catch (IOException e) { }
            }
        }
        // restored is true only if a record exists and restoreProgress succeeds. A missing record,
        // an IOException or a failed restore resets the profile and writes a fresh record.
        if (!restored)
        {
            reset(stateChanged);
            save();
        }
    }
}
