package uk.lorlara.modroster.core;

public final class Glob {

    private Glob() {}

    /**
     * Whole-string match: {@code *} is any run of characters (also none), {@code ?} is any one
     * character, everything else is literal.
     */
    public static boolean matches(String glob, String id) {
        int g = 0;
        int i = 0;
        // Position of the last '*' seen, and the id position it currently stands for.
        int star = -1;
        int starId = 0;
        while (i < id.length()) {
            if (g < glob.length() && glob.charAt(g) == '*') {
                star = g++;
                starId = i;
            } else if (g < glob.length() && (glob.charAt(g) == '?' || glob.charAt(g) == id.charAt(i))) {
                g++;
                i++;
            } else if (star >= 0) {
                // Let the last '*' swallow one more character and retry from there.
                g = star + 1;
                i = ++starId;
            } else {
                return false;
            }
        }
        // Only trailing '*'s may be left over.
        while (g < glob.length() && glob.charAt(g) == '*') {
            g++;
        }
        return g == glob.length();
    }
}
