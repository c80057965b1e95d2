/*
 * Signs the user in or registers them. Both requests share one Reply callback, and only the
 * refusal text differs between them. Both buttons check that the fields are filled before any
 * request is sent. The login field starts with the saved login, but the password is never filled
 * in. When autologin is already set, onCreate sends the stored pair without waiting for a click. A
 * refusal leaves autologin as it was, so the next start tries again.
 */
package ru.lanlelin.zet.rhelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.devspark.appmsg.AppMsg;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.lanlelin.zet.rhelper.request.ResultModel;

/**
 * Sign-in and registration. A success keeps the credentials and autologin=true in the "login"
 * preferences and opens the map; while autologin is on, the screen signs in by itself.
 */
public class LoginActivity extends AppCompatActivity {
    SharedPreferences prefs;
    EditText login;
    EditText password;
    EditText year;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // ChatFragment opens the same "login" file when it builds the user hash.
        prefs = getSharedPreferences("login", Context.MODE_MULTI_PROCESS);
        login = (EditText) findViewById(R.id.login_text);
        password = (EditText) findViewById(R.id.password_text);
        year = (EditText) findViewById(R.id.year_text);
        login.setText(prefs.getString("login", ""));

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked only for emptiness; spaces count as content and are sent as
                // typed.
                if (login.getText().toString().isEmpty() || password.getText().toString().isEmpty()) {
                    show("Введите логин и пароль", AppMsg.STYLE_INFO);
                } else {
                    signIn(login.getText().toString(), password.getText().toString());
                }
            }
        });
        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String l = login.getText().toString();
                final String p = password.getText().toString();
                // Registration also needs the year field, which is sent as the text the user
                // typed.
                if (l.isEmpty() || p.isEmpty() || year.getText().toString().isEmpty()) {
                    show("Для регистрации введите логин, пароль и год рождения", AppMsg.STYLE_INFO);
                    return;
                }
                // A registration that succeeds is handled like a sign-in, so the new credentials
                // are saved and the map opens without a separate sign-in.
                App.getAddUserApi().getData(App.REGISTER_SCRIPT, l, p, year.getText().toString()).enqueue(new Reply(l, p, "Такой логин уже занят"));
            }
        });

        // Runs after the listeners are set. If nothing was stored, the empty defaults are sent as
        // the login and password.
        if (prefs.getBoolean("autologin", false)) {
            signIn(prefs.getString("login", ""), prefs.getString("password", ""));
        }
    }

    private void signIn(String l, String p) {
        App.getResultApi().getData(App.LOGIN_SCRIPT, l, p).enqueue(new Reply(l, p, "Неверный логин или пароль"));
    }

    private void show(String text, AppMsg.Style style) {
        AppMsg.makeText(this, text, style).setLayoutGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL).show();
    }

    /** On "ok" keeps the credentials and opens the map; otherwise says why and stays. */
    private class Reply implements Callback<ResultModel> {
        /**
         * These values are written to the preferences only after an "ok" reply, so a refused
         * attempt keeps the earlier saved pair.
         */
        final String l;
        final String p;
        /**
         * Shown for every reply that is not "ok", including a missing body.
         */
        final String refusal;

        Reply(String l, String p, String refusal) {
            this.l = l;
            this.p = p;
            this.refusal = refusal;
        }

        @Override
        public void onResponse(Call<ResultModel> call, Response<ResultModel> response) {
            // Comparing from the literal means a null result counts as a refusal. Retrofit gives a
            // null body for a non-2xx reply, so such replies also count as refusals.
            if (response.body() != null && "ok".equals(response.body().getResult())) {
                // apply writes in the background, so the map can start before the write is done.
                prefs.edit().putString("login", l).putString("password", p).putBoolean("autologin", true).apply();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing this screen means back from the map does not return to the login form.
                finish();
            } else {
                show(refusal, AppMsg.STYLE_ALERT);
            }
        }

        @Override
        public void onFailure(Call<ResultModel> call, Throwable t) {
            show("Нет связи с сервером", AppMsg.STYLE_ALERT);
        }
    }
}
