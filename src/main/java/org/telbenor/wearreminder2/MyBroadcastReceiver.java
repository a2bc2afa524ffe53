/*
 * Handles the two broadcasts that DataLayerListenerService sends. On a notification-delete
 * broadcast, it tells the phone which assistantKey was dismissed by putting a data item on
 * "/wearreminder2c", then drops the local key-to-id entry. On a vibration broadcast, it vibrates
 * for the requested number of milliseconds.
 */
package org.telbenor.wearreminder2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

public class MyBroadcastReceiver extends BroadcastReceiver {
    String NOTIFICATION_DELETE_ACTION = "org.telbenor.wearreminder2.notification_delete_action";
    String VIBRATION_ACTION = "org.telbenor.wearreminder2.vibration_action";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(NOTIFICATION_DELETE_ACTION)) {
            String assistantKey = intent.getStringExtra("assistantKey");
            PutDataMapRequest dataMap = PutDataMapRequest.create("/wearreminder2c");
            // The current time makes each put differ from the last one, so the data layer reports
            // a change even when the same key is dismissed again.
            dataMap.getDataMap().putLong("longTime", System.currentTimeMillis());
            dataMap.getDataMap().putString("assistantKey", assistantKey);
            PutDataRequest request = dataMap.asPutDataRequest();
            // An urgent request is sent right away instead of being batched.
            request.setUrgent();
            DataClient dataClient = Wearable.getDataClient(context);
            dataClient.putDataItem(request);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            // With the entry gone, a later item with the same key gets a new notification id
            // instead of reusing the dismissed one.
            editor.remove(assistantKey);
            editor.commit();
        }
        else if(intent.getAction().equals(VIBRATION_ACTION))    // Do the long vibration
        {
            // Falls back to 0 ms when the extra is missing.
            int vibrationLengthInMillis = intent.getIntExtra("vibrationLengthInMillis", 0);
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for the requested length
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The alarm-usage audio attributes tag the vibration as an alarm.
                v.vibrate(VibrationEffect.createOneShot(vibrationLengthInMillis, VibrationEffect.DEFAULT_AMPLITUDE),
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .build());
            } else {
                //deprecated in API 26
                v.vibrate(vibrationLengthInMillis);
            }
        }
    }
}
