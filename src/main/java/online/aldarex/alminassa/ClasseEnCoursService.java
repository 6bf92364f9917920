/*
 * Runs as a foreground service that keeps the course alive while the app is in the background.
 * Each start command creates the notification channel if it is missing and posts an ongoing
 * notification that reopens MainActivity. It then enters the foreground with a type based on the
 * granted permissions and takes a partial wake lock capped at four hours. The static enCours flag
 * is shared with the plugin: it is set after a successful start and cleared in onDestroy or by the
 * plugin's arreter. START_STICKY lets the system recreate the service, and in that case the intent
 * can be null.
 */
package online.aldarex.alminassa;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Service de premier plan "classe en cours".
 * Garde l'app réveillée (WakeLock) et affiche une notification permanente
 * tant que le cours tourne.
 */
public class ClasseEnCoursService extends Service {

    private static final String CANAL = "cours_en_direct";
    /**
     * volatile so that a write made on the plugin's thread is seen by the service's main thread,
     * and the other way round.
     */
    static volatile boolean enCours = false;
    private PowerManager.WakeLock verrou;

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, so the default title is used in that case.
        String titre = (intent != null && intent.getStringExtra("titre") != null)
            ? intent.getStringExtra("titre") : "Cours en direct";

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8. The channel is created once and reused on later
        // starts, and IMPORTANCE_LOW keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null
                && nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel canal = new NotificationChannel(CANAL,
                "Cours en direct", NotificationManager.IMPORTANCE_LOW);
            canal.setDescription("Garde la classe active pendant le cours");
            nm.createNotificationChannel(canal);
        }

        Intent ouvrir = new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android 12+ requires a mutability flag on PendingIntents. FLAG_UPDATE_CURRENT reuses the
        // intent for request code 0.
        PendingIntent pi = PendingIntent.getActivity(this, 0, ouvrir,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notif = new NotificationCompat.Builder(this, CANAL)
            .setContentTitle(titre)
            .setContentText("La classe reste active. Touchez pour revenir au cours. · الحصة تبقى نشطة")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setContentIntent(pi)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .build();

        // Android 11+ : type de premier plan selon les autorisations accordées.
        int type = 0;
        // For example, with the microphone granted and the camera refused, type is MICROPHONE.
        // With neither granted, it falls back to MEDIA_PLAYBACK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED)
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED)
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            if (type == 0) type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        }
        try {
            // If the typed start throws, an untyped start with the same notification id is tried.
            // If that also fails, the service stops and asks not to be restarted.
            ServiceCompat.startForeground(this, 7311, notif, type);
        } catch (Exception e) {
            try { startForeground(7311, notif); } catch (Exception e2) { stopSelf(); return START_NOT_STICKY; }
        }

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A new lock is taken only when none is held, so repeated start commands do not stack
        // locks. A lock that timed out after four hours is replaced on the next start.
        if (pm != null && (verrou == null || !verrou.isHeld())) {
            verrou = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alminassa:cours");
            verrou.acquire(4 * 60 * 60 * 1000L); // 4 h max
        }
        enCours = true;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        enCours = false;
        // The isHeld check is there because a timed lock may already have released itself.
        if (verrou != null && verrou.isHeld()) verrou.release();
        super.onDestroy();
    }
}
