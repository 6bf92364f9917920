/*
 * Checks MainActivity's bridge from outside, through the WebViewClient it installs. The launcher
 * must open the local home page with the plugin registered. Navigations from the site must be sent
 * back home, except to unrelated hosts. Every page finish must inject a script, and pausing the
 * activity must leave the page and its timers running. requete builds the requests handed straight
 * to the client, as the WebView would hand them.
 */
package online.aldarex.alminassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.getcapacitor.Bridge;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A navigation the WebView would hand to its client. */
    static WebResourceRequest requete(String url) {
        // Every answer is fixed except the URL: main frame, user gesture, no redirect, GET, no
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void leLanceurOuvreLAccueilLocal() {
        MainActivity activite = Demarrage.lancer().get();
        assertTrue(activite.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        Bridge bridge = activite.getBridge();
        assertNotNull(bridge.getPlugin("ClasseEnCours"));
        // Asking the client to intercept a localhost URL makes the bridge serve the bundled page
        // as a stream.
        WebResourceResponse reponse = bridge.getWebViewClient()
            .shouldInterceptRequest(bridge.getWebView(), requete("https://localhost/index.html"));
        // The \\A delimiter makes Scanner read the whole stream as one token.
        String page = new Scanner(reponse.getData(), "UTF-8").useDelimiter("\\A").next();
        assertEquals("text/html", reponse.getMimeType());
        // The home page must link to the site whose navigations the next test follows.
        assertTrue(page.contains("<a href=\"https://ecole.example/\">"));
    }

    /** Navigation to the site is followed from the local home, and sent back home from the site. */
    @Test
    public void lesLiensDuSiteRestentDansLApp() {
        WebView vue = Demarrage.lancer().get().getBridge().getWebView();
        WebViewClient client = shadowOf(vue).getWebViewClient();
        // The client decides by the page currently loaded, so each case first loads the page it
        // starts from.
        vue.loadUrl("https://localhost/index.html");
        // False means the WebView follows the link itself, and no outside activity is started for
        // it.
        assertFalse(client.shouldOverrideUrlLoading(vue, requete("https://ecole.example/cours")));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A page of the site and a page of a subdomain, both reached from the site, are overridden
        // and send the view back to the local home.
        for (String lien : new String[] {"https://ecole.example/fin", "https://cours.ecole.example/x"}) {
            vue.loadUrl("https://ecole.example/cours");
            assertTrue(client.shouldOverrideUrlLoading(vue, requete(lien)));
            assertEquals("https://localhost/index.html", shadowOf(vue).getLastLoadedUrl());
        }
        vue.loadUrl("https://ecole.example/cours");
        // A host that merely ends with the site's name is not treated as the site: the view is not
        // sent home.
        client.shouldOverrideUrlLoading(vue, requete("https://notecole.example/"));
        assertEquals("https://ecole.example/cours", shadowOf(vue).getLastLoadedUrl());
    }

    @Test
    public void chaqueFinDePageInstalleLEcranDeFin() {
        WebView vue = Demarrage.lancer().get().getBridge().getWebView();
        // The finish is called by hand; the script is recognised by its opening check on
        // window.__finMinassa.
        shadowOf(vue).getWebViewClient().onPageFinished(vue, "https://ecole.example/cours");
        assertTrue(shadowOf(vue).getLastEvaluatedJavascript().startsWith("(function(){if(window.__finMinassa)"));
    }

    /** Whether the WebView and its JS timers run, which Robolectric's WebView does not record. */
    @Implements(WebView.class)
    public static class WebViewEnMarche extends ShadowWebView {
        /**
         * Static so the test can read them without the shadow instance; being static, they keep
         * their values between tests, hence the reset before use.
         */
        static boolean page, minuteurs;
        /**
         * Each override only records the call and does not pass it on to ShadowWebView.
         */
        @Implementation protected void onPause() { page = false; }
        @Implementation protected void onResume() { page = true; }
        @Implementation protected void pauseTimers() { minuteurs = false; }
        @Implementation protected void resumeTimers() { minuteurs = true; }
    }

    @Test
    @Config(shadows = WebViewEnMarche.class)
    public void laPageTourneEnArrierePlan() {
        ActivityController<MainActivity> activite = Demarrage.lancer();
        // As if paused before: only calls made while the activity pauses can set them again.
        WebViewEnMarche.page = WebViewEnMarche.minuteurs = false;
        activite.pause();
        // Both flags are set again only if the activity resumes the page and its timers while it
        // pauses, so the page keeps running in the background.
        assertTrue(WebViewEnMarche.page && WebViewEnMarche.minuteurs);
    }
}
