/*
 * Starts GarageService after boot when it is enabled; a refused start sets bootFailed, which the
 * screen shows and the service removes once it runs.
 */
package ru.lantanix.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("enabled", false)) return;
        try {
            if (context.startForegroundService(new Intent(context, GarageService.class)) != null) return;
        } catch (RuntimeException refused) {
        }
        prefs.edit().putBoolean("bootFailed", true).apply();
    }
}
