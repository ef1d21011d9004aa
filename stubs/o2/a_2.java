/*
 * Stand-in for the Kotlin runtime's text writer (kotlin-stdlib is not on this build): writes the
 * text to the stream in the charset.
 */
package o2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class a_2 {
    public static void K(OutputStream out, String text, Charset charset) throws IOException {
        out.write(text.getBytes(charset));
    }
}
