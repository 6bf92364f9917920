/*
 * Drives the ClasseEnCours plugin by the path a page uses: a JSON message posted to the WebView's
 * androidBridge interface, run on the bridge's thread and answered by evaluated JavaScript.
 * Nothing starts the service by itself in Robolectric, so the tests take the intent the plugin
 * queued and start the service by hand. They then check the foreground notification, the wake
 * lock, the keep-screen-on flag and the static enCours flag that the plugin and the service share.
 * Order matters: appeler needs activite set by Demarrage.lancer first, and service() must follow
 * the call that queued the intent.
 */
package online.aldarex.alminassa;

import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ClasseEnCoursTest {

    /**
     * The application Robolectric gives each test; its shadow records the services started and
     * stopped and the permissions granted.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tests that call the plugin; appeler and ecranAllume read it and fail on null
     * otherwise.
     */
    private MainActivity activite;

    /** The page's call, as native-bridge.js posts it; returns the script that answers the page. */
    private String appeler(String methode, String options) throws InterruptedException {
        Bridge bridge = activite.getBridge();
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"ClasseEnCours\","
                + "\"methodName\":\"" + methode + "\",\"options\":" + options + "}");
        // The plugin call runs on the bridge's own thread; queuing a countdown behind it and
        // waiting on it ensures the call has finished before the answer is read.
        CountDownLatch fait = new CountDownLatch(1);
        bridge.execute(fait::countDown);
        assertTrue(fait.await(5, TimeUnit.SECONDS));
        // The answer reaches the WebView through the main looper, so the looper is drained first,
        // or the last evaluated script could be an older one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    /** The system's part: starts the service from the intent it was sent. */
    private static ServiceController<ClasseEnCoursService> service(Intent intent) {
        // Create and then startCommand with flags 0 and startId 1, the order the system follows
        // for a first start; the tests read the foreground notification and the wake lock only
        // after this.
        return Robolectric.buildService(ClasseEnCoursService.class, intent).create().startCommand(0, 1);
    }

    private boolean ecranAllume() {
        // True while the activity's window holds FLAG_KEEP_SCREEN_ON, which starting the class
        // sets and stopping it clears.
        return (activite.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static String titre(ClasseEnCoursService service) {
        // Title of the notification most recently passed to startForeground; this throws if none
        // was.
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void demarrerLanceLeCours() throws Exception {
        activite = Demarrage.lancer().get();
        // The page gets actif true as soon as the start is requested, before the service has run.
        assertTrue(appeler("demarrer", "{\"titre\":\"Maths\"}").contains("\"data\":{\"actif\":true}"));
        Intent demande = shadowOf(app).getNextStartedService();
        // The service must not be exported, so only this app can start it.
        assertFalse(app.getPackageManager().resolveService(demande, 0).serviceInfo.exported);
        ClasseEnCoursService service = service(demande).get();
        Notification notif = shadowOf(service).getLastForegroundNotification();
        assertEquals("Maths", titre(service));
        assertEquals("cours_en_direct", notif.getChannelId());
        assertTrue((notif.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
            shadowOf(notif.contentIntent).getSavedIntent().getComponent().getClassName());
        PowerManager.WakeLock verrou = ShadowPowerManager.getLatestWakeLock();
        assertTrue(verrou.isHeld() && ClasseEnCoursService.enCours && ecranAllume());
        // Starting also asks for the notification permission, without which recent Android
        // versions do not show the notification.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activite).getLastRequestedPermission().requestedPermissions[0]);
        // The wake lock is taken with a timeout: it is still held after 239 simulated minutes and
        // is released by 241, so the limit lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(239));
        assertTrue(verrou.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(verrou.isHeld());
    }

    @Test
    public void arreterFinitLeCours() throws Exception {
        activite = Demarrage.lancer().get();
        // With no titre in the options, the notification falls back to its default title.
        appeler("demarrer", "{}");
        ServiceController<ClasseEnCoursService> service = service(shadowOf(app).getNextStartedService());
        assertEquals("Cours en direct", titre(service.get()));
        assertTrue(appeler("arreter", "{}").contains("\"data\":{\"actif\":false}"));
        // Stopping goes through the application's stopService and clears the shared flag and the
        // screen flag at once.
        assertEquals(ClasseEnCoursService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(ClasseEnCoursService.enCours || ecranAllume());
        // The system would destroy the stopped service; here the test does it, and the wake lock
        // is released on that path.
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void leTypeSuitLesAutorisations() {
        // Each call builds a fresh service, and its type follows the permissions held at start:
        // media playback with none, microphone once RECORD_AUDIO is granted, and microphone plus
        // camera once CAMERA is granted as well.
        assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service(new Intent()).get().getForegroundServiceType());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(FOREGROUND_SERVICE_TYPE_MICROPHONE, service(new Intent()).get().getForegroundServiceType());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(FOREGROUND_SERVICE_TYPE_MICROPHONE | FOREGROUND_SERVICE_TYPE_CAMERA,
            service(new Intent()).get().getForegroundServiceType());
    }

    @Test
    public void unRedemarrageGardeLeVerrouEtLeCanal() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A channel created beforehand under another name must keep that name, so the service does
        // not recreate a channel that already exists.
        nm.createNotificationChannel(new NotificationChannel("cours_en_direct", "Réglé",
            NotificationManager.IMPORTANCE_HIGH));
        ClasseEnCoursService service = service(new Intent().putExtra("titre", "Maths")).get();
        PowerManager.WakeLock verrou = ShadowPowerManager.getLatestWakeLock();
        // The system restarts a START_STICKY service with a null intent.
        service.onStartCommand(null, 0, 2);
        // The null intent carries no title, so the restart shows the default title.
        assertEquals("Cours en direct", titre(service));
        // The restart reuses the same wake lock and does not acquire it again.
        assertSame(verrou, ShadowPowerManager.getLatestWakeLock());
        assertEquals(1, shadowOf(verrou).getTimesHeld());
        assertEquals("Réglé", nm.getNotificationChannel("cours_en_direct").getName());
    }
}
