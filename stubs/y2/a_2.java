/*
 * Stand-in for the Kotlin runtime's Charsets (kotlin-stdlib is not on this build): UTF-8.
 */
package y2;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class a_2 {
    public static final Charset a = StandardCharsets.UTF_8;
}
