/*
 * Robolectric tests drive the map screen, MainActivity, through its buttons, dialogs, drawer menu
 * and tick method. They check the markers it shows, the marks the service stores, and the
 * activities and services it starts. Most tests seed marks near their own place(n) position, set a
 * location, and open the screen with openMap, which waits until the map exists. Marker lists are
 * compared as sorted sets of tag strings through tags and set, so order and repeats are ignored
 * there and counts are checked separately. Dialogs are reached as the latest one shown, and dialog
 * button presses idle the main looper so that their handlers run before the asserts.
 */
package ru.lanlelin.zet.rhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import ru.lanlelin.zet.rhelper.request.CoordModel;
import ru.lanlelin.zet.rhelper.serv.NotifService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppFixture {

    /**
     * Collects the tags into a sorted set. A null tag becomes the text "null", and two markers
     * with the same tag count once, which is why tests that care about counts also check
     * listOfMarkers.size().
     */
    static Set<String> tags(List<Marker> markers) {
        Set<String> tags = new TreeSet<>();
        for (Marker m : markers) {
            tags.add(String.valueOf(m.getTag()));
        }
        return tags;
    }

    /**
     * Builds the expected side of a tag comparison in the same sorted, duplicate-free form that
     * tags returns, so equals ignores order.
     */
    static Set<String> set(String... values) {
        return new TreeSet<>(Arrays.asList(values));
    }

    /** The map screen with its map ready and the first reply of the service shown. */
    MainActivity openMap(LatLng me) throws Exception {
        // The location is set before start so the screen has a fix from its first moment; waiting
        // on mMap covers the map arriving asynchronously.
        setLocation(me);
        MainActivity screen = start(MainActivity.class);
        waitFor(() -> screen.mMap != null);
        return screen;
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a view inside a dialog by its id; the dialog's layout must contain that view, or
     * findViewById returns null and the click throws.
     */
    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** Dialog buttons answer through the main looper. */
    static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the map fragment's view, used as the target for long presses; the fragment must
     * already be attached, so call this after openMap.
     */
    static View mapView(android.support.v4.app.FragmentActivity screen, int id) {
        Fragment map = screen.getSupportFragmentManager().findFragmentById(id);
        return map.getView();
    }

    @Test
    public void mapShowsVisibleMarksByTypeGreyWhenOld() throws Exception {
        // Three marks lie within 0.0007 degrees of me, while the type 3 mark is 0.01 degrees of
        // latitude (about 1.1 km) away and is expected to be left off the map.
        LatLng me = place(1);
        seedMark("1", offset(me, 0.0007, 0), 5, "пост 12");
        seedMark("2", offset(me, -0.0007, 0), 90, "no_comment");
        seedMark("6", offset(me, 0.0007, 0.0002), 0, "");
        seedMark("3", offset(me, 0.01, 0), 0, "no_comment");
        MainActivity screen = openMap(me);
        // The expected tags pair the type 1 mark seeded with 5 with ",n" and the type 2 mark
        // seeded with 90 with ",bw", while the type 6 mark gets a bare tag.
        waitFor(() -> screen.listOfMarkers.size() == 3);
        assertEquals(set("1,n", "2,bw", "6"), tags(screen.listOfMarkers));
    }

    @Test
    public void filterAndZoomChooseTheTypesAsked() throws Exception {
        LatLng me = place(2);
        seedMark("1", offset(me, 0.0007, 0), 0, "");
        seedMark("2", offset(me, -0.0007, 0), 0, "no_comment");
        seedMark("6", offset(me, 0.0007, 0.0003), 0, "");
        MainActivity screen = openMap(me);
        waitFor(() -> screen.listOfMarkers.size() == 3);
        // Zooming out first shows that the filter result below holds at zoom 13, not just at the
        // starting zoom.
        for (int i = 0; i < 5; i++) {
            screen.zoomoutButton.performClick();
        }
        assertEquals(13f, screen.mMap.getCameraPosition().zoom, 0f);
        screen.filterButton.performClick();
        Dialog filter = latestDialog();
        ((CheckBox) filter.findViewById(R.id.dpscheckfilter)).setChecked(false);
        // Unchecking dpscheckfilter and confirming leaves only the type 2 mark. Its tag is "2,n"
        // here because it was seeded with 0, unlike the type 2 mark seeded with 90 in the first
        // test.
        press(filter, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> set("2,n").equals(tags(screen.listOfMarkers)));
    }

    @Test
    public void policeMarkGoesToTheServiceWithItsPostNumber() throws Exception {
        LatLng me = place(3);
        MainActivity screen = openMap(me);
        // The police button opens a dialog whose post number field becomes the comment of the
        // stored type 1 mark.
        screen.dpsButton.performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.dpspostnumber)).setText("17");
        click(dialog, R.id.yesdpsbutton);
        // The on-screen marker is checked right after the click, without waiting, while the
        // service's copy is awaited below.
        assertEquals(set("1"), tags(screen.listOfMarkers));
        waitFor(() -> serviceMarks(me, "1").size() == 1);
        assertEquals("17", serviceMarks(me, "1").get(0).getComment());
    }

    @Test
    public void radarAndHelpMarksGoToTheServiceAndTheScreenLivesOn() throws Exception {
        LatLng me = place(4);
        MainActivity screen = openMap(me);
        screen.allMarks.performClick();
        click(latestDialog(), R.id.radar_mark_Button);
        // The new mark lies at my place, so the next tick passes it to the nearby-mark check.
        screen.MarkAccepted(setLocation(me));
        // The radar button places a mark whose tag is just "2", with no state suffix.
        assertEquals("2", screen.marker.getTag());
        waitFor(() -> serviceMarks(me, "2").size() == 1);

        screen.allMarks.performClick();
        click(latestDialog(), R.id.help_mark_Button);
        Dialog help = latestDialog();
        ((CheckBox) help.findViewById(R.id.second_type)).setChecked(true);
        // Checking the second help type disables the first, so only one kind of help can be
        // chosen.
        assertFalse(help.findViewById(R.id.first_type).isEnabled());
        ((EditText) help.findViewById(R.id.help_type_phone)).setText("+79001234567");
        // Confirming stores a type 4 mark whose comment joins the chosen help text with the phone.
        // It also saves the phone under user_Phone in the login preferences.
        press(help, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> serviceMarks(me, "4").size() == 1);
        assertEquals("Сломался автомобиль, телефон: +79001234567", serviceMarks(me, "4").get(0).getComment());
        assertEquals("+79001234567", app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("user_Phone", ""));
        // The screen reloads its marks then; the map shows each of them once.
        waitFor(() -> screen.listOfMarkers.size() == 2);
        // onMap counts the markers actually on the map, so this catches a reload that adds the
        // markers again instead of replacing them.
        assertEquals(2, onMap(screen.mMap).size());
    }

    @Test
    public void longPressPlacesAMarkOrARouteThatStops() throws Exception {
        LatLng me = place(5);
        MainActivity screen = openMap(me);
        View map = mapView(screen, R.id.mapView);
        // A long press opens the builderlong dialog, and its accident button stores a type 3 mark
        // at my place.
        map.performLongClick();
        click(screen.builderlong, R.id.avaria_long_marker);
        waitFor(() -> serviceMarks(me, "3").size() == 1);

        map.performLongClick();
        // The route button of the same dialog builds a two-marker route and shows the stop button.
        // Stopping clears the route, hides the button and resets way.
        click(screen.builderlong, R.id.map_long_button);
        waitFor(() -> screen.routeMarkers.size() == 2);
        assertEquals(View.VISIBLE, screen.stoproadButton.getVisibility());
        screen.stoproadButton.performClick();
        assertTrue(screen.routeMarkers.isEmpty());
        assertEquals(View.GONE, screen.stoproadButton.getVisibility());
        assertFalse(screen.way);
    }

    @Test
    public void followZoomAndTrafficButtons() throws Exception {
        LatLng me = place(6);
        MainActivity screen = openMap(me);
        // The first press turns following on and moves the user marker onto the fix. Zoom-in then
        // gives zoom 16, and a second press turns following off.
        screen.mylocationButton.performClick();
        assertTrue(screen.follow_location);
        assertEquals(me, screen.userMarker.getPosition());
        screen.zoominButton.performClick();
        assertEquals(16f, screen.mMap.getCameraPosition().zoom, 0f);
        screen.mylocationButton.performClick();
        assertFalse(screen.follow_location);
        // Each press of the traffic button flips the map's traffic layer.
        screen.traficButton.performClick();
        assertTrue(screen.mMap.isTrafficEnabled());
        screen.traficButton.performClick();
        assertFalse(screen.mMap.isTrafficEnabled());
    }

    @Test
    public void nearPolicePostAsksAndYesRenewsItWhileOtherMarksFlipAtOnce() throws Exception {
        LatLng me = place(7);
        // The post lies 0.0001 degrees away, close enough for the screen to ask about it. The type
        // 2 mark beside it, seeded with 90, shows as "2,bw" without any question.
        LatLng post = offset(me, 0.0001, 0);
        seedMark("1", post, 90, "");
        seedMark("2", offset(me, -0.0001, 0), 0, "no_comment");
        MainActivity screen = openMap(me);
        waitFor(() -> screen.yesButton.getVisibility() == View.VISIBLE && tags(screen.listOfMarkers).contains("2,bw"));
        assertEquals(View.VISIBLE, screen.noButton.getVisibility());
        // Answering yes hides the prompt, resets checker_accept to 0 and makes the service set the
        // post's btw to "0".
        screen.yesButton.performClick();
        assertEquals(View.GONE, screen.yesButton.getVisibility());
        assertEquals(0, screen.checker_accept);
        waitFor(() -> "0".equals(serviceMarks(post, "1").get(0).getBtw()));

        // A reload keeps the marks it still gets, with their state.
        Marker radar = screen.listOfMarkers.stream().filter(m -> "2,bw".equals(m.getTag())).findFirst().get();
        // A new mark is added and the marks are reloaded. The same radar Marker object must
        // survive with its tag, so a reload updates existing markers instead of recreating them.
        seedMark("3", offset(me, 0.0007, 0), 0, "no_comment");
        screen.loadMarks(screen.mMap, null);
        waitFor(() -> screen.listOfMarkers.size() == 3);
        assertTrue(screen.listOfMarkers.contains(radar));
        assertEquals("2,bw", radar.getTag());
    }

    @Test
    public void unansweredPromptGreysThePostAfterTwentyTicks() throws Exception {
        LatLng me = place(8);
        seedMark("1", offset(me, 0.0001, 0), 0, "");
        MainActivity screen = openMap(me);
        // The post is seeded with 0, so it starts as "1,n" and the prompt appears.
        waitFor(() -> tags(screen.listOfMarkers).contains("1,n"));
        Location here = setLocation(me);
        // Each MarkAccepted call is one tick. The loop stops as soon as checker_accept reaches 20,
        // and 21 ticks is the upper bound, so a counter that never gets there fails the assert
        // instead of looping forever.
        for (int tick = 0; tick <= 20 && screen.checker_accept < 20; tick++) {
            screen.MarkAccepted(here);
        }
        assertEquals(20, screen.checker_accept);
        assertEquals(View.VISIBLE, screen.yesButton.getVisibility());
        // The tick after the counter reaches 20 greys the post to "1,bw", hides the prompt and
        // resets the counter to 0.
        screen.MarkAccepted(here);
        assertEquals(set("1,bw"), tags(screen.listOfMarkers));
        assertEquals(View.GONE, screen.yesButton.getVisibility());
        assertEquals(0, screen.checker_accept);
    }

    @Test
    @Config(shadows = GeocoderShadow.class)
    public void routeToASearchedPlace() throws Exception {
        LatLng me = place(9);
        MainActivity screen = openMap(me);
        NavigationView drawer = screen.findViewById(R.id.nav_view);
        // Choosing createroad swaps the police button for the place search field.
        drawer.getMenu().performIdentifierAction(R.id.createroad, 0);
        assertEquals(View.VISIBLE, screen.placeText.getVisibility());
        assertEquals(View.GONE, screen.dpsButton.getVisibility());

        // The first search, made before any geocoder result is set up, leaves the go button
        // disabled.
        screen.findplaceButton.performClick();
        assertFalse(screen.goPlaceButton.isEnabled());

        Address place = new Address(Locale.getDefault());
        place.setLatitude(me.latitude + 0.01);
        place.setLongitude(me.longitude + 0.01);
        // GeocoderShadow.found is static, so the list set here is what the screen's lookup
        // receives; the address is 0.01 degrees north and east of me.
        GeocoderShadow.found = Collections.singletonList(place);
        screen.placeText.setText("Тверская улица, 1");
        screen.findplaceButton.performClick();
        waitFor(() -> screen.goPlaceButton.isEnabled());
        screen.goPlaceButton.performClick();
        waitFor(() -> screen.routeMarkers.size() == 2);
        // The second route marker is the destination, placed exactly at the found address.
        assertEquals(new LatLng(me.latitude + 0.01, me.longitude + 0.01), screen.routeMarkers.get(1).getPosition());
        assertEquals(View.GONE, screen.placeText.getVisibility());
        assertEquals(View.VISIBLE, screen.dpsButton.getVisibility());
    }

    @Test
    public void radarToggleRunsTheServiceAndIsRestored() throws Exception {
        MainActivity screen = openMap(place(10));
        // Turning the radar on starts NotifService and stores scanEnabled as true in the scanRadar
        // preferences; turning it off stops the service and stores false.
        screen.radarButton.performClick();
        assertEquals(NotifService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("scanRadar", Context.MODE_PRIVATE).getBoolean("scanEnabled", false));
        screen.radarButton.performClick();
        assertEquals(NotifService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("scanRadar", Context.MODE_PRIVATE).getBoolean("scanEnabled", true));

        // With scanEnabled saved as true, a fresh screen checks the radar button and starts the
        // service by itself. Clearing the started services first ensures that the start seen here
        // comes from the new screen.
        app.getSharedPreferences("scanRadar", Context.MODE_PRIVATE).edit().putBoolean("scanEnabled", true).commit();
        shadowOf(app).clearStartedServices();
        MainActivity again = start(MainActivity.class);
        assertTrue(again.radarButton.isChecked());
        assertEquals(NotifService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        MainActivity screen = openMap(place(11));
        NavigationView drawer = screen.findViewById(R.id.nav_view);
        // The two arrays are parallel: the menu item at index i must open the screen at index i.
        int[] items = {R.id.learn_menu, R.id.about_menu, R.id.help_to_proj_menu, R.id.settings_menu};
        Class<?>[] screens = {LearningActivity.class, AboutActivity.class, HelpActivity.class, SettingActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        // Telling friends opens a chooser whose wrapped intent carries the group link in its text,
        // and the group item opens that same link directly.
        drawer.getMenu().performIdentifierAction(R.id.talk_friends_menu, 0);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("https://group.example/drivers"));
        drawer.getMenu().performIdentifierAction(R.id.vk_menu, 0);
        assertEquals("https://group.example/drivers", shadowOf(screen).getNextStartedActivity().getDataString());

        // Autologin is set to true first so that exit's clearing of it is visible, and exit
        // returns to LoginActivity.
        app.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putBoolean("autologin", true).commit();
        drawer.getMenu().performIdentifierAction(R.id.exit_menu, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("login", Context.MODE_PRIVATE).getBoolean("autologin", true));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        MainActivity screen = openMap(place(12));
        // Back shows a confirm dialog, and its positive button starts the home screen.
        screen.onBackPressed();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void firstStartShowsThePolicyAndAsksForLocation() throws Exception {
        // Clearing firstLogin makes this the first start. With location permissions denied, the
        // screen records firstStart and requests a location permission, while a second start finds
        // firstStart set and requests nothing.
        app.getSharedPreferences("firstLogin", Context.MODE_PRIVATE).edit().clear().commit();
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        setLocation(place(13));
        MainActivity screen = start(MainActivity.class);
        assertTrue(app.getSharedPreferences("firstLogin", Context.MODE_PRIVATE).getBoolean("firstStart", false));
        assertTrue(shadowOf(screen).getLastRequestedPermission().requestedPermissions[0].contains("LOCATION"));
        MainActivity later = start(MainActivity.class);
        assertNull(shadowOf(later).getLastRequestedPermission());
    }

    @Test
    public void withoutAFixNoMarkIsPlacedAndFollowingWaits() throws Exception {
        // No location is set before start, so the screen opens without a fix; fixLater supplies
        // one from another thread after 2000 ms.
        MainActivity screen = start(MainActivity.class);
        waitFor(() -> screen.mMap != null);
        Thread fix = fixLater(place(16), 2000);
        Dialog before = latestDialog();
        // Without a fix, the marks button shows no dialog and following stays off. Once the fix
        // thread has finished, the same button opens a new dialog.
        screen.allMarks.performClick();
        assertEquals(before, latestDialog());
        screen.mylocationButton.performClick();
        assertFalse(screen.follow_location);
        fix.join();
        screen.allMarks.performClick();
        assertTrue(latestDialog() != before);
    }

    @Test
    public void theMapOpensAtOnceAndLeavesNothingRunningWhenClosed() throws Exception {
        setLocation(place(15));
        // openAndCloseTwice opens the screen, waits for mMap and closes it, twice over. Both
        // timers of every instance must be cancelled, and no location listener may remain
        // afterwards.
        for (MainActivity screen : openAndCloseTwice(MainActivity.class, opened -> opened.mMap)) {
            assertCancelled(screen.time);
            assertCancelled(screen.time2);
        }
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationOffStopsAddingAndAsksToTurnItOn() throws Exception {
        MainActivity screen = openMap(place(14));
        // With GPS off, the police button sends the user to the location settings instead of
        // opening its dialog.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Dialog before = latestDialog();
        screen.dpsButton.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertEquals(before, latestDialog());
    }
}
