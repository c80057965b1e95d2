/*
 * A started service that polls the server for marks near the device. It alerts about the nearest
 * type "1" mark (traffic-police post) and the nearest type "2" mark (camera). onStartCommand
 * starts a Timer that calls loadMarks every 7 s. loadMarks requests getNewMark.php for a box of
 * about 500 m around the last known location, and its Retrofit callback measures each mark and
 * calls sendNotif or updateNotif. The distance fields carry over from one response to the next, so
 * the previous poll decides between a fresh alert and a quiet update.
 */
package ru.lanlelin.zet.rhelper.serv;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import io.nlopez.smartlocation.SmartLocation;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.lanlelin.zet.rhelper.App;
import ru.lanlelin.zet.rhelper.LoginActivity;
import ru.lanlelin.zet.rhelper.R;
import ru.lanlelin.zet.rhelper.request.CoordModel;
import ru.lanlelin.zet.rhelper.request.getMarksApi;

public class NotifService extends Service
{
    NotificationCompat.Builder notif;
    NotificationManager nm;
    Timer time2;                                                    //таймер сканирования

    int smallIcon = R.mipmap.ic_launcher;                      //маленькая иконка
    int largeIcon = R.mipmap.ic_launcher;                      //большая иконка
    int stopButtonIcon = R.mipmap.stop_service;                //иконока на кнопки

    /**
     * Null until the first type "1" alert. After that it only selects the branch in onResponse, so
     * the first type "1" mark seen produces a full alert.
     */
    LatLng nowDPS;
    /**
     * Running minimum distance in metres for type "1" marks within one response. It is reset to
     * 10000 at the start of each response, so that value is shown and carried over when no type
     * "1" mark arrives.
     */
    int distDPS = 10000;                            //расстояние до ДПС
    /**
     * Distance from the previous alert or response that the current minimum is compared with. A
     * smaller new minimum raises a full alert; an equal or larger one only updates.
     */
    int lastDPS = 100001;

    LatLng nowCamera;
    /**
     * Same role as distDPS for type "2" marks but starting from 1000, so a camera farther than
     * 1000 m is still reported as 1000.
     */
    int distCamera = 1000;                            //расстояние до камеры
    /**
     * Camera counterpart of lastDPS.
     */
    int lastCamera = 10001;

    @Override
    public void onCreate()
    {
        super.onCreate();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Repeated start commands replace the running timer instead of adding another, so only one
        // polling loop exists per service instance.
        if (time2 != null) time2.cancel();
        time2 = new Timer();
        // java.util.Timer runs the task on its own background thread: 5000 ms before the first
        // poll, then 7000 ms between runs.
        time2.schedule(new TimerTask() {
            @Override
            public void run()
            {
                Log.w("SERVICE_LOG", "TIMER IS ALIVE!!");
                loadMarks();
            }
        }, 5000, 7000);                                                 //первое сканирование через 5 секунд, не останавливая главный поток
        return Service.START_STICKY;//START_STICKY - означает, что после прерывания Service системой, он останется в режиме Started.
    }

    /**
     * Posts an alert for the given type with setDefaults applied. Type "1" uses id 280420153 and
     * "2" uses 280420163; any other type keeps id 280420143 with empty text. Posting with an id
     * already shown replaces that notification, so each type has one visible alert.
     */
    void sendNotif(String type, int distance) {
        String textNotif = "";
        int numForNot = 280420143;
        switch (type) {
            case "1":
                textNotif = "Пост ДПС в радиусе " + distance + " метров!";
                numForNot += 10;
                break;
            case "2":
                textNotif = "Камера на расстоянии " + distance + " метров!";
                numForNot += 20;
                break;
        }

        notif = new NotificationCompat.Builder(this);                                                           //локальное оповещение (уведомление)
        Intent intent = new Intent(this, LoginActivity.class);                                                         //собственно,  целью чего является  активити
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);                            //идет ссылка на интент(см выше) на кнопке
        Intent buttonIntent = new Intent(this, StopServiceReciever.class);                                    //интент, по которому ресивер будет ловить инфу
        buttonIntent.putExtra("notificationId", numForNot);                                                        //номер уведомления для ресивера
        // The notification id doubles as the request code, so the stop buttons of the two types
        // are distinct PendingIntents. With flags 0 an existing one with the same code is reused,
        // and the receiver reads the id from the extra.
        PendingIntent button = PendingIntent.getBroadcast(this, numForNot, buttonIntent, 0);                  //ссылка на кнопку (интент)

        SharedPreferences pref = getSharedPreferences("scanRadar", Context.MODE_MULTI_PROCESS);                                                       //настройки

        // Tapping the body opens LoginActivity, and setAutoCancel removes the notification on tap.
        notif.setContentIntent(pIntent)                                                                              //контент - переход на сп
                .setContentText(textNotif)                                                                    //второстепенная надпись под заговловком
                .setSubText("Соблюдайте осторожность")                                                                         //подсказка
                .setContentTitle("АвтоХак")                                                                      //заголовок
                .setSmallIcon(smallIcon)                                                                                  //иконка уведомления в строке оповещений
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), largeIcon))                               //большая иконка в оповещении
                .setDefaults(19)    //настройки уведомления
                .addAction(stopButtonIcon, "Остановить", button)                                                   //кнопка остановки сканирования
                .setAutoCancel(true);


        nm.notify(numForNot, notif.build());

    }

    /**
     * Builds the same notification under the same id as sendNotif but without setDefaults, so the
     * distance text is refreshed in place.
     */
    void updateNotif(String type, int distance) {
        String textNotif = "";
        int numForNot = 280420143;
        switch (type) {
            case "1":
                textNotif = "Пост ДПС в радиусе " + distance + " метров!";
                numForNot += 10;
                break;
            case "2":
                textNotif = "Камера на расстоянии " + distance + " метров!";
                numForNot += 20;
                break;
        }
        notif = new NotificationCompat.Builder(this);                                                           //локальное оповещение (уведомление)
        Intent intent = new Intent(this, LoginActivity.class);                                                         //собственно,  целью чего является  активити
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);                            //идет ссылка на интент(см выше) на кнопке
        Intent buttonIntent = new Intent(this, StopServiceReciever.class);                                    //интент, по которому ресивер будет ловить инфу
        buttonIntent.putExtra("notificationId", numForNot);                                                        //номер уведомления для ресивера
        PendingIntent button = PendingIntent.getBroadcast(this, numForNot, buttonIntent, 0);                  //ссылка на кнопку (интент)

        SharedPreferences pref = getSharedPreferences("scanRadar", Context.MODE_MULTI_PROCESS);                                                       //настройки

        notif.setContentIntent(pIntent)                                                                              //контент - переход на сп
                .setContentText(textNotif)                                                                    //второстепенная надпись под заговловком
                .setSubText("Соблюдайте осторожность")                                                                         //подсказка
                .setContentTitle("АвтоХак")                                                                      //заголовок
                .setSmallIcon(smallIcon)                                                                                  //иконка уведомления в строке оповещений
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), largeIcon))                               //большая иконка в оповещении
                .addAction(stopButtonIcon, "Остановить", button)                                                   //кнопка остановки сканирования
                .setAutoCancel(true);


        nm.notify(numForNot, notif.build());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (time2 != null) time2.cancel();                                                                    //сканирование останавливается вместе с сервисом
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Runs on the Timer thread. Retrofit's enqueue sends the request on its own executor and on
     * Android delivers onResponse on the main thread, where the distance fields are written.
     */
    public void loadMarks() {
        SharedPreferences pref = getSharedPreferences("mapsetting", Context.MODE_PRIVATE);
        Double radius = Double.valueOf(pref.getInt("mapRadius", 1000));
        getMarksApi apiMarks = App.getMarksApi();
        // The corners lie about 500 m north-east and south-west on each axis (707 m along the
        // diagonals). With no known location the box is centred on 0,0.
        LatLngBounds mapBoundsTmp = toBounds(getUserLoc(), 500.0d);
        // The north-east corner goes in lup and the south-west corner in ldown, each as "lat,lng".
        Call<List<CoordModel>> call = apiMarks.getData("getNewMark.php", String.valueOf(mapBoundsTmp.northeast.latitude) + "," + String.valueOf(mapBoundsTmp.northeast.longitude), String.valueOf(mapBoundsTmp.southwest.latitude) + "," + String.valueOf(mapBoundsTmp.southwest.longitude), "1,2,3,4,5");
        Log.w("URL_loadMarks", call.request().url().toString());
        call.enqueue(new Callback<List<CoordModel>>() {

            @Override
            public void onResponse(Call<List<CoordModel>> call, Response<List<CoordModel>> response) {
                // A null body, as for a non-2xx HTTP status, leaves all distance state unchanged.
                if (response.body() != null) {
                    distDPS = 10000;                                        //ближайшие пост и камера ищутся заново в каждом ответе
                    distCamera = 1000;
                    for (CoordModel marks : response.body()) {
                        String tp = marks.getM_type();
                        Log.w("TYPE",tp);
                        LatLng pt;
                        Double dist;
                        // Worked example: the previous poll left lastDPS at 300, and this response
                        // lists type "1" marks at 400 m then 250 m. The first sets distDPS to 400;
                        // since 300 <= 400, updateNotif shows 400. The second lowers distDPS to
                        // 250 < 300, so sendNotif alerts at 250 and lastDPS becomes 250.
                        if (tp.equals("1")) {
                            pt = new LatLng(Double.valueOf(marks.getLat()), Double.valueOf(marks.getLon()));
                            dist = CalculationDistance(getUserLoc(), pt);
                            // intValue truncates, so 249.9 m is compared and shown as 249.
                            if (dist.intValue() < distDPS) {
                                distDPS = dist.intValue();
                            }
                            Log.w("DISTANCE", String.valueOf(dist.intValue()));
                            if(nowDPS==null) {
                                sendNotif(tp, distDPS);
                                nowDPS = new LatLng(pt.latitude,pt.longitude);
                                lastDPS=distDPS;
                            }else{
                                // A distance equal to or farther than the last alerted one only
                                // refreshes the text. Only a strictly smaller minimum raises a new
                                // alert and lowers lastDPS.
                                if(lastDPS <= distDPS){
                                    updateNotif(tp, distDPS);
                                }else if(distDPS<lastDPS){
                                    sendNotif(tp, distDPS);
                                    nowDPS= new LatLng(pt.latitude, pt.longitude);
                                    lastDPS=distDPS;
                                }
                            }
                        }
                        // Mirrors the type "1" block with the camera fields and a 1000 m starting
                        // minimum.
                        if (tp.equals("2")) {
                            pt = new LatLng(Double.valueOf(marks.getLat()), Double.valueOf(marks.getLon()));
                            dist = CalculationDistance(getUserLoc(), pt);
                            if (dist.intValue() < distCamera) {
                                distCamera = dist.intValue();
                            }
                            Log.w("DISTANCE", String.valueOf(dist.intValue()));
                            if(nowCamera==null) {
                                sendNotif(tp, distCamera);
                                nowCamera = new LatLng(pt.latitude,pt.longitude);
                                lastCamera=distCamera;
                            }else{
                                if(lastCamera <= distCamera){
                                    updateNotif(tp, distCamera);
                                }else if(distCamera<lastCamera){
                                    sendNotif(tp, distCamera);
                                    nowCamera= new LatLng(pt.latitude, pt.longitude);
                                    lastCamera=distCamera;
                                }
                            }
                        }
                    }
                    // The minimum is carried over even when no alert fired. So a response without
                    // type "1" marks sets lastDPS to 10000, and the next type "1" mark under 10000
                    // m alerts again.
                    lastDPS = distDPS;                                      //с этим сравнивается следующий ответ
                    lastCamera = distCamera;
                }
            }

            @Override
            public void onFailure(Call<List<CoordModel>> call, Throwable t) {
            }
        });
    }


    //Transform radius to LatLangBound
    public LatLngBounds toBounds(LatLng center, double radius) {
        // Each corner lies r·√2 metres along a diagonal, about r metres on each axis, so the box
        // spans about 2r per side.
        LatLng southwest = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 225);
        LatLng northeast = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 45);
        return new LatLngBounds(southwest, northeast);
    }

    private LatLng getUserLoc()
    {
        // Uses SmartLocation's last stored fix; with none it falls back to latitude and longitude
        // 0,0.
        Location locMM = SmartLocation.with(this).location().getLastLocation();
        return locMM!=null?new LatLng(locMM.getLatitude(),locMM.getLongitude()):new LatLng(0.0,0.0);
    }

    /**
     * Distance in metres between two points, computed by Location.distanceBetween.
     */
    public static double CalculationDistance(LatLng StartP, LatLng EndP) {
        return CalculationDistanceByCoord(StartP.latitude, StartP.longitude, EndP.latitude, EndP.longitude);
    }

    private static double CalculationDistanceByCoord(double Latitude, double Longitude, double VLatitude, double VLongitude) {
        float[] mResults = new float[1];
        // A one-element array receives just the distance; longer arrays would also receive
        // bearings.
        Location.distanceBetween(Latitude, Longitude, VLatitude, VLongitude, mResults);
        return mResults[0];
    }
}
