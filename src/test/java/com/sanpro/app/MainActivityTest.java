/*
 * Drives a launched MainActivity through its WebViewClient, its WebChromeClient and its own
 * callbacks, and checks what each path leaves on the shadow WebView, the views, the started
 * intents and the dialogs. LaunchedApp supplies activity, webView, shadowWebView, bridge and PAGE.
 * Each test feeds an event straight into a client or the activity, then answers by hand whatever
 * that event asks for: a JavaScript result, an activity result or a permission result. No test
 * depends on another's calls.
 */
package com.sanpro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start and the screens that MainActivity joins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends LaunchedApp {
    @Test
    public void startsFromLauncher() throws Exception {
        // On launch the page is PAGE and the database already holds rows: one collector in
        // cobradores and a businessName in config. dbQuery takes its bind values as a JSON array
        // string, and an empty string when the SQL has no placeholder.
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        assertTrue(bridge.isNative());
        assertEquals("[{\"nombre\":\"Principal\"}]", bridge.dbQuery("SELECT nombre FROM cobradores", ""));
        assertTrue(bridge.dbQuery("SELECT value FROM config WHERE key = ?", "[\"businessName\"]").contains("SAN PRO"));

        WebViewClient client = shadowWebView.getWebViewClient();
        // The client serves PAGE itself from the app's assets as an HTML response whose body is
        // the app's page.
        WebResourceResponse page = client.shouldInterceptRequest(webView, PAGE);
        assertEquals("text/html", page.getMimeType());
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        page.getData().transferTo(html);
        assertTrue(html.toString("UTF-8").contains("COBRO FACIL"));
        // Null hands the load back to the WebView. That happens for a path outside /assets/ on the
        // same host, for any other host, and for an asset that doesn't exist.
        assertNull(client.shouldInterceptRequest(webView, "https://appassets.androidplatform.net/res/index.html"));
        assertNull(client.shouldInterceptRequest(webView, "https://example.com/assets/index.html"));
        assertNull(client.shouldInterceptRequest(webView, "https://appassets.androidplatform.net/assets/missing.html"));
    }

    @Test
    public void loadErrorShowsRetry() {
        // A load error hides the WebView and shows errorLayout in its place.
        shadowWebView.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "offline", PAGE);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.errorLayout.getVisibility());

        // Loading about:blank first means the last assertion can only pass if the retry button
        // loaded PAGE again, not because PAGE was still the last URL.
        webView.loadUrl("about:blank");
        activity.binding.retryButton.performClick();
        assertEquals(View.GONE, activity.binding.errorLayout.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backAsksPageThenHistoryThenExitDialog() {
        // Back first evaluates JavaScript in the page. A reply of "true" means the page handled
        // it, so there is no goBack and no dialog.
        activity.onBackPressed();
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowWebView.getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With "false" and history present, the WebView goes back once.
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With "false" and no history, the exit dialog appears. Its negative button only dismisses
        // it, leaving the activity running.
        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Salir de COBRO FACIL", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs any posted work first, so a finish triggered by the click
        // would already show.
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // A reply of "null" counts as not handled, so the exit dialog comes again. Its positive
        // button finishes the activity.
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserGivesPickedFileCameraPhotoOrNull() {
        // Each delivered value is appended in order, so answers.get(i) is the result of the i-th
        // chooser.
        List<Uri[]> answers = new ArrayList<>();
        ShadowActivity shadowActivity = shadowOf(activity);
        Uri picked = Uri.parse("content://media/external/images/1");

        // In the first round the chooser wraps the page's GET_CONTENT intent, and the URI picked
        // in the result's data is passed on as a one-element array.
        chooseFile(answers::add);
        Intent chooser = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        // Opening the chooser sets cameraImageUri, a FileProvider URI. The camera intent sits in
        // EXTRA_INITIAL_INTENTS with that URI as EXTRA_OUTPUT. RESULT_OK with no data is read as a
        // camera shot, so the camera URI is passed on.
        chooseFile(answers::add);
        Uri camera = activity.cameraImageUri;
        assertEquals("com.sanpro.app.fileprovider", camera.getAuthority());
        chooser = shadowActivity.getNextStartedActivityForResult().intent;
        Intent[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class);
        assertEquals(camera, initial[0].getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.class));
        shadowActivity.receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{camera}, answers.get(1));

        // A cancelled result passes null to the page and clears the stored callback.
        chooseFile(answers::add);
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
        assertNull(activity.filePathCallback);
    }

    private void chooseFile(ValueCallback<Uri[]> callback) {
        shadowWebView.getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        });
    }

    @Test
    public void geolocationPromptAnswersPage() {
        List<Boolean> answers = new ArrayList<>();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        WebChromeClient chrome = shadowWebView.getWebChromeClient();

        // The prompt asks for both fine and coarse location. The callback always gets the same
        // origin and retain false.
        chrome.onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net", (origin, allow, retain) -> {
            assertEquals("https://appassets.androidplatform.net", origin);
            assertFalse(retain);
            answers.add(allow);
        });
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(location, request.requestedPermissions);
        // Fine denied but coarse granted still counts as allowed.
        activity.onRequestPermissionsResult(request.requestCode, location,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        // This second prompt is answered with the first request's code. With both permissions
        // denied, the page gets false.
        chrome.onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net", (origin, allow, retain) -> answers.add(allow));
        activity.onRequestPermissionsResult(request.requestCode, location,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // There is one answer per prompt, in order, and the stored callback is cleared after
        // answering.
        assertEquals(List.of(true, false), answers);
        assertNull(activity.geolocationCallback);
    }
}
