public class ItemInfo
 {
                /**
                 * Plain data holder with no behavior. All fields are package-private.
                 */
                int id,count;
                int level;
                String name;
                String[]labels;
                int[]values;
 }
