/*
 * Holds a fixed lookup table that pairs short text strings with a rotation and an x/y offset, and
 * findByText returns the entry for a given string. The table is built once in the static
 * initializer, and every field of an entry is final. Lookup is a linear scan with exact,
 * case-sensitive matching, and the first matching entry wins.
 */
package com.cyratix.superdem;

class CharEntry
{
    /**
     * Scanned front to back by findByText, so an element's position decides which entry is
     * returned when the same text appears more than once.
     */
    public static final CharEntry[] ENTRIES;
    private static final String[] PUNCTUATION;
    /**
     * Matched with String.equals, so a lookup must use exactly this string; uppercase and
     * lowercase ASCII letters therefore each need their own entry.
     */
    public final String text;
    /**
     * Values in the table are only 0, 90 or -90.
     */
    public final float rotation;
    /**
     * Across the table, offsets on both axes lie between -1.0 and 0.9.
     */
    public final float offsetX;
    public final float offsetY;

    /**
     * Stores the four values as given, with no checks. findByText calls equals on each stored
     * text, so an entry built with null text would make the scan throw when it reaches that entry.
     */
    public CharEntry(final String text, final float rotation, final float offsetX, final float offsetY) {
        this.text = text;
        this.rotation = rotation;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Returns null when nothing matches, including for a null argument, because equals(null) is
     * false for every stored string. For example, findByText("a") returns rotation 90 with offsets
     * -0.4 and -0.1, while findByText("?") returns null, so callers must handle null.
     */
    public static CharEntry findByText(final String s) {
        // Cost grows linearly with the table, which has over a hundred entries; there is no index
        // or map.
        for (int i = 0; i < CharEntry.ENTRIES.length; ++i) {
            if (CharEntry.ENTRIES[i].text.equals(s)) {
                return CharEntry.ENTRIES[i];
            }
        }
        return null;
    }

    static {
        // Many entries share one parameter triple; for example, every ASCII letter uses rotation
        // 90 with offsets -0.4 and -0.1, so giving a new character the same placement means
        // appending an entry with those values. Order matters only for repeated text, since the
        // scan stops at the first match.
        ENTRIES = new CharEntry[] { new CharEntry("\u3001", 0.0f, 0.7f, -0.6f), new CharEntry("\u3002", 0.0f, 0.7f, -0.6f), new CharEntry("\uff0c", 0.0f, 0.7f, -0.6f), new CharEntry("\uff0e", 0.0f, 0.7f, -0.6f), new CharEntry("\u300c", 90.0f, -1.0f, -0.3f), new CharEntry("\u300d", 90.0f, -0.7f, 0.0f), new CharEntry("\u300e", 90.0f, -1.0f, -0.3f), new CharEntry("\u300f", 90.0f, -0.7f, 0.0f), new CharEntry("\uff08", 90.0f, -0.8f, -0.13f), new CharEntry("\uff09", 90.0f, -0.8f, -0.13f), new CharEntry("\u3010", 90.0f, -0.8f, -0.13f), new CharEntry("\u3011", 90.0f, -0.8f, -0.13f), new CharEntry("\uff3b", 90.0f, -0.8f, -0.13f), new CharEntry("\uff3d", 90.0f, -0.8f, -0.13f), new CharEntry("\u3014", 90.0f, -0.8f, -0.13f), new CharEntry("\u3015", 90.0f, -0.8f, -0.13f), new CharEntry("\u3008", 90.0f, -0.8f, -0.13f), new CharEntry("\u3009", 90.0f, -0.8f, -0.13f), new CharEntry("\u300a", 90.0f, -0.8f, -0.13f), new CharEntry("\u300b", 90.0f, -0.8f, -0.13f), new CharEntry("\uff1c", 90.0f, -0.8f, -0.13f), new CharEntry("\uff1e", 90.0f, -0.8f, -0.13f), new CharEntry("\uff1a", 90.0f, -0.8f, -0.1f), new CharEntry("\uff1b", 90.0f, 0.8f, -0.1f), new CharEntry("\uff0f", 90.0f, -0.9f, -0.1f), new CharEntry("\uff5c", 90.0f, -0.8f, -0.1f), new CharEntry("\uff1d", 90.0f, -0.8f, -0.1f), new CharEntry("\u00f7", 90.0f, -0.8f, -0.1f), new CharEntry("\u201c", 0.0f, -0.0f, 0.6f), new CharEntry("\u201d", 0.0f, -0.0f, 0.1f), new CharEntry("\u309b", 0.0f, 0.9f, -1.0f), new CharEntry("\u309c", 0.0f, 0.9f, -1.0f), new CharEntry("\uff5e", 90.0f, -0.8f, -0.1f), new CharEntry("\u301c", 90.0f, -0.8f, -0.1f), new CharEntry("\u2500", 90.0f, -0.8f, -0.1f), new CharEntry("\u2014", 90.0f, -0.8f, -0.1f), new CharEntry("\u2015", 90.0f, -0.8f, -0.1f), new CharEntry("\u2015", 90.0f, -0.8f, -0.1f), new CharEntry("\u2212", 90.0f, -0.8f, -0.1f), new CharEntry(".", 0.0f, 0.7f, -0.6f), new CharEntry(",", 0.0f, 0.7f, -0.6f), new CharEntry("(", 90.0f, -0.3f, -0.15f), new CharEntry(")", 90.0f, -0.3f, -0.15f), new CharEntry("[", 90.0f, -0.3f, -0.13f), new CharEntry("]", 90.0f, -0.3f, -0.13f), new CharEntry("{", 90.0f, -0.3f, -0.13f), new CharEntry("}", 90.0f, -0.3f, -0.13f), new CharEntry(":", 90.0f, -0.4f, -0.1f), new CharEntry(";", 90.0f, -0.4f, -0.1f), new CharEntry("~", 90.0f, -0.4f, -0.1f), new CharEntry("|", 90.0f, -0.4f, -0.1f), new CharEntry("/", 90.0f, -0.4f, -0.1f), new CharEntry("\u2026", 90.0f, -0.8f, -0.1f), new CharEntry("=", 90.0f, -0.4f, -0.1f), new CharEntry("-", 90.0f, -0.4f, -0.1f), new CharEntry("\u3041", 0.0f, 0.1f, -0.1f), new CharEntry("\u3043", 0.0f, 0.1f, -0.1f), new CharEntry("\u3045", 0.0f, 0.1f, -0.1f), new CharEntry("\u3047", 0.0f, 0.1f, -0.1f), new CharEntry("\u3049", 0.0f, 0.1f, -0.1f), new CharEntry("\u3063", 0.0f, 0.1f, -0.1f), new CharEntry("\u3083", 0.0f, 0.1f, -0.1f), new CharEntry("\u3085", 0.0f, 0.1f, -0.1f), new CharEntry("\u3087", 0.0f, 0.1f, -0.1f), new CharEntry("\u30a1", 0.0f, 0.1f, -0.1f), new CharEntry("\u30a3", 0.0f, 0.1f, -0.1f), new CharEntry("\u30a5", 0.0f, 0.1f, -0.1f), new CharEntry("\u30a7", 0.0f, 0.1f, -0.1f), new CharEntry("\u30a9", 0.0f, 0.1f, -0.1f), new CharEntry("\u30c3", 0.0f, 0.1f, -0.1f), new CharEntry("\u30e3", 0.0f, 0.1f, -0.1f), new CharEntry("\u30e5", 0.0f, 0.1f, -0.1f), new CharEntry("\u30e7", 0.0f, 0.1f, -0.1f), new CharEntry("\u30fc", -90.0f, -0.05f, 0.9f), new CharEntry("a", 90.0f, -0.4f, -0.1f), new CharEntry("b", 90.0f, -0.4f, -0.1f), new CharEntry("c", 90.0f, -0.4f, -0.1f), new CharEntry("d", 90.0f, -0.4f, -0.1f), new CharEntry("e", 90.0f, -0.4f, -0.1f), new CharEntry("f", 90.0f, -0.4f, -0.1f), new CharEntry("g", 90.0f, -0.4f, -0.1f), new CharEntry("h", 90.0f, -0.4f, -0.1f), new CharEntry("i", 90.0f, -0.4f, -0.1f), new CharEntry("j", 90.0f, -0.4f, -0.1f), new CharEntry("k", 90.0f, -0.4f, -0.1f), new CharEntry("l", 90.0f, -0.4f, -0.1f), new CharEntry("m", 90.0f, -0.4f, -0.1f), new CharEntry("n", 90.0f, -0.4f, -0.1f), new CharEntry("o", 90.0f, -0.4f, -0.1f), new CharEntry("p", 90.0f, -0.4f, -0.1f), new CharEntry("q", 90.0f, -0.4f, -0.1f), new CharEntry("r", 90.0f, -0.4f, -0.1f), new CharEntry("s", 90.0f, -0.4f, -0.1f), new CharEntry("t", 90.0f, -0.4f, -0.1f), new CharEntry("u", 90.0f, -0.4f, -0.1f), new CharEntry("v", 90.0f, -0.4f, -0.1f), new CharEntry("w", 90.0f, -0.4f, -0.1f), new CharEntry("x", 90.0f, -0.4f, -0.1f), new CharEntry("y", 90.0f, -0.4f, -0.1f), new CharEntry("z", 90.0f, -0.4f, -0.1f), new CharEntry("A", 90.0f, -0.4f, -0.1f), new CharEntry("B", 90.0f, -0.4f, -0.1f), new CharEntry("C", 90.0f, -0.4f, -0.1f), new CharEntry("D", 90.0f, -0.4f, -0.1f), new CharEntry("E", 90.0f, -0.4f, -0.1f), new CharEntry("F", 90.0f, -0.4f, -0.1f), new CharEntry("G", 90.0f, -0.4f, -0.1f), new CharEntry("H", 90.0f, -0.4f, -0.1f), new CharEntry("I", 90.0f, -0.4f, -0.1f), new CharEntry("J", 90.0f, -0.4f, -0.1f), new CharEntry("K", 90.0f, -0.4f, -0.1f), new CharEntry("L", 90.0f, -0.4f, -0.1f), new CharEntry("M", 90.0f, -0.4f, -0.1f), new CharEntry("N", 90.0f, -0.4f, -0.1f), new CharEntry("O", 90.0f, -0.4f, -0.1f), new CharEntry("P", 90.0f, -0.4f, -0.1f), new CharEntry("Q", 90.0f, -0.4f, -0.1f), new CharEntry("R", 90.0f, -0.4f, -0.1f), new CharEntry("S", 90.0f, -0.4f, -0.1f), new CharEntry("T", 90.0f, -0.4f, -0.1f), new CharEntry("U", 90.0f, -0.4f, -0.1f), new CharEntry("V", 90.0f, -0.4f, -0.1f), new CharEntry("W", 90.0f, -0.4f, -0.1f), new CharEntry("X", 90.0f, -0.4f, -0.1f), new CharEntry("Y", 90.0f, -0.4f, -0.1f), new CharEntry("Z", 90.0f, -0.4f, -0.1f), new CharEntry("", 90.0f, 0.0f, -0.1f) };
        // A private set of four strings, each also present in ENTRIES.
        PUNCTUATION = new String[] { "\u3001", "\u3002", "\u300c", "\u300d" };
    }
}
