/*
 * Runs one of three background actions chosen by kind, with owner, first and second holding that
 * action's inputs. Kind 0 opens a chat send link built from a phone number and a message, kind 1
 * writes text to a file in the cache directory and offers it through a share chooser, and any
 * other kind loads emoji font metadata on a supplied executor. Failures in the first two branches
 * become short toasts; a failure in the third goes to the loader callback.
 */
package app.webbridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiCompatInitializer;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import platform.ReflectSdkVersion;
import platform.ReflectThrowable;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run: 0 is the send link, 1 is the file share, and any other value is
     * emoji loading.
     */
    public final int kind;
    /**
     * A JsBridge for kinds 0 and 1, whose activity serves as the Context; a ThreadPoolExecutor for
     * the emoji branch.
     */
    public final Object owner;
    public final Object first;
    public final Object second;

    /**
     * Fixes kind to 1, so tasks built here always take the file-share branch.
     */
    public BackgroundTask(JsBridge jsBridge, String fileName, String content) {
        this.kind = 1;
        this.owner = jsBridge;
        this.first = fileName;
        this.second = content;
    }

    /**
     * The parameter order differs from the field order, so callers must pass first, second and
     * owner as the types that run casts them to for the given kind.
     */
    public BackgroundTask(Object first, Object second, Object owner, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                final String phone = (String) this.first;
                final String message = (String) this.second;
                Context context = ((JsBridge) this.owner).activity;
                try {
                    Pattern pattern = Pattern.compile("[^0-9]");
                    // Strips every non-digit, so "+51 987-654" becomes "51987654"; if no digits
                    // remain, the phone parameter is dropped and only the text is sent.
                    String digits = pattern.matcher(phone).replaceAll("");
                    // The message is URI-encoded so that spaces, ampersands and accents stay
                    // within one query value.
                    String url = digits.length() > 0 ? "https://api.whatsapp.com/send?phone=" + digits + "&text=" + Uri.encode(message) : "https://api.whatsapp.com/send?text=" + Uri.encode(message);
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // If no app handles the link, startActivity throws; the catch turns that, and
                    // any other error here, into a toast.
                    context.startActivity(viewIntent);
                } catch (Exception e) {
                    Toast.makeText(context, "WhatsApp no está instalado", Toast.LENGTH_SHORT).show();
                }
                break;

            case 1:
                Context activityContext = ((JsBridge) this.owner).activity;
                String fileName = (String) this.first;
                String content = (String) this.second;
                try {
                    File cacheDir = activityContext.getCacheDir();
                    File file = new File(cacheDir, fileName);
                    // Rejects names that resolve outside the cache directory, such as "../x.csv";
                    // appending the separator also stops a sibling directory whose name starts
                    // with the same prefix from passing. The thrown exception reaches the outer
                    // catch and shows as a toast.
                    if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                        throw new SecurityException("Nombre de archivo no válido: " + fileName);
                    }
                    Charset charset = Charsets.UTF_8;
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        // On a write failure the stream is closed here before rethrowing, because
                        // the normal close below is then skipped.
                        FilesKt.writeTextImpl(fileOutputStream, content, charset);
                    } catch (Throwable error) {
                        // Close the stream and keep the close failure as a suppressed exception
                        try {
                            fileOutputStream.close();
                        } catch (Throwable closeError) {
                            if (error != closeError) {
                                // Below KITKAT, addSuppressed is reached through a reflected
                                // Method when one is present; otherwise it is called directly. A
                                // close error that is the same object as the original is never
                                // added to itself.
                                Integer sdkVersion = ReflectSdkVersion.sdkVersion;
                                if (sdkVersion != null && sdkVersion.intValue() < Build.VERSION_CODES.KITKAT) {
                                    Method method = ReflectThrowable.addSuppressed;
                                    if (method != null) {
                                        method.invoke(error, closeError);
                                    }
                                } else {
                                    error.addSuppressed(closeError);
                                }
                            }
                        }
                        throw error;
                    }
                    // Closed on success before sharing, so the written text is complete on disk
                    // when another app reads it.
                    fileOutputStream.close();
                    // The authority is the package name plus ".fileprovider" and has to match the
                    // declared provider, whose paths must cover the cache file for a URI to be
                    // returned.
                    Uri fileUri = FileProvider.getUriForFile(activityContext, activityContext.getPackageName() + ".fileprovider", file);
                    // Case-insensitive suffix test: "Ventas.CSV" counts as CSV, while a name
                    // shorter than four characters gives a negative offset and false, so it is
                    // shared as JSON.
                    boolean isCsv = fileName.regionMatches(true, fileName.length() - 4, ".csv", 0, 4);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType(isCsv ? "text/csv" : "application/json");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
                    // Lets the receiving app read the content URI without holding a permission of
                    // its own.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activityContext.startActivity(Intent.createChooser(shareIntent, isCsv ? "Compartir Reporte CSV TIENDA DEMO" : "Compartir Respaldo TIENDA DEMO"));
                } catch (Exception e) {
                    Toast.makeText(activityContext, "Error compartiendo archivo: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                EmojiCompatInitializer.BackgroundDefaultLoader loader = (EmojiCompatInitializer.BackgroundDefaultLoader) this.first;
                EmojiCompat.MetadataRepoLoaderCallback loaderCallback = (EmojiCompat.MetadataRepoLoaderCallback) this.second;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.owner;
                try {
                    // A null config means no font provider was found; that case is turned into an
                    // exception so it takes the same failure path.
                    FontRequestEmojiCompatConfig fontConfig = DefaultEmojiCompatConfig.create(loader.context);
                    if (fontConfig != null) {
                        FontRequestEmojiCompatConfig.FontRequestMetadataLoader fontProvider = fontConfig.metadataLoader;
                        // The executor is set under the loader's lock before load, so loading runs
                        // on the supplied pool.
                        synchronized (fontProvider.lock) {
                            fontProvider.executor = threadPoolExecutor;
                        }
                        fontConfig.metadataLoader.load(new EmojiCompatInitializer.BackgroundLoaderCallback(loaderCallback, threadPoolExecutor));
                        // Returning here skips the shutdown and leaves the pool running for the
                        // asynchronous load.
                        return;
                    }
                    throw new RuntimeException("EmojiCompat font provider not available on this device.");
                } catch (Throwable error) {
                    // On failure the error goes to onFailed and the executor is shut down.
                    loaderCallback.onFailed(error);
                    threadPoolExecutor.shutdown();
                }
                break;
        }
    }
}
