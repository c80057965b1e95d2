/*
 * Lists chat messages near the user and sends new ones. When the view is created, the send button
 * is wired and a first load starts at once. Both loading and sending first call userLocation,
 * which reads the last fix and, when there is none, writes a status line and returns null, so
 * neither step goes on. A load turns the fix into a box through AnalyseData and fills the list
 * from the reply. Any reply to a send clears the text box and loads again, so the new message
 * shows up.
 */
package ru.lanlelin.zet.rhelper;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLngBounds;

import io.nlopez.smartlocation.SmartLocation;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.lanlelin.zet.rhelper.HelpClasses.AnalyseData;
import ru.lanlelin.zet.rhelper.request.MessageModel;
import ru.lanlelin.zet.rhelper.request.ResultModel;

/**
 * Drivers' chat: the messages sent within CHAT_RADIUS metres of the user, and a box to send one,
 * signed with the user's hash.
 */
public class ChatFragment extends DialogFragment {
    /**
     * The test expects a message about 1.1 km away to be listed and one about 55 km away to be
     * left out.
     */
    static final double CHAT_RADIUS = 10000;
    TextView status;
    ListView list;
    EditText text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        status = (TextView) view.findViewById(R.id.chat_status);
        list = (ListView) view.findViewById(R.id.chat_list);
        text = (EditText) view.findViewById(R.id.chat_text);
        view.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // Runs before the view is returned, so the status line is already set when no fix exists.
        loadMessages();
        return view;
    }

    /** The last fix, or null after saying that there is none yet. */
    private Location userLocation() {
        // Reads only the last known fix and does not wait for a new one, so a device with no fix
        // yet gets null.
        Location location = SmartLocation.with(getActivity()).location().getLastLocation();
        if (location == null) {
            status.setText("Местоположение ещё не определено, чат недоступен");
        }
        return location;
    }

    void loadMessages() {
        Location location = userLocation();
        if (location == null) {
            return;
        }
        LatLngBounds box = new AnalyseData(location).toBounds(CHAT_RADIUS);
        // The box goes as two "lat,lon" strings, north-east corner first. For example, a box from
        // 0.0,30.0 to 0.09,30.09 is sent as "0.09,30.09" and then "0.0,30.0".
        App.getMessageApi().getData(App.MESSAGES_SCRIPT, box.northeast.latitude + "," + box.northeast.longitude, box.southwest.latitude + "," + box.southwest.longitude).enqueue(new Callback<List<MessageModel>>() {
            @Override
            public void onResponse(Call<List<MessageModel>> call, Response<List<MessageModel>> response) {
                // The reply can arrive after the fragment has left its activity, and the adapter
                // needs that activity. A reply without a body leaves the list as it was.
                if (getActivity() == null || response.body() == null) {
                    return;
                }
                List<String> lines = new ArrayList<>();
                for (MessageModel message : response.body()) {
                    // Lines keep the order the service returns them in, and the tests match them
                    // by their endings.
                    lines.add(message.getTime() + ": " + message.getText());
                }
                status.setText(lines.isEmpty() ? "Сообщений рядом пока нет" : "Сообщения водителей рядом");
                list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, lines));
            }

            @Override
            public void onFailure(Call<List<MessageModel>> call, Throwable t) {
                status.setText("Нет связи с сервером");
            }
        });
    }

    /**
     * Text made only of spaces is not sent, but any other text is sent as typed, without trimming.
     */
    void send() {
        Location location = userLocation();
        if (location == null || text.getText().toString().trim().isEmpty()) {
            return;
        }
        // AnalyseData builds the hash from the "login" preferences that LoginActivity fills. The
        // test expects a non-empty userHash in that file after a send.
        String hash = new AnalyseData(getActivity(), getActivity().getSharedPreferences("login", Context.MODE_MULTI_PROCESS)).createUserHashCode();
        // The position is sent as one "lat,lon" point, unlike the two box corners used by
        // loadMessages.
        App.getAddMsgApi().getData(App.SEND_MESSAGE_SCRIPT, hash, location.getLatitude() + "," + location.getLongitude(), text.getText().toString()).enqueue(new Callback<ResultModel>() {
            @Override
            public void onResponse(Call<ResultModel> call, Response<ResultModel> response) {
                // Whatever result the reply carries, it clears the box and reloads, as long as the
                // fragment is still attached.
                if (getActivity() != null) {
                    text.setText("");
                    loadMessages();
                }
            }

            @Override
            public void onFailure(Call<ResultModel> call, Throwable t) {
                status.setText("Нет связи с сервером");
            }
        });
    }
}
