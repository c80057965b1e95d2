/*
 * Robolectric tests run NotifService, which posts notifications for a nearby police post and
 * camera based on the stored marks and the current location. The tests seed marks at offsets from
 * place(n), start or create the service, call its loadMarks to force a scan, and read the
 * notification texts back by id. Expected texts embed the distance from metres, so the service's
 * wording and its whole-metre figure must match these strings exactly.
 */
package ru.lanlelin.zet.rhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Timer;

import ru.lanlelin.zet.rhelper.serv.NotifService;

@RunWith(RobolectricTestRunner.class)
public class NotifServiceTest extends AppFixture {
    /**
     * These are the ids under which the service posts its police post and camera notifications;
     * text looks them up by these ids.
     */
    static final int POST_NOTIFICATION = 280420153;
    static final int CAMERA_NOTIFICATION = 280420163;

    /**
     * The cast truncates the distance to whole metres, so 199.8 becomes 199, the same form the
     * notification texts are expected to show.
     */
    static int metres(LatLng a, LatLng b) {
        float[] result = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return (int) result[0];
    }

    /**
     * Returns null when no notification with that id is shown, so callers can wait for one to
     * appear or to be removed.
     */
    static String text(NotificationManager manager, int id) {
        Notification notification = shadowOf(manager).getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void radarNotifiesOfNearPostsAndCamerasAndItsStopButtonEndsScanning() throws Exception {
        LatLng me = place(31);
        setLocation(me);
        // The post lies 0.0018 degrees of latitude (about 200 m) away and the camera 0.0027
        // degrees of longitude away. A third post 0.006 degrees (about 670 m) off must not be the
        // one reported.
        LatLng post = offset(me, 0.0018, 0);
        LatLng camera = offset(me, 0, -0.0027);
        seedMark("1", post, 0, "");
        seedMark("2", camera, 0, "no_comment");
        seedMark("1", offset(me, 0.006, 0), 0, "");
        // scanEnabled is stored as true, matching what the screen's radar button stores when it is
        // turned on.
        app.getSharedPreferences("scanRadar", Context.MODE_PRIVATE).edit().putBoolean("scanEnabled", true).commit();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        ServiceController<NotifService> radar = Robolectric.buildService(NotifService.class).create().startCommand(0, 1);
        waitFor(() -> text(manager, CAMERA_NOTIFICATION) != null);
        assertEquals("Пост ДПС в радиусе " + metres(me, post) + " метров!", text(manager, POST_NOTIFICATION));
        assertEquals("Камера на расстоянии " + metres(me, camera) + " метров!", text(manager, CAMERA_NOTIFICATION));

        // A nearer post at 0.0009 degrees (about 100 m) is added, and a forced scan must replace
        // the post text with the new, shorter distance.
        LatLng nearer = offset(me, -0.0009, 0);
        seedMark("1", nearer, 0, "");
        radar.get().loadMarks();
        waitFor(() -> ("Пост ДПС в радиусе " + metres(me, nearer) + " метров!").equals(text(manager, POST_NOTIFICATION)));

        // Tapping the post notification opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(shadowOf(manager).getNotification(POST_NOTIFICATION).contentIntent).getSavedIntent().getComponent().getClassName());
        // Each stop button removes its own notification.
        Notification.Action stop = shadowOf(manager).getNotification(CAMERA_NOTIFICATION).actions[0];
        // Sending the camera notification's first action removes that notification, stops the
        // service and clears scanEnabled.
        stop.actionIntent.send();
        waitFor(() -> text(manager, CAMERA_NOTIFICATION) == null);
        assertEquals(NotifService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("scanRadar", Context.MODE_PRIVATE).getBoolean("scanEnabled", true));
        radar.destroy();
        // The scanning timer ends with the service: a cancelled timer takes no more tasks.
        Field timer = NotifService.class.getDeclaredField("time2");
        timer.setAccessible(true);
        assertCancelled((Timer) timer.get(radar.get()));
    }

    @Test
    public void radarStartsAtOnceAndScansWithoutWaitingForAFix() throws Exception {
        // Creating and starting the service must take under 2000 ms, so the start does not hold
        // the main thread waiting for a location.
        long begun = System.currentTimeMillis();
        ServiceController<NotifService> radar = Robolectric.buildService(NotifService.class).create().startCommand(0, 1);
        assertTrue("the start holds up the main thread", System.currentTimeMillis() - begun < 2000);
        Thread fix = fixLater(place(32), 2000);
        // No location is set, and fixLater delivers one after 2000 ms. The fix thread still being
        // alive after loadMarks returns shows that the scan did not block waiting for it.
        radar.get().loadMarks();
        assertTrue("the scan waited for a fix", fix.isAlive());
        fix.join();
        radar.destroy();
    }

    @Test
    public void radarShowsTheNearestPostAndAlertsAgainForALaterOne() throws Exception {
        LatLng me = place(33);
        setLocation(me);
        // Two posts lie at 0.0009 and 0.0027 degrees, and the text must name the nearer one.
        LatLng near = offset(me, 0.0009, 0);
        seedMark("1", near, 0, "");
        seedMark("1", offset(me, 0.0027, 0), 0, "");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotifService radar = Robolectric.buildService(NotifService.class).create().get();
        radar.loadMarks();
        waitFor(() -> text(manager, POST_NOTIFICATION) != null);
        assertEquals("Пост ДПС в радиусе " + metres(me, near) + " метров!", text(manager, POST_NOTIFICATION));

        // Past that post, out of its reach, and on to another one.
        setLocation(offset(me, 0.02, 0));
        radar.loadMarks();
        // settle gives the scan at the far position time to finish before the next mark is seeded.
        settle(1000);
        LatLng later = offset(me, 0.04, 0);
        LatLng next = offset(later, 0.0018, 0);
        seedMark("1", next, 0, "");
        setLocation(later);
        radar.loadMarks();
        waitFor(() -> ("Пост ДПС в радиусе " + metres(later, next) + " метров!").equals(text(manager, POST_NOTIFICATION)));
        // The new post, 0.0018 degrees beyond the later position, must raise a notification with
        // both the sound and vibrate defaults; masking with alert ignores any other default bits.
        int alert = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        assertEquals(alert, shadowOf(manager).getNotification(POST_NOTIFICATION).defaults & alert);
    }
}
