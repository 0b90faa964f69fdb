package uk.lorlara.modroster.core;

public final class Sanitizer {

    private Sanitizer() {}

    /**
     * Control characters, line breaks and the formatting sign become '?', and the result is cut
     * to at most {@code max} characters. A null string gives "".
     */
    public static String clean(String s, int max) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(Math.min(s.length(), max));
        for (int i = 0; i < s.length() && i < max; i++) {
            char c = s.charAt(i);
            boolean bad = Character.isISOControl(c) || c == '\u2028' || c == '\u2029' || c == '\u00a7';
            sb.append(bad ? '?' : c);
        }
        return sb.toString();
    }
}
