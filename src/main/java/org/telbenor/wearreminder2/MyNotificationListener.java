/*
 * Filters posted notifications down to those from five fixed source packages, sets reminder and
 * source flags for each, and rebroadcasts the title, text, big text and key to the app's own
 * package. Removals from the same sources go out as dismissals. The receiver registered on connect
 * handles the return path: a delete broadcast carrying a key cancels that notification. The key
 * leaves and returns under the "assistantKey" extra name, so both sides must use the same name.
 */
package org.telbenor.wearreminder2;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.content.ContextCompat;

public class MyNotificationListener extends NotificationListenerService {

    /**
     * Kept as a field so the same receiver instance registered on connect can be unregistered on
     * disconnect.
     */
    BroadcastReceiver mBroadcastReceiver;

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        mBroadcastReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The key comes from the "assistantKey" extra that onNotificationPosted attached,
                // so the receiver can cancel exactly the notification that was forwarded.
                if (intent.getAction().equals("org.telbenor.wearreminder2.notification_delete_action")) {
                    String assistantKey=intent.getStringExtra("assistantKey");
                    cancelNotification(assistantKey);
                }
            }
        };
        IntentFilter filter=new IntentFilter("org.telbenor.wearreminder2.notification_delete_action");
        // RECEIVER_NOT_EXPORTED keeps other apps from sending the delete action to this receiver.
        ContextCompat.registerReceiver(this,mBroadcastReceiver,filter,ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        super.onNotificationPosted(notification);


        // This source list is repeated in onNotificationRemoved; both lists must stay the same so
        // each forwarded notification can later be dismissed.
        if (!notification.getPackageName().equals("com.google.android.googlequicksearchbox") &&
                !notification.getPackageName().equals("com.google.android.apps.tasks") &&
                !notification.getPackageName().equals("com.google.android.calendar")&&
                !notification.getPackageName().equals("com.google.android.gm")&&
                !notification.getPackageName().equals("com.whatsapp"))
            return;


        Bundle extras = notification.getNotification().extras;


        // Notifications from the sources behind isGmail and isWhatsApp never change this flag, so
        // it stays false for them.
        boolean isReminder = false;
        boolean isGmail=notification.getPackageName().equals("com.google.android.gm");
        boolean isWhatsApp=notification.getPackageName().equals("com.whatsapp");

        boolean isCalendar=notification.getPackageName().equals("com.google.android.calendar");

        if (isCalendar)
        {
            // Only calendar reminders/tasks (channel-based, Android O+) are forwarded, and they count as reminders
            isCalendar = false;
            // Below O there are no channels, so isCalendar stays false and the method returns:
            // calendar notifications are never forwarded on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                isCalendar = (notification.getNotification().getChannelId().equals("REMINDERS") || notification.getNotification().getChannelId().equals("TASKS"));
            }
            if (!isCalendar)
                return;
            isReminder = true;
        }

        if (notification.getPackageName().equals("com.google.android.googlequicksearchbox")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                isReminder = notification.getNotification().getChannelId().equals("OpaChannel_11");
            } else {
                // Before O, the reminder test falls back to sub text: an empty or missing sub text
                // gives false, and any other sub text gives true.
                isReminder = !(extras.getCharSequence(Notification.EXTRA_SUB_TEXT, "").toString().equals(""));
            }
        }

        if (notification.getPackageName().equals("com.google.android.apps.tasks")) {
            isReminder = true;
        }

        String title = extras.getCharSequence(Notification.EXTRA_TITLE, "").toString();

        // This compares with the literal four-letter string "null", not a null reference, because
        // getCharSequence already substituted "" for a missing title.
        if (title.equals("null"))
            return;

        String text = extras.getCharSequence(Notification.EXTRA_TEXT, "").toString();

        // A title of "" with text "null" is dropped, but a title of "" with text "Hi" is still
        // forwarded.
        if (title.equals("") && (text.equals("") || text.equals("null")))
            return;

        // Three kinds of isWhatsApp notifications are dropped: those titled with the fixed
        // app-name string, those whose text contains "new messages", and those on a channel whose
        // id contains "chat_history_backup".
        if (isWhatsApp){
            if (title.equals("WhatsApp"))
                    return;
            if (text.contains("new messages"))
                return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                if (notification.getNotification().getChannelId().contains("chat_history_backup"))
                    return;
            }
        }


        String bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT, "").toString();


        Intent intent = new Intent();
        intent.setAction("org.telbenor.wearreminder2.notification_received");
        intent.putExtra("isReminder", isReminder);
        intent.putExtra("isCalendar", isCalendar);
        intent.putExtra("isGmail", isGmail);
        intent.putExtra("isWhatsApp", isWhatsApp);
        intent.putExtra("title",title);
        intent.putExtra("text",text);
        intent.putExtra("bigText", bigText);
        intent.putExtra("assistantKey",notification.getKey());
        // Below O the channelId extra is never added, so receivers must handle its absence.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra("channelId",notification.getNotification().getChannelId());
        }
        intent.setPackage("org.telbenor.wearreminder2");
        sendBroadcast(intent);

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {

        super.onNotificationRemoved(notification);

        if (!notification.getPackageName().equals("com.google.android.googlequicksearchbox") &&
                !notification.getPackageName().equals("com.google.android.apps.tasks") &&
                !notification.getPackageName().equals("com.google.android.calendar") &&
                !notification.getPackageName().equals("com.google.android.gm") &&
                !notification.getPackageName().equals("com.whatsapp"))
            return;


        // The same channel test as onNotificationPosted is used. Because of this, a calendar
        // notification on a "REMINDERS" channel sends a dismissal, while one on any other channel,
        // or any calendar notification below O, is skipped just as it was when posted.
        if (notification.getPackageName().equals("com.google.android.calendar")) {
            boolean isCalendar = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                isCalendar = (notification.getNotification().getChannelId().equals("REMINDERS") || notification.getNotification().getChannelId().equals("TASKS"));
            }
            if (!isCalendar)
                return;
        }


        Intent intent = new Intent();
        intent.setAction("org.telbenor.wearreminder2.notification_dismissed");
        // A dismissal carries only the key, which receivers match against the "assistantKey" sent
        // when the notification was posted.
        intent.putExtra("assistantKey",notification.getKey());
        intent.setPackage("org.telbenor.wearreminder2");
        sendBroadcast(intent);



    }


}
