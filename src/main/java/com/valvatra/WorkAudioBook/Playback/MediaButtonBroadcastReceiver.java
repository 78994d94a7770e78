/*
 * Handles media-button broadcasts by aborting the ordered broadcast and sending the same key event
 * again under the app's own action. Components listening for that action then receive every button
 * press.
 */
package com.valvatra.WorkAudioBook.Playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public final class MediaButtonBroadcastReceiver extends BroadcastReceiver {
    public static String mediaButtonAction = "com.example.WorkAudioBook.MEDIA_BUTTON_MY";

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        abortBroadcast();

        Intent toBroadcast = new Intent(mediaButtonAction);
        toBroadcast.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        context.sendBroadcast(toBroadcast);
    }
}
