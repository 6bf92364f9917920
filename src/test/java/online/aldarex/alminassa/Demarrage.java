/*
 * Gives the tests an activity launched as the launcher would launch it, after a WebView package is
 * declared for the host. Its one test prints the URL the bridge loaded and the names of its
 * registered plugins.
 */
package online.aldarex.alminassa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import com.getcapacitor.Bridge;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app in its host, Robolectric, as the launcher does, and prints what its bridge loaded. */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    /** The host's part: the phone's WebView package, then the launcher's intent for this app. */
    static ActivityController<MainActivity> lancer() {
        // A current WebView package is declared before the activity is built, for code that
        // queries it at start-up.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so it carries the manifest's launcher
        // category, which MainActivityTest checks.
        Intent lanceur = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity through create, start, resume and visible, so its bridge is
        // ready on return.
        return Robolectric.buildActivity(MainActivity.class, lanceur).setup();
    }

    @Test
    public void demarrer() throws Exception {
        Bridge bridge = lancer().get().getBridge();
        // The plugin map is private to Bridge, so reflection is used to read its keys.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("URL chargée : " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("Plugins : " + ((java.util.Map<?, ?>) plugins.get(bridge)).keySet());
    }
}
