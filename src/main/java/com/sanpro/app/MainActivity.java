/*
 * Shows the bundled web app in a WebView and links it to native features. onCreate sets up the
 * binding, the database helper, asset interception, a JavaScript bridge and hooks for the file
 * chooser and geolocation, then loads the start page. When the page starts a native prompt (the
 * file chooser, or a Bluetooth or location permission request), its callback is parked in a public
 * field. The results come back through onActivityResult and onRequestPermissionsResult, which pass
 * them to MainActivityResultHandler by request code. The back key goes to the page first, and
 * BackPressCallback receives the page's answer.
 */
package com.sanpro.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import app.calvezo.AssetLoaderConfig;
import app.webbridge.BackPressCallback;
import app.webbridge.JsBridge;
import app.webbridge.MainActivityResultHandler;
import app.webbridge.ShowWebViewListener;
import assets.AssetPathHandler;
import database.ClientDatabaseHelper;
import databinding.ActivityBinding;

/**
 * Hosts the web app in a WebView and hands the page's native requests to JsBridge.
 */
public class MainActivity extends Activity {
    // Request codes match the MainActivityResultHandler kinds that take their results.
    public static final int REQUEST_BLUETOOTH = 0;
    public static final int REQUEST_FILE = 1;
    public static final int REQUEST_LOCATION = 2;

    public ActivityBinding binding;
    public ClientDatabaseHelper dbHelper;
    /**
     * The page's pending file chooser callback, held until the REQUEST_FILE result is handled.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Where the camera writes its photo. It is null when the temp file or its content URI could
     * not be made, and then no camera option is offered.
     */
    public Uri cameraImageUri;
    /**
     * Held together with geolocationOrigin until the REQUEST_LOCATION permission result arrives.
     */
    public GeolocationPermissions.Callback geolocationCallback;
    public String geolocationOrigin;

    /**
     * Host, path prefix and handler that decide which WebView requests are answered from assets.
     */
    private AssetLoaderConfig assetLoaderConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.root);
        // Opens the database file under schema version 2; tests show that an older version 1 file
        // is rebuilt with text ids when it opens.
        dbHelper = new ClientDatabaseHelper(this, "sanpro.db", null, 2);
        assetLoaderConfig = new AssetLoaderConfig(new AssetPathHandler(this));

        WebView webView = binding.webView;
        WebSettings settings = webView.getSettings();
        // The bridge can only be reached from script, so JavaScript must be on; DOM storage gives
        // the page its localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The page reaches JsBridge as window.Android, and tests fetch it back under the same
        // name.
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String path = uri.getPath();
                // getHost can return null, so equals is called on the configured domain instead; a
                // null path is passed through the same way.
                if (!assetLoaderConfig.domain.equals(uri.getHost()) || path == null
                        || !path.startsWith(assetLoaderConfig.pathPrefix)) {
                    return null;
                }
                // A null from the handler, meaning there is no such asset, also falls back to a
                // normal load.
                return assetLoaderConfig.pathHandler.handle(path.substring(assetLoaderConfig.pathPrefix.length()));
            }

            // Called for main-frame errors only.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hides the page and shows the error layout, whose retry button gets its listener
                // below.
                binding.webView.setVisibility(WebView.GONE);
                binding.errorLayout.setVisibility(WebView.VISIBLE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Stored first, so the result handling can answer the page even when no camera
                // option is added.
                filePathCallback = callback;
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    // Makes a fresh temp file in the cache directory for each chooser.
                    // getUriForFile needs a FileProvider with this authority and throws
                    // IllegalArgumentException if the file lies outside its configured paths.
                    File photo = File.createTempFile("foto_", ".jpg", getCacheDir());
                    cameraImageUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", photo);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    // Lets the camera app write to the content URI.
                    camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (IOException | IllegalArgumentException e) {
                    cameraImageUri = null;
                }
                // The page's own accept types shape the picker intent; the camera capture is only
                // added beside it when a photo URI exists.
                Intent chooser = Intent.createChooser(params.createIntent(), "Seleccionar archivo");
                if (cameraImageUri != null) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
                }
                startActivityForResult(chooser, REQUEST_FILE);
                // Returning true tells WebView that the callback has been taken and will be
                // answered later.
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The origin and callback are kept because the permission answer arrives later, in
                // onRequestPermissionsResult.
                geolocationOrigin = origin;
                geolocationCallback = callback;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
            }
        });
        binding.retryButton.setOnClickListener(new ShowWebViewListener(this));
        loadWebContent();
    }

    public void loadWebContent() {
        // Builds the start URL from the same host and prefix that shouldInterceptRequest serves,
        // so the first page always comes from assets.
        binding.webView.loadUrl("https://" + assetLoaderConfig.domain + assetLoaderConfig.pathPrefix + "index.html");
    }

    public boolean hasBluetoothPermissions() {
        // Below API level S, Bluetooth permissions are granted at install time, so a runtime check
        // is only needed for BLUETOOTH_CONNECT from S on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the Bluetooth permissions that printing needs. */
    public void requestBluetoothPermissions() {
        // Asks for connect and scan from S on and for the legacy pair before that; the results
        // come back under REQUEST_BLUETOOTH.
        requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}
                : new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, REQUEST_BLUETOOTH);
    }

    @Override
    public void onBackPressed() {
        // The page answers asynchronously: the double negation turns its handler's result into a
        // boolean, and a missing handler yields false. BackPressCallback then acts on that value.
        binding.webView.evaluateJavascript(
                "(function(){ return !!(window.handleBackButton && window.handleBackButton()); })()",
                new BackPressCallback(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only file chooser results are handled; any other request code is ignored here.
        if (requestCode == REQUEST_FILE) {
            new MainActivityResultHandler(this, REQUEST_FILE).onActivityResult(new ActivityResult(resultCode, data));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Map<String, Boolean> results = new LinkedHashMap<>();
        // The loop stops at the shorter array, so a cancelled request, which has empty arrays,
        // gives an empty map; LinkedHashMap keeps the request order.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            results.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        // Bluetooth and location answers go to the same handler under their own kind. For example,
        // tests expect a Bluetooth pair answered granted and denied to make the page receive
        // false.
        if (requestCode == REQUEST_BLUETOOTH || requestCode == REQUEST_LOCATION) {
            new MainActivityResultHandler(this, requestCode).onActivityResult(results);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the database opened in onCreate before the activity is torn down.
        dbHelper.close();
        super.onDestroy();
    }
}
