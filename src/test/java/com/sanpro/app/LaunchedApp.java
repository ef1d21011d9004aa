/*
 * JUnit fixture: launch runs before each test, resolves the package's launch intent and drives
 * MainActivity through setup. close runs after each test and destroys the activity, which also
 * closes its database. Subclasses use the saved activity, the WebView shadow and the bridge.
 */
package com.sanpro.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import app.webbridge.JsBridge;

/** Starts MainActivity as the launcher does and plays the page through the bridge it registered. */
public abstract class LaunchedApp {
    /**
     * The start page URL that MainActivity builds from its asset host and prefix.
     */
    public static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected ShadowWebView shadowWebView;
    protected JsBridge bridge;

    @Before
    public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry no longer points at MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        webView = activity.binding.webView;
        shadowWebView = shadowOf(webView);
        // The very object MainActivity registered as Android, so tests call it as the page would.
        bridge = (JsBridge) shadowWebView.getJavascriptInterface("Android");
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }
}
