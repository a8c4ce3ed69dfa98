/*
 * Drives ForegroundGpsService through MainActivity under Robolectric and checks four things: its
 * foreground notification, the GPS fixes it records into shared preferences, its periodic posts to
 * a local HTTPS TrackerServer, and its toasts when permissions are missing. A test first sets the
 * clock, then start grants permissions, launches the activity, feeds the activity's permission
 * request back to it and builds the service from the intent the activity started. fix pushes a
 * location and advances the main looper, so elapsed-time checks depend on the order of fix and
 * idle calls. tearDown stops any server and restores the default locale that tests change.
 */
package ru.selranex.mydudesapp;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import tracker.TrackerServer;

/** Instrumenting the app's package lets the service's System.currentTimeMillis() follow the looper's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.selranex.mydudesapp")
public class ForegroundGpsServiceTest {
    /**
     * Exactly the permissions MainActivity requests; granting only these leaves background
     * location denied, which is what produces the second toast in the missing-permissions test.
     */
    private static final String[] ALL_BUT_BACKGROUND = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Tail of one recorded point after "lat&lon": an ampersand, a UTC timestamp ending in Z, then
     * a pipe that ends the entry; pointsList is these entries concatenated.
     */
    private static final String ENTRY = "&\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ\\|";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests read startTime and pointsList from this file and write SendPos and the login here, so
     * the name must match the one the service uses.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MyDudesTrackerApp", Context.MODE_PRIVATE);
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    private final Locale locale = Locale.getDefault();
    /**
     * Stays null unless startTracker runs, hence the check in tearDown.
     */
    private TrackerServer tracker;

    @Before
    public void setClock() {
        // The looper's clock starts near 0, where the service's startTime of 0 would mean "not recording".
        SystemClock.setCurrentTimeMillis(1_767_225_600_000L);
    }

    @After
    public void tearDown() {
        // Stopping releases the port for the next test that starts a server.
        if (tracker != null) tracker.stop();
        // Tests switch the default to ru_RU or US, and restoring it keeps later tests independent
        // of that choice.
        Locale.setDefault(locale);
    }

    /** Starts the tracker server's stand-in, which stubs/hosts puts at tracker.example, and turns SendPos on with a login. */
    private void startTracker() throws Exception {
        tracker = TrackerServer.start(443);
        // commit writes synchronously, so the service sees SendPos and the credentials as soon as
        // it starts.
        prefs.edit().putBoolean("SendPos", true).putString("appLogin", "dude").putString("appPass", "secret").commit();
    }

    /** Launches MainActivity, answers its permission request with what is granted, and starts the service it asks for. */
    private ServiceController<ForegroundGpsService> start(String... granted) {
        // Granted before the activity asks, so the checkSelfPermission calls below report these as
        // the user's answer.
        shadowOf(app).grantPermissions(granted);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With start() and nothing granted, all five entries come out denied.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        }
        // Robolectric shows no dialog, so the answer is delivered by hand; the activity starts the
        // service whatever the results are.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundGpsService.class.getName(), started.getComponent().getClassName());
        // create then startCommand with flags 0 and startId 1, running onCreate and onStartCommand
        // as the system would.
        return Robolectric.buildService(ForegroundGpsService.class, started).create().startCommand(0, 1);
    }

    private ServiceController<ForegroundGpsService> startGranted() {
        // MainActivity never requests background location, so it is granted separately here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        return start(ALL_BUT_BACKGROUND);
    }

    /** A GPS fix, delivered on the main looper, then one second, past the service's 150 ms / 1 m minimum. */
    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Stamped from the same clocks the looper advances, so recorded timestamps follow the
        // clock set in setClock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        ShadowLooper.idleMainLooper(1, SECONDS);
    }

    private Notification notification() {
        return shadowOf(notificationManager).getNotification(101);
    }

    private void idle(int seconds) throws InterruptedException {
        ShadowLooper.idleMainLooper(seconds, SECONDS);
        // The post runs off the looper on a real thread, so only wall-clock waiting lets it
        // arrive.
        Thread.sleep(1000); // a post, if any, reaches the tracker in about 100 ms
    }

    @Test
    public void mainActivityStartsTheServiceInTheForeground() {
        startGranted();
        Notification notification = notification();
        assertEquals("my_GPS_channel", notification.getChannelId());
        assertEquals(R.drawable.notify_ico, notification.getSmallIcon().getResId());
        assertEquals("ru.selranex.mydudesapp:drawable/notify_ico", app.getResources().getResourceName(R.drawable.notify_ico));
        assertNotNull(app.getDrawable(R.drawable.notify_ico));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // One GPS listener only, registered by the service on create.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void recordsEachFixWithDotsAndAppendsAfterARestart() {
        // A ru_RU default would format decimals with commas, but the expected pattern requires
        // dots.
        Locale.setDefault(new Locale("ru", "RU"));
        ServiceController<ForegroundGpsService> first = startGranted();
        long startTime = prefs.getLong("startTime", 0);
        assertTrue(startTime > 0);
        fix(55.755826, 37.6173);
        fix(55.756826, 37.6183);
        first.destroy();

        // A second service starts while recording; startTime must stay the same and the new point
        // is appended.
        startGranted().startCommand(0, 2); // the app opened again while recording
        fix(55.757826, 37.6193);
        // Seven decimals are kept, so 37.6173 becomes 37.6173000.
        assertTrue(prefs.getString("pointsList", ""), prefs.getString("pointsList", "").matches(
                "55\\.7558260&37\\.6173000" + ENTRY + "55\\.7568260&37\\.6183000" + ENTRY + "55\\.7578260&37\\.6193000" + ENTRY));
        assertEquals(startTime, prefs.getLong("startTime", 0));
    }

    @Test
    public void notificationShowsTheSearchThenTheElapsedTimeAndPosition() {
        Locale.setDefault(Locale.US);
        startGranted();
        ShadowLooper.idleMainLooper(1, SECONDS);
        // Shown before any fix arrives.
        assertEquals("Поиск gps...", notification().extras.getString(Notification.EXTRA_TEXT));

        fix(55.755826, 37.6173);
        // 1 s idle, 1 s inside fix and 63 s here give 65 s, shown as 01:05.
        ShadowLooper.idleMainLooper(63, SECONDS);
        assertEquals("Запись идёт: 01:05", notification().extras.getString(Notification.EXTRA_TITLE));
        // The position is shown with five decimals, so 55.755826 becomes 55.75583.
        assertEquals("Вы тут:\nlat: 55.75583 lon: 37.61730", notification().extras.getString(Notification.EXTRA_TEXT));

        ShadowLooper.idleMainLooper(3660, SECONDS);
        // 65 s plus 3660 s is 3725 s, shown as 1:02:05 with the hours unpadded.
        assertEquals("Запись идёт: 1:02:05", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void sendsTheLatestPositionWithDotsEveryTenSeconds() throws Exception {
        Locale.setDefault(new Locale("ru", "RU"));
        startTracker();
        startGranted().startCommand(0, 2);
        fix(55.755826, 37.6173);
        // The 1 s inside fix plus 9 s here makes 10 s, enough for exactly one post.
        idle(9);
        assertEquals(1, tracker.posts.size());
        assertEquals("dude", tracker.posts.get(0).get("l"));
        assertEquals("secret", tracker.posts.get(0).get("p"));
        // The c field carries "lat|lon" with five decimals and dots.
        assertEquals("55.75583|37.61730", tracker.positions.get("dude"));
    }

    @Test
    public void sendsNothingBeforeAFixOrWhileSendPosIsFalse() throws Exception {
        startTracker();
        startGranted();
        // Ten seconds without a fix must not post, and SendPos is then switched off before the
        // first fix.
        idle(10);
        prefs.edit().putBoolean("SendPos", false).commit();
        fix(55.755826, 37.6173);
        idle(10);
        assertTrue(tracker.posts.isEmpty());
    }

    @Test
    public void stopRemovesTheListenerAndEndsTheRepeatingTasks() throws Exception {
        startTracker();
        ServiceController<ForegroundGpsService> service = startGranted();
        fix(55.755826, 37.6173);
        service.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // Cleared so that any notification posted after destroy would show as non-null below.
        notificationManager.cancelAll();
        idle(60);
        assertNull(notification());
        assertTrue(tracker.posts.isEmpty());
    }

    @Test
    public void missingPermissionsShowAToastAndRequestNoUpdates() {
        // With nothing granted, the first toast is expected and no updates are requested.
        start();
        assertEquals("Разрешите использование GPS и уведомлений", ShadowToast.getTextOfLatestToast());
        start(ALL_BUT_BACKGROUND);
        assertEquals("Разрешите использование GPS всё время (даже в фоновом режиме)", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
