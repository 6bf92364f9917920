package online.aldarex.alminassa;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    // Injecté à chaque fin de chargement. Hors du bridge local, dès que l'écran
    // de fin reste affiché 1,5 s (sans note ni suivi en cours), la page est
    // remplacée par l'accueil local.
    private static final String SCRIPT_FIN = "(function(){if(window.__finMinassa)return;window.__finMinassa=1;"+"if(location.hostname==='localhost')return;"+"var F='[data-note-professeur],[data-suivi-fin],[data-suivi-surcouche],[data-suivi-raison]';"+"function pret(){return document.querySelector('[data-ecran-fin=\"1\"]')"+"&&!document.querySelector('[data-jamais-entre=\"1\"]')"+"&&!document.querySelector(F);}"+"var m=null,fait=false;"+"function v(){if(fait)return;if(!pret()){if(m){clearTimeout(m);m=null;}return;}"+"if(!m)m=setTimeout(function(){m=null;if(fait||!pret())return;fait=true;"+"location.replace('https://localhost/index.html');},1500);}"+"new MutationObserver(v).observe(document.documentElement,"+"{childList:true,subtree:true,attributes:true});"+"v();})();";

    // Page d'entrée du bridge local.
    private String accueil() { return getBridge().getLocalUrl() + "/index.html"; }

    /**
     * Matches the host itself or any subdomain. The leading dot keeps out hosts that merely end
     * with the same letters. A null URI or host gives false.
     */
    private static boolean siteAlIsbaah(Uri u) {
        String h = (u == null) ? null : u.getHost();
        return h != null && (h.equals("ecole.example") || h.endsWith(".ecole.example"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Avant super.onCreate : enregistre le plugin auprès du pont
        registerPlugin(ClasseEnCoursPlugin.class);
        // The bridge only exists after super.onCreate, so the client is set afterwards.
        super.onCreate(savedInstanceState);
        Bridge b = getBridge();
        if (b != null) {
            b.setWebViewClient(new BridgeWebViewClient(b) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // onPageFinished can fire more than once per page, and the window.__finMinassa
                    // guard installs the observer only once. The 1.5 s timer restarts whenever the
                    // end screen disappears or a note or suivi element appears.
                    view.evaluateJavascript(SCRIPT_FIN, null);
                }

                // Depuis une page distante, tout lien vers le site externe est
                // intercepté et renvoyé à l'accueil du bridge local.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view,
                                                        WebResourceRequest req) {
                    // The test is on the current page, not the target, so links to the site load
                    // normally from localhost. getUrl is null before any load.
                    Uri cur = (view.getUrl() == null) ? null : Uri.parse(view.getUrl());
                    if (cur != null && !"localhost".equals(cur.getHost())
                            && siteAlIsbaah(req.getUrl())) {
                        // Returning true cancels the original navigation.
                        view.loadUrl(accueil());
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, req);
                }
            });
        }
    }

    /**
     * Quand l'activité passe en pause, relance le WebView et ses timers JS
     * pour que la page continue de tourner.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getBridge() != null && getBridge().getWebView() != null) {
            // These calls run after super.onPause so they override any pause made there.
            // resumeTimers acts on the whole process, not just this WebView.
            getBridge().getWebView().onResume();
            getBridge().getWebView().resumeTimers();
        }
    }
}
