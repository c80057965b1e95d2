/*
 * First checks whether fine location is granted and, if not, asks for both fine and coarse. Then,
 * on its own, opens the system location settings if location services are off.
 */
package ru.lanlelin.zet.rhelper.HelpClasses;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import io.nlopez.smartlocation.SmartLocation;

/** Asks the user for what the map needs of location: the permission, and the location switch. */
public class LocationRequester {
    public void displayLocationSettingsRequest(Context context, Activity activity) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous and uses request code 0. The settings check below runs
            // without waiting for the user's answer, which arrives in the activity's
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
        if (!SmartLocation.with(context).location().state().locationServicesEnabled()) {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }
}
