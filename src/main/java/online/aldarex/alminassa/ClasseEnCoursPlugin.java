/*
 * Lets the web page start and stop the "classe en cours" service. demarrer passes a title to the
 * service, keeps the screen on and, on Android 13+, asks for the notification permission. arreter
 * stops the service, clears the shared ClasseEnCoursService.enCours flag and lets the screen sleep
 * again. Both calls resolve with an "actif" field that gives the requested state, not a check of
 * the running service.
 */
package online.aldarex.alminassa;

import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Pont JS <-> Android pour le service "classe en cours".
 * La page l'appelle via window.Capacitor.Plugins.ClasseEnCours.
 */
@CapacitorPlugin(name = "ClasseEnCours")
public class ClasseEnCoursPlugin extends Plugin {

    @PluginMethod
    public void demarrer(PluginCall appel) {
        // Falls back to the same default title the service uses when the page sends no "titre".
        String titre = appel.getString("titre", "Cours en direct");
        Intent intent = new Intent(getContext(), ClasseEnCoursService.class);
        intent.putExtra("titre", titre);
        try {
            // If starting the service throws, the call is rejected and returns before the screen
            // flag and the permission request.
            ContextCompat.startForegroundService(getContext(), intent);
        } catch (Exception e) {
            appel.reject("Service impossible : " + e.getMessage());
            return;
        }
        // écran allumé
        if (getActivity() != null) {
            // Window flags are changed through runOnUiThread because they must be set on the UI
            // thread.
            getActivity().runOnUiThread(() ->
                getActivity().getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }
        // autorisation de notifier (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(getContext(),
                    android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (getActivity() != null) {
                // The result for request code 4242 is not awaited here, so the call resolves
                // whether the user grants or refuses.
                getActivity().requestPermissions(
                    new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 4242);
            }
        }
        JSObject ret = new JSObject();
        ret.put("actif", true);
        appel.resolve(ret);
    }

    @PluginMethod
    public void arreter(PluginCall appel) {
        getContext().stopService(new Intent(getContext(), ClasseEnCoursService.class));
        // stopService only asks for the stop, and onDestroy clears the flag later, so it is set to
        // false here straight away.
        ClasseEnCoursService.enCours = false;
        if (getActivity() != null) {
            getActivity().runOnUiThread(() ->
                getActivity().getWindow().clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }
        JSObject ret = new JSObject();
        ret.put("actif", false);
        appel.resolve(ret);
    }
}
