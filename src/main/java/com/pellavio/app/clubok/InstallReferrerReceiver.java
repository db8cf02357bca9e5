/*
 * Saves the referrer extra of each received broadcast through My.add_session under referrer;
 * getStringExtra gives null when the extra is absent.
 */
package com.pellavio.app.clubok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        My.add_session("referrer",intent.getStringExtra("referrer"));
    }
}
