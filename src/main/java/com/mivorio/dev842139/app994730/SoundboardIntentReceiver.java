/*
 * Receives broadcasts but takes no action on any intent, since its onReceive body is empty.
 */
package com.mivorio.dev842139.app994730;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
