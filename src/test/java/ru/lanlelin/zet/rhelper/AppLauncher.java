/*
 * Runs as a test so that the app starts as the launcher would start it, then reports the first
 * screen both as text and as an image. The print method walks the view tree depth first. It writes
 * each visible TextView's text, or its hint in brackets when the text is empty, and skips hidden
 * branches entirely.
 */
package ru.lanlelin.zet.rhelper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app in its host here: the web service from stubs/ on this machine, then the launcher
 * activity that the manifest names. Prints what the first screen shows and saves a picture of it
 * as target/first-screen.png. Run it with: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppFixture {

    @Test
    public void launch() throws Exception {
        // Limited to this app's package, so only the app's own launcher entries are listed.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo launcher : launchers) {
            System.out.println("Launcher entry: " + launcher.activityInfo.name);
        }
        // The first entry is used. With no entries at all, get(0) throws and the run fails.
        Class<? extends Activity> first = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        // The intent keeps the launcher action and category and adds the class name, so the
        // activity gets what a tap on the home-screen icon would give it.
        Activity screen = Robolectric.buildActivity(first, new Intent(main).setClassName(app, first.getName())).setup().get();
        // Half a second of looper time lets posted work and quick service replies land before the
        // screen is read.
        settle(500);
        View root = screen.getWindow().getDecorView();
        System.out.println("First screen: " + first.getSimpleName() + " (" + screen.getTitle() + ")");
        print(root);
        // createBitmap throws on a zero width or height, so this depends on setup() having laid
        // out the decor view.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
    }

    static void print(View view) {
        // Skips both invisible and gone views, together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A view with no text and no hint prints as "[null]".
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
