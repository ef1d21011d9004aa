/*
 * Receives activity results for the main screen and passes each one on to the web content,
 * choosing by kind. Kind 0 reads a Bluetooth permission map and reports true or false to a page
 * callback, kind 1 turns a file-chooser result into URIs for the pending WebView file callback,
 * and any other kind answers a pending geolocation prompt. Kind 1 and the geolocation branch
 * consume callbacks stored on the activity and then clear them.
 */
package app.webbridge;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.sanpro.app.MainActivity;

import java.util.ArrayList;
import java.util.Map;

public final class MainActivityResultHandler implements ActivityResultCallback {
    /**
     * Decides how onActivityResult casts its value: a permission map for 0, an ActivityResult for
     * 1, a location permission map otherwise.
     */
    public final int kind;

    public final MainActivity activity;

    public MainActivityResultHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object value) {
        switch (this.kind) {
            case 0:
                Map permissions = (Map) value;
                // Stops at the first denied permission; an empty map skips the loop and reports
                // true.
                for (Object entry : permissions.entrySet()) {
                    if (!((Boolean) ((Map.Entry) entry).getValue()).booleanValue()) {
                        Toast.makeText(this.activity, "Se requieren permisos de Bluetooth para conectar la impresora térmica.", Toast.LENGTH_SHORT).show();
                        // The guard in the script makes the call a no-op when the page has not
                        // defined the handler.
                        this.activity.binding.webView.evaluateJavascript("window.__onBluetoothPermissionResult && window.__onBluetoothPermissionResult(false);", null);
                        return;
                    }
                }
                this.activity.binding.webView.evaluateJavascript("window.__onBluetoothPermissionResult && window.__onBluetoothPermissionResult(true);", null);
                return;
            case 1:
                ActivityResult activityResult = (ActivityResult) value;
                Intent intent = activityResult.getData();
                // With no pending callback the result is ignored, and cameraImageUri is left as it
                // is.
                if (this.activity.filePathCallback != null) {
                    Uri[] uris = null;
                    // URIs are collected only on RESULT_OK; otherwise null reaches the callback.
                    if (activityResult.getResultCode() == Activity.RESULT_OK) {
                        String dataString = intent != null ? intent.getDataString() : null;
                        ClipData clipData = intent != null ? intent.getClipData() : null;
                        // Order of preference: several picked items in ClipData, then a single
                        // data URI, then the photo URI prepared for a camera capture.
                        if (clipData != null) {
                            ArrayList<Uri> uriList = new ArrayList<>(clipData.getItemCount());
                            for (int index = 0; index < clipData.getItemCount(); index++) {
                                uriList.add(clipData.getItemAt(index).getUri());
                            }
                            uris = uriList.toArray(new Uri[0]);
                        } else if (dataString != null) {
                            uris = new Uri[]{Uri.parse(dataString)};
                        } else {
                            Uri uri = this.activity.cameraImageUri;
                            if (uri != null) {
                                uris = new Uri[]{uri};
                            }
                        }
                    }
                    ValueCallback<Uri[]> valueCallback = this.activity.filePathCallback;
                    if (valueCallback != null) {
                        valueCallback.onReceiveValue(uris);
                    }
                    // Cleared after delivery so each chooser request is answered once and a stale
                    // camera URI is not reused.
                    this.activity.filePathCallback = null;
                    this.activity.cameraImageUri = null;
                    return;
                }
                return;
            default:
                Map map = (Map) value;
                // A missing key gives null, which counts as not granted; either precise or
                // approximate location is enough.
                boolean granted = Boolean.TRUE.equals(map.get(Manifest.permission.ACCESS_FINE_LOCATION)) || Boolean.TRUE.equals(map.get(Manifest.permission.ACCESS_COARSE_LOCATION));
                GeolocationPermissions.Callback callback = this.activity.geolocationCallback;
                if (callback != null) {
                    // The final false asks WebView not to remember this decision for the origin.
                    callback.invoke(this.activity.geolocationOrigin, granted, false);
                }
                // Cleared so that a later result cannot answer a prompt that is already settled.
                this.activity.geolocationCallback = null;
                this.activity.geolocationOrigin = null;
                return;
        }
    }
}
