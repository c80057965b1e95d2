/*
 * Drives MainActivity_4 against the local web service. openMap sets a fix, starts the screen and
 * waits for the map. The tests cover the options menu and place entry, how often marks reload on
 * location updates, the accept prompt's counter, answers and sound release, a reload that keeps
 * existing markers, a long-press help mark shown once, behaviour before any fix, teardown of
 * timers and listeners, and placing one's own radar mark. Each test uses its own place(n), so
 * marks stored in the shared service by one test never appear in another.
 */
package ru.lanlelin.zet.rhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric runs each test in a simulated Android; the local service started by AppFixture
 * outlives single tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivity4Test extends AppFixture {

    /**
     * The fix is set before start, so the screen has a last known location from its first moment.
     */
    MainActivity_4 openMap(LatLng me) throws Exception {
        setLocation(me);
        MainActivity_4 screen = start(MainActivity_4.class);
        waitFor(() -> screen.mMap != null);
        return screen;
    }

    @Test
    public void optionsMenuOpensScreensSearchAndExit() throws Exception {
        MainActivity_4 screen = openMap(place(21));
        // Menu items and the screens they must open are paired by index.
        int[] items = {R.id.settings_menu_4, R.id.about_menu_4, R.id.learn_menu_4, R.id.help_to_proj_menu_4};
        Class<?>[] screens = {SettingActivity_4.class, AboutActivity.class, LearningActivity.class, HelpActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(screen).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(screen).clickMenuItem(R.id.vk_menu_4);
        assertEquals("https://group.example/public", shadowOf(screen).getNextStartedActivity().getDataString());
        shadowOf(screen).clickMenuItem(R.id.createroad_4);
        // Road-creation mode shows the place text field and hides the marks button; cancelling
        // brings the button back.
        assertEquals(View.VISIBLE, screen.placeText.getVisibility());
        assertEquals(View.GONE, screen.allMarks.getVisibility());
        screen.cancelPlaceButton.performClick();
        assertEquals(View.VISIBLE, screen.allMarks.getVisibility());

        // Autologin is set first, so the test can see the exit item turn it off before the login
        // screen opens.
        app.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putBoolean("autologin", true).commit();
        shadowOf(screen).clickMenuItem(R.id.exit_menu_4);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("login", Context.MODE_PRIVATE).getBoolean("autologin", true));
    }

    @Test
    public void marksReloadOnEverySecondLocationUpdate() throws Exception {
        LatLng me = place(22);
        MainActivity_4 screen = openMap(me);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // loadCounter reads 1 after the first and third updates and 0 after the second, which is
        // how a reload on every second update shows up.
        int[] counts = new int[3];
        for (int update = 0; update < 3; update++) {
            // The updates are asked for at most every 500 ms of the host's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // simulateLocation hands the fix to the registered listeners; each update moves
            // 0.0001° north, about 11 m.
            shadowOf(manager).simulateLocation(setLocation(offset(me, 0.0001 * update, 0)));
            settle(100);
            counts[update] = screen.loadCounter;
        }
        assertArrayEquals(new int[]{1, 0, 1}, counts);
    }

    @Test
    public void promptCountsItsTicksAndAnswersStartAgain() throws Exception {
        LatLng me = place(23);
        // Two fresh type "1" marks, about 11 m north and 11 m south, both close enough to trigger
        // the prompt.
        seedMark("1", offset(me, 0.0001, 0), 0, "");
        seedMark("1", offset(me, -0.0001, 0), 0, "");
        MainActivity_4 screen = openMap(me);
        waitFor(() -> screen.listOfMarkers.size() == 2);
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from now on is collected, so each one's final state can be
        // checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Location here = setLocation(me);
        screen.MarkAccepted(here);
        assertEquals(View.VISIBLE, screen.noButton.getVisibility());
        // The no answer resets checker_accept to 0 and hides the prompt.
        screen.noButton.performClick();
        assertEquals(0, screen.checker_accept);
        assertEquals(View.GONE, screen.noButton.getVisibility());

        // Twenty calls raise checker_accept to 20, and the twenty-first resets it to 0, hides the
        // prompt and tags both marks "1,bw".
        for (int tick = 0; tick < 20; tick++) {
            screen.MarkAccepted(here);
        }
        assertEquals(20, screen.checker_accept);
        screen.MarkAccepted(here);
        assertEquals(0, screen.checker_accept);
        assertEquals(View.GONE, screen.yesButton.getVisibility());
        assertEquals("1,bw", screen.listOfMarkers.get(0).getTag());
        assertEquals("1,bw", screen.listOfMarkers.get(1).getTag());

        // Each prompt's sound is let go once it has played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(players.isEmpty());
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
        // A reload keeps the marks it still gets, with their state.
        List<Marker> shown = new ArrayList<>(screen.listOfMarkers);
        // A new type "3" mark about 78 m north makes the reload return three marks.
        seedMark("3", offset(me, 0.0007, 0), 0, "no_comment");
        screen.loadMarks(screen.mMap, null);
        waitFor(() -> screen.listOfMarkers.size() == 3);
        // The old Marker objects themselves must survive the reload, with the first still tagged
        // "1,bw".
        assertTrue(screen.listOfMarkers.containsAll(shown));
        assertEquals("1,bw", shown.get(0).getTag());
    }

    @Test
    public void longPressHelpMarkIsShownOnce() throws Exception {
        LatLng me = place(25);
        MainActivity_4 screen = openMap(me);
        // Long-pressing the map opens builderlong; picking the help item and confirming stores a
        // type "4" mark.
        MainActivityTest.mapView(screen, R.id.mapView_4).performLongClick();
        MainActivityTest.click(screen.builderlong, R.id.help_long_marker);
        MainActivityTest.press(MainActivityTest.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Waits until both the service and the screen's list hold one mark. The map itself must
        // then also hold one marker, so placing the mark did not add a second marker beside the
        // reloaded one.
        waitFor(() -> serviceMarks(me, "4").size() == 1 && screen.listOfMarkers.size() == 1);
        assertEquals(1, onMap(screen.mMap).size());
    }

    @Test
    public void withoutAFixNoMarkIsPlacedAndFollowingWaits() throws Exception {
        // No fix is set, so the screen starts without a location.
        MainActivity_4 screen = start(MainActivity_4.class);
        waitFor(() -> screen.mMap != null);
        // The fix arrives 2 s later from another thread, and the clicks before then must find
        // none.
        Thread fix = fixLater(place(26), 2000);
        Dialog before = MainActivityTest.latestDialog();
        // Without a fix the marks button opens no dialog, so the latest dialog stays the same.
        screen.allMarks.performClick();
        assertEquals(before, MainActivityTest.latestDialog());
        screen.mylocationButton.performClick();
        // Following cannot be switched on while there is no fix.
        assertFalse(screen.follow_location);
        // Once the fix is set, the same button opens a new dialog.
        fix.join();
        screen.allMarks.performClick();
        assertTrue(MainActivityTest.latestDialog() != before);
    }

    @Test
    public void theMapOpensAtOnceAndLeavesNothingRunningWhenClosed() throws Exception {
        setLocation(place(27));
        // Both closed screens must have cancelled both of their timers.
        for (MainActivity_4 screen : openAndCloseTwice(MainActivity_4.class, opened -> opened.mMap)) {
            assertCancelled(screen.time);
            assertCancelled(screen.time2);
        }
        // After both screens close, no location listener may be left on the manager.
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void ownRadarMarkBesideMeLeavesTheScreenRunning() throws Exception {
        LatLng me = place(24);
        MainActivity_4 screen = openMap(me);
        screen.allMarks.performClick();
        MainActivityTest.click(MainActivityTest.latestDialog(), R.id.radar_mark_Button);
        // The fix is exactly at the user's point, right beside the radar mark just chosen. The
        // screen must handle its own mark there, keep it tagged "2" and store it in the service.
        screen.MarkAccepted(setLocation(me));
        assertEquals("2", screen.marker.getTag());
        waitFor(() -> serviceMarks(me, "2").size() == 1);
    }
}
