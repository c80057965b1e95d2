/*
 * Runs the main map screen: it shows typed marks fetched from a server for the visible map area,
 * lets the user add marks, draws driving routes and can keep the camera on the user. Once the map
 * is ready, onMapReady wires the controls through initToggle and createNewMark, starts location
 * updates in mapsettings and starts the two timers of nonstopUpdater. Location updates and the
 * five-second timer both call loadMarks, and the one-second timer calls MarkAccepted. Each marker
 * keeps its state in its tag string and in the shared lists listOfMarkers, acceptedMarkers and
 * routeMarkers, which are changed on the main thread. Route state lives in start, end, way and
 * polylines, and the route is recomputed whenever the map is cleared or the marks are rebuilt
 * while way is true.
 */
package ru.lanlelin.zet.rhelper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.ToggleButton;

import com.devspark.appmsg.AppMsg;
import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.RouteException;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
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

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, RoutingListener {

    /**
     * Stays null until onMapReady sets it. Every listener and timer that reads it is installed
     * after that point, so none of them sees null.
     */
    GoogleMap mMap;
    /**
     * builder holds the dialog opened by addAllMarks and builderlong the one opened by a long
     * press on the map. Handlers of nested dialogs reach these fields to close the parent dialog
     * once the nested one finishes.
     */
    AlertDialog builder,builderlong;
    Boolean flag = false;
    int loadCounter = 0;
    ToggleButton mylocationButton, filterButton, allMarks, dpsButton, radarButton, traficButton,chatButton;
    Button findplaceButton,goPlaceButton, cancelPlaceButton;
    EditText placeText;
    ImageButton stoproadButton, zoominButton, zoomoutButton,yesButton,noButton;
    LatLngBounds bounds;
    /**
     * Scratch list for clearMarkerList. It is filled during the scan and emptied at the end, so it
     * is empty between calls.
     */
    ArrayList<Marker> forRemove;
    /**
     * marker is simply the last marker created by any add path. userMarker is the arrow drawn
     * while following, which the one-second timer moves. timePlaceMarker is the pin from an
     * address search, and a new search removes the old pin first, so at most one exists.
     */
    Marker marker,userMarker,timePlaceMarker;
    /**
     * loadMarks reads these four filters to build the type list it sends to the server: avarfilt
     * adds type 3, dpsfilt type 1, radarfilt type 2 and pomoshfilt type 4. All start true, and
     * only the Save button of the filter dialog in initToggle rewrites them.
     */
    Boolean avarfilt = true;
    Boolean pomoshfilt = true;
    Boolean dpsfilt = true;
    Boolean radarfilt = true;
    /**
     * follow_location makes the one-second timer recenter and rotate the camera on the user. way
     * is set by onRoutingSuccess and cleared by stoproadButton, and paths that rebuild the map
     * recompute the route from start to end only while it is true.
     */
    Boolean follow_location = false,way = false;
    /**
     * Endpoints of the current route, set by the long-press route option or by goPlaceButton. The
     * code reuses them to recompute the route and to place the start and end pins in
     * onRoutingSuccess.
     */
    protected LatLng start;
    protected LatLng end;
    /**
     * Polylines of the current route. The field is null until the first successful routing, and
     * each success replaces it with a new list.
     */
    private List<Polyline> polylines;
    private static final int[] COLORS = new int[]{R.color.colorPrimaryDark, R.color.colorPrimary, R.color.wallet_holo_blue_light, R.color.colorAccent, R.color.primary_dark_material_light};
    private static final LatLng TODO = null;
    /**
     * listOfMarkers holds every mark marker on the map, from the server or added here, and
     * inMarkerList and clearMarkerList compare against it. acceptedMarkers collects markers that
     * markacceptType handled or that the user added through the type-1 dialogs, and it is passed
     * to findCheckMarker. routeMarkers holds the route's start and end pins.
     */
    ArrayList<Marker> listOfMarkers,acceptedMarkers,routeMarkers;
    SmartLocation smartLocation;
    /**
     * Vibration lengths in milliseconds for Vibrator.vibrate: 40 for taps and 150 for the type-1
     * prompt. checker_accept counts the MarkAccepted passes that raise the type-1 prompt. It
     * limits the sound to the first pass and closes the prompt at 20.
     */
    int ADDMARK_VIBE = 40,ACCEPT_VIBE = 150,checker_accept = 0;
    /**
     * Keeps follow_location while the address search started from the drawer is open. Finishing
     * with a route or a cancel restores it.
     */
    Boolean last_follow;
    /**
     * The timers of nonstopUpdater, cancelled in onDestroy.
     */
    Timer time, time2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The lists must exist before the map callback, the timers or the location listener run,
        // because all of them iterate listOfMarkers.
        listOfMarkers = new ArrayList<>();
        acceptedMarkers = new ArrayList<>();
        routeMarkers = new ArrayList<>();
        forRemove = new ArrayList<>();

        chatButton = (ToggleButton)findViewById(R.id.chatshow);
        yesButton = (ImageButton)findViewById(R.id.accept_mark_button);
        noButton = (ImageButton)findViewById(R.id.decline_mark_button);
        zoominButton = (ImageButton) findViewById(R.id.zoominButton);
        zoomoutButton = (ImageButton) findViewById(R.id.zoomoutButton);
        stoproadButton = (ImageButton) findViewById(R.id.stoproadbutton);
        mylocationButton = (ToggleButton) findViewById(R.id.mylocation_button);
        findplaceButton = (Button)findViewById(R.id.findplacebutton);
        goPlaceButton = (Button)findViewById(R.id.gopacebutton);
        cancelPlaceButton = (Button)findViewById(R.id.cancelfindplace);
        placeText = (EditText)findViewById(R.id.placetext);
        // follow_location is still false from its initializer at this point, so the button starts
        // unchecked with the off icon.
        if (follow_location == false) {
            mylocationButton.setChecked(false);
            mylocationButton.setBackgroundResource(R.mipmap.mylocation_off);
        } else {
            mylocationButton.setChecked(true);
            mylocationButton.setBackgroundResource(R.mipmap.mylocation);
        }

        filterButton = (ToggleButton) findViewById(R.id.filter);
        allMarks = (ToggleButton) findViewById(R.id.allmarks);
        dpsButton = (ToggleButton) findViewById(R.id.dpsButton_res);
        radarButton = (ToggleButton) findViewById(R.id.radar_button);
        traficButton = (ToggleButton) findViewById(R.id.trafic_button);

        // scanRadar preferences hold the radar flag, which the radarButton listener writes.
        // setChecked runs here before initToggle attaches that listener, so it only restores the
        // button's look, and the service is started explicitly when the flag is on.
        SharedPreferences radPrefs = getSharedPreferences("scanRadar", Context.MODE_MULTI_PROCESS);
        Boolean scanEnabled = radPrefs.getBoolean("scanEnabled", false);
        if (scanEnabled == false) {
            radarButton.setChecked(false);
            radarButton.setBackgroundResource(R.mipmap.radar);
        } else {
            radarButton.setChecked(true);
            radarButton.setBackgroundResource(R.mipmap.radar_on);
            startNotifService();
        }
        // The map arrives asynchronously in onMapReady. Every button handler that uses the map is
        // attached there, so until then the buttons have no handlers.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
        mapFragment.getMapAsync(this);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // onFirstStart shows the privacy dialog only on the first launch. A ChatFragment dialog is
        // then shown on every creation of the screen.
        onFirstStart();
        DialogFragment dialogFragment = new ChatFragment();
        dialogFragment.show(getSupportFragmentManager(), "dialogFragment");
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise it asks for confirmation, and "Yes" launches
        // the home screen with a HOME intent. That moves this activity to the background without
        // finishing it, so its timers keep running until onDestroy.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Выход?");
            builder.setMessage("Вы действительно хотите выйти из приложения?");
            builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(homeIntent);
                }
            });
            builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed and does nothing. Every other item goes to the default
        // handling.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each drawer item starts a screen or an action. Afterwards the drawer is closed and true
        // is returned, which tells NavigationView the selection was handled.
        int id = item.getItemId();
        switch (id) {
            case R.id.learn_menu: {
                Intent intent = new Intent(this, LearningActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.about_menu: {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.exit_menu: {
                // Logging out writes autologin false to the login preferences before opening
                // LoginActivity. FLAG_ACTIVITY_CLEAR_TOP closes any activities sitting above an
                // existing LoginActivity in the task.
                SharedPreferences sharedPreferences = getSharedPreferences("login", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor e = sharedPreferences.edit();
                e.putBoolean("autologin", false);
                e.apply();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
            break;

            case R.id.talk_friends_menu: {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                String textToSend = "Привет! Есть очень крутое приложение для водителей! Вот ссылка на их группу: https://group.example/drivers!";
                share.putExtra(Intent.EXTRA_TEXT, textToSend);
                // If no app can take the share intent, the ActivityNotFoundException is caught and
                // nothing happens.
                try {
                    startActivity(Intent.createChooser(share, "Описание действия"));
                } catch (ActivityNotFoundException ex) {

                }
                break;
            }
            case R.id.help_to_proj_menu: {
                Intent prj = new Intent(this, HelpActivity.class);
                startActivity(prj);
                break;
            }
            case R.id.settings_menu: {
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.vk_menu: {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("https://group.example/drivers"));
                startActivity(intent);
                break;
            }
            case R.id.createroad: {
                // Switches to address search mode: the mark and map toggles are hidden, and the
                // search field with its three buttons is shown. Following is paused and its
                // previous value is saved in last_follow. goPlaceButton and cancelPlaceButton
                // reverse all of this.
                dpsButton.setVisibility(View.GONE);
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
            default:
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The last known fix may be null before any fix exists. In that case the call throws
        // inside the try, the catch shows a message, and the camera stays where the map placed it.
        // Otherwise the camera jumps to the fix at zoom 18.
        try {
            Log.w("ПОПЫТКАПОСТАВИТЬ_КАМЕРУ", "ПРОБУЕМ");
            Location location_flag = SmartLocation.with(this).location().getLastLocation();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location_flag.getLatitude(), location_flag.getLongitude()), 18.0f));
        } catch (Exception e) {
            AppMsg.makeText(MainActivity.this, "Не удалось определить точное местоположение во время загрузки", AppMsg.STYLE_ALERT).setLayoutGravity(Gravity.CENTER).show();

        }
        // The map style is loaded from a raw JSON resource.
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.styled_map_classic_1));
        // mMap must be assigned before initToggle, which puts the long-press listener on mMap, and
        // before nonstopUpdater, whose timers read it. createNewMark receives the map directly so
        // its dialog can add markers.
        mMap = googleMap;
        initToggle(mMap);
        mapsettings(mMap);
        createNewMark(mMap);
        nonstopUpdater();
    }

    private void mapsettings(final GoogleMap map) {
        // Nothing here runs unless fine or coarse location permission is granted: no location
        // layer, no gesture settings and no location updates. When permission is granted, all
        // gestures are switched off first, and then scroll, zoom, rotate and tilt are switched
        // back on one by one.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.getUiSettings().setAllGesturesEnabled(false);
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            // SmartLocation delivers updates with NAVIGATION parameters, and each update reloads
            // the marks alongside the five-second timer. onDestroy stops these updates.
            SmartLocation.with(this).location().config(LocationParams.NAVIGATION).start(new OnLocationUpdatedListener() {
                @Override
                public void onLocationUpdated(Location location) {
                    // loadMarks queries by the visible map bounds, not by a radius around this
                    // fix.
                    loadMarks(mMap, SmartLocation.with(MainActivity.this).location().getLastLocation());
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
    GeomagneticField geoField;
    Float declination;
    /**
     * The one-second timer calls this with the last fix, which may be null. AnalyseData is built
     * from that fix and, for each marker in listOfMarkers, asked for a marker to handle given
     * acceptedMarkers; a null answer skips the marker. For a found marker, the tag from
     * getTagFromMarker picks the action. "1" raises the yes/no prompt. Any other tag goes straight
     * to markacceptType with that tag as the type, which flips the marker and records it in
     * acceptedMarkers.
     */
    public void MarkAccepted(Location location){
        Log.w("CHECK_OFF_ALRM",String.valueOf(checker_accept));
        if (listOfMarkers != null){
            final AnalyseData ad = new AnalyseData(location);
            for (Marker m : listOfMarkers){
                final Marker finded = ad.findCheckMarker(m,acceptedMarkers);
                if (finded != null){
                    String tag = ad.getTagFromMarker(finded);
                    // Twenty passes with an open prompt close it and count as a decline. The
                    // marker goes to markacceptType with type "2", which flips its state without
                    // sending updateMark. For example, if one type-1 marker is found on every
                    // one-second tick, the counter reaches 20 after about twenty seconds.
                    if (checker_accept == 20){
                        noButton.setVisibility(View.GONE);
                        yesButton.setVisibility(View.GONE);
                        markacceptType(finded,"2");
                        checker_accept = 0;
                        continue;
                    }
                    switch (tag){
                        case "1":
                            // Sound and vibration play only on the first pass, when checker_accept
                            // is 0, so the alert sounds once per prompt rather than every second.
                            // The MediaPlayer releases itself when playback ends.
                            if (checker_accept < 1){
                                MediaPlayer mp = MediaPlayer.create(this, R.raw.sound_accept);
                                mp.setLooping(false);
                                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer player) {
                                        player.release();
                                    }
                                });
                                mp.start();
                                Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                                vibe.vibrate(ACCEPT_VIBE);
                            }
                            checker_accept++;
                            // The marker switches to the alert icon and both buttons appear. Their
                            // listeners are replaced on every pass, so they always act on the
                            // marker found most recently.
                            finded.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dps_64_alert));
                            yesButton.setVisibility(View.VISIBLE);
                            yesButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                                    vibe.vibrate(ADDMARK_VIBE);
                                    // Yes confirms the mark: markacceptType with "1" sends
                                    // updateMark for the marker's position and restores its normal
                                    // icon with state "n". The counter reset makes the next prompt
                                    // play its sound again.
                                    markacceptType(finded,"1");
                                    yesButton.setVisibility(View.GONE);
                                    noButton.setVisibility(View.GONE);
                                    checker_accept = 0;
                                }
                            });
                            noButton.setVisibility(View.VISIBLE);
                            noButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                                    vibe.vibrate(ADDMARK_VIBE);
                                    // No flips the marker between its "n" and "bw" states and does
                                    // not contact the server.
                                    markacceptType(finded,"2");
                                    yesButton.setVisibility(View.GONE);
                                    noButton.setVisibility(View.GONE);
                                    checker_accept = 0;
                                }
                            });
                            break;
                        // Any other tag is passed on as the type. Because it is not "1", the
                        // marker is flipped and recorded without a prompt.
                        default: markacceptType(finded,tag);
                    }
                }
            }
        }
    }

    /**
     * Adding a marker to acceptedMarkers is how it is remembered as handled. Nothing in this class
     * clears the list, not even the filter dialog that clears the map.
     */
    private void updateListMarker(Marker marker){
        acceptedMarkers.add(marker);
        Log.w("ACCEPT_MARKER","YES");
    }

    /**
     * Type "1" confirms a mark. It sends updateMark and sets the normal icon with tag "<type>,n".
     * Any other type flips the state between "n" and "bw". In every case the marker is first
     * appended to acceptedMarkers. Bare tags, such as "5", "6" and the marks the user adds, leave
     * the icon and tag unchanged.
     */
    private void markacceptType(Marker marker,String type){
        if (type.equals("1")){
            updateMark(marker.getPosition());
        }
        updateListMarker(marker);
        // A bare tag (a mark the user has just added, or types 5 and 6) has no state to flip.
        if (!marker.getTag().toString().contains(",")) return;
        // Example: for tag "3,bw" and type "2", the type part is "3" and the type is not "1". The
        // state part is "bw", so the icon goes back to the normal one and the tag becomes "3,n".
        // For the same tag with type "1", updateMark has already been sent and the tag becomes
        // "3,n" whatever its previous state.
        String mt = marker.getTag().toString().split(",")[0];
            switch (mt){
                case "2":{
                    if (type.equals("1")){
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.radar_64));
                        marker.setTag("2,n");
                    }else{
                        if (marker.getTag().toString().split(",")[1].equals("n")){
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.radar_64_bw));
                            marker.setTag("2,bw");
                        }else{
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.radar_64));
                            marker.setTag("2,n");
                        }
                    }
                    break;
                }
                case "3":{
                    if (type.equals("1")){
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_avaria_64));
                        marker.setTag("3,n");
                    }else{
                        if (marker.getTag().toString().split(",")[1].equals("n")){
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_avaria_64_bw));
                            marker.setTag("3,bw");
                        }else{
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_avaria_64));
                            marker.setTag("3,n");
                        }
                    }
                    break;
                }
                case "4":{
                    if (type.equals("1")){
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pomosh_64));
                        marker.setTag("4,n");
                    }else{
                        if (marker.getTag().toString().split(",")[1].equals("n")){
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pomosh_64_bw));
                            marker.setTag("4,bw");
                        }else{
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pomosh_64));
                            marker.setTag("4,n");
                        }
                    }
                    break;
                }
                case "1":{
                    if (type.equals("1")){
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dps_64));
                        marker.setTag("1,n");
                    }else{
                        if (marker.getTag().toString().split(",")[1].equals("n")){
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dps_64_bw));
                            marker.setTag("1,bw");
                        }else{
                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dps_64));
                            marker.setTag("1,n");
                        }
                    }
                    break;
                }
            }

    }

    /**
     * Builds a type filter from the four flags, reads the current viewport, and asks
     * getNewMark.php for the marks inside it. The answer is then reconciled with listOfMarkers, so
     * existing markers are kept, missing ones removed and new ones added.
     */
    public void loadMarks(final GoogleMap map, final Location location) {
        final SharedPreferences shareAl = getSharedPreferences("mapsetting", Context.MODE_MULTI_PROCESS);
        Log.w("RADIUS",String.valueOf(Double.valueOf(shareAl.getInt("mapRadius", 1000))));
        final getMarksApi api = App.getMarksApi();
        // The projection may only be read on the main thread, so bounds is captured here. The
        // background thread below uses the field to build the query.
        bounds = map.getProjection().getVisibleRegion().latLngBounds;
        String types = "";
        // Enabled types are appended in the fixed order 3, 1, 2, 4. All four filters on give
        // "3,1,2,4". Only dpsfilt and pomoshfilt on give "1,4". No filter on leaves the string
        // empty.
        if (avarfilt) {
            if (types.equals("")) {
                types = "3";
            } else {
                types += ",3";
            }
        }
        if (dpsfilt) {
            if (types.equals("")) {
                types = "1";
            } else {
                types += ",1";
            }
        }
        if (radarfilt) {
            if (types.equals("")) {
                types = "2";
            } else {
                types += ",2";
            }
        }
        if (pomoshfilt) {
            if (types.equals("")) {
                types = "4";
            } else {
                types += ",4";
            }
        }
        // Type 5 is added whenever any filter is on. Type 6 is added only when the camera zoom is
        // 14 or more and the list is also non-empty. For example, all filters on at zoom 15 give
        // "3,1,2,4,5,6" and at zoom 13 give "3,1,2,4,5". With every filter off, nothing is
        // appended and an empty type string is sent.
        if (types.length() > 0){
            types += ",5";//AD
        }
        if (map.getCameraPosition().zoom >= 14.0f){
            if (types.length() > 0){

                types += ",6";

            }

        }
        final String finalTypes = types;
        // The TimerTask only serves as a Runnable for a new Thread, which builds the Retrofit call
        // and enqueues it. enqueue runs the request in the background, and on Android Retrofit
        // delivers onResponse on the main thread, which is why the callback may change the map.
        Thread t1 = new Thread(new TimerTask() {
            @Override
            public void run() {
                // The bounds are sent as two "lat,lon" strings, northeast first and southwest
                // second, each built with String.valueOf on doubles, such as "10.5,20.25".
                // finalTypes is the comma list built above.
                Call<List<CoordModel>> response = api.getData("getNewMark.php", String.valueOf(bounds.northeast.latitude) + "," + String.valueOf(bounds.northeast.longitude), String.valueOf(bounds.southwest.latitude) + "," + String.valueOf(bounds.southwest.longitude), finalTypes);
                Log.w("URL_loadMarks", response.request().url().toString());
                response.enqueue(new Callback<List<CoordModel>>() {
                    @Override
                    public void onResponse(Call<List<CoordModel>> call, Response<List<CoordModel>> response) {
                        // A null body, for example on a non-success HTTP status, removes every
                        // mark marker from the map and empties the list.
                        if (response.body() != null) {

                            if (listOfMarkers != null){
                                // Stale markers are dropped first. Then a marker is added for each
                                // row that is not already shown with the same position and type.
                                // This keeps existing markers, with their tags and icons, from
                                // being recreated on every load.
                                clearMarkerList(response);
                                for (CoordModel it : response.body()) {
                                    // The code parses coordinates from strings with
                                    // Double.valueOf, just as clearMarkerList does, so equal
                                    // strings give equal doubles and the exact comparison in
                                    // inMarkerList matches them.
                                    if (!inMarkerList(new LatLng(Double.valueOf(it.getLat()), Double.valueOf(it.getLon())),it.getM_type())) {

                                        switch (it.getM_type()) {
                                            case "1":
                                                marker = map.addMarker(new MarkerOptions()
                                                        .position(new LatLng(Double.valueOf(it.getLat()), Double.valueOf(it.getLon()))));
                                                // btw is parsed as an integer. A value of 60 or more
                                                // gives the grey icon and state "bw", and anything
                                                // below 60 gives the normal icon and state "n". So
                                                // "75" yields "1,bw" and "59" yields "1,n". Types 2,
                                                // 3 and 4 use the same threshold.
                                                if (Integer.valueOf(it.getBtw()) >= 60) {
                                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dps_64_bw));
                                                    marker.setTag("1,bw");
                                                } else {
                                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dps_64));
                                                    marker.setTag("1,n");
                                                }
                                                // Only type 1 sets its title conditionally, when the
                                                // comment is non-empty. Type 4 always takes the
                                                // comment as its title, and types 2 and 3 get no
                                                // title.
                                                if (!it.getComment().equals("")){
                                                    marker.setTitle(it.getComment());
                                                }
                                                listOfMarkers.add(marker);
                                                break;
                                            case "3":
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
                                            case "2":
                                                marker = map.addMarker(new MarkerOptions()
                                                        .position(new LatLng(Double.valueOf(it.getLat()), Double.valueOf(it.getLon())))
                                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.radar_64)));
                                                if (Integer.valueOf(it.getBtw()) >= 60) {
                                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.radar_64_bw));
                                                    marker.setTag("2,bw");
                                                } else {
                                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.radar_64));
                                                    marker.setTag("2,n");
                                                }
                                                listOfMarkers.add(marker);
                                                break;
                                            case "4":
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
                                            // Types 5 and 6 get a bare tag with no state, so
                                            // markacceptType leaves them unchanged, and their info
                                            // windows open at once. A row with any other type adds
                                            // nothing.
                                            case "5": {
                                                marker = map.addMarker(new MarkerOptions()
                                                        .position(new LatLng(Double.valueOf(it.getLat()), Double.valueOf(it.getLon())))
                                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.adv_icon))
                                                        .anchor(0.5f, 0.5f).title(it.getComment()));
                                                marker.setTag("5");
                                                marker.showInfoWindow();
                                                listOfMarkers.add(marker);
                                                break;
                                            }
                                            case "6":{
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
                        }else{
                            for (Marker m: listOfMarkers){
                                m.remove();
                            }
                            listOfMarkers.clear();
                        }
                    }
                    // On a network failure the markers stay as they are until the next load.
                    @Override
                    public void onFailure(Call<List<CoordModel>> call, Throwable t) {

                    }
                });
            }
        });

        t1.start();
    }
    /**
     * Returns true only when a listed marker has exactly the same latitude and longitude (plain
     * double equality) and a tag whose type, the part before any comma, equals the given string.
     */
    public boolean inMarkerList(LatLng coord,String tag){
        boolean flag = false;
        for (Marker m : listOfMarkers){
            if (m.getPosition().longitude == coord.longitude && m.getPosition().latitude == coord.latitude && m.getTag().toString().split(",")[0].equals(tag) ){
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * A marker is kept only if some response row has the same latitude and longitude, parsed from
     * the row's strings and compared exactly, and an m_type equal to the type in the marker's tag,
     * so a marker keeps its state ("n" or "bw") across reloads. Removals
     * are collected in forRemove and applied after the loop. Removing from listOfMarkers while
     * iterating over it would throw ConcurrentModificationException.
     */
    private void clearMarkerList(Response<List<CoordModel>> response) {
        Log.w("КОЛИЧЕСТВОВЗАПРОСЕ",String.valueOf(response.body().size()));
        for (Marker m : listOfMarkers){
            int i = 0;
            for (CoordModel model : response.body()){
                // Example: a marker at 10.5,20.25 tagged "2,bw" is kept by a row with lat "10.5",
                // lon "20.25" and m_type "2". It is removed if that row's m_type is "3" and no
                // other row matches.
                if (m.getPosition().latitude == Double.valueOf(model.getLat()) && m.getPosition().longitude == Double.valueOf(model.getLon()) && m.getTag().toString().split(",")[0].equals(model.getM_type())) {
                    i++;
                }
            }
            if (i == 0){
                m.setVisible(false);
                forRemove.add(m);
            }
        }
        for (Marker m : forRemove){
            listOfMarkers.remove(m);
            m.remove();
        }
        forRemove.clear();
    }


    public LatLngBounds toBounds(LatLng center, double radius) {
        LatLng southwest = SphericalUtil.computeOffset(center, Math.sqrt(2) * radius, 225);
        LatLng northeast = SphericalUtil.computeOffset(center, Math.sqrt(2) * radius, 45);
        return new LatLngBounds(southwest, northeast);
    }

    /**
     * Sends a new mark to addmark.php with its type, the local time formatted as "yyyy-MM-dd
     * HH:mm", and the position as "lat,lon". The answer is only logged and failures are ignored.
     * The marker the caller draws stays on screen either way, until a load whose answer lacks it
     * lets clearMarkerList remove it.
     */
    public void addMarks(LatLng coord, String type, String comment) {
        Log.w("ADD_MARK_TYPE", type);
        addMarkApi api = App.getAddMarkApi();
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String date = df.format(Calendar.getInstance().getTime());
        Call<ResultModel> responce = api.getData("addmark.php", type, date, String.valueOf(coord.latitude) + "," + String.valueOf(coord.longitude), comment);
        Log.w("URL_ADD", responce.request().url().toString());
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
     * Confirms a type-1 mark: it sends updateMark.php the fixed type "1", the current time in the
     * same format as addMarks, the position and the comment "no". The only caller is
     * markacceptType with type "1".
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

    /**
     * Wires dpsButton. After a vibration and a location-services check, a confirmation dialog with
     * an optional text field adds a type-1 mark at the user's last fix. The new marker gets the
     * bare tag "1" and goes into both listOfMarkers and acceptedMarkers, the list MarkAccepted
     * passes to findCheckMarker.
     */
    public void createNewMark(final GoogleMap map) {
        dpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(ADDMARK_VIBE);
                if (isLocationOn()) {
                    View view = getLayoutInflater().inflate(R.layout.acceptdpsmark, null);
                    final AlertDialog builder = new AlertDialog.Builder(MainActivity.this).create();
                    builder.setTitle("Вы уверены?");
                    builder.setView(view);
                    Button yes = (Button) view.findViewById(R.id.yesdpsbutton);
                    Button no = (Button) view.findViewById(R.id.nodpsbutton);
                    final EditText msg = (EditText) view.findViewById(R.id.dpspostnumber);
                    yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LatLng loc = getUserLoc();
                            // Without a fix, getUserLoc shows its message and the dialog stays
                            // open for another try.
                            if (loc == null) return;
                            addMarks(loc, "1", msg.getText().toString());
                            marker = map.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dps_64))
                                    .position(loc)
                                    .anchor(0.5f, 0.5f).title(msg.getText().toString()));
                            marker.setTag("1");
                            listOfMarkers.add(marker);
                            acceptedMarkers.add(marker);
                            builder.dismiss();
                        }
                    });
                    no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            builder.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Opens the add-mark menu for the user's last fix. The fix is read once when the menu opens,
     * so every choice uses that position. Types 2 and 3 are sent and drawn at once with bare tags.
     * Type 4 first opens a second dialog for a reason and a phone number. With no fix, the method
     * returns before building any dialog.
     */
    public void addAllMarks() {
        final LatLng loc = getUserLoc();
        if (loc == null) return;
        builder = new AlertDialog.Builder(MainActivity.this).create();
        View alertView = getLayoutInflater().inflate(R.layout.addnewmarks, null);
        builder.setView(alertView);
        Button avar_mark_Button = (Button) alertView.findViewById(R.id.avar_mark_Button);
        Button help_mark_Button = (Button) alertView.findViewById(R.id.help_mark_Button);
        Button radar_mark_Button = (Button) alertView.findViewById(R.id.radar_mark_Button);

        Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        vibe.vibrate(ADDMARK_VIBE);



        builder.setMessage("Новая метка");
        radar_mark_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each quick choice sends the mark, draws it with a bare tag and closes the menu.
                // The marker stays until a load that lacks it removes it.
                addMarks(loc, "2", "no_comment");
                marker = mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.radar_64))
                        .position(loc)
                        .anchor(0.5f, 0.5f));
                marker.setTag("2");
                listOfMarkers.add(marker);
                builder.dismiss();
            }
        });
        avar_mark_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMarks(loc, "3", "no_comment");
                marker = mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_avaria_64))
                        .position(loc)
                        .anchor(0.5f, 0.5f));
                marker.setTag("3");
                listOfMarkers.add(marker);
                builder.dismiss();
            }
        });
        help_mark_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone field is prefilled from user_Phone in the login preferences, and the
                // entered value is saved back there on Add. Cancel closes both this dialog and the
                // menu beneath it.
                AlertDialog.Builder typebuild = new AlertDialog.Builder(MainActivity.this);
                final View type_view = getLayoutInflater().inflate(R.layout.help_type_alert, null);
                typebuild.setView(type_view);
                final String[] type = {""};
                final SharedPreferences prefs = getSharedPreferences("login", Context.MODE_MULTI_PROCESS);
                final EditText phoneText = (EditText)type_view.findViewById(R.id.help_type_phone);
                phoneText.setText(prefs.getString("user_Phone",""));
                typebuild.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builder.dismiss();
                        dialog.dismiss();
                    }
                });
                callCheckType(type_view);
                typebuild.setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The comment sent is the reason from getMarkerText followed by the phone,
                        // and the title uses the same parts. After the marker is drawn, an active
                        // route is recomputed. Then every mark marker, including the new one, is
                        // removed, and the list is reloaded from the server, so what remains is
                        // what the server returns for the viewport.
                        String txt = getMarkerText(type_view);
                        prefs.edit().putString("user_Phone", phoneText.getText().toString()).apply();
                        addMarks(loc, "4", txt + " телефон: " + phoneText.getText().toString());
                        marker = mMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pomosh_64))
                                .position(loc)
                                .anchor(0.5f, 0.5f)
                                .title(txt + ", телефон: " + phoneText.getText().toString())
                                .infoWindowAnchor(50,200)
                        );
                        marker.setTag("4");
                        listOfMarkers.add(marker);
                        if (way == true){
                            Routing routing = new Routing.Builder()
                                    .travelMode(AbstractRouting.TravelMode.DRIVING)
                                    .withListener(MainActivity.this)
                                    .waypoints(start, end)
                                    .build();
                            routing.execute();
                        }
                        for (Marker m : listOfMarkers) {
                            m.remove();
                        }
                        listOfMarkers.clear();
                        loadMarks(mMap,SmartLocation.with(MainActivity.this).location().getLastLocation());
                        builder.dismiss();
                    }
                });
                typebuild.show();
            }
        });
        builder.show();
    }

    /**
     * Returns the text of the first checked box, in the order first, second, third, fourth, or ""
     * when none is checked. callCheckType disables the other boxes while one is checked, so
     * normally at most one is on. Each text ends with a comma so the caller can append the phone.
     */
    private String getMarkerText(View v) {
        final String[] txt = {""};
        CheckBox frst = (CheckBox) v.findViewById(R.id.first_type);
        CheckBox scnd = (CheckBox) v.findViewById(R.id.second_type);
        CheckBox third = (CheckBox) v.findViewById(R.id.third_type);
        CheckBox four = (CheckBox) v.findViewById(R.id.fourth_type);
        if (frst.isChecked()) {
            txt[0] = "Закончился бензин,";

        }else if(scnd.isChecked()) {
            txt[0] = "Сломался автомобиль,";
        }else if(third.isChecked()) {
            txt[0] = "Проблема со здоровьем,";
        }else if(four.isChecked()) {
            txt[0] = "Нужна буксировка,";
        }
        return txt[0];
    }

    /**
     * Makes the four boxes behave as a single choice: checking one disables the other three, and
     * unchecking it enables them again. For example, checking the second box disables the first,
     * third and fourth, and unchecking it re-enables all three.
     */
    private void callCheckType(View v) {
        final CheckBox frst = (CheckBox) v.findViewById(R.id.first_type);
        final CheckBox scnd = (CheckBox) v.findViewById(R.id.second_type);
        final CheckBox third = (CheckBox) v.findViewById(R.id.third_type);
        final CheckBox four = (CheckBox) v.findViewById(R.id.fourth_type);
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
     * The user's last fix. Without one it says so and returns null, and the caller skips its
     * action.
     */
    private LatLng getUserLoc() {
        Location location = SmartLocation.with(MainActivity.this).location().getLastLocation();
        if (location != null) {
            return new LatLng(location.getLatitude(), location.getLongitude());
        } else {
            AppMsg.makeText(MainActivity.this, "Местоположение ещё не определено, попробуйте чуть позже", AppMsg.STYLE_ALERT).setLayoutGravity(Gravity.CENTER).show();
            return null;
        }
    }

    /**
     * Installs the remaining control handlers: filter dialog, add-mark menu, follow toggle, zoom,
     * long-press menu, route stop, address search, route start, radar service toggle, traffic
     * layer and chat. It must run after mMap is set, because the long-press listener and several
     * handlers use mMap directly.
     */
    private void initToggle(final GoogleMap map) {
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(ADDMARK_VIBE);
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Фильтры");
                View view = getLayoutInflater().inflate(R.layout.filterlay, null);
                final CheckBox rad = (CheckBox) view.findViewById(R.id.radarcheckfilter);
                rad.setChecked(radarfilt);
                final CheckBox dtp = (CheckBox) view.findViewById(R.id.dtpcheckfilter);
                dtp.setChecked(avarfilt);
                final CheckBox dps = (CheckBox) view.findViewById(R.id.dpscheckfilter);
                dps.setChecked(dpsfilt);
                final CheckBox help = (CheckBox) view.findViewById(R.id.helpcheckfilter);
                help.setChecked(pomoshfilt);
                builder.setView(view);
                builder.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The filter flags take the checkbox states only when Save is pressed.
                        // Cancel leaves them unchanged.
                        if (rad.isChecked()) {
                            radarfilt = true;
                        } else {
                            radarfilt = false;
                        }
                        if (dtp.isChecked()) {
                            avarfilt = true;
                        } else {
                            avarfilt = false;
                        }
                        if (help.isChecked()) {
                            pomoshfilt = true;
                        } else {
                            pomoshfilt = false;
                        }
                        if (dps.isChecked()) {
                            dpsfilt = true;
                        } else {
                            dpsfilt = false;
                        }
                        // mMap.clear removes every marker and polyline, including the route and
                        // the follow arrow. So the route is recomputed if active, listOfMarkers is
                        // emptied to match the bare map, marks are reloaded with the new filters,
                        // and the follow arrow is drawn again when following is on.
                        mMap.clear();
                        if (way == true){
                            Routing routing = new Routing.Builder()
                                    .travelMode(AbstractRouting.TravelMode.DRIVING)
                                    .withListener(MainActivity.this)
                                    .waypoints(start, end)
                                    .build();
                            routing.execute();
                        }
                        listOfMarkers.clear();
                        loadMarks(mMap,SmartLocation.with(MainActivity.this).location().getLastLocation());
                        LatLng userloc = getUserLoc();
                        if (follow_location == true){
                            userMarker = mMap.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.mymove))
                                    .position(new LatLng(userloc.latitude, userloc.longitude))
                                    .anchor(0.5f, 0.5f));
                            userMarker.setRotation(0);
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        allMarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLocationOn()) {
                    addAllMarks();
                }
            }
        });
        // Acts only when location services are on and a fix exists. It first centers the camera on
        // the fix at zoom 15, then reads the toggle's new state. When on, it hides the built-in
        // location dot and draws userMarker, which the one-second timer moves and follows. When
        // off, it removes userMarker and shows the dot again if permission is granted.
        mylocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(ADDMARK_VIBE);
                if (isLocationOn() && getUserLoc() != null) {
                    Location location_flag = SmartLocation.with(MainActivity.this).location().getLastLocation();
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location_flag.getLatitude(), location_flag.getLongitude()), 15.0f));
                    if (mylocationButton.isChecked()) {

                        AppMsg.makeText(MainActivity.this, "Слежение включено", new AppMsg.Style(1000, R.color.msginfo)).setLayoutGravity(Gravity.CENTER).show();
                        mylocationButton.setBackgroundResource(R.mipmap.mylocation);
                        follow_location = true;
                        mMap.setMyLocationEnabled(false);
                        userMarker = mMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.mymove))
                                .position(new LatLng(location_flag.getLatitude(), location_flag.getLongitude()))
                                .anchor(0.5f, 0.5f));
                        userMarker.setRotation(0);
                    } else {
                        AppMsg.makeText(MainActivity.this, "Слежение отключено", new AppMsg.Style(1000, R.color.msginfo)).setLayoutGravity(Gravity.CENTER).show();
                        mylocationButton.setBackgroundResource(R.mipmap.mylocation_off);
                        follow_location = false;
                        if (userMarker != null) {
                            userMarker.remove();
                            if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                mMap.setMyLocationEnabled(true);
                            }
                        }
                    }
                }
            }
        });
        zoominButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // zoomIn and zoomOut change the zoom by one level without animation.
                mMap.moveCamera(CameraUpdateFactory.zoomIn());
            }
        });
        zoomoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.moveCamera(CameraUpdateFactory.zoomOut());
            }
        });
        // A long press opens a menu for the pressed point, not for the user's position. Marks of
        // types 1 to 4 are added at latLng, and the route option routes from the user's last fix
        // to that point. Nested dialogs close builderlong when they finish.
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(final LatLng latLng) {
                Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(ADDMARK_VIBE);
                builderlong = new AlertDialog.Builder(MainActivity.this).create();
                View view = getLayoutInflater().inflate(R.layout.longmap_display, null);
                builderlong.setView(view);
                builderlong.setTitle("Маркер или маршрут ?");

                final Button dps = (Button) view.findViewById(R.id.dps_long_marker);
                final Button avaria = (Button) view.findViewById(R.id.avaria_long_marker);
                final Button radar = (Button) view.findViewById(R.id.radar_long_marker);
                final Button help = (Button) view.findViewById(R.id.help_long_marker);
                final Button road = (Button) view.findViewById(R.id.map_long_button);

                dps.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                        vibe.vibrate(ADDMARK_VIBE);
                        View view = getLayoutInflater().inflate(R.layout.acceptdpsmark, null);
                        final AlertDialog builder = new AlertDialog.Builder(MainActivity.this).create();
                        builder.setTitle("Вы уверены?");
                        builder.setView(view);
                        final Button yes = (Button) view.findViewById(R.id.yesdpsbutton);
                        final Button no = (Button) view.findViewById(R.id.nodpsbutton);
                        final EditText msg = (EditText) view.findViewById(R.id.dpspostnumber);
                        yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same flow as the dpsButton dialog, but at the pressed point, and
                                // it closes both the confirmation and the long-press menu.
                                addMarks(latLng, "1", msg.getText().toString());
                                marker = map.addMarker(new MarkerOptions()
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dps_64))
                                        .position(latLng)
                                        .anchor(0.5f, 0.5f).title(msg.getText().toString()));
                                marker.setTag("1");
                                listOfMarkers.add(marker);
                                acceptedMarkers.add(marker);
                                builderlong.dismiss();
                                builder.dismiss();
                            }
                        });
                        no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                builder.dismiss();
                            }
                        });
                        builder.show();


                    }
                });

                avaria.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
                help.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder typebuild = new AlertDialog.Builder(MainActivity.this);
                        final View type_view = getLayoutInflater().inflate(R.layout.help_type_alert, null);
                        typebuild.setView(type_view);
                        final String[] type = {""};
                        final SharedPreferences prefs = getSharedPreferences("login", Context.MODE_MULTI_PROCESS);
                        final EditText phoneText = (EditText)type_view.findViewById(R.id.help_type_phone);
                        phoneText.setText(prefs.getString("user_Phone",""));

                        typebuild.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                builderlong.dismiss();
                                dialog.dismiss();
                            }
                        });
                        callCheckType(type_view);
                        typebuild.setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same flow as the help choice in addAllMarks, but at the pressed
                                // point. It ends by closing the long-press menu instead of the
                                // add-mark menu.
                                String txt = getMarkerText(type_view);
                                prefs.edit().putString("user_Phone", phoneText.getText().toString()).apply();
                                addMarks(latLng, "4", txt + " телефон: " + phoneText.getText().toString());
                                marker = mMap.addMarker(new MarkerOptions()
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pomosh_64))
                                        .position(latLng)
                                        .anchor(0.5f, 0.5f)
                                        .title(txt + ", телефон: " + phoneText.getText().toString())
                                        .infoWindowAnchor(50,200)
                                );
                                marker.setTag("4");
                                listOfMarkers.add(marker);
                                if (way == true){
                                    Routing routing = new Routing.Builder()
                                            .travelMode(AbstractRouting.TravelMode.DRIVING)
                                            .withListener(MainActivity.this)
                                            .waypoints(start, end)
                                            .build();
                                    routing.execute();
                                }
                                for (Marker m : listOfMarkers) {
                                    m.remove();
                                }
                                listOfMarkers.clear();
                                loadMarks(mMap,SmartLocation.with(MainActivity.this).location().getLastLocation());
                                builderlong.dismiss();
                            }
                        });
                        typebuild.show();

                    }
                });

                road.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The route starts at the user's fix. Without a fix the menu stays open.
                        // The route is drawn later by onRoutingSuccess, and on failure nothing is
                        // drawn.
                        start = getUserLoc();
                        if (start == null) return;
                        end = latLng;
                        Routing routing = new Routing.Builder()
                                .travelMode(AbstractRouting.TravelMode.DRIVING)
                                .withListener(MainActivity.this)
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
            public void onClick(View v) {
                AppMsg.makeText(MainActivity.this,"Маршрут отменен",new AppMsg.Style(1000, R.color.msginfo)).setLayoutGravity(Gravity.CENTER).show();
                // Clearing way keeps later map rebuilds from recomputing the route. The polylines
                // and the start and end pins are removed from the map and their lists emptied. The
                // button stays hidden until the next successful routing shows it.
                way = false;
                if (polylines != null && polylines.size() > 0) {
                    for (Polyline poly : polylines) {
                        poly.remove();
                    }
                }
                if (routeMarkers != null && routeMarkers.size() > 0) {
                    for (Marker m : routeMarkers) {
                        m.remove();
                    }
                }
                routeMarkers.clear();
                polylines.clear();
                stoproadButton.setVisibility(View.GONE);
            }
        });

        findplaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field shows a hint and leaves goPlaceButton disabled. Otherwise
                // SmartLocation geocodes the text and uses only the first result. That result
                // replaces any earlier search pin, the camera moves there at zoom 19, and
                // goPlaceButton is enabled. No results disable it again.
                if (placeText.getText().toString().equals("")){
                    AppMsg.makeText(MainActivity.this,"C\u0430\u0447\u0430\u043b\u0430 \u0432\u0432\u0435\u0434\u0438 \u0430\u0434\u0440\u0435\u0441 \u043c\u0435\u0441\u0442\u0430!",AppMsg.STYLE_INFO).setLayoutGravity(Gravity.CENTER).show();
                    goPlaceButton.setEnabled(false);
                }
                else{
                    SmartLocation.with(MainActivity.this).geocoding().direct(placeText.getText().toString(), new OnGeocodingListener() {
                        @Override
                        public void onLocationResolved(String name, List<LocationAddress> results) {
                            if (results.size() > 0){

                                Location findedlocation = results.get(0).getLocation();
                                if (timePlaceMarker != null) {
                                    timePlaceMarker.remove();
                                }

                                timePlaceMarker = mMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(findedlocation.getLatitude(), findedlocation.getLongitude())));
                                goPlaceButton.setEnabled(true);
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(findedlocation.getLatitude(),findedlocation.getLongitude()),19.0f));

                            }else{
                                AppMsg.makeText(MainActivity.this,"Ничего не найдено, попробуйте ввести более точный адрес",AppMsg.STYLE_ALERT).setLayoutGravity(Gravity.CENTER).show();
                                goPlaceButton.setEnabled(false);
                            }
                        }
                    });
                }
            }
        });
        goPlaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires a search pin and a fix. It routes from the fix to the pin, removes the
                // pin, and leaves search mode by restoring the controls the createroad item hid
                // and restoring following from last_follow.
                if (timePlaceMarker != null){
                    start = getUserLoc();
                    if (start == null) return;
                    end = new LatLng(timePlaceMarker.getPosition().latitude, timePlaceMarker.getPosition().longitude);
                    Routing routing = new Routing.Builder()
                            .travelMode(AbstractRouting.TravelMode.DRIVING)
                            .withListener(MainActivity.this)
                            .waypoints(start, end)
                            .build();
                    routing.execute();
                    timePlaceMarker.remove();
                    dpsButton.setVisibility(View.VISIBLE);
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
                }else{
                    AppMsg.makeText(MainActivity.this,"Необходимо сначала найти место!",AppMsg.STYLE_INFO).setLayoutGravity(Gravity.CENTER).show();
                }
            }
        });
        cancelPlaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaves search mode the same way goPlaceButton does, but without computing a
                // route.
                if (timePlaceMarker != null) {
                    timePlaceMarker.remove();
                }
                dpsButton.setVisibility(View.VISIBLE);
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
        // Fires on every change of the checked state. With location services on, the new state
        // starts or stops NotifService and is saved with commit under scanEnabled, which onCreate
        // and onPause read. Calling setChecked with the state the button already has does not fire
        // this listener again. With location services off, only the settings request appears and
        // nothing is saved.
        radarButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(ADDMARK_VIBE);
                if (isLocationOn()) {

                    SharedPreferences prefs = getSharedPreferences("scanRadar", Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor e = prefs.edit();

                    if (!isChecked){
                        radarButton.setChecked(false);
                        radarButton.setBackgroundResource(R.mipmap.radar);
                        AppMsg.makeText(MainActivity.this, "Отслеживание новых меток выключено.", new AppMsg.Style(1000, R.color.stopScan)).setLayoutGravity(Gravity.CENTER).show();
                        stopNotifService();
                        e.putBoolean("scanEnabled", false).commit();

                    } else {
                        radarButton.setChecked(true);
                        radarButton.setBackgroundResource(R.mipmap.radar_on);
                        AppMsg.makeText(MainActivity.this, "Отслеживание новых меток включено.  Радар будет работать даже при свернутом приложении", new AppMsg.Style(2000, R.color.startScan)).setLayoutGravity(Gravity.CENTER).show();
                        startNotifService();
                        e.putBoolean("scanEnabled", true).commit();
                    }
                }
            }
        });

        // Shows or hides the traffic layer of the map passed to initToggle and swaps the icon to
        // match.
        traficButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    map.setTrafficEnabled(true);
                    traficButton.setBackgroundResource(R.mipmap.traffic);
                }
                else {
                    map.setTrafficEnabled(false);
                    traficButton.setBackgroundResource(R.mipmap.traffic_off);
                }
            }
        });
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap shows a new ChatFragment dialog, like the one shown in onCreate.
                DialogFragment fragment = new ChatFragment();
                fragment.show(getSupportFragmentManager(),"fragment");
            }
        });


    }

    @Override
    public void onRoutingFailure(RouteException e) {

    }

    @Override
    public void onRoutingStart() {

    }

    /**
     * Marks a route as active, shows the stop button and centers the camera on the user's last
     * fix. Then the old polylines and pins are replaced. Every returned route is drawn in one
     * color with a width of 10 plus 3 per index, so the first is 10 px, the second 13 and the
     * third 16. Pins at start and end are added to routeMarkers.
     */
    @Override
    public void onRoutingSuccess(ArrayList<Route> arrayList, int i) {
        way = true;
        stoproadButton.setVisibility(View.VISIBLE);

        CameraUpdate center = CameraUpdateFactory.newLatLng(getUserLoc());
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
        mMap.moveCamera(center);

        if (polylines != null && polylines.size() > 0) {
            for (Polyline poly : polylines) {
                poly.remove();
            }
        }
        if (routeMarkers != null && routeMarkers.size() > 0) {
            for (Marker m : routeMarkers) {
                m.remove();
            }
        }
        polylines = new ArrayList<>();

        for (int f = 0; f < arrayList.size(); f++) {
            int colorIndex = Color.rgb(120, 81, 184);

            PolylineOptions polyOptions = new PolylineOptions();
            polyOptions.color(colorIndex);
            polyOptions.width(10 + f * 3);
            polyOptions.addAll(arrayList.get(f).getPoints());
            Polyline polyline = mMap.addPolyline(polyOptions);
            polylines.add(polyline);

        }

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
     * Two Timers run on background threads. Each posts its work through runOnUiThread because the
     * map and views may only be touched on the main thread. The first timer runs every 1000 ms and
     * handles the mark prompt and camera following. The second runs every 5000 ms and reloads the
     * marks. Both start with no delay and end in onDestroy.
     */
    private void nonstopUpdater() {
        time = new Timer();
        time.schedule(new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.w("АПДЕЕЕЕЕЕЙТ","ВЫПОЛНЯЕТСЯ ОБНОВЛЕНИЕ ПО ТАЙМЕРУ!!!!");
                        Log.w("АПДЕЕЕЕЕЕЙТ",follow_location.toString());
                        Location loc = SmartLocation.with(MainActivity.this).location().getLastLocation();
                        // MarkAccepted runs on every tick whether or not following is on, and it
                        // receives the fix even when that fix is null.
                        MarkAccepted(loc);
                        if (follow_location == true) {
                            // getBearing on a null fix throws, and the catch leaves bearing at 0;
                            // a fix that has no bearing also reports 0. The new camera position
                            // starts from the current one, so zoom and tilt are kept and only
                            // bearing and target change. userMarker is moved to the fix along with
                            // the camera.
                            float bear = 0;
                            try {
                                bear = loc.getBearing();
                            } catch (Exception e) {
                            }
                            if (mMap != null) {
                                if (loc != null) {
                                    CameraPosition camPos =
                                            CameraPosition.builder(mMap.getCameraPosition())
                                                    .bearing(bear)
                                                    .target(new LatLng(loc.getLatitude(), loc.getLongitude()))
                                                    .build();
                                    if (userMarker != null){
                                        userMarker.setPosition(new LatLng(loc.getLatitude(), loc.getLongitude()));
                                    }

                                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
                                }
                            }
                        }
                    }
                });

            }
        }, 0, 1000);
        time2 = new Timer();
        time2.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Every five seconds the marks are reloaded on the main thread, where
                        // loadMarks can read the visible bounds.
                        Location loc = SmartLocation.with(MainActivity.this).location().getLastLocation();
                        loadMarks(mMap, loc);
                    }
                });
            }
        },0,5000);
    }

    /**
     * The privacy dialog and the location settings request appear only while firstStart is false
     * in the firstLogin preferences. The flag is written right after the dialog is shown, not when
     * OK is pressed, so closing the app without pressing OK still counts as seen.
     */
    private void onFirstStart() {
        SharedPreferences pref = getSharedPreferences("firstLogin", Context.MODE_MULTI_PROCESS);
        if (!pref.getBoolean("firstStart", false)) {
            final AlertDialog builder = new AlertDialog.Builder(MainActivity.this).create();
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
            builder.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    builder.dismiss();
                }
            });
            builder.show();
            turnGPSOn();

            pref.edit().putBoolean("firstStart", true).apply();
        }
    }

    /**
     * startService on a service that is already running delivers the intent again without creating
     * a second instance, and stopService ends it.
     */
    public void startNotifService() {
        Intent intent = new Intent(this, NotifService.class);
        this.startService(intent);
    }

    public void stopNotifService() {
        Intent stopIntent = new Intent(this, NotifService.class);
        this.stopService(stopIntent);
    }
    /**
     * Checks only whether system location services are on, not whether permissions are granted.
     * When they are off, it shows an alert and the LocationRequester settings request, then
     * returns false so the caller skips its action.
     */
    private boolean isLocationOn() {
        if (!SmartLocation.with(MainActivity.this).location().state().locationServicesEnabled()) {
            AppMsg.makeText(MainActivity.this, "Функции приложения ограничены, так как выключены службы геолокации!", AppMsg.STYLE_ALERT).show();
            buildAlertMessageNoGps();
            return false;
        } else {
            return true;
        }
    }
    private void buildAlertMessageNoGps() {

        turnGPSOn();
    }

    /**
     * Hands the application context and this activity to
     * LocationRequester.displayLocationSettingsRequest.
     */
    private void turnGPSOn() {
        LocationRequester locationRequester = new LocationRequester();
        locationRequester.displayLocationSettingsRequest(getApplicationContext(), MainActivity.this);
    }

    /**
     * On leaving the screen, NotifService is started or stopped to match the saved scanEnabled
     * flag, so the service outlives the activity only while the flag is on.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences radPrefs = getSharedPreferences("scanRadar", MODE_PRIVATE);
        Boolean scanEnabled = radPrefs.getBoolean("scanEnabled", false);
        if (scanEnabled == false) {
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
