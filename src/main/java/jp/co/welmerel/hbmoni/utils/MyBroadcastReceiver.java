/*
 * Keeps the shared static HBMainSv.screenOn flag in step with system broadcasts: screen-off and
 * close-system-dialogs set it false, and screen-on and user-present set it true.
 */
package jp.co.welmerel.hbmoni.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.welmerel.hbmoni.service.HBMainSv;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every action is logged first, including ones that leave the flag unchanged.
        HBMainSv.loge("RECEIVED - " + intent.getAction());
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            HBMainSv.screenOn = false;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            HBMainSv.screenOn = true;
        } else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            HBMainSv.screenOn = false;
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            HBMainSv.screenOn = true;
        }
    }
}
