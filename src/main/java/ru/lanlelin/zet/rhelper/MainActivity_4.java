/*
 * Shows road marks of six types on a map around the device. Users can add marks, confirm or reject
 * marks near them, filter which types load, let the camera follow them, and plan a driving route.
 * onCreate binds the views and asks for the map. onMapReady then wires every handler, starts
 * location updates and starts two repeating timers. loadMarks fetches marks inside the visible
 * region and reconciles them with listOfMarkers, whose tags read "type,state" or a bare type.
 * Every second, MarkAccepted passes each loaded marker to AnalyseData and prompts the user about
 * the marker it returns.
 */
package ru.lanlelin.zet.rhelper;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.devspark.appmsg.AppMsg;
import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.RouteException;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import io.nlopez.smartlocation.OnGeocodingListener;
import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.geocoding.utils.LocationAddress;
import io.nlopez.smartlocation.location.config.LocationParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.lanlelin.zet.rhelper.HelpClasses.AnalyseData;
import ru.lanlelin.zet.rhelper.HelpClasses.LocationRequester;
import ru.lanlelin.zet.rhelper.request.CoordModel;
import ru.lanlelin.zet.rhelper.request.ResultModel;
import ru.lanlelin.zet.rhelper.request.addMarkApi;
import ru.lanlelin.zet.rhelper.request.getMarksApi;
import ru.lanlelin.zet.rhelper.serv.NotifService;

/**
 * The activity is both the map callback and the routing listener. getMapAsync(this) leads to
 * onMapReady, and every Routing built with withListener(this) reports back to the four routing
 * callbacks below. Most state sits in package-private fields that the many anonymous listeners
 * share.
 */
public class MainActivity_4 extends AppCompatActivity implements OnMapReadyCallback, RoutingListener {
    /**
     * Assigned only in onMapReady. initToggle, mapsettings, createNewMark and nonstopUpdater all
     * run after that assignment, so every handler and timer that reads this field sees the ready
     * map.
     */
    GoogleMap mMap;
    ToggleButton chatButton;
    ToggleButton radarButton;
    ToggleButton dpsButton_4;
    ToggleButton mylocationButton;
    ToggleButton filterButton;
    ToggleButton allMarks;
    ToggleButton traficButton;
    /**
     * Holds every mark drawn from the server or added by the user. Server marks carry a tag such
     * as "1,n" or "3,bw", and user-added marks a bare type such as "2". loadMarks, clearMarkerList
     * and inMarkerList keep the list in step with the map.
     */
    ArrayList<Marker> listOfMarkers;
    /**
     * Holds the last marker created anywhere in the activity and is overwritten on each add. It
     * serves only as a short-lived reference right after addMarker.
     */
    Marker marker;
    /**
     * Toggles between 0 and 1 in the location listener, so loadMarks runs on the first update of
     * each pair.
     */
    int loadCounter = 0;
    Toolbar toolbar;
    Boolean flag = false;
    /**
     * Each flag decides whether one mark type is requested: avarfilt adds type 3, pomoshfilt type
     * 4, dpsfilt type 1 and radarfilt type 2. The filter dialog writes them, and they start as
     * true on every create.
     */
    Boolean avarfilt = true;
   Boolean pomoshfilt = true;
    Boolean dpsfilt = true;
   Boolean radarfilt = true;
    private GoogleApiClient client;
    /**
     * Kept as fields so that listeners nested inside these dialogs can dismiss the outer dialog
     * after adding a mark.
     */
    AlertDialog builder;
    AlertDialog builderlong;
    Button goPlaceButton;
    Button findplaceButton;
    Button cancelPlaceButton;
    /**
     * The place found by the address search. goPlaceButton routes to it, and a new search or a
     * cancel removes it.
     */
    Marker timePlaceMarker;
    /**
     * The arrow marker shown in follow mode instead of the built-in location dot. It is null until
     * follow mode is first switched on.
     */
    Marker userMarker;
    /**
     * When true, location updates and the one-second timer keep the camera on the device.
     * last_follow saves this value while the place-search panel is open.
     */
    Boolean follow_location = false;
    Boolean last_follow;
    SmartLocation smartLocation;
    /**
     * Marks the user has answered, added or had auto-declined. MarkAccepted passes this list to
     * AnalyseData.findCheckMarker together with each loaded marker. updateListMarker can add the
     * same marker more than once.
     */
    ArrayList<Marker> acceptedMarkers;
    ImageButton yesButton;
    ImageButton noButton;
    ImageButton stoproadButton;
    /**
     * Counts MarkAccepted hits on a type "1" mark that is still waiting for an answer. The sound
     * plays only while it is 0. At 20 the mark is declined automatically. The yes, no and
     * automatic paths all reset it to 0.
     */
    int checker_accept;
    ImageButton zoominButton;
    ImageButton zoomoutButton;
    EditText placeText;
    /**
     * The start and end markers of the drawn route. They are removed when a new route arrives or
     * the stop button is pressed.
     */
    ArrayList<Marker> routeMarkers;
    /**
     * Set to true by onRoutingSuccess and to false by the stop button. Code that clears the map
     * checks it and requests the route again, because a clear also removes the route polylines.
     */
    Boolean way = false;

    /**
     * The route endpoints, kept as fields so that onRoutingSuccess can place its markers and later
     * map clears can rebuild the same route.
     */
    protected LatLng start = null;
    protected LatLng end = null;
    /**
     * Created in onRoutingSuccess, so it stays null until the first route succeeds.
     */
    private List<Polyline> polylines;
    private static final int[] COLORS = new int[]{R.color.colorPrimaryDark, R.color.colorPrimary, R.color.wallet_holo_blue_light, R.color.colorAccent, R.color.primary_dark_material_light};
    private static final LatLng TODO = null;
    /**
     * The visible region, captured in loadMarks on the calling thread before the request thread
     * reads it.
     */
    LatLngBounds bounds;
    /**
     * A scratch list for clearMarkerList. Markers are collected here and removed afterwards,
     * because removing from listOfMarkers inside its own for-each loop would throw
     * ConcurrentModificationException.
     */
    ArrayList<Marker> forRemove;
    /**
     * Vibration lengths in milliseconds, passed to Vibrator.vibrate: a short tap for button
     * presses and a longer buzz when a mark needs confirming.
     */
    int ADDMARK_VIBE = 40;
    int ACCEPT_VIBE = 150;
    /**
     * The timers of nonstopUpdater, cancelled in onDestroy.
     */
    Timer time;
    Timer time2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_4);
        toolbar = (Toolbar) findViewById(R.id.toolbar_4);
        // Sets the layout toolbar as the custom view of the support action bar.
        getSupportActionBar().setCustomView(toolbar);
        // The lists are created here, before the map callback, because the handlers, loadMarks and
        // MarkAccepted all iterate them.
        listOfMarkers = new ArrayList<>();
        acceptedMarkers = new ArrayList<>();
        routeMarkers = new ArrayList<>();
        forRemove = new ArrayList<>();
        yesButton = (ImageButton) findViewById(R.id.accept_mark_button_4);
        noButton = (ImageButton) findViewById(R.id.decline_mark_button_4);
        zoominButton = (ImageButton) findViewById(R.id.zoominButton_4);
        zoomoutButton = (ImageButton) findViewById(R.id.zoomoutButton_4);
        stoproadButton = (ImageButton) findViewById(R.id.stoproadbutton_4);
        chatButton=(ToggleButton)findViewById(R.id.chatshow_4);
        mylocationButton = (ToggleButton) findViewById(R.id.mylocation_button_4);
        radarButton = (ToggleButton) findViewById(R.id.radar_button_4);
        findplaceButton = (Button) findViewById(R.id.findplacebutton_4);
        goPlaceButton = (Button) findViewById(R.id.gopacebutton_4);
        cancelPlaceButton = (Button) findViewById(R.id.cancelfindplace_4);
        placeText = (EditText) findViewById(R.id.placetext_4);
        // follow_location still holds its initial false at this point, so the first branch runs
        // and the button starts unchecked with the off icon.
        if (follow_location == false) {
            mylocationButton.setChecked(false);
            mylocationButton.setBackgroundResource(R.mipmap.mylocation_off);
        } else {
            mylocationButton.setChecked(true);
            mylocationButton.setBackgroundResource(R.mipmap.mylocation);
        }
        // The radar choice lives in the "scanRadar" preferences, which other processes can share
        // through MODE_MULTI_PROCESS. If scanning was left on, NotifService is started again with
        // this screen.
        SharedPreferences scanPref = this.getSharedPreferences("scanRadar", MODE_MULTI_PROCESS);
        if (!scanPref.getBoolean("scanEnabled", false)) {
            radarButton.setChecked(false);
            radarButton.setBackgroundResource(R.mipmap.radar);
        } else {
            radarButton.setChecked(true);
            radarButton.setBackgroundResource(R.mipmap.radar_on);
            startNotifService();
        }
        filterButton = (ToggleButton) findViewById(R.id.filter_4);
        allMarks = (ToggleButton) findViewById(R.id.allmarks_4);
        dpsButton_4 = (ToggleButton) findViewById(R.id.dpsButton_res_4);
        traficButton = (ToggleButton) findViewById(R.id.trafic_button_4);
        // The map loads asynchronously. Everything that needs it waits for onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapView_4);
        mapFragment.getMapAsync(this);
        // onFirstStart shows the privacy dialog only when the stored first-start flag is unset.
        // The chat fragment below opens on every create.
        onFirstStart();
        DialogFragment dial= new ChatFragment();
        dial.show(getSupportFragmentManager(),"dialogFragment");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Each case either opens another screen or switches the layout into place-search mode.
        // Every case then falls through to the super call.
        switch (id) {
            case R.id.settings_menu_4: {
                Intent intent = new Intent(this, SettingActivity_4.class);
                startActivity(intent);
                break;
            }
            case R.id.about_menu_4: {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            }
            // Stores autologin as false in the shared "login" preferences before returning to
            // LoginActivity. CLEAR_TOP drops the activities above an existing LoginActivity on the
            // back stack.
            case R.id.exit_menu_4: {
                SharedPreferences pref_saver = getSharedPreferences("login", MODE_MULTI_PROCESS);
                SharedPreferences.Editor e = pref_saver.edit();
                e.putBoolean("autologin", false);
                e.apply();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            case R.id.learn_menu_4: {
                Intent intent = new Intent(this, LearningActivity.class);
                startActivity(intent);
                break;
            }
            // Route-by-address mode hides the mark, filter, location, radar and traffic controls
            // and shows the search panel. It saves the follow flag and turns following off so the
            // camera stays on the search result. goPlaceButton and cancelPlaceButton restore both.
            case R.id.createroad_4: {
                dpsButton_4.setVisibility(View.GONE);
                allMarks.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                mylocationButton.setVisibility(View.GONE);
                radarButton.setVisibility(View.GONE);
                traficButton.setVisibility(View.GONE);
                goPlaceButton.setVisibility(View.VISIBLE);
                findplaceButton.setVisibility(View.VISIBLE);
                placeText.setVisibility(View.VISIBLE);
                cancelPlaceButton.setVisibility(View.VISIBLE);
                last_follow = follow_location;
                follow_location = false;
                break;
            }
            // Shares a plain-text invitation through the system chooser. A missing handler is
            // caught and shown as a toast instead of crashing.
            case R.id.talk_friends_menu_4: {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String textToSend = "Привет! Есть очень крутое приложение для водителей! Вот ссылка на их группу: https://group.example/public!";
                intent.putExtra(Intent.EXTRA_TEXT, textToSend);
                try {
                    startActivity(Intent.createChooser(intent, "Описание действия"));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), "Some error", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.help_to_proj_menu_4: {
                Intent prj = new Intent(this, HelpActivity.class);
                startActivity(prj);
                break;
            }
            // Opens the group page in a browsable activity. Unlike the share case, this
            // startActivity call has no try block.
            case R.id.vk_menu_4: {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("https://group.example/public"));
                startActivity(intent);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // getLastLocation can be null before the first fix. getLatitude then throws, the catch
        // shows an alert, and the camera keeps its default position.
        try {
            Log.w("ПОПЫТКАПОСТАВИТЬ_КАМЕРУ", "ПРОБУЕМ");
            Location location_flag = SmartLocation.with(MainActivity_4.this).location().getLastLocation();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location_flag.getLatitude(), location_flag.getLongitude()), 18.0f));
        } catch (Exception e) {
            AppMsg.makeText(MainActivity_4.this, "Не удалось определить точное местоположение во время загрузки", AppMsg.STYLE_ALERT).setLayoutGravity(Gravity.CENTER).show();
        }
        // The field is set before the setup calls below, since their listeners read mMap rather
        // than the parameter.
        mMap = googleMap;
        // Order of setup: initToggle registers the button and map handlers, mapsettings starts
        // location updates, createNewMark wires the police-mark button, and nonstopUpdater starts
        // the timers.
        initToggle(mMap);

        mapsettings(mMap);
        createNewMark(mMap);
        nonstopUpdater();
    }

    private void mapsettings(final GoogleMap map) {


        // Everything in this method, including the location updates, runs only if fine or coarse
        // location permission is granted. Without either, the map keeps its default gestures and
        // marks load only through the timer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // All gestures are switched off first, and the wanted ones are switched back on after
            // the listener is registered. Zoom controls and the map toolbar stay off.
            map.getUiSettings().setAllGesturesEnabled(false);
            map.setMyLocationEnabled(true);
            // The built-in location button is hidden because mylocationButton takes over its role.
            map.getUiSettings().setMyLocationButtonEnabled(false);

            // NAVIGATION parameters request frequent updates. Each update moves the arrow marker
            // if one exists and, in follow mode, recentres the camera on the new position.
            SmartLocation.with(MainActivity_4.this).location().config(LocationParams.NAVIGATION).start(new OnLocationUpdatedListener() {
                @Override
                public void onLocationUpdated(Location location) {

                    if (userMarker != null) {
                        userMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                    if (follow_location == true) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                    }

                    // marks are reloaded on every second location update
                    switch (loadCounter) {
                        // For example, updates arrive with counter 0, 1, 0: the first loads marks
                        // and sets 1, the second only resets to 0, and the third loads again.
                        case 0: {

                            loadMarks(map, location);
                            loadCounter++;
                            break;
                        }
                        case 1: {
                            loadCounter = 0;
                            break;
                        }
                    }
                }

            });


            map.getUiSettings().setScrollGesturesEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setTiltGesturesEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);

        }
    }

    public void MarkAccepted(Location location) {
        // For each loaded marker, a marker that AnalyseData returns either gets a yes/no prompt,
        // when its tag from AnalyseData is "1", or goes straight to markacceptType with that tag
        // as the type.
        if (listOfMarkers != null) {
            // Built on each call from the location passed in, which the one-second timer reads
            // fresh each time.
            AnalyseData ad = new AnalyseData(location);
            for (Marker m : listOfMarkers) {
                final Marker finded = ad.findCheckMarker(m, acceptedMarkers);
                if (finded != null) {
                    String tag = ad.getTagFromMarker(finded);
                    // Checked before the tag, so after 20 counted hits the found mark is declined
                    // with type "2" and the prompt buttons are hidden, whatever its tag. At one
                    // hit per second that is about 20 seconds.
                    if(checker_accept==20){
                    noButton.setVisibility(View.GONE);
                    yesButton.setVisibility(View.GONE);
                    markacceptType(finded,"2");
                        checker_accept = 0;
                    }
                    else{
                    switch (tag) {
                        case "1": {
                            // The sound and the vibration fire only on the first hit. Later hits
                            // only raise the counter until an answer or the automatic decline
                            // resets it.
                            if (checker_accept < 1) {
                                // The player releases itself on completion, so repeated alerts do
                                // not pile up players.
                                MediaPlayer mp = MediaPlayer.create(MainActivity_4.this, R.raw.sound_accept);
                                mp.setLooping(false);
                                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer player) {
                                        player.release();
                                    }
                                });
                                mp.start();
                                Vibrator vibe = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                                vibe.vibrate(ACCEPT_VIBE);
                            }
                            checker_accept++;
                            // The alert icon marks which mark the prompt refers to. markacceptType
                            // later sets the icon again from the tag state.
                            finded.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dps_64_alert));

                              yesButton.setVisibility(View.VISIBLE);
                              // The listeners are replaced on every hit and each captures the
                              // current finded. A tap therefore answers the most recently found
                              // mark.
                              yesButton.setOnClickListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View v) {
                                      Vibrator vibe = (Vibrator) MainActivity_4.this.getSystemService(Context.VIBRATOR_SERVICE);
                                      vibe.vibrate(ADDMARK_VIBE);
                                      // Yes passes type "1": markacceptType reports the position
                                      // through updateMark and restores the normal icon.
                                      markacceptType(finded, "1");
                                      yesButton.setVisibility(View.GONE);
                                      noButton.setVisibility(View.GONE);
                                      checker_accept = 0;
                                  }
                              });
                              noButton.setVisibility(View.VISIBLE);
                              noButton.setOnClickListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View v) {

                                      Vibrator vibe = (Vibrator) MainActivity_4.this.getSystemService(Context.VIBRATOR_SERVICE);
                                      vibe.vibrate(ADDMARK_VIBE);
                                      // No passes type "2": nothing is sent, and markacceptType
                                      // only toggles the icon between its normal and grey forms.
                                      markacceptType(finded, "2");
                                      yesButton.setVisibility(View.GONE);
                                      noButton.setVisibility(View.GONE);
                                      checker_accept = 0;

                                  }
                              });

                            break;
                        }
                        default: {
                            // Any tag other than "1" becomes the type, so no server call is made.
                            // The mark is recorded as accepted, and its state flips only when its
                            // tag contains a comma.
                            markacceptType(finded, tag);

                            break;
                        }
                    }
                }}
            }
        }
    }

    /**
     * Appends without a duplicate check, because ArrayList.add accepts repeats.
     */
    private void updateListMarker(Marker marker) {
        acceptedMarkers.add(marker);
        Log.w("ACCEPT_MARKER", "YES");
    }

    /**
     * Applies the user's verdict to a marker. Type "1" confirms: it reports the position through
     * updateMark and resets the marker to its normal icon with state "n". Any other type flips
     * between the normal and grey icons, depending on the state after the comma. Every marker
     * passed in is added to acceptedMarkers. Bare tags, such as "5", "6" and the marks the user
     * adds, keep their icon and tag.
     */
    private void markacceptType(Marker marker, String type) {
        if (type.equals("1")) {
            updateMark(marker.getPosition());

        }
            updateListMarker(marker);
        Log.w("MARKER_ACCEPTED", marker.getTag().toString());
        // A bare tag (a mark the user has just added, or types 5 and 6) has no state to flip.
        if (!marker.getTag().toString().contains(",")) return;
        // Only types 1 to 4 have grey variants. Any other prefix leaves both icon and tag
        // unchanged after the marker has been recorded.
        String mt = marker.getTag().toString().split(",")[0];

        switch (mt) {
            case "1": {

                if (type.equals("1")) {

                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dps_64));
                    marker.setTag("1,n");

                } else {
                    // The part after the comma is the state. For example, "1,n" with type "2"
                    // becomes "1,bw" with the grey icon, and a second call turns it back to "1,n".
                    if (marker.getTag().toString().split(",")[1].equals("n")) {

                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dps_64_bw));
                        marker.setTag("1,bw");
                    } else {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dps_64));
                        marker.setTag("1,n");
                    }
                }
                break;
            }
            case "2": {
                if (type.equals("1")) {

                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.radar_64));
                    marker.setTag("2,n");
                } else {
                    if (marker.getTag().toString().split(",")[1].equals("n")) {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.radar_64_bw));
                        marker.setTag("2,bw");
                    } else {
                        marker.setIcon((BitmapDescriptorFactory.fromResource(R.mipmap.radar_64)));
                        marker.setTag("2,n");
                    }
                }
                break;
            }
            case "3": {
                if (type.equals("1")) {

                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_avaria_64));
                    marker.setTag("3,n");
                } else {
                    if (marker.getTag().toString().split(",")[1].equals("n")) {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_avaria_64_bw));
                        marker.setTag("3,bw");
                    } else {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_avaria_64));
                        marker.setTag("3,n");
                    }
                }
                break;
            }
            case "4": {
                if (type.equals("1")) {

                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pomosh_64));
                    marker.setTag("4,n");
                } else {
                    if (marker.getTag().toString().split(",")[1].equals("n")) {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pomosh_64_bw));
                        marker.setTag("4,bw");
                    } else {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pomosh_64));
                        marker.setTag("4,n");
                    }
                }
                break;
            }

        }
    }


    public void loadMarks(final GoogleMap map, final Location location) {

        SharedPreferences pref_radius = getSharedPreferences("mapsetting", MODE_MULTI_PROCESS);
        int radius = pref_radius.getInt("mapRadius", 1000);
        Log.w("RADIUS", String.valueOf(Double.valueOf(radius)));
        // Retrofit services come from App. The request goes out from a new thread, while the
        // response handling below touches the map.
        final getMarksApi api = App.getMarksApi();
        // Read here on the calling thread, before the request thread starts, and shared through
        // the field.
        bounds = map.getProjection().getVisibleRegion().latLngBounds;
        // The list of types follows a fixed order 3,1,2,4. With all four filters on at zoom 15 the
        // result is "3,1,2,4,5,6". With all filters off it stays empty and neither 5 nor 6 is
        // appended.
        String types = "";
        if (avarfilt) {
            if (types.equals(""))

                types = "3";

            else
                types += ",3";
        }
        if (dpsfilt) {
            if (types.equals(""))

                types = "1";

            else
                types += ",1";
        }
        if (radarfilt) {
            if (types.equals(""))

                types = "2";

            else
                types += ",2";
        }
        if (pomoshfilt) {
            if (types.equals(""))

                types = "4";

            else
                types += ",4";
        }
        if (types.length() > 0)
            types += ",5";
        // Type 6 is requested only at zoom 14 or closer, and only when at least one filter is on.
        if (map.getCameraPosition().zoom >= 14.0f && types.length() > 0)
            types += ",6";
        // A final copy is needed so that the anonymous thread body can capture it.
        final String finalTypes = types;


        // The thread only builds and enqueues the call. Retrofit on Android delivers onResponse on
        // the main thread, where adding and removing markers is allowed.
        Thread t1 = new Thread(new TimerTask() {
            @Override
            public void run() {
                // The corners are sent as "lat,lon" strings, northeast first, followed by the
                // comma-separated type list.
                final Call<List<CoordModel>> response = api.getData("getNewMark.php", String.valueOf(bounds.northeast.latitude) + "," + String.valueOf(bounds.northeast.longitude), String.valueOf(bounds.southwest.latitude) + "," + String.valueOf(bounds.southwest.longitude),finalTypes);
                Log.w("URL_loadMarks", response.request().url().toString());


                response.enqueue(new Callback<List<CoordModel>>() {

                    @Override
                    public void onResponse(Call<List<CoordModel>> call, Response<List<CoordModel>> response) {

                        // With a body, markers missing from the reply are removed first. Each row
                        // is then added only if inMarkerList finds no marker with the same
                        // position and type, so existing markers keep their current state.
                        if (response.body() != null) {
                            if (listOfMarkers != null) {
                                clearMarkerList(response);
                                for (CoordModel it : response.body()) {
                                    if (!inMarkerList(new LatLng(Double.valueOf(it.getLat()), Double.valueOf(it.getLon())), it.getM_type())) {
                                        // For types 1 to 4, a btw value of 60 or more draws the
                                        // grey icon with state "bw" and anything lower draws state
                                        // "n". For example, "75" gives "1,bw" and "12" gives
                                        // "1,n". Rows with any other type are skipped.
                                        switch (it.getM_type()) {
                                            case "1": {
                                                marker = map.addMarker(new MarkerOptions()
                                                        .position(new LatLng(Double.valueOf(it.getLat()), Double.valueOf(it.getLon()))));
                                                if (Integer.valueOf(it.getBtw()) >= 60) {
                                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dps_64_bw));
                                                    marker.setTag("1,bw");
                                                } else {
                                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dps_64));
                                                    marker.setTag("1,n");
                                                }
                                                // A type 1 marker gets a title only when its comment
                                                // is non-empty, so an empty comment shows no info
                                                // window text.
                                                if (!it.getComment().equals(""))
                                                    marker.setTitle(it.getComment());
                                                listOfMarkers.add(marker);
                                                break;
                                            }
                                            case "2": {
                                                marker = map.addMarker(new MarkerOptions()

                                                        .position(new LatLng(Double.valueOf(it.getLat()), Double.valueOf(it.getLon())))
                                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.radar_64)));

                                                if (Integer.valueOf(it.getBtw()) >= 60) {
                                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.radar_64_bw));
                                                    marker.setTag("2,bw");
                                                } else {
                                                    marker.setIcon((BitmapDescriptorFactory.fromResource(R.mipmap.radar_64)));
                                                    marker.setTag("2,n");
                                                }

                                                listOfMarkers.add(marker);
                                                break;
                                            }
                                            case "3": {

                                                marker = map.addMarker(new MarkerOptions()
                                                        .position(new LatLng(Double.valueOf(it.getLat()), Double.valueOf(it.getLon())))
                                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_avaria_64)));

                                                if (Integer.valueOf(it.getBtw()) >= 60) {
                                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_avaria_64_bw));
                                                    marker.setTag("3,bw");
                                                } else {
                                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_avaria_64));
                                                    marker.setTag("3,n");
                                                }

                                                listOfMarkers.add(marker);
                                                break;
                                            }
                                            case "4": {
                                                marker = map.addMarker(new MarkerOptions()
                                                        .position(new LatLng(Double.valueOf(it.getLat()), Double.valueOf(it.getLon())))
                                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pomosh_64))
                                                        .title(it.getComment()));

                                                if (Integer.valueOf(it.getBtw()) >= 60) {
                                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pomosh_64_bw));
                                                    marker.setTag("4,bw");
                                                } else {
                                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pomosh_64));
                                                    marker.setTag("4,n");
                                                }

                                                listOfMarkers.add(marker);
                                                break;
                                            }
                                            case "5": {
                                                marker = map.addMarker(new MarkerOptions()
                                                        .position(new LatLng(Double.valueOf(it.getLat()), Double.valueOf(it.getLon())))
                                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.adv_icon))
                                                        .anchor(0.5f, 0.5f)
                                                        .title(it.getComment()));
                                                // Types 5 and 6 carry a bare tag and a centred
                                                // anchor, and they open their info window at once.
                                                // The map shows only one info window at a time, so
                                                // the last one added stays open.
                                                marker.setTag("5");
                                                marker.showInfoWindow();

                                                listOfMarkers.add(marker);
                                                break;
                                            }
                                            case "6": {
                                                marker = map.addMarker(new MarkerOptions()
                                                        .position(new LatLng(Double.valueOf(it.getLat()), Double.valueOf(it.getLon())))
                                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.stat_camera))
                                                        .anchor(0.5f, 0.5f));
                                                marker.setTag("6");
                                                marker.showInfoWindow();

                                                listOfMarkers.add(marker);
                                                break;
                                            }
                                        }
                                    }

                                }
                            }
                        } else {

                            // A null body, such as an error status, removes every listed marker
                            // from the map and empties the list.
                            for (final Marker m : listOfMarkers) {

                                m.remove();
                            }
                            listOfMarkers.clear();
                        }
                    }

                    // Failures are ignored. The map keeps its markers until the next load.
                    @Override
                    public void onFailure(Call<List<CoordModel>> call, Throwable t) {
                    }

                });

            }
        });
        t1.start();

    }

    public void addMarks(LatLng coord, String type, String comment) {
        Log.w("ADD_MARK_TYPE", type);
        addMarkApi api = App.getAddMarkApi();
        // The timestamp has minute precision in the device's default time zone and locale.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String date = df.format(Calendar.getInstance().getTime());
        // The position is sent as "lat,lon". The caller has already drawn the marker locally
        // whether or not the request succeeds.
        Call<ResultModel> responce = api.getData("addmark.php", type, date, String.valueOf(coord.latitude) + "," + String.valueOf(coord.longitude), comment);
        Log.w("URL_ADD", responce.request().url().toString());
        // The reply is only logged. Failures are dropped without notice.
        responce.enqueue(new Callback<ResultModel>() {
            @Override
            public void onResponse(Call<ResultModel> call, Response<ResultModel> response) {
                Log.w("ADD_MARK", "YEAH!");

            }

            @Override
            public void onFailure(Call<ResultModel> call, Throwable t) {
            }
        });
    }

    /**
     * Sent only for a confirmed mark, from markacceptType with type "1". It goes to the update
     * endpoint with type "1" and the comment "no".
     */
    public void updateMark(LatLng coord) {
        addMarkApi api = App.getAddMarkApi();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String date = df.format(Calendar.getInstance().getTime());
        Call<ResultModel> responce = api.getData("updateMark.php", "1", date, String.valueOf(coord.latitude) + "," + String.valueOf(coord.longitude), "no");
        Log.w("URL_UPDATE", responce.request().url().toString());
        responce.enqueue(new Callback<ResultModel>() {
            @Override
            public void onResponse(Call<ResultModel> call, Response<ResultModel> response) {
                Log.w("UPDATE_MARK", "YEAH!");

            }

            @Override
            public void onFailure(Call<ResultModel> call, Throwable t) {
            }
        });
    }

    public void createNewMark(final GoogleMap map) {
        // Each tap vibrates and, when location services are on, asks for confirmation with an
        // optional comment field before posting a police mark at the device position.
        dpsButton_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator) MainActivity_4.this.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(ADDMARK_VIBE);
                if (isLocationOn()) {

                    View view = getLayoutInflater().inflate(R.layout.acceptdpsmark, null);
                    final AlertDialog builder = new AlertDialog.Builder(MainActivity_4.this).create();
                    builder.setTitle("Вы уверены?");
                    builder.setView(view);
                    Button yes = (Button) view.findViewById(R.id.yesdpsbutton);
                    Button no = (Button) view.findViewById(R.id.nodpsbutton);
                    final EditText msg = (EditText) view.findViewById(R.id.dpspostnumber);
                    yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LatLng loc = getUserLoc();
                            // Without a last location, getUserLoc shows an alert and the dialog
                            // stays open for another try.
                            if (loc == null) return;
                            addMarks(loc, "1", msg.getText().toString());
                            marker = map.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dps_64))
                                    .position(loc)
                                    .anchor(0.5f, 0.5f)
                                    .title(msg.getText().toString()));
                            // A bare "1" tag has no state part, so markacceptType leaves its icon
                            // alone. The marker also goes into acceptedMarkers, the list
                            // MarkAccepted passes to AnalyseData.
                            marker.setTag("1");
                            listOfMarkers.add(marker);
                            acceptedMarkers.add(marker);
                            builder.dismiss();
                        }
                    });
                    no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            builder.dismiss();
                        }
                    });

                    builder.show();
                }
            }
        });
    }

    public void addAllMarks() {
        // The position is fixed when the dialog opens. All three choices post that same point even
        // if the device moves before a choice is made.
        final LatLng loc = getUserLoc();
        if (loc == null) return;
        builder = new AlertDialog.Builder(this).create();
        View alertView = getLayoutInflater().inflate(R.layout.addnewmarks, null);
        builder.setView(alertView);
        Button avar_mark_Button = (Button) alertView.findViewById(R.id.avar_mark_Button);
        Button help_mark_Button = (Button) alertView.findViewById(R.id.help_mark_Button);
        Button radar_mark_Button = (Button) alertView.findViewById(R.id.radar_mark_Button);
        Vibrator vibe = (Vibrator) MainActivity_4.this.getSystemService(Context.VIBRATOR_SERVICE);
        vibe.vibrate(ADDMARK_VIBE);
        builder.setMessage("Новая метка");
        radar_mark_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Radar and accident marks are sent with "no_comment" and drawn at once with a
                // bare type tag.
                addMarks(loc, "2", "no_comment");
                marker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.radar_64))
                        .position(loc));
                marker.setTag("2");
                listOfMarkers.add(marker);

                builder.dismiss();
            }
        });
        avar_mark_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addMarks(loc, "3", "no_comment");
                marker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_avaria_64))
                        .position(loc));
                marker.setTag("3");
                listOfMarkers.add(marker);
                builder.dismiss();
            }
        });

        help_mark_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Help marks need a second dialog: one reason checkbox plus a phone number, filled
                // from the "user_Phone" value in the login preferences.
                AlertDialog.Builder typebuild = new AlertDialog.Builder(MainActivity_4.this);
                final View type_view = getLayoutInflater().inflate(R.layout.help_type_alert, null);
                typebuild.setView(type_view);
                final String[] marker_text = {""};
                final SharedPreferences prefs = getSharedPreferences("login", MODE_MULTI_PROCESS);
                final EditText phoneText = (EditText) type_view.findViewById(R.id.help_type_phone);
                phoneText.setText(prefs.getString("user_Phone", ""));
                typebuild.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        builder.dismiss();
                        dialog.dismiss();
                    }
                });
                callCheckType(type_view);
                typebuild.setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds the text as the reason plus the phone. The phone is saved back so
                        // the next help mark starts with it.
                        String txt = getMarkerText(type_view);
                        prefs.edit().putString("user_Phone", phoneText.getText().toString()).apply();
                        addMarks(loc, "4", txt + " телефон: " + phoneText.getText().toString());
                        marker = mMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pomosh_64))
                                .position(loc)
                                .title(txt + ", телефон: " + phoneText.getText().toString())
                                .infoWindowAnchor(50, 200));
                        marker.setTag("4");
                        listOfMarkers.add(marker);
                        // Clearing the map removes every marker and polyline. The route is
                        // requested again when one was shown, the emptied list lets loadMarks add
                        // every returned row again, and the outer dialog closes.
                        mMap.clear();
                        if (way) {
                            Routing routing = new Routing.Builder()
                                    .travelMode(AbstractRouting.TravelMode.DRIVING)
                                    .withListener(MainActivity_4.this)
                                    .waypoints(start, end)
                                    .build();
                            routing.execute();
                        }
                        listOfMarkers.clear();
                        loadMarks(mMap, SmartLocation.with(MainActivity_4.this).location().getLastLocation());
                        builder.dismiss();
                    }
                });

                typebuild.show();
            }

        });
        builder.show();

    }

    private String getMarkerText(View v) {

        // The checkboxes are read in order and the first checked one wins. callCheckType normally
        // allows only one. With none checked the result is empty, and each reason text ends with a
        // comma.
        String[] marker_text = {""};
        CheckBox frst, scnd, third, four;


        frst = (CheckBox) v.findViewById(R.id.first_type);

        scnd = (CheckBox) v.findViewById(R.id.second_type);

        third = (CheckBox) v.findViewById(R.id.third_type);

        four = (CheckBox) v.findViewById(R.id.fourth_type);
        return frst.isChecked() ? "Закончился бензин," : scnd.isChecked() ? "Сломался автомобиль," :
                third.isChecked() ? "Проблема со здоровьем," : four.isChecked() ? "Нужна буксировка," : "";
    }

    // only one help type can be checked at a time
    private void callCheckType(final View v) {
        final CheckBox frst, scnd, third, four;
        frst = (CheckBox) v.findViewById(R.id.first_type);
        scnd = (CheckBox) v.findViewById(R.id.second_type);
        third = (CheckBox) v.findViewById(R.id.third_type);
        four = (CheckBox) v.findViewById(R.id.fourth_type);
        // Checking a box disables the other three, and unchecking it enables them again. The same
        // pattern repeats for each box.
        frst.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    scnd.setEnabled(false);
                    third.setEnabled(false);
                    four.setEnabled(false);
                } else {
                    scnd.setEnabled(true);
                    third.setEnabled(true);
                    four.setEnabled(true);
                }
            }
        });
        scnd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    frst.setEnabled(false);
                    third.setEnabled(false);
                    four.setEnabled(false);
                } else {
                    frst.setEnabled(true);
                    third.setEnabled(true);
                    four.setEnabled(true);
                }
            }
        });
        third.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    frst.setEnabled(false);
                    scnd.setEnabled(false);
                    four.setEnabled(false);
                } else {
                    frst.setEnabled(true);
                    scnd.setEnabled(true);
                    four.setEnabled(true);
                }
            }
        });
        four.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    frst.setEnabled(false);
                    scnd.setEnabled(false);
                    third.setEnabled(false);
                } else {
                    frst.setEnabled(true);
                    scnd.setEnabled(true);
                    third.setEnabled(true);
                }
            }
        });

    }

    /**
     * True when a loaded marker has exactly equal coordinates and a tag whose type, the part
     * before any comma, equals the given string. For example, a row at "55.1","37.2" with type "1"
     * matches a marker at (55.1, 37.2) tagged "1,n".
     */
    public boolean inMarkerList(LatLng coord, String tag) {
        // Latitude, longitude and the tag prefix must all match exactly. A bare tag such as "2"
        // splits into itself, so user-added marks match too.
        boolean b = false;
        for (Marker m : listOfMarkers) {
            if (m.getPosition().longitude == coord.longitude && m.getPosition().latitude == coord.latitude && m.getTag().toString().split(",")[0].equals(tag)) {
                b = true;
                break;
            }
        }
        return b;

    }

    // removes markers that are no longer present in the server response
    private void clearMarkerList(Response<List<CoordModel>> response) {
        // Reset for each marker. It counts whether any reply row matched.
        int i = 0;
        Log.w("КОЛИЧЕСТВОВЗАПРОСЕ", String.valueOf(response.body().size()));

        for (Marker m : listOfMarkers) {
            i = 0;
            for (CoordModel model : response.body()) {
                // A loaded marker is kept only if some response row has exactly the same latitude
                // and longitude, parsed with Double.valueOf, and a type string equal to the type in
                // the marker's tag, so the marker keeps its state. The same server string always
                // parses to the same double, so an unchanged row matches its marker exactly.
                if (m.getPosition().latitude == Double.valueOf(model.getLat()) && m.getPosition().longitude == Double.valueOf(model.getLon())
                        && m.getTag().toString().split(",")[0].equals(model.getM_type())) {
                    i++;
                    break;
                }

            }
            // An unmatched marker is hidden now and removed from the map and the list after the
            // loop.
            if (i == 0) {
                m.setVisible(false);
                forRemove.add(m);
            }

        }
        for (Marker m : forRemove) {
            listOfMarkers.remove(m);
            m.remove();
        }
        // Emptied so that the next reconcile starts from nothing.
        forRemove.clear();
    }

    /**
     * Offsets the centre by radius·√2 metres toward 225° and 45°, which gives the corners of a
     * square whose half side is the radius. For example, 1000 m gives corners about 1414 m away
     * and a square about 2000 m wide.
     */
    public LatLngBounds toBounds(LatLng center, double radius) {
        LatLng southwest = SphericalUtil.computeOffset(center, Math.sqrt(2.0) * radius, 225.0);
        LatLng northeast = SphericalUtil.computeOffset(center, Math.sqrt(2.0) * radius, 45.0);
        return new LatLngBounds(southwest, northeast);
    }

    /**
     * The last location SmartLocation reports. Without one it says so and returns null, and the
     * caller skips its action.
     */
    private LatLng getUserLoc() {
        Location location = SmartLocation.with(this).location().getLastLocation();
        if (location == null) {
            AppMsg.makeText(this, "Местоположение ещё не определено, попробуйте чуть позже", AppMsg.STYLE_ALERT).setLayoutGravity(Gravity.CENTER).show();
        }
        return location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null;
    }

    private void initToggle(final GoogleMap map) {
        // The filter dialog opens with the four current flags. Cancel changes nothing.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibe = (Vibrator) MainActivity_4.this.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(ADDMARK_VIBE);
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity_4.this);
                builder.setTitle("Фильтры");
                View view1 = getLayoutInflater().inflate(R.layout.filterlay, null);
                final CheckBox rad = (CheckBox) view1.findViewById(R.id.radarcheckfilter);
                rad.setChecked(radarfilt);
                final CheckBox dtp = (CheckBox) view1.findViewById(R.id.dtpcheckfilter);
                dtp.setChecked(avarfilt);
                final CheckBox dps = (CheckBox) view1.findViewById(R.id.dpscheckfilter);
                dps.setChecked(dpsfilt);
                final CheckBox help = (CheckBox) view1.findViewById(R.id.helpcheckfilter);
                help.setChecked(pomoshfilt);
                builder.setView(view1);
                builder.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (rad.isChecked()) radarfilt = true;
                        else radarfilt = false;
                        if (dtp.isChecked()) avarfilt = true;
                        else avarfilt = false;
                        if (help.isChecked()) pomoshfilt = true;
                        else pomoshfilt = false;
                        if (dps.isChecked()) dpsfilt = true;
                        else dpsfilt = false;
                        // Saving rebuilds the whole map. It clears every overlay, requests the
                        // route again if one was shown, empties the list so loadMarks re-adds all
                        // rows under the new types, and redraws the arrow in follow mode.
                        mMap.clear();
                        if (way) {
                            Routing routing = new Routing.Builder()
                                    .travelMode(AbstractRouting.TravelMode.DRIVING)
                                    .withListener(MainActivity_4.this)
                                    .waypoints(start, end)
                                    .build();
                            routing.execute();
                        }
                        listOfMarkers.clear();
                        loadMarks(mMap, SmartLocation.with(MainActivity_4.this).location().getLastLocation());
                        LatLng userloc= getUserLoc();
                        if(follow_location) {
                            userMarker=mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.mymove))
                                .position(new LatLng(userloc.latitude,userloc.longitude))
                                .anchor(0.5f, 0.5f));
                            userMarker.setRotation(0.0f);
                        }

                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
            }
        });
        // The add dialog opens only when location services are on. Otherwise isLocationOn shows
        // the alert and a settings request.
        allMarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isLocationOn())
                    addAllMarks();
            }
        });

        mylocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibe = (Vibrator) MainActivity_4.this.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(ADDMARK_VIBE);
                // isLocationOn only checks that location services are enabled, and getUserLoc that
                // a last location exists for the lines below.
                if (isLocationOn() && getUserLoc() != null) {
                    final Location location_flag = SmartLocation.with(MainActivity_4.this).location().getLastLocation();
                    // Recentres on the device at zoom 15 before switching mode, whatever the new
                    // state.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location_flag.getLatitude(), location_flag.getLongitude()), 15.0f));

                    // A ToggleButton has already flipped its checked state when onClick runs, so
                    // isChecked is the new mode.
                    if (!mylocationButton.isChecked()) {
                        mylocationButton.setBackgroundResource(R.mipmap.mylocation_off);
                        follow_location = false;
                        // Turning follow off removes the arrow and brings back the built-in
                        // location dot, provided a permission is still granted.
                        if (userMarker != null) {
                            userMarker.remove();
                            if (ActivityCompat.checkSelfPermission(MainActivity_4.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                    || ActivityCompat.checkSelfPermission(MainActivity_4.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                mMap.setMyLocationEnabled(true);

                            }
                        }

                    } else {
                        // Turning follow on hides the built-in dot and draws the arrow at the last
                        // location. The one-second timer then moves it and turns the camera to the
                        // heading.
                        mylocationButton.setBackgroundResource(R.mipmap.mylocation);
                        follow_location = true;
                        mMap.setMyLocationEnabled(false);
                        userMarker = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.mymove))
                                .position(new LatLng(location_flag.getLatitude(), location_flag.getLongitude()))
                                .anchor(0.5f, 0.5f));
                        userMarker.setRotation(0.0f);
                    }
                }

            }
        });

        zoominButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // zoomIn and zoomOut change the zoom by one level with no animation.
                mMap.moveCamera(CameraUpdateFactory.zoomIn());
            }
        });
        zoomoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMap.moveCamera(CameraUpdateFactory.zoomOut());
            }
        });
        // A long press offers the same mark types as the buttons and a route option, all placed at
        // the pressed point instead of at the device position.
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(final LatLng latLng) {
                Vibrator vibe = (Vibrator) MainActivity_4.this.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(ADDMARK_VIBE);
                builderlong = new AlertDialog.Builder(MainActivity_4.this).create();

                View view = getLayoutInflater().inflate(R.layout.longmap_display, null);
                builderlong.setView(view);
                builderlong.setTitle("Маркер или маршрут ?");
                Button dps = (Button) view.findViewById(R.id.dps_long_marker);
                Button avaria = (Button) view.findViewById(R.id.avaria_long_marker);
                Button radar = (Button) view.findViewById(R.id.radar_long_marker);
                Button help = (Button) view.findViewById(R.id.help_long_marker);
                Button road = (Button) view.findViewById(R.id.map_long_button);
                // Police marks need a nested confirm dialog. Yes posts, draws, records the mark as
                // accepted and closes both dialogs. No closes only the inner one.
                dps.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View view = getLayoutInflater().inflate(R.layout.acceptdpsmark, null);
                        final AlertDialog builder = new AlertDialog.Builder(MainActivity_4.this).create();
                        builder.setTitle("Вы уверены?");
                        builder.setView(view);
                        Button yes = (Button) view.findViewById(R.id.yesdpsbutton);
                        Button no = (Button) view.findViewById(R.id.nodpsbutton);
                        final EditText msg = (EditText) view.findViewById(R.id.dpspostnumber);
                        yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                addMarks(latLng, "1", msg.getText().toString());
                                marker = mMap.addMarker(new MarkerOptions()
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dps_64))
                                        .position(latLng)
                                        .anchor(0.5f, 0.5f)
                                        .title(msg.getText().toString()));
                                marker.setTag("1");
                                listOfMarkers.add(marker);
                                acceptedMarkers.add(marker);
                                builderlong.dismiss();
                                builder.dismiss();
                            }
                        });
                        no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                builder.dismiss();
                            }
                        });

                        builder.show();

                    }
                });
                // Radar and accident marks are posted and drawn immediately at the pressed point,
                // then the chooser closes.
                radar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addMarks(latLng, "2", "no_comment");
                        marker = mMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.radar_64))
                                .position(latLng)
                                .anchor(0.5f, 0.5f));
                        marker.setTag("2");
                        listOfMarkers.add(marker);
                        builderlong.dismiss();
                    }
                });
                avaria.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addMarks(latLng, "3", "no_comment");
                        marker = mMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_avaria_64))
                                .position(latLng)
                                .anchor(0.5f, 0.5f));
                        marker.setTag("3");
                        listOfMarkers.add(marker);
                        builderlong.dismiss();
                    }
                });
                // Same reason and phone dialog as in addAllMarks. Here only the listed markers are
                // removed instead of clearing the whole map, so the route polylines and the arrow
                // stay in place.
                help.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final AlertDialog.Builder typebuild = new AlertDialog.Builder(MainActivity_4.this);
                        final View type_view = getLayoutInflater().inflate(R.layout.help_type_alert, null);
                        typebuild.setView(type_view);
                        final String[] marker_text = {""};
                        final SharedPreferences prefs = getSharedPreferences("login", MODE_MULTI_PROCESS);
                        final EditText phoneText = (EditText) type_view.findViewById(R.id.help_type_phone);
                        phoneText.setText(prefs.getString("user_Phone", ""));
                        typebuild.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                builderlong.dismiss();
                                dialog.dismiss();
                            }
                        });
                        callCheckType(type_view);
                        typebuild.setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String txt = getMarkerText(type_view);
                                prefs.edit().putString("user_Phone", phoneText.getText().toString()).apply();
                                addMarks(latLng, "4", txt + " телефон: " + phoneText.getText().toString());
                                marker = mMap.addMarker(new MarkerOptions()
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pomosh_64))
                                        .position(latLng)
                                        .anchor(0.5f, 0.5f)
                                        .title(txt + ", телефон: " + phoneText.getText().toString())
                                        .infoWindowAnchor(50, 200));
                                marker.setTag("4");
                                listOfMarkers.add(marker);
                                if (way) {
                                    Routing routing = new Routing.Builder()
                                            .travelMode(AbstractRouting.TravelMode.DRIVING)
                                            .withListener(MainActivity_4.this)
                                            .waypoints(start, end)
                                            .build();
                                    routing.execute();
                                }
                                for (Marker m : listOfMarkers) {
                                    m.remove();
                                }
                                listOfMarkers.clear();
                                loadMarks(mMap, SmartLocation.with(MainActivity_4.this).location().getLastLocation());
                                builderlong.dismiss();
                            }
                        });

                        typebuild.show();
                    }
                });
                road.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // start and end are fields because onRoutingSuccess and the re-route after
                        // a map clear read them. Without a location there is no route.
                        start = getUserLoc();
                        if (start == null) return;
                        end = latLng;
                        // The route is built asynchronously. The result arrives in
                        // onRoutingSuccess or onRoutingFailure.
                        Routing routing = new Routing.Builder()
                                .travelMode(AbstractRouting.TravelMode.DRIVING)
                                .withListener(MainActivity_4.this)
                                .waypoints(start, end)
                                .build();
                        routing.execute();
                        builderlong.dismiss();
                    }
                });
                builderlong.show();
            }
        });
        stoproadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // way is reset first, so later map rebuilds no longer request the route again.
                way = false;
                if (polylines != null && polylines.size() > 0)
                    for (Polyline poly : polylines) {
                        poly.remove();
                    }
                if (routeMarkers != null && routeMarkers.size() > 0)
                    for (Marker m : routeMarkers) {
                        m.remove();
                    }
                routeMarkers.clear();
                polylines.clear();
                stoproadButton.setVisibility(View.GONE);
            }
        });

        findplaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty address shows a hint and disables go, so routing can only start after a
                // successful search.
                if (placeText.getText().toString().equals("")) {

                    AppMsg.makeText(MainActivity_4.this, "Сначала введи адрес места!", AppMsg.STYLE_INFO).setLayoutGravity(Gravity.CENTER).show();
                    goPlaceButton.setEnabled(false);
                } else {
                    // Forward geocoding of the typed text. Only the first result is used. It
                    // replaces any earlier temporary marker and enables the go button.
                    SmartLocation.with(MainActivity_4.this).geocoding().direct(placeText.getText().toString(), new OnGeocodingListener() {
                        @Override
                        public void onLocationResolved(String name, List<LocationAddress> results) {
                            if (results.size() > 0) {
                                Location findedlocation = results.get(0).getLocation();
                                if (timePlaceMarker != null) {
                                    timePlaceMarker.remove();
                                }
                                timePlaceMarker = mMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(findedlocation.getLatitude(), findedlocation.getLongitude())));
                                goPlaceButton.setEnabled(true);
                                // Zoom 19 shows the found place at street level.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(findedlocation.getLatitude(), findedlocation.getLongitude()), 19.0f));
                            } else {
                                AppMsg.makeText(MainActivity_4.this, "Ничего не найдено, попробуйте ввести более точный адрес", AppMsg.STYLE_ALERT).setLayoutGravity(Gravity.CENTER).show();
                                goPlaceButton.setEnabled(false);
                            }
                        }

                    });
                }

            }
        });
        // Routes from the device to the found place, removes the temporary marker, brings back the
        // map controls and restores the saved follow mode.
        goPlaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (timePlaceMarker != null) {
                    start = getUserLoc();
                    if (start == null) return;
                    end = new LatLng(timePlaceMarker.getPosition().latitude, timePlaceMarker.getPosition().longitude);
                    Routing routing = new Routing.Builder()
                            .travelMode(AbstractRouting.TravelMode.DRIVING)
                            .withListener(MainActivity_4.this)
                            .waypoints(start, end)
                            .build();
                    routing.execute();
                    timePlaceMarker.remove();
                    dpsButton_4.setVisibility(View.VISIBLE);
                    allMarks.setVisibility(View.VISIBLE);
                    filterButton.setVisibility(View.VISIBLE);
                    mylocationButton.setVisibility(View.VISIBLE);
                    zoomoutButton.setVisibility(View.VISIBLE);
                    zoominButton.setVisibility(View.VISIBLE);
                    radarButton.setVisibility(View.VISIBLE);
                    traficButton.setVisibility(View.VISIBLE);
                    goPlaceButton.setVisibility(View.GONE);
                    findplaceButton.setVisibility(View.GONE);
                    placeText.setVisibility(View.GONE);
                    cancelPlaceButton.setVisibility(View.GONE);
                    follow_location = last_follow;
                } else {
                    AppMsg.makeText(MainActivity_4.this, "Необходимо сначала найти место!", AppMsg.STYLE_ALERT).setLayoutGravity(Gravity.CENTER).show();
                }

            }
        });
        // Leaves search mode without routing and restores the same controls and follow mode as the
        // go button.
        cancelPlaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (timePlaceMarker != null) {
                    timePlaceMarker.remove();
                }

                dpsButton_4.setVisibility(View.VISIBLE);
                allMarks.setVisibility(View.VISIBLE);
                filterButton.setVisibility(View.VISIBLE);
                mylocationButton.setVisibility(View.VISIBLE);
                zoomoutButton.setVisibility(View.VISIBLE);
                zoominButton.setVisibility(View.VISIBLE);
                radarButton.setVisibility(View.VISIBLE);
                traficButton.setVisibility(View.VISIBLE);
                goPlaceButton.setVisibility(View.GONE);
                findplaceButton.setVisibility(View.GONE);
                placeText.setVisibility(View.GONE);
                cancelPlaceButton.setVisibility(View.GONE);
                follow_location = last_follow;
            }
        });

        // Only when location services are on does a change update the icon, start or stop
        // NotifService, and store "scanEnabled" for onCreate and onPause. commit writes
        // synchronously.
        radarButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                   @Override
                                                   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                       Vibrator vibe = (Vibrator) MainActivity_4.this.getSystemService(Context.VIBRATOR_SERVICE);
                                                       vibe.vibrate(ADDMARK_VIBE);
                                                       if (isLocationOn()) {
                                                           SharedPreferences pref = getSharedPreferences("scanRadar", MODE_MULTI_PROCESS);
                                                           SharedPreferences.Editor e = pref.edit();
                                                           if (isChecked == false) {
                                                               // setChecked with the state the button already holds
                                                               // does not fire this listener again.
                                                               radarButton.setChecked(false);
                                                               radarButton.setBackgroundResource(R.mipmap.radar);
                                                               AppMsg.makeText(MainActivity_4.this, "Отслеживание новых меток выключено", new AppMsg.Style(1000, R.color.stopScan)).setLayoutGravity(Gravity.CENTER).show();
                                                               stopNotifService();
                                                               e.putBoolean("scanEnabled", false).commit();
                                                           } else {
                                                               radarButton.setChecked(true);
                                                               radarButton.setBackgroundResource(R.mipmap.radar_on);
                                                               AppMsg.makeText(MainActivity_4.this, "Отслеживание новых меток включено.  Радар будет работать даже при свернутом приложении", new AppMsg.Style(2000, R.color.startScan)).setLayoutGravity(Gravity.CENTER).show();
                                                               startNotifService();
                                                               e.putBoolean("scanEnabled", true).commit();
                                                           }
                                                       }
                                                   }
                                               }
        );


        // Switches the map traffic layer and shows a matching icon.
        traficButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    map.setTrafficEnabled(true);
                    traficButton.setBackgroundResource(R.mipmap.traffic);
                } else {
                    map.setTrafficEnabled(false);
                    traficButton.setBackgroundResource(R.mipmap.traffic_off);
                }
            }
        });
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new ChatFragment is shown on each press.
                DialogFragment chat_diag = new ChatFragment();
                chat_diag.show(getSupportFragmentManager(), "fragment");
            }
        });
    }

    public Action getIndexApiAction() {
        // Builds an App Indexing view action named "Main Page" with the status set to completed.
        Thing object = new Thing.Builder()
                .setName("Main Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onRoutingFailure(RouteException e) {
        // Only an alert is shown. Any route drawn earlier and the way flag stay as they were.
        AppMsg.makeText(this, "Произошла ошибка, попробуйте еще раз!", AppMsg.STYLE_ALERT).setLayoutGravity(Gravity.CENTER).show();
    }

    @Override
    public void onRoutingStart() {
    }

    @Override
    public void onRoutingSuccess(ArrayList<Route> route, int shortRouteIndex) {
        // Marks a route as active, so map rebuilds request it again, and shows the stop button.
        way = true;
        stoproadButton.setVisibility(View.VISIBLE);
        // Centres the camera on the user, whose location the route started from.
        CameraUpdate center = CameraUpdateFactory.newLatLng(getUserLoc());
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);

        mMap.moveCamera(center);
        // The previous route lines and endpoint markers are taken off the map before the new ones
        // are drawn.
        if (polylines != null && polylines.size() > 0)
            for (Polyline poly : polylines) {
                poly.remove();
            }
        if (routeMarkers != null && routeMarkers.size() > 0)
            for (Marker m : routeMarkers) {
                m.remove();
            }

        polylines = new ArrayList<>();
        //add route(s) to the map.
        for (int f = 0; f < route.size(); f++) {

            // Every route line uses the same fixed purple colour.
            int colorIndex = Color.rgb(120, 81, 184);

            PolylineOptions polyOptions = new PolylineOptions();
            polyOptions.color(colorIndex);
            polyOptions.width(10 + f * 3);
            // Every pass adds the points of route f with width 10 + 3·f. For two routes, that
            // gives widths 10 and 13.
            polyOptions.addAll(route.get(f).getPoints());
            Polyline polyline = mMap.addPolyline(polyOptions);
            polylines.add(polyline);

        }

        // The endpoint markers come from the start and end fields that the route request used.
        MarkerOptions options = new MarkerOptions();
        options.position(start);
        options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.start_blue));
        routeMarkers.add(mMap.addMarker(options));
        MarkerOptions options3 = new MarkerOptions();
        options3.position(end);
        options3.icon(BitmapDescriptorFactory.fromResource(R.mipmap.end_green));
        routeMarkers.add(mMap.addMarker(options3));


    }

    @Override
    public void onRoutingCancelled() {
    }


    /**
     * Starts two Timer threads, both with zero delay. The first runs every 1000 ms: it calls
     * MarkAccepted and, in follow mode, moves the camera to the device. The second reloads marks
     * every 5000 ms. Both hand their work to runOnUiThread, because map and view calls must run on
     * the main thread. Both end in onDestroy.
     */
    private void nonstopUpdater() {
        time = new Timer();
        time.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Log.w("АПДЕЕЕЕЕЙТ", "ВЫПОЛНЯЕТСЯ ОБНОВЛЕНИЕ ПО ТАЙМЕРУ!!!!");
                        Log.w("АПДЕЕЕЕЕЙТ", follow_location.toString());
                        // Read fresh on each tick, so MarkAccepted and the camera use the newest
                        // fix.
                        Location loc = SmartLocation.with(MainActivity_4.this).location().getLastLocation();
                        MarkAccepted(loc);
                        if (follow_location == true) {
                            CameraPosition cp;
                            float bear = 0;
                            // The catch covers a null location. The bearing then stays 0 and the
                            // null check below skips the camera move.
                            try {
                                bear = loc.getBearing();
                            } catch (Exception e) {
                            }
                            if (mMap != null && loc != null) {
                                // Copies the current zoom and tilt and replaces only the target
                                // and bearing. A bearing of 90 turns the camera to face east.
                                cp = CameraPosition.builder(mMap.getCameraPosition()).bearing(bear).target(new LatLng(loc.getLatitude(), loc.getLongitude())).build();
                                if (userMarker != null) {
                                    userMarker.setPosition(new LatLng(loc.getLatitude(), loc.getLongitude()));
                                }
                                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));

                            }
                        }
                    }
                });
            }
        }, 0, 1000);

        time2 = new Timer();
        // Reloads marks every five seconds whether or not the device has moved, on top of the
        // loads driven by location updates.
        time2.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Location loc = SmartLocation.with(MainActivity_4.this).location().getLastLocation();
                        loadMarks(mMap, loc);
                    }
                });
            }

        }, 0, 5000);
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Выход?");
        builder.setMessage("Вы действительно хотите выйти из приложения?");
        // Yes opens the home screen, which moves the app to the background without finishing this
        // activity.
        builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
            }
        });
        builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    private void onFirstStart() {
        SharedPreferences pref = getSharedPreferences("firstLogin", MODE_MULTI_PROCESS);
        // The flag defaults to false, so the policy is shown on the first run.
        if (pref.getBoolean("firstStart", false) == false) {
            final AlertDialog builder = new AlertDialog.Builder(this).create();
            builder.setTitle("Политика конфиденциальности");
            builder.setMessage("1. Какие личные данные мы используем\n" +
                    "В качестве ваших личных данных мы используем: Адрес электронной почты, номер мобильного телефона, данные о вашем местоположении. \n\n" +
                    "2. Для каких целей используются личные данные пользователей\n" +
                    "- Ваше местоположение необходимо, чтобы мы могли определить, в каком районе показывать для вас информацию о дорожной ситуации. \n" +
                    "- Номер мобильного телефона требуется для связи с вами других водителей в случае если вам необходима помощь. \n\n" +
                    "3. Передача личных данных третим лицам\n" +
                    "Мы не передаем ваши личные данные третим лицам, за исключением номера мобильного телефона вводимого вами в случае если вам необходима помощь на дороге. \n\n" +
                    "4. Безопасность личных данных\n" +
                    "Мы храним и обрабатываем ваши личные данные надежным и безопасным образом. Мы следуем нашим процедурам, принципам и мерам, которые гарантируют конфиденциальность пользователей с учетом требований законодательства. Мы постоянно совершенствуем способы сбора, хранения и обработки ваших личных данных. \n\n" +
                    "5. Изменение политики конфиденциальности\n" +
                    "Мы будем регулярно обновлять нашу Политику конфиденциальности, чтобы информировать вас об всех изменениях в нашем подходе к обработке ваших личных данных. Последнее обновление политики конфиденциальности: 10 Июня 2017 года.");
            builder.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    builder.dismiss();
                }
            });
            builder.show();
            // Stored right after show instead of in the OK handler, so the dialog appears at most
            // once however it is closed.
            pref.edit().putBoolean("firstStart", true).apply();
        }
    }

    public void startNotifService() {
        Intent service1 = new Intent(this, NotifService.class);
        // Calling startService on a running service delivers another start request rather than
        // creating a second instance.
        startService(service1);
    }

    public void stopNotifService() {
        Intent service1 = new Intent(this, NotifService.class);
        stopService(service1);
    }

    private boolean isLocationOn() {
        boolean b = true;
        // Only the location services setting is checked, not permissions. When it is off, an alert
        // is shown, the settings request runs and false is returned.
        if (!SmartLocation.with(this).location().state().locationServicesEnabled()) {
            AppMsg.makeText(this, "Функции приложения ограничены, так как выключены службы геолокации!", AppMsg.STYLE_ALERT).show();
            buildAlertMessageNoGps();
            b = false;
        }
        return b;
    }

    private void updMap() {

    }

    private void buildAlertMessageNoGps() {
        turnGPSOn();
    }

    private void turnGPSOn() {
        LocationRequester tmp = new LocationRequester();
        // Passes the application context and this activity to LocationRequester for the settings
        // request.
        tmp.displayLocationSettingsRequest(getApplicationContext(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // On pause, the stored radar choice is applied again. NotifService is started so it keeps
        // scanning in the background, or stopped when scanning is off.
        SharedPreferences scanPref = this.getSharedPreferences("scanRadar", MODE_PRIVATE);
        if (!scanPref.getBoolean("scanEnabled", false)) {
            stopNotifService();
        } else {
            startNotifService();
        }
    }

    /**
     * The timers and the location updates started in onMapReady end with the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (time != null) time.cancel();
        if (time2 != null) time2.cancel();
        SmartLocation.with(this).location().stop();
    }
}
