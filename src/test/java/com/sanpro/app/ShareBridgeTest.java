/*
 * Calls the bridge's share and toast methods on a launched activity and checks, through
 * Robolectric's shadows, the intents it starts and the toasts it shows. File shares are followed
 * from the chooser to the inner SEND intent and back through the content resolver. This proves the
 * text written to the cache dir can be read by its URI. Bad names and a missing WhatsApp end in
 * toasts instead of started activities.
 */
package com.sanpro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The bridge's sharing and message jobs. */
@RunWith(RobolectricTestRunner.class)
public class ShareBridgeTest extends LaunchedApp {

    /**
     * Pops the next started activity, which must be a chooser, and returns the intent it wraps.
     * Each call consumes one started intent.
     */
    private Intent sharedIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void sharesFilesFromCacheThroughFileProvider() throws Exception {
        // The ñ makes the read-back check that the file's bytes are UTF-8.
        String backup = "{\"version\":2,\"nombre\":\"Peña\"}";
        bridge.shareBackupFile(backup, "respaldo.json");
        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/json", send.getType());
        assertEquals("respaldo.json", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.sanpro.app.fileprovider", uri.getAuthority());
        // Reading through the content resolver opens the shared file from the cache dir by its
        // content URI.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(backup, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // The MIME type follows the extension regardless of case: ".CSV" gives text/csv.
        bridge.shareCsvFile("fecha,monto\n2026-01-08,400\n", "ventas.CSV");
        assertEquals("text/csv", sharedIntent().getType());
    }

    @Test
    public void fileNamesOutsideCacheEndInToast() {
        // "../x.json" would resolve beside the cache dir, so the share fails with the error toast
        // and no file is written there.
        bridge.shareBackupFile("{}", "../x.json");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error compartiendo archivo: "));
        assertFalse(new File(activity.getCacheDir().getParentFile(), "x.json").exists());

        ShadowToast.reset();
        // An empty name fails the same way, and no chooser is started.
        bridge.shareBackupFile("{}", "");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error compartiendo archivo: "));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void whatsAppOpensChatOrSaysItIsMissing() {
        ShadowActivity shadowActivity = shadowOf(activity);
        // Only digits are kept from the phone: "+1 (809) 555-0100" becomes 18095550100. The text
        // is percent-encoded, with a space as %20, ':' as %3A and '$' as %24.
        bridge.shareWhatsApp("Pago recibido: $400", "+1 (809) 555-0100");
        Intent chat = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://api.whatsapp.com/send?phone=18095550100&text=Pago%20recibido%3A%20%24400", chat.getDataString());

        // With no digits in the phone, the phone parameter is left out.
        bridge.shareWhatsApp("Hola", "sin numero");
        assertEquals("https://api.whatsapp.com/send?text=Hola", shadowActivity.getNextStartedActivity().getDataString());

        // From here on, starting an intent that no activity resolves throws. The bridge turns that
        // into the "not installed" toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.shareWhatsApp("Hola", "8095550100");
        assertEquals("WhatsApp no está instalado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showToastShowsMessage() {
        bridge.showToast("Cliente guardado");
        assertEquals("Cliente guardado", ShadowToast.getTextOfLatestToast());
    }
}
