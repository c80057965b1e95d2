/*
 * Shows a loading line, asks the sponsor link script for a link, opens that link with ACTION_VIEW
 * and closes itself. If the body is missing, the link is missing or the network fails, the screen
 * stays open and shows a message asking the user to try later.
 */
package ru.lanlelin.zet.rhelper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.lanlelin.zet.rhelper.request.LinkModel;

/** "Help the project": asks the service for the sponsor link and opens it in a browser. */
public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        final TextView text = (TextView) findViewById(R.id.screen_text);
        text.setText("Загрузка ссылки…");
        App.getSponsorLinkApi().getData(App.SPONSOR_LINK_SCRIPT).enqueue(new Callback<LinkModel>() {
            @Override
            public void onResponse(Call<LinkModel> call, Response<LinkModel> response) {
                // The link is checked for null before it is parsed, so only a real string reaches
                // Uri.parse.
                if (response.body() != null && response.body().getlink() != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.body().getlink())));
                    // Finishing means that going back from the browser skips the loading screen.
                    finish();
                } else {
                    text.setText("Не удалось получить ссылку, попробуйте позже");
                }
            }

            @Override
            public void onFailure(Call<LinkModel> call, Throwable t) {
                text.setText("Не удалось получить ссылку, попробуйте позже");
            }
        });
    }
}
