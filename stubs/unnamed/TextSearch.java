package unnamed;

/** Stand-in for the Kotlin runtime's CharSequence.contains(other, ignoreCase). */
public final class TextSearch {
    private TextSearch() { }

    public static boolean contains(CharSequence text, CharSequence part, boolean ignoreCase) {
        String t = text.toString();
        String p = part.toString();
        for (int i = 0; i + p.length() <= t.length(); i++) {
            if (t.regionMatches(ignoreCase, i, p, 0, p.length())) return true;
        }
        return false;
    }
}
