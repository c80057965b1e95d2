/*
 * Robolectric tests type values into two settings screens and check what lands in the mapsetting
 * preferences. SettingActivity saves through a menu item, and SettingActivity_4 switches between
 * panels and saves with a button. Radii of 150 and -1 are refused, and then nothing at all is
 * saved. A valid radius is stored under mapRadius times 1000, so 15 becomes 15000 and 3 becomes
 * 3000, and the screen then opens its map screen.
 */
package ru.lanlelin.zet.rhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppFixture {

    SharedPreferences settings() {
        return app.getSharedPreferences("mapsetting", Context.MODE_PRIVATE);
    }

    @Test
    public void tabScreenSavesProfileAndRadiusAndRefusesABadRadius() {
        SettingActivity screen = start(SettingActivity.class);
        screen.name.setText("Иван");
        screen.email.setText("ivan@example.org");
        // A radius of 150 is refused: the save item writes nothing, not even the profile fields,
        // and opens no screen.
        screen.radius_bar.setText("150");
        shadowOf(screen).clickMenuItem(R.id.savesetting);
        assertFalse(settings().contains("mapRadius"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.radius_bar.setText("15");
        shadowOf(screen).clickMenuItem(R.id.savesetting);
        // A radius of 15 is stored as 15000 under mapRadius and as 15 under Radius.
        assertEquals(15000, settings().getInt("mapRadius", 0));
        assertEquals(15, settings().getInt("Radius", 0));
        assertEquals("Иван", settings().getString("userName", ""));
        assertEquals("ivan@example.org", settings().getString("userEmail", ""));
        // show_screen_radius is stored as the opposite of the box: false here with the box
        // checked, and true in the panel test with the box unchecked.
        assertFalse(settings().getBoolean("show_screen_radius", true));
        assertTrue("the box shows what was saved", screen.map_show_radius.isChecked());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A reopened screen reads the saved radius and name back into its fields.
        SettingActivity reopened = start(SettingActivity.class);
        assertEquals("15", reopened.radius_bar.getText().toString());
        assertEquals("Иван", reopened.name.getText().toString());
    }

    @Test
    public void panelScreenSwitchesPanelsAndSaves() {
        SettingActivity_4 screen = start(SettingActivity_4.class);
        // The user button shows the user panel, hides the map panel and disables itself.
        screen.userButton.performClick();
        assertEquals(View.VISIBLE, screen.userLay.getVisibility());
        assertEquals(View.GONE, screen.mapLay.getVisibility());
        assertFalse(screen.userButton.isEnabled());
        screen.surname.setText("Петров");
        // A radius of -1 blocks the whole save, so the surname is not stored either.
        screen.radius_bar.setText("-1");
        screen.saveButton.performClick();
        assertFalse(settings().contains("userSurname"));

        screen.mapButton.performClick();
        assertEquals(View.VISIBLE, screen.mapLay.getVisibility());
        // Unchecking the box hides the radius field, but a radius typed after that is still saved,
        // here as 3000.
        screen.map_show_radius.setChecked(false);
        assertEquals(View.GONE, screen.radius_bar.getVisibility());
        screen.radius_bar.setText("3");
        screen.saveButton.performClick();
        assertEquals("Петров", settings().getString("userSurname", ""));
        assertEquals(3000, settings().getInt("mapRadius", 0));
        assertEquals(true, settings().getBoolean("show_screen_radius", false));
        assertFalse("the box shows what was saved", screen.map_show_radius.isChecked());
        assertEquals(View.GONE, screen.radius_bar.getVisibility());
        assertEquals(MainActivity_4.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
