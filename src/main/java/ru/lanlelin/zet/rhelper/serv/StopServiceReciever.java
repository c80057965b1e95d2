package ru.lanlelin.zet.rhelper.serv;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The stop button of NotifService's notification: cancels that notification, stops the service
 * and turns the radar flag off, so that the main screens leave it stopped.
 */
public class StopServiceReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(intent.getIntExtra("notificationId", 0));
        context.stopService(new Intent(context, NotifService.class));
        context.getSharedPreferences("scanRadar", Context.MODE_MULTI_PROCESS).edit().putBoolean("scanEnabled", false).apply();
    }
}
