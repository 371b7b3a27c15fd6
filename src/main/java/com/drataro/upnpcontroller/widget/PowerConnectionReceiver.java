/*
 * Posts to the settings' live charging value whether a battery broadcast reports charging or full.
 * A missing status extra defaults to -1 and counts as not charging.
 */
package com.drataro.upnpcontroller.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import app.settings.ConfigManager;

public class PowerConnectionReceiver extends BroadcastReceiver {
    public boolean charging = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        charging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);

        ConfigManager.getInstance().getAppSettings().isChargingLive.postValue(charging);
    }
}
