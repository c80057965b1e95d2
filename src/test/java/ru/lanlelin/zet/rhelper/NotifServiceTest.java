package ru.lanlelin.zet.rhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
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
import java.util.TimerTask;

import ru.lanlelin.zet.rhelper.serv.NotifService;

@RunWith(RobolectricTestRunner.class)
public class NotifServiceTest extends AppFixture {
    static final int POST_NOTIFICATION = 280420153;
    static final int CAMERA_NOTIFICATION = 280420163;

    static int metres(LatLng a, LatLng b) {
        float[] result = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return (int) result[0];
    }

    static String text(NotificationManager manager, int id) {
        Notification notification = shadowOf(manager).getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void radarNotifiesOfNearPostsAndCamerasAndItsStopButtonEndsScanning() throws Exception {
        LatLng me = place(31);
        setLocation(me);
        LatLng post = offset(me, 0.0018, 0);
        LatLng camera = offset(me, 0, -0.0027);
        seedMark("1", post, 0, "");
        seedMark("2", camera, 0, "no_comment");
        seedMark("1", offset(me, 0.006, 0), 0, "");
        app.getSharedPreferences("scanRadar", Context.MODE_PRIVATE).edit().putBoolean("scanEnabled", true).commit();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        ServiceController<NotifService> radar = Robolectric.buildService(NotifService.class).create().startCommand(0, 1);
        waitFor(() -> text(manager, CAMERA_NOTIFICATION) != null);
        assertEquals("Пост ДПС в радиусе " + metres(me, post) + " метров!", text(manager, POST_NOTIFICATION));
        assertEquals("Камера на расстоянии " + metres(me, camera) + " метров!", text(manager, CAMERA_NOTIFICATION));

        LatLng nearer = offset(me, -0.0009, 0);
        seedMark("1", nearer, 0, "");
        radar.get().loadMarks();
        waitFor(() -> ("Пост ДПС в радиусе " + metres(me, nearer) + " метров!").equals(text(manager, POST_NOTIFICATION)));

        assertEquals(LoginActivity.class.getName(), shadowOf(shadowOf(manager).getNotification(POST_NOTIFICATION).contentIntent).getSavedIntent().getComponent().getClassName());
        // Each stop button removes its own notification.
        Notification.Action stop = shadowOf(manager).getNotification(CAMERA_NOTIFICATION).actions[0];
        stop.actionIntent.send();
        waitFor(() -> text(manager, CAMERA_NOTIFICATION) == null);
        assertEquals(NotifService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("scanRadar", Context.MODE_PRIVATE).getBoolean("scanEnabled", true));
        radar.destroy();
        // The scanning timer ends with the service: a cancelled timer takes no more tasks.
        Field timer = NotifService.class.getDeclaredField("time2");
        timer.setAccessible(true);
        assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(radar.get())).schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }
}
