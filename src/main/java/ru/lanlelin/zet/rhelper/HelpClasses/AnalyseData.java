/*
 * Geometry and identity helpers built around the user's location. findCheckMarker accepts a map
 * marker only if it lies within about 50 m of the stored location and is not already in a list of
 * recent markers. toBounds builds square lat/lng boxes around a point, and getTagFromMarker pulls
 * the leading value out of a marker tag. createUserHashCode makes a user string once and then
 * reuses it from SharedPreferences. Only the constructors set the location, preferences and
 * TelephonyManager, so the constructor used decides which methods can run.
 */
package ru.lanlelin.zet.rhelper.HelpClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;

public class AnalyseData
{
    /**
     * Null after the one-argument-free constructor that takes only Context and prefs;
     * findCheckMarker then returns null, and the public toBounds must not be called.
     */
    Location userLocation;
    /**
     * Set together with manager by both constructors that take a Context, so manager is present
     * whenever prefs is non-null.
     */
    SharedPreferences prefs;
    TelephonyManager manager;

    public AnalyseData(Location loc)
    {
        userLocation=loc;
    }
    public AnalyseData(Context context,SharedPreferences prefs)
    {
        this.prefs=prefs;
        manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

    }
    public AnalyseData(Context context,Location loc,SharedPreferences prefs)
    {
        this.prefs=prefs;
        manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        userLocation=loc;
    }

    /**
     * Returns item only when three things hold: a location is set, item lies in the square about
     * 100 m wide centred on it, and no marker in last20 has exactly the same latitude and
     * longitude (plain double equality). A null last20 counts as empty. For example, a marker 30 m
     * away that matches one entry of last20 gives findCount 1 and a null result.
     */
    public Marker findCheckMarker(Marker item, ArrayList<Marker> last20)
    {
        if(userLocation!=null) {
            LatLng userCoord= new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            LatLngBounds searchBound = toBounds(userCoord, 50);
            Marker current = null;
            Integer findCount = 0;
            if (inBounds(item.getPosition(), searchBound)) {
                if (last20 == null) {
                    current = item;
                } else {
                    for (Marker mark : last20) {
                        if (mark.getPosition().latitude == item.getPosition().latitude && mark.getPosition().longitude == item.getPosition().longitude)
                        {
                            findCount++;
                        }
                    }
                    if (findCount == 0) {
                        current = item;
                        Log.w("I_FOUND_NOT_CHECKED", "YEAH! - " + current.getTag());
                        return current;
                    }
                }
            }
            return current;
        }
        return null;
    }

    //Transform radius to LatLangBound
    private LatLngBounds toBounds(LatLng center, double radius) {
        // Offsetting r·√2 metres along the 225° and 45° diagonals puts the corners about r metres
        // south-west and north-east on each axis. With r = 50 the diagonal is about 70.7 m and
        // each side about 100 m.
        LatLng southwest = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 225);
        LatLng northeast = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 45);
        return new LatLngBounds(southwest, northeast);
    }

    //check MARK in radius
    private boolean inBounds(LatLng maincoord, LatLngBounds item)
    {
        // Inclusive comparisons against both corners, so a point exactly on an edge counts as
        // inside.
        return maincoord.latitude <= item.northeast.latitude && maincoord.longitude <= item.northeast.longitude && maincoord.latitude >= item.southwest.latitude && maincoord.longitude >= item.southwest.longitude;
    }

    public String getTagFromMarker(Marker mark)
    {
        // A null tag gives an empty string and a one-character tag is returned whole. A longer tag
        // yields the text before its first comma, e.g. "3,abc" gives "3".
        return (mark.getTag() != null) ? (mark.getTag().toString().length() == 1) ? mark.getTag().toString() : mark.getTag().toString().split(",")[0] : "";
    }

    /**
     * Same square as the private overload but centred on userLocation, which a constructor must
     * have set.
     */
    public LatLngBounds toBounds(double radius) {
        LatLng southwest = SphericalUtil.computeOffset(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), radius * Math.sqrt(2.0), 225);
        LatLng northeast = SphericalUtil.computeOffset(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), radius * Math.sqrt(2.0), 45);
        return new LatLngBounds(southwest, northeast);
    }

    /**
     * The first call stores the device ID from TelephonyManager joined with the current
     * millisecond time under "userHash"; later calls return that stored value. apply() writes to
     * disk asynchronously but updates the in-memory preferences at once, so the next call already
     * sees it. Without preferences it logs and returns null.
     */
    public String createUserHashCode()//генерирует хэш-код пользователя из IMEI и считанного в это мгновение времени
    {
        String return_string = null;
        if (prefs != null) {
            if (prefs.getString("userHash", "").equals("")) {
                String imei = manager.getDeviceId();
                return_string = imei + String.valueOf(System.currentTimeMillis());
                prefs.edit().putString("userHash", return_string).apply();
            } else {
                return_string = prefs.getString("userHash", "");
            }
        } else {
            Log.w("ERROR_HASH", "createUserHashCode: ");
        }
        return return_string;
    }



}
