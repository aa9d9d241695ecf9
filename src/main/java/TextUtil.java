import java.util.Vector;

public class TextUtil {
    /** "true" in any case or "1" is true; anything else, null included, is false. */
    public static boolean parseBoolean(String s) {
        return s != null && (s.equalsIgnoreCase("true") || s.equals("1"));
    }

    /** Splits s at every sep character; empty pieces are kept. */
    public static String[] split(String s, int sep) {
        Vector parts = new Vector();
        int start = 0;
        int i;
        while ((i = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        return toArray(parts);
    }

    /** Replaces every occurrence of from in s with to. */
    public static String replace(String s, String from, String to) {
        int i = s.indexOf(from);
        if (i < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        while (i >= 0) {
            sb.append(s.substring(start, i)).append(to);
            start = i + from.length();
            i = s.indexOf(from, start);
        }
        sb.append(s.substring(start));
        return sb.toString();
    }

    /**
     * Replaces "%i" with args[i]. High indices go first so "%1" does not eat the start of "%10".
     * A null entry leaves its placeholder.
     */
    public static String format(String s, String[] args) {
        for (int i = args.length - 1; i >= 0; i--) {
            if (args[i] != null) {
                s = replace(s, "%" + i, args[i]);
            }
        }
        return s;
    }

    public static String format(String s, String from, String to) {
        return replace(s, from, to);
    }

    public static String[] toArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    public static String[] toStringArray(Vector v) {
        return toArray(v);
    }
}
