/*
 * Handles the Play Store install broadcast by passing the intent's "referrer" extra to the
 * ReferrerManager singleton, then reports the value as an analytics event.
 */
package com.valvatec.feature.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import common.AnalyticsEvent;
import common.LogUtils;
import common.ReferrerManager;

public class GpReferrerBroadcastReceiver extends BroadcastReceiver {
    private static String logTag = "GpReferrerBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.debug(logTag, "Received Google play install event >>>>>>");

        // Default reported when the intent carries no extras.
        String referrerString = "";
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Bundle.getString returns null if the key is absent, and that null is forwarded and
            // reported as is.
            referrerString = extras.getString("referrer");
            LogUtils.debug(logTag, "Received referrer is = " + referrerString);
            ReferrerManager.getInstance().onReferrerReceived(referrerString);
        }

        // Runs whether or not extras were present.
        AnalyticsEvent.create("get_gp_refere").put("referer", referrerString).report();
    }
}
