package text;

/**
 * Text helpers for SQL and receipt strings.
 */
public final class SqlText {
    private SqlText() {
    }

    /** The text without leading and trailing whitespace. */
    public static CharSequence trim(CharSequence text) {
        return text.toString().trim();
    }

    public static String repeat(String text, int count) {
        return text.repeat(count);
    }

    /** Replaces every literal occurrence of target. */
    public static String replace(String text, String target, String replacement) {
        return text.replace(target, replacement);
    }
}
