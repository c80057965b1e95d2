/*
 * Puts the about_text string into the one-text layout that the learning and help screens also use.
 */
package ru.lanlelin.zet.rhelper;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/** What the app is. */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        ((TextView) findViewById(R.id.screen_text)).setText(R.string.about_text);
    }
}
