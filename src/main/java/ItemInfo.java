/**
 * Groups an id, a score, a rank and a name with label and value arrays.
 */
public class ItemInfo
 {
                int id,playerScore;
                int playerRank;
                String name;
                String[]labels;
                int[]values;
 }
