/*
 * Lets the user edit a profile (name, surname, email) and how map markers are limited, stored in
 * the private "mapsetting" shared preferences. onCreate builds a one-tab layout, fills the views
 * from saved values and wires a checkbox that switches between a chosen radius and the screen
 * area. The radius field is checked against 0..100 kilometres when it loses focus and again on
 * save from the action bar menu. A valid save writes every value through one shared editor and
 * relaunches MainActivity in a fresh task.
 */
package ru.lanlelin.zet.rhelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;

public class SettingActivity extends AppCompatActivity {
    /**
     * Opened in onCreate; every read and write in this screen goes to the "mapsetting" file.
     */
    SharedPreferences sharedPreferences;
    TextView rad_title;
    EditText radius_bar;
    EditText name;
    EditText surname;
    EditText email;
    CheckBox map_show_radius;
    /**
     * A single editor is created once and reused by every save, so puts pile up on it until an
     * apply() writes them.
     */
    SharedPreferences.Editor e;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sharedPreferences = this.getSharedPreferences("mapsetting", Context.MODE_PRIVATE);
        e = sharedPreferences.edit();

        // setup() must run before addTab when the TabHost is looked up by id rather than hosted by
        // a TabActivity.
        TabHost tabHost = (TabHost) findViewById(R.id.tabhost_setting);
        tabHost.setup();
        TabHost.TabSpec ts;
        ts = tabHost.newTabSpec("TAB_1");
        ts.setIndicator("Профиль").setContent(R.id.user_tab);
        tabHost.addTab(ts);


        rad_title = (TextView) findViewById(R.id.rad_title);
        radius_bar = (EditText) findViewById(R.id.raduis_show);
        name = (EditText) findViewById(R.id.user_Name);
        surname = (EditText) findViewById(R.id.user_surname);
        email = (EditText) findViewById(R.id.user_email);
        map_show_radius = (CheckBox)findViewById(R.id.map_show_radius);

        // Checked means markers within a chosen radius, so the radius field and its title are
        // shown. Unchecked means the screen area, and GONE hides both and frees their layout
        // space.
        map_show_radius.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    map_show_radius.setText("Отображение маркеров в выбранном радиусе");
            radius_bar.setVisibility(View.VISIBLE);
            rad_title.setVisibility(View.VISIBLE);
                    map_show_radius.setChecked(true);
               }
               else{
                    map_show_radius.setText("Отображение маркеров в зоне экарана");
                    radius_bar.setVisibility(View.GONE);
                    rad_title.setVisibility(View.GONE);
                    map_show_radius.setChecked(false);
               }
            }

        });


        name.setText(sharedPreferences.getString("userName",""));

        surname.setText(sharedPreferences.getString("userSurname",""));

        email.setText(sharedPreferences.getString("userEmail",""));


        // The stored flag is the inverse of the checkbox: true means screen mode, so the box is
        // unchecked. A missing key reads as false, so a first launch starts in radius mode.
        if(sharedPreferences.getBoolean("show_screen_radius",false)){
            map_show_radius.setText("Отображение маркеров в зоне экарана");
            radius_bar.setVisibility(View.GONE);
            rad_title.setVisibility(View.GONE);
            map_show_radius.setChecked(false);
        }
        else{
            map_show_radius.setText("Отображение маркеров в выбранном радиусе");
            radius_bar.setVisibility(View.VISIBLE);
            rad_title.setVisibility(View.VISIBLE);
            // The radius is stored in metres and shown in kilometres. Integer division truncates,
            // so 25500 becomes 25, and a missing key gives 0.
            int s=sharedPreferences.getInt("mapRadius",0);
            s=s/1000;
            radius_bar.setText(String.valueOf(s));
            Log.w("GET_MAP_RADIUS!!!",s+"||"+radius_bar.getText().toString());
            map_show_radius.setChecked(true);
        }
        // This runs in both branches, so the field holds the kilometre value even while it is
        // hidden in screen mode.
        radius_bar.setText(String.valueOf(sharedPreferences.getInt("mapRadius",0)/1000));
        // The title captures the value at load time; later edits to the field do not change it.
        rad_title.setText("Радиус показа меток ("+radius_bar.getText().toString()+" километров)");
        radius_bar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // This only warns when focus leaves the field and keeps the value, so save repeats
                // the check. Empty text parses as -1 and "150" is above 100, and both show the
                // message.
                if (!hasFocus) {
                    if(parseRadius()<0||parseRadius()>100) {
                        AppMsg.makeText(SettingActivity.this, "Значение радиуса должно быть от 0 до 100 километров", AppMsg.STYLE_INFO).setLayoutGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL).show();
                    }
                }
            }
        });
    }

    // Radius in kilometres from the field, or -1 if it is not a number
    private int parseRadius() {
        try {
            // Integer.valueOf throws NumberFormatException for empty text, decimals such as "2.5"
            // or numbers beyond int range. These become -1, so callers treat them as out of range.
            return Integer.valueOf(radius_bar.getText().toString());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_set, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.savesetting) {
            // Invalid input only shows an alert; nothing is written and the screen stays open.
            if (parseRadius() < 0 || parseRadius() > 100) {
                AppMsg.makeText(this,"Значение радиуса должно быть от 0 до 100 километров",AppMsg.STYLE_ALERT).setLayoutGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL).show();
            } else {
                // For example, field "25" stores mapRadius 25000 in metres and Radius 25 in
                // kilometres. The 0..100 check keeps the product within int range.
                e.putInt("mapRadius",Integer.valueOf(radius_bar.getText().toString())*1000).apply();
                e.putInt("Radius",Integer.valueOf(radius_bar.getText().toString())).apply();
                e.putString("userName",name.getText().toString()).apply();
                e.putString("userSurname",surname.getText().toString()).apply();
                e.putString("userEmail",email.getText().toString()).apply();
                // The checkbox is saved inverted, to match how onCreate reads show_screen_radius.
                if(map_show_radius.isChecked()){
                    e.putBoolean("show_screen_radius",false);
                    map_show_radius.setChecked(true);
                }
                else{
                    e.putBoolean("show_screen_radius",true);
                    map_show_radius.setChecked(false);}
                // The putBoolean calls above have no apply of their own, so this call writes the
                // flag.
                e.apply();
                AppMsg.makeText(this,"Настройки сохранены",AppMsg.STYLE_CONFIRM).setLayoutGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL).show();
                Intent intent = new Intent(SettingActivity.this, MainActivity.class);
                // CLEAR_TASK with NEW_TASK clears the current task, this screen included, before
                // MainActivity starts. Back therefore does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
