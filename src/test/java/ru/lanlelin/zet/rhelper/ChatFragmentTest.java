/*
 * Checks the chat against the local web service. Messages are posted at two nearby points and one
 * far point, and the ChatFragment that MainActivity shows on start must list only the two nearby
 * ones. The chat opened by the map's button must then ignore blank text, send real text, clear the
 * box and reload to three lines. A second test starts without any fix and expects the no-location
 * status line.
 */
package ru.lanlelin.zet.rhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.widget.ListAdapter;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs each test in a simulated Android with the app's manifest and resources.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest extends AppFixture {

    /**
     * Gives an empty list while no adapter is set, so waitFor can poll it before the first reply
     * arrives.
     */
    static List<String> lines(ChatFragment chat) {
        List<String> lines = new ArrayList<>();
        ListAdapter adapter = chat.list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            lines.add(String.valueOf(adapter.getItem(i)));
        }
        return lines;
    }

    /**
     * Sends at once with execute(), so the messages are stored before the screen opens.
     */
    static void say(String user, LatLng at, String text) throws Exception {
        App.getAddMsgApi().getData(App.SEND_MESSAGE_SCRIPT, user, at.latitude + "," + at.longitude, text).execute();
    }

    @Test
    public void chatListsMessagesNearMeAndSendsMine() throws Exception {
        // place(41) is about 4.1° N, 34.1° E. Offsets of 0.01° north and 0.02° west are about 1.1
        // km and 2.2 km away, inside the chat radius, while 0.5° north is about 55 km away,
        // outside it.
        LatLng me = place(41);
        say("userA", offset(me, 0.01, 0), "Пробка на мосту");
        say("userB", offset(me, 0, -0.02), "Пост на выезде");
        say("userC", offset(me, 0.5, 0), "Далеко отсюда");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setLocation(me);
        MainActivity screen = start(MainActivity.class);
        // At start MainActivity shows a chat under the tag "dialogFragment"; the map's chat button
        // opens a second one tagged "fragment".
        ChatFragment shown = (ChatFragment) screen.getSupportFragmentManager().findFragmentByTag("dialogFragment");
        waitFor(() -> lines(shown).size() == 2);
        assertTrue(lines(shown).get(0).endsWith("Пробка на мосту"));
        assertTrue(lines(shown).get(1).endsWith("Пост на выезде"));

        // The chat button is clicked only after the map is ready.
        waitFor(() -> screen.mMap != null);
        screen.chatButton.performClick();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("fragment") != null);
        ChatFragment chat = (ChatFragment) screen.getSupportFragmentManager().findFragmentByTag("fragment");
        waitFor(() -> lines(chat).size() == 2);
        chat.text.setText("   ");
        chat.getView().findViewById(R.id.chat_send).performClick();
        // Gives a send, had one gone out, time to reload the list; the count must still be two.
        settle(500);
        assertEquals(2, lines(chat).size());
        chat.text.setText("Всем привет");
        chat.getView().findViewById(R.id.chat_send).performClick();
        waitFor(() -> lines(chat).size() == 3);
        assertTrue(lines(chat).get(2).endsWith("Всем привет"));
        assertEquals("", chat.text.getText().toString());
        // Read with MODE_PRIVATE; the app opens the same "login" file in multi-process mode.
        assertFalse(app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("userHash", "").isEmpty());
    }

    @Test
    public void chatWithoutALocationSaysSo() throws Exception {
        MainActivity screen = start(MainActivity.class);
        ChatFragment chat = (ChatFragment) screen.getSupportFragmentManager().findFragmentByTag("dialogFragment");
        // No fix was set, and the status line is written synchronously in onCreateView, so it is
        // checked right after start without waiting.
        assertTrue(chat.status.getText().toString().startsWith("Местоположение ещё не определено"));
    }
}
