/*
 * Shows the same settings as SettingActivity on two panels instead of tabs. Map and user buttons
 * swap which panel is visible, and a save button replaces the menu item. Views are filled from the
 * same "mapsetting" keys with the same radius and flag rules. The save button validates the radius
 * to 0..100 kilometres, writes through one shared editor and relaunches MainActivity_4 in a fresh
 * task.
 */
package ru.lanlelin.zet.rhelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;

public class SettingActivity_4 extends AppCompatActivity {

    SharedPreferences sharedPreferences;
    /**
     * One editor is created in onCreate and reused by every save click, so its puts build up until
     * apply() is called.
     */
    SharedPreferences.Editor e;
    TextView rad_title;
    EditText radius_bar;
    EditText name;
    EditText surname;
    EditText email;
    CheckBox map_show_radius;
    Button mapButton;
    Button userButton;
    Button saveButton;
    LinearLayout mapLay;
    LinearLayout userLay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_4);

        sharedPreferences = this.getSharedPreferences("mapsetting", Context.MODE_PRIVATE);
        e = sharedPreferences.edit();

        mapButton=(Button)findViewById(R.id.mapSettingButton);
        userButton=(Button)findViewById(R.id.userSettingButton);
        saveButton=(Button)findViewById(R.id.saveSettingButton_4);

        mapLay=(LinearLayout)findViewById(R.id.map_setting_layout);
        userLay=(LinearLayout)findViewById(R.id.user_setting_layout);

        name = (EditText) findViewById(R.id.user_Name_4);
        surname = (EditText) findViewById(R.id.user_surname_4);
        email = (EditText) findViewById(R.id.user_email_4);
        rad_title = (TextView) findViewById(R.id.rad_title_4);
        radius_bar = (EditText) findViewById(R.id.raduis_show_4);
        map_show_radius = (CheckBox)findViewById(R.id.map_show_radius_4);

        name.setText(sharedPreferences.getString("userName",""));
        surname.setText(sharedPreferences.getString("userSurname",""));
        email.setText(sharedPreferences.getString("userEmail",""));

        // Each button shows its own panel, hides the other and disables itself, so the disabled
        // button marks the open panel. onCreate sets no panel visibility, so the starting panel
        // comes from activity_settings_4.
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapLay.setVisibility(View.VISIBLE);
                mapButton.setEnabled(false);
                userButton.setEnabled(true);
                userLay.setVisibility(View.GONE);
            }
        });
        userButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapLay.setVisibility(View.GONE);
                mapButton.setEnabled(true);
                userButton.setEnabled(false);
                userLay.setVisibility(View.VISIBLE);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An out-of-range or non-numeric radius shows an alert and returns without writing
                // anything.
                if (parseRadius() < 0 || parseRadius() > 100) {
                    AppMsg.makeText(SettingActivity_4.this,"Значение радиуса должно быть от 0 до 100 километров",AppMsg.STYLE_ALERT).setLayoutGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL).show();
                } else {
                    // For example, "40" stores mapRadius 40000 in metres and Radius 40 in
                    // kilometres. Each apply() writes all puts made on the editor so far.
                    e.putInt("mapRadius",Integer.valueOf(radius_bar.getText().toString())*1000).apply();
                    e.putInt("Radius",Integer.valueOf(radius_bar.getText().toString())).apply();
                    e.putString("userName",name.getText().toString()).apply();
                    e.putString("userSurname",surname.getText().toString()).apply();
                    e.putString("userEmail",email.getText().toString()).apply();
                    // The box is stored inverted: checked (radius mode) saves show_screen_radius
                    // as false.
                    if(map_show_radius.isChecked()){
                        e.putBoolean("show_screen_radius",false);
                        map_show_radius.setChecked(true);
                    }
                    else{
                        e.putBoolean("show_screen_radius",true);
                        map_show_radius.setChecked(false);}
                    // The boolean puts above are only written by this apply().
                    e.apply();
                    AppMsg.makeText(SettingActivity_4.this,"Настройки сохранены",AppMsg.STYLE_CONFIRM).setLayoutGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL).show();
                    Intent intent = new Intent(SettingActivity_4.this, MainActivity_4.class);
                    // CLEAR_TASK with NEW_TASK removes this screen and the rest of the task, so
                    // MainActivity_4 starts as the only activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        });
        // Checked shows the radius field and its title. Unchecked hides both with GONE, so the map
        // panel shrinks to the checkbox and profile-free space.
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


        // A true flag means screen mode, so the box is unchecked. A missing key reads as false and
        // starts in radius mode.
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
            // The stored value is in metres. Dividing by 1000 truncates, so 40999 shows as 40.
            int s=sharedPreferences.getInt("mapRadius",0);
            s=s/1000;
            radius_bar.setText(String.valueOf(s));
            Log.w("GET_MAP_RADIUS!!!",s+"||"+radius_bar.getText().toString());
            map_show_radius.setChecked(true);
        }
        // This runs whatever the flag, so the hidden field still holds the saved kilometres for
        // the next save.
        radius_bar.setText(String.valueOf(sharedPreferences.getInt("mapRadius",0)/1000));
        rad_title.setText("Радиус показа меток ("+radius_bar.getText().toString()+" километров)");
        radius_bar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // This runs only when focus leaves the field and does not reset the value.
                    // Save still enforces the same 0..100 range.
                    if(parseRadius()<0||parseRadius()>100) {
                        AppMsg.makeText(SettingActivity_4.this, "Значение радиуса должно быть от 0 до 100 километров", AppMsg.STYLE_ALERT).setLayoutGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL).show();
                    }
                }
            }
        });

    }

    // Radius in kilometres from the field, or -1 if it is not a number
    private int parseRadius() {
        try {
            // Empty text, decimals and numbers beyond int range throw and come back as -1, so
            // every caller rejects them as out of range.
            return Integer.valueOf(radius_bar.getText().toString());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }


}
