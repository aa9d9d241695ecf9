import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * The resource manager: the string and int-array table, images, data streams and the preload
 * cache. A resource id's top byte is its type (0x02 image, 0x03 data, 0x0B sound, 0x21 string,
 * 0x25 int array); a file for id X is the resource named by X's eight lowercase hex digits.
 * Strings and int arrays are lines of /strings.txt: "21ff01e8=Loading", "2517012a=21ff0300,...".
 */
public class Strings {
    /** One language. languageNames are the rows of the language menu (state 4), in code order. */
    public static String[] languageNames = {"English"};
    public static String[] languageCodes = {"en"};
    /** Indexed by byte 0 of record store 7 (GameController.loadConfig). */
    public static String[] localeNames = languageCodes;
    /** Row of the current language; -1 until one is set, which makes the boot ask (state 4). */
    public static int languageIndex = -1;
    /** Resources loaded by the current load() call, for the boot progress (StateMachine 12). */
    public static int loadProgress;
    // Set by callers around their loads and while paused; nothing here waits on them.
    public static boolean backgroundLoad, loadingImages, suspended, testLocalisation;

    private static Hashtable table = new Hashtable();
    // Images loaded ahead of use by load/prepare, until unload.
    private static Hashtable cache = new Hashtable();

    // Sizes {id, width, height} of the placeholders for images that ship without a file.
    private static final int[] SIZES = {
        0x020001DC, 128, 48,  // splash logo, shown cut at 70 and 94 px (StateMachine state 9)
        0x020001DE, 176, 220, 0x020001DF, 176, 220,  // full-screen splash frames (state 14)
        0x0200010F, 40, 40, 0x02000110, 40, 40, 0x02000111, 40, 40,  // award frames (OptionMenu)
        0x02000140, 21, 19, 0x0200014E, 21, 19, 0x02000169, 21, 19,  // slider caps and track
        0x020001D5, 21, 19,  // slider thumb, 19 px steps (MenuScreen.drawSlider)
        0x020001A0, 12, 12,  // pulse icon (HudRenderer)
        0x020001B7, 8, 8     // song-list badge (ExpandableList)
    };

    /** Reads the table; the English texts are live as soon as this returns. */
    public static void init() {
        Hashtable t = new Hashtable();
        try {
            InputStream in = Strings.class.getResourceAsStream("/strings.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            String s = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            while (start < s.length()) {
                int end = s.indexOf('\n', start);
                if (end < 0) {
                    end = s.length();
                }
                String line = s.substring(start, end);
                start = end + 1;
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                int eq = line.indexOf('=');
                // Lines starting with '#' and lines without a key are comments.
                if (line.startsWith("#") || eq != 8) {
                    continue;
                }
                int id = (int) Long.parseLong(line.substring(0, 8), 16);
                String value = line.substring(9);
                t.put(new Integer(id), (id >>> 24) == 0x25 ? (Object) parseIds(value) : unescape(value));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        table = t;
    }

    private static int[] parseIds(String s) {
        int count = s.length() == 0 ? 0 : 1;
        for (int i = s.indexOf(','); i >= 0; i = s.indexOf(',', i + 1)) {
            count++;
        }
        int[] ids = new int[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = s.indexOf(',', start);
            if (end < 0) {
                end = s.length();
            }
            ids[i] = (int) Long.parseLong(s.substring(start, end).trim(), 16);
            start = end + 1;
        }
        return ids;
    }

    // "\n" is a line break and "\\" a backslash.
    private static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'n') {
                    c = '\n';
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String hex(int id) {
        String h = Integer.toHexString(id);
        return "00000000".substring(h.length()) + h;
    }

    /** Never null: "" for id 0, and "[21ff0xxx]" for an id missing from the table. */
    public static String getString(int id) {
        if (id == 0) {
            return "";
        }
        Object o = table.get(new Integer(id));
        return o instanceof String ? (String) o : "[" + hex(id) + "]";
    }

    /** The int array of a 0x25 id; empty when the table has none. */
    public static int[] getIds(int id) {
        Object o = table.get(new Integer(id));
        return o instanceof int[] ? (int[]) o : new int[0];
    }

    public static int[] getIntArray(int id) {
        return getIds(id);
    }

    /** A fresh stream over the file of id, or null when there is none. */
    public static DataInputStream openStream(int id) {
        InputStream in = Strings.class.getResourceAsStream("/" + hex(id));
        return in == null ? null : new DataInputStream(in);
    }

    /**
     * The image of id: the cached copy, else its file, else a transparent placeholder of the
     * size its callers lay out with (SIZES, 16 x 16 for the rest).
     */
    public static Image loadImage(int id) {
        Image img = (Image) cache.get(new Integer(id));
        if (img != null) {
            return img;
        }
        DataInputStream in = openStream(id);
        if (in != null) {
            try {
                img = Image.createImage(in);
                in.close();
                return img;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int w = 16, h = 16;
        for (int i = 0; i < SIZES.length; i += 3) {
            if (SIZES[i] == id) {
                w = SIZES[i + 1];
                h = SIZES[i + 2];
            }
        }
        return Image.createRGBImage(new int[w * h], w, h, true);
    }

    /** Loads each id ahead of use, counting them in loadProgress. */
    public static void load(int[] ids) {
        loadProgress = 0;
        for (int i = 0; i < ids.length; i++) {
            prepare(ids[i]);
            loadProgress++;
        }
    }

    /** Caches an image id until unload; other ids are read on demand, so nothing to do. */
    public static void prepare(int id) {
        if ((id >>> 24) == 0x02 && cache.get(new Integer(id)) == null) {
            cache.put(new Integer(id), loadImage(id));
        }
    }

    /** Drops the cached copy of id; later loads read it again. */
    public static void unload(int id) {
        cache.remove(new Integer(id));
    }

    /** Selects the language of code (null or unknown leaves languageIndex as it is). */
    public static void setLocale(String code) {
        for (int i = 0; i < localeNames.length; i++) {
            if (localeNames[i].equals(code)) {
                languageIndex = i;
            }
        }
    }

    /** The player's pick from state 4: selected and kept in record store 7 as {index, 1}. */
    public static void setLanguage(String code) {
        setLocale(code);
        if (languageIndex >= 0) {
            Resources.write(7, 1, new byte[] {(byte) languageIndex, 1});
        }
    }
}
