package online.aldarex.alminassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import com.getcapacitor.Bridge;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A navigation the WebView would hand to its client. */
    static WebResourceRequest requete(String url) {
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
        MainActivity activite = Demarrage.lancer();
        assertTrue(activite.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        Bridge bridge = activite.getBridge();
        assertNotNull(bridge.getPlugin("ClasseEnCours"));
        WebResourceResponse reponse = bridge.getWebViewClient()
            .shouldInterceptRequest(bridge.getWebView(), requete("https://localhost/index.html"));
        String page = new Scanner(reponse.getData(), "UTF-8").useDelimiter("\\A").next();
        assertEquals("text/html", reponse.getMimeType());
        assertTrue(page.contains("<a href=\"https://ecole.example/\">"));
    }
}
