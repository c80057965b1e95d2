package ru.lanlelin.zet.rhelper;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.function.Function;

import ru.lanlelin.zet.rhelper.request.CoordModel;
import webservice.WebService;

/**
 * What the screens' tests share: the stand-in web service on this machine, a granted location
 * permission, the host's location, and waiting for replies on the main looper.
 */
public abstract class AppFixture {
    static boolean serviceStarted;
    Application app;

    @Before
    public void setUpHost() throws IOException {
        if (!serviceStarted) {
            try {
                WebService.start(WebService.DEFAULT_PORT, WebService.DEFAULT_SPONSOR_LINK);
            } catch (BindException alreadyRunning) {
                // started by an earlier sandbox of this run
            }
            serviceStarted = true;
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.sound_accept), new ShadowMediaPlayer.MediaInfo(200, 0));
        app.getSharedPreferences("firstLogin", Context.MODE_PRIVATE).edit().putBoolean("firstStart", true).commit();
    }

    /** A place of its own for each test, near the equator, so that tests share no marks. */
    static LatLng place(int n) {
        return new LatLng(0.1 * n, 30 + 0.1 * n);
    }

    static LatLng offset(LatLng from, double north, double east) {
        return new LatLng(from.latitude + north, from.longitude + east);
    }

    Location setLocation(LatLng point) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point.latitude);
        location.setLongitude(point.longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }

    /**
     * Gives the host a fix after the given time, from another thread: code that waits for a fix
     * on the main thread is then held up instead of hung.
     */
    Thread fixLater(LatLng point, long millis) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(millis);
                setLocation(point);
            } catch (InterruptedException stopped) {
                // no fix then
            }
        });
        thread.start();
        return thread;
    }

    /** Stores a mark in the service through the app's own request, dated minutesAgo back. */
    static void seedMark(String type, LatLng at, int minutesAgo, String comment) throws IOException {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        assertTrue(App.getAddMarkApi().getData("addmark.php", type, time, at.latitude + "," + at.longitude, comment).execute().isSuccessful());
    }

    /** The service's marks of the given types within about 100 m of a point. */
    static List<CoordModel> serviceMarks(LatLng at, String types) throws IOException {
        return App.getMarksApi().getData("getNewMark.php", (at.latitude + 0.001) + "," + (at.longitude + 0.001), (at.latitude - 0.001) + "," + (at.longitude - 0.001), types).execute().body();
    }

    /** The markers the map shows now. */
    @SuppressWarnings("unchecked")
    static List<Marker> onMap(GoogleMap map) throws ReflectiveOperationException {
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return (List<Marker>) markers.get(map);
    }

    /** A cancelled timer takes no more tasks. */
    static void assertCancelled(Timer timer) {
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    /**
     * Opens a map screen and closes it, twice. The second opening, on a warmed-up host, must not
     * hold up the main thread. Hands back both closed screens.
     */
    static <T extends Activity> List<T> openAndCloseTwice(Class<T> screen, Function<T, Object> map) throws Exception {
        List<T> closed = new ArrayList<>();
        while (closed.size() < 2) {
            long begun = System.currentTimeMillis();
            ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
            waitFor(() -> map.apply(controller.get()) != null);
            assertTrue("the map's start holds up the main thread", closed.isEmpty() || System.currentTimeMillis() - begun < 2000);
            closed.add(controller.pause().stop().destroy().get());
        }
        return closed;
    }

    static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given time, for what must not happen. */
    static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }
}
