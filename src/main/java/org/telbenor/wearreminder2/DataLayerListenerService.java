/*
 * Receives data items that the phone pushes over the Wear data layer and turns them into local
 * work. An item on "/wearreminder2a" either posts or updates a notification, or, when its
 * isReceived flag is false, cancels the notification already posted for the same assistantKey. An
 * item on "/wearreminder2b" copies the phone's settings into default SharedPreferences, and the
 * notification path later reads those same keys. SharedPreferences also holds a running "notifyId"
 * counter and one entry per assistantKey that maps it to its notification id; MyBroadcastReceiver
 * removes that entry when a notification is dismissed. A reminder can also start a long-vibration
 * broadcast and a delayed text-to-speech job.
 */
package org.telbenor.wearreminder2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

public class DataLayerListenerService extends WearableListenerService {

    // This gets executed when data on the watch/wear device is changed by the phone application
    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer)
    {
        // Declared once for the whole buffer; every branch of the switch below assigns it before
        // the builder uses it.
        int priority;
        for(DataEvent event : dataEventBuffer)
        {
            Uri uri = event.getDataItem().getUri();
            String path = uri.getPath();
            DataMap map;
            // Only TYPE_CHANGED events are handled, so deleted data items and any other path are
            // ignored.
            if(path.equals("/wearreminder2a") && event.getType() == DataEvent.TYPE_CHANGED)
            {
                map = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                // Defaults to true, so an item without the flag counts as new content rather than
                // as a cancel request.
                boolean isReceived = map.getBoolean("isReceived", true);
                // Items that carry no key all share the "" entry, so they map to one stored
                // notification id.
                String assistantKey = map.getString("assistantKey", "");
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
                if(isReceived) {
                    boolean isReminder = map.getBoolean("isReminder", false);
                    boolean isCalendar = map.getBoolean("isCalendar", false);
                    boolean isGmail = map.getBoolean("isGmail", false);
                    boolean isWhatsApp = map.getBoolean("isWhatsApp", false);
                    String title = map.getString("title","");
                    String text = map.getString("text","");
                    String bigText = map.getString("bigText","");
                    // With no long text, the expanded style and the Gmail and WhatsApp screens
                    // fall back to the short text.
                    if(bigText.equals(""))
                        bigText = text;
                    // These defaults match the ones the settings branch writes, so before any
                    // settings arrive reminders use 4 and everything else uses 1.
                    int remindersImportance = preferences.getInt("remindersImportance", 4);
                    int gmailImportance = preferences.getInt("gmailImportance", 1);
                    int whatsAppImportance = preferences.getInt("whatsAppImportance", 1);
                    int otherContentImportance = preferences.getInt("otherContentImportance", 1);

                    // This runs for every posted item; once a channel exists, creating it again
                    // leaves its settings as they were.
                    createNotificationChannel();
                    // Importance 0 means "off" for reminders and other content, so nothing is
                    // posted. Gmail and WhatsApp items skip this test and fall to the default
                    // priority. Only this event is skipped; later events in the same buffer still
                    // run.
                    if (!isGmail && !isWhatsApp)
                        if (isReminder) {
                            if (remindersImportance == 0)
                                continue;
                        }
                        else if (otherContentImportance == 0)
                            continue;

                    // Later checks override earlier ones. Take a WhatsApp item that is not a
                    // reminder: importance starts at remindersImportance, becomes
                    // otherContentImportance, then becomes whatsAppImportance. If both the Gmail
                    // and WhatsApp flags are set, WhatsApp wins because it is checked last.
                    int importance = remindersImportance;
                    if (!isReminder)
                        importance = otherContentImportance;
                    if (isGmail)
                        importance = gmailImportance;
                    if (isWhatsApp)
                        importance = whatsAppImportance;

                    // Values 1 to 4 map to priorities from lowest to highest. Any other value,
                    // such as a Gmail importance of 0, gets PRIORITY_MIN.
                    switch (importance) {
                        case 1:
                            priority = NotificationCompat.PRIORITY_MIN;
                            break;
                        case 2:
                            priority = NotificationCompat.PRIORITY_LOW;
                            break;
                        case 3:
                            priority = NotificationCompat.PRIORITY_DEFAULT;
                            break;
                        case 4:
                            priority = NotificationCompat.PRIORITY_HIGH;
                            break;
                        default:
                            priority = NotificationCompat.PRIORITY_MIN;
                    }

                    int notifyId;
                    // A known key reuses its id, so the notify call below replaces the existing
                    // notification instead of adding a second one.
                    if (preferences.contains(assistantKey)) {
                        notifyId = preferences.getInt(assistantKey, 0);
                    } else {
                        // With a stored counter of 7 and an unseen key, the new id is 8, and 8 is
                        // saved both as the counter and under the key.
                        notifyId = preferences.getInt("notifyId", 0) + 1;
                        SharedPreferences.Editor editor = preferences.edit();
                        // Calendar items are never recorded under their key, so each one gets a
                        // fresh id and cannot be cancelled by key later.
                        if(!isCalendar)
                            editor.putInt(assistantKey, notifyId);
                        editor.putInt("notifyId", notifyId);
                        // The commit is synchronous, so the new counter is stored before the next
                        // event in this buffer reads it.
                        editor.commit();
                    }
                    Intent intent = new Intent();
                    intent.setPackage("org.telbenor.wearreminder2");
                    intent.setAction("org.telbenor.wearreminder2.notification_delete_action");
                    intent.putExtra("assistantKey", assistantKey);
                    int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT;
                    // Using notifyId as the request code gives each notification its own
                    // PendingIntent carrying its own assistantKey. FLAG_ONE_SHOT lets it fire
                    // once.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), notifyId, intent, flags);

                    // The extras tag each posted notification as a reminder or not under the key
                    // "wearreminder2".
                    Bundle extender = new Bundle();
                    if (isReminder)
                        extender.putCharSequence("wearreminder2", "isReminder");
                    else
                        extender.putCharSequence("wearreminder2", "notReminder");

                    // Only do these is the item is a Reminder item
                    if(isReminder) {
                        int delayInMillis = 0;
                        // Do the long vibration if needed
                        if(preferences.getBoolean("useLongVibration", false))
                        {
                            // Half-seconds times 500 gives milliseconds: the default of 6 becomes
                            // 3000 ms. MyBroadcastReceiver performs the vibration.
                            delayInMillis = preferences.getInt("vibrationLengthInHalfSeconds", 6) * 500;
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            broadcastIntent.setPackage("org.telbenor.wearreminder2");
                            broadcastIntent.setAction("org.telbenor.wearreminder2.vibration_action");
                            broadcastIntent.putExtra("vibrationLengthInMillis", delayInMillis);
                            sendBroadcast(broadcastIntent);
                        }
                        if (preferences.getBoolean("speakReminders", false)) {
                            // Speech starts 500 ms after any vibration ends: 3500 ms with the
                            // default vibration, or 500 ms without vibration.
                            delayInMillis += 500;
                            ComponentName serviceName = new ComponentName(getApplicationContext(),
                                    JobScheduleServiceTextToSpeech.class);
                            // The job id is always 0. Scheduling again with the same id replaces a
                            // job that has not run yet, so only the latest title in that window is
                            // spoken.
                            JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(0, serviceName);
                            PersistableBundle bundle = new PersistableBundle();
                            bundle.putString("title", title);
                            // Setting both the minimum latency and the deadline to the same delay
                            // makes the job run at that point.
                            jobInfoBuilder.setExtras(bundle).setMinimumLatency(delayInMillis).setOverrideDeadline(delayInMillis);      // Start the job in this many ms, i.e. 1000 will start the event in 1 second
                            JobScheduler jobScheduler = getApplicationContext().getSystemService(JobScheduler.class);
                            jobScheduler.schedule(jobInfoBuilder.build());
                        }
                    }

                    // The channel id is "10" followed by the importance, so importance 3 posts to
                    // channel "103". This matches the channels "101" to "104" that
                    // createNotificationChannel creates for importances 1 to 4.
                    NotificationCompat.Builder builder =
                            new NotificationCompat.Builder(this, "10" + importance)
                                    .addExtras(extender)
                                    .setSmallIcon(R.drawable.wearreminder_icon)
                                    .setContentTitle(title)
                                    .setPriority(priority)
                                    .setContentText(text)
                                    .setStyle(new NotificationCompat.BigTextStyle()
                                            .bigText(bigText))
                                    .setSortKey("wr" + notifyId);

                    // A calendar item disappears after 5000 ms and has no delete intent, so its
                    // removal is never reported to the phone. Every other item reports its
                    // dismissal through the delete broadcast.
                    if(isCalendar)
                        builder.setTimeoutAfter(5000);
                    else
                        builder.setDeleteIntent(pendingIntent);
                    if(isGmail)
                    {
                        Intent gmailIntent = new Intent(getApplicationContext(), ShowGmailActivity.class);
                        gmailIntent.setPackage("org.telbenor.wearreminder2");
                        gmailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        gmailIntent.putExtra("org.telbenor.wearreminder2.gMailText", bigText);
                        // FLAG_UPDATE_CURRENT with notifyId as the request code means that
                        // reposting under the same id replaces the text extra in the existing
                        // PendingIntent.
                        int gMailFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), notifyId, gmailIntent, gMailFlags));
                    }
                    if(isWhatsApp)
                    {
                        Intent whatsAppIntent = new Intent(getApplicationContext(), ShowWhatsAppActivity.class);
                        whatsAppIntent.setPackage("org.telbenor.wearreminder2");
                        whatsAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        whatsAppIntent.putExtra("org.telbenor.wearreminder2.WhatsAppText", bigText);
                        int whatsAppFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), notifyId, whatsAppIntent, whatsAppFlags));
                    }

                    // Posting under an id already in use replaces that notification.
                    notificationManagerCompat.notify(notifyId, builder.build());
                }
                else
                {
                    if(preferences.contains(assistantKey))
                    {
                        int cancelNotifyId = preferences.getInt(assistantKey, 0);
                        // Ids start at 1 because the counter begins at 0 and is incremented before
                        // use, so 0 means no posted notification.
                        if (cancelNotifyId > 0) {
                            notificationManagerCompat.cancel(cancelNotifyId);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove(assistantKey);
                            editor.commit();
                        }
                    }
                }
            }
            else if(path.equals("/wearreminder2b") && event.getType() == DataEvent.TYPE_CHANGED)
            {
                map = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

                // Keys missing from the phone's map take the same defaults the notification path
                // uses when reading.
                int newRemindersImportance = map.getInt("remindersImportance", 4);
                int newGmailImportance = map.getInt("gmailImportance", 1);
                int newWhatsAppImportance = map.getInt("whatsAppImportance", 1);
                int newOtherContentImportance = map.getInt("otherContentImportance", 1);
                boolean newSpeakReminders = map.getBoolean("speakReminders", false);
                boolean newUseLongVibration = map.getBoolean("useLongVibration", false);
                int newVibrationLengthInHalfSeconds = map.getInt("vibrationLengthInHalfSeconds", 6);
                int newKeepAwakeDuration = map.getInt("keepAwakeDuration", 0);

                // Write to the storage
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putInt("remindersImportance", newRemindersImportance);
                editor.putInt("gmailImportance", newGmailImportance);
                editor.putInt("whatsAppImportance", newWhatsAppImportance);
                editor.putInt("otherContentImportance", newOtherContentImportance);
                editor.putBoolean("speakReminders", newSpeakReminders);
                editor.putBoolean("useLongVibration", newUseLongVibration);
                editor.putInt("vibrationLengthInHalfSeconds", newVibrationLengthInHalfSeconds);
                editor.putInt("keepAwakeDuration", newKeepAwakeDuration);

                // Committed synchronously so that a later "/wearreminder2a" event in the same
                // buffer sees the new values.
                editor.commit();

            }
        }
    }

    /**
     * Creates the four channels "101" to "104", with importance from MIN to HIGH. Only "103" and
     * "104" vibrate. The loop index i picks each channel, so i = 2 gives "102" at IMPORTANCE_LOW.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create all the channels
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            for (int i = 1; i <= 4; i++)
            {
                NotificationChannel channel;
                switch(i)
                {
                    case 1:
                        channel = new NotificationChannel("101",
                                "Wear Reminder - Low",
                                NotificationManager.IMPORTANCE_MIN);
                        channel.setDescription("Wear Reminder - Low");
                        channel.enableVibration(false);
                        break;
                    case 2:
                        channel = new NotificationChannel("102",
                                "Wear Reminder - Medium",
                                NotificationManager.IMPORTANCE_LOW);
                        channel.setDescription("Wear Reminder - Medium");
                        channel.enableVibration(false);
                        break;
                    case 3:
                        channel = new NotificationChannel("103",
                                "Wear Reminder - High",
                                NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setDescription("Wear Reminder - High");
                        channel.enableVibration(true);
                        break;
                    case 4:
                        channel = new NotificationChannel("104",
                                "Wear Reminder - Urgent",
                                NotificationManager.IMPORTANCE_HIGH);
                        channel.setDescription("Wear Reminder - Urgent");
                        channel.enableVibration(true);
                        break;
                    default:
                        channel = new NotificationChannel("103",
                                "Wear Reminder - High",
                                NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setDescription("Wear Reminder - High");
                        channel.enableVibration(true);
                }
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
