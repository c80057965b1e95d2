package ru.lanlelin.zet.rhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppFixture {

    static Set<String> tags(MainActivity screen) {
        Set<String> tags = new TreeSet<>();
        for (Marker m : screen.listOfMarkers) {
            tags.add(String.valueOf(m.getTag()));
        }
        return tags;
    }

    @Test
    public void mapShowsVisibleMarksByTypeGreyWhenOld() throws Exception {
        LatLng me = place(1);
        setLocation(me);
        seedMark("1", offset(me, 0.0007, 0), 5, "пост 12");
        seedMark("2", offset(me, -0.0007, 0), 90, "no_comment");
        seedMark("6", offset(me, 0.0007, 0.0002), 0, "");
        seedMark("3", offset(me, 0.01, 0), 0, "no_comment");
        MainActivity screen = start(MainActivity.class);
        waitFor(() -> screen.listOfMarkers.size() == 3);
        assertEquals(new TreeSet<>(java.util.Arrays.asList("1,n", "2,bw", "6")), tags(screen));
    }
}
