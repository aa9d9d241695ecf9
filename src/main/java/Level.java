/*
 * Holds one playable level: attributes read from a binary stream by readFrom, plus progress per
 * difficulty (best score and stars for each of three difficulties), a play count and an unlock
 * flag. reset must run after readFrom and before recordScore, because it creates the score and
 * star arrays that recordScore indexes; the getters treat a null scores array as no progress.
 * getTier and getSubIndex decode the id, using a fixed table when GameController.completeSonglist
 * is false.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Level {

    public int id;

    public boolean isStart;

    public int threshold;

    public boolean hasLink;

    public String[] tags = new String[7];

    public int[] scores;

    public byte[] stars;

    public boolean unlocked = true;

    public int playCount;

    public static String blankName = "n";

    /**
     * Takes the last decimal digit minus one, so id 213 gives 2; with the short song list id 221
     * is handled as 302 and gives 1.
     */
    public int getSubIndex() {
        // 0-based index within the tier.
        if (false == GameController.completeSonglist) {
            if (221 == id) {
                return -1 + 302 % 10;
            }
        }
        return -1 + id % 10;
    }

    /**
     * With the full song list this is the hundreds digit minus one, so id 213 gives tier 1;
     * otherwise five fixed ids map to tiers 0 to 4 and every other id falls to tier 0.
     */
    public int getTier() {
        // 0-based index of the level tier.
        if (false == GameController.completeSonglist) {
            switch (id) {
            case 121:
                return 0;
            case 131:
                return 1;
            case 221:
                return 2;
            case 302:
                return 3;
            case 503:
                return 4;
            default:
                return 0;
            }
        }
        return -1 + id / 100;
    }

    /**
     * Record layout: int id, byte topic count, one skipped byte, then per topic a byte index, a
     * skipped byte and a value whose type depends on the index. Returns false only for a null
     * stream; read errors surface as IOException.
     */
    public boolean readFrom(DataInputStream dataStream) throws IOException {

        if (null != dataStream) {
            id = dataStream.readInt();
            byte topicCount = dataStream.readByte();
            dataStream.readByte();
            for (int i = 0; i < topicCount; ++i) {
                byte topicIdx = dataStream.readByte();
                dataStream.readByte();
                // Indices above 6 carry a string that is read only to keep the stream aligned,
                // since tags has seven slots.
                if (topicIdx > 6) {
                    dataStream.readUTF();
                } else if (topicIdx == 4) {
                    isStart = dataStream.readShort() == 1;
                } else if(topicIdx == 5){
				    threshold = dataStream.readShort();
				} else if (topicIdx == 3) {
				    tags[topicIdx] = dataStream.readUTF();
				    // A tag 3 equal to blankName counts as absent, which leaves hasLink false.
				    if (tags[3].equals(blankName)) {
    					tags[topicIdx] = null;
    				}
				} else {
					tags[topicIdx] = dataStream.readUTF();
                }
            }

            if (null != tags[3]) {
				hasLink = true;
			}

            return true;
        }

        return false;
    }

    public void reset() {
        scores = new int[3];
        stars = new byte[3];
        for (int i = 0; i < 3; ++i) {
            scores[i] = 0;
            stars[i] = 0;
        }
        // Start levels begin locked; all other levels begin unlocked.
        unlocked = !isStart;
        playCount = 0;
    }

    public int getMaxScore() {
        if (scores == null) {
            return 0;
        }

        return Math.max(Math.max(scores[0], scores[1]), scores[2]);
    }

    public int getMaxStars() {
        if (scores == null) {
            return 0;
        }

        return Math.max(Math.max(stars[0], stars[1]), stars[2]);
    }

    public int getTotalStars() {
        if (scores == null) {
            return 0;
        }
        return stars[0] + stars[1] + stars[2];
    }

    /**
     * difficulty must be 0 to 2 and reset must have run. Only a strictly higher score replaces the
     * stored best, and its stars are stored with it; the result is true only when a new best was
     * recorded.
     */
    public boolean recordScore(byte difficulty, int score, byte stars) {
        // increase the number of plays (ignore failures)
        if (score > 0) {
            this.playCount++;
        }
        if (score > scores[difficulty]) {
            scores[difficulty] = score;
            this.stars[difficulty] = stars;
            return true;
        }

        return false;
    }
}
