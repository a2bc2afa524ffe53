/*
 * Feeds hand-built StatusBarNotifications to MyNotificationListener and reads the package-targeted
 * broadcasts it sends. Posted notifications that pass its filter produce notification_received,
 * and removed ones behind the same filter produce notification_dismissed. The flags and fields of
 * each forwarded intent show which app and channel mark a reminder or a calendar item. The last
 * test sends the delete action broadcast and checks that the listener cancels the matching active
 * notification only between onListenerConnected and onListenerDisconnected.
 */
package org.telbenor.wearreminder2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 10: the notification listener forwards, reports removals and cancels by key. */
@RunWith(RobolectricTestRunner.class)
public class MyNotificationListenerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up service and
     * nextId starts over.
     */
    private final MyNotificationListener listener = Robolectric.setupService(MyNotificationListener.class);
    /**
     * Pre-incremented, so ids start at 1 and every notification built in a test gets its own id
     * and therefore its own key.
     */
    private int nextId;

    private StatusBarNotification posted(String packageName, String channel, String title, String text) {
        Notification notification = new Notification.Builder(application, channel)
                .setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText("Big " + text)).build();
        // The package name serves as both the package and the op package; the tag is null, the uid
        // is 0 and the user is this process's.
        return new StatusBarNotification(packageName, packageName, ++nextId, null, 0, 0, notification,
                Process.myUserHandle(), null, 0);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(application).getBroadcastIntents())
            if (intent.getAction().equals("org.telbenor.wearreminder2." + action)) {
                assertEquals("org.telbenor.wearreminder2", intent.getPackage());
                sent.add(intent);
            }
        return sent;
    }

    @Test
    public void watchedNotificationIsForwarded() {
        StatusBarNotification mail = posted("com.google.android.gm", "mail", "Mail", "Hello");
        listener.onNotificationPosted(mail);

        // isGmail comes from the mail package. The other flags are read with the opposite default,
        // so a missing extra fails as well.
        Intent forwarded = broadcasts("notification_received").get(0);
        assertTrue(forwarded.getBooleanExtra("isGmail", false));
        assertFalse(forwarded.getBooleanExtra("isWhatsApp", true));
        assertFalse(forwarded.getBooleanExtra("isReminder", true));
        assertFalse(forwarded.getBooleanExtra("isCalendar", true));
        assertEquals("Mail", forwarded.getStringExtra("title"));
        assertEquals("Hello", forwarded.getStringExtra("text"));
        assertEquals("Big Hello", forwarded.getStringExtra("bigText"));
        assertEquals(mail.getKey(), forwarded.getStringExtra("assistantKey"));
        assertEquals("mail", forwarded.getStringExtra("channelId"));
    }

    @Test
    public void remindersAreMarkedByPackageAndChannel() {
        // The calendar's REMINDERS channel, the assistant app's OpaChannel_11 channel and any
        // tasks notification count as reminders; the assistant app's other channels and chat do
        // not. Only the first one is a calendar item.
        listener.onNotificationPosted(posted("com.google.android.calendar", "REMINDERS", "Meeting", "At 10"));
        listener.onNotificationPosted(posted("com.google.android.googlequicksearchbox", "OpaChannel_11", "Call", "Mum"));
        listener.onNotificationPosted(posted("com.google.android.googlequicksearchbox", "news", "News", "Today"));
        listener.onNotificationPosted(posted("com.google.android.apps.tasks", "any", "Task", "Due"));
        listener.onNotificationPosted(posted("com.whatsapp", "chat", "Ann", "Hi"));

        List<Intent> forwarded = broadcasts("notification_received");
        assertEquals(5, forwarded.size());
        boolean[] reminders = {true, true, false, true, false};
        for (int i = 0; i < reminders.length; i++) {
            // Each default is the opposite of the expected value, so the extra must be present for
            // the check to pass.
            assertEquals(reminders[i], forwarded.get(i).getBooleanExtra("isReminder", !reminders[i]));
            assertEquals(i == 0, forwarded.get(i).getBooleanExtra("isCalendar", i != 0));
        }
        assertTrue(forwarded.get(4).getBooleanExtra("isWhatsApp", false));
    }

    @Test
    public void filteredNotificationsAreNotForwarded() {
        // Each line is one case that gets nothing sent: an unlisted package, the calendar's EVENTS
        // channel, the literal title "null", a null title with text "null", a chat whose title is
        // the app's own name, a message-count summary and the backup channel.
        listener.onNotificationPosted(posted("com.example.other", "any", "Title", "Text"));
        listener.onNotificationPosted(posted("com.google.android.calendar", "EVENTS", "Meeting", "At 10"));
        listener.onNotificationPosted(posted("com.google.android.gm", "mail", "null", "Text"));
        listener.onNotificationPosted(posted("com.google.android.gm", "mail", null, "null"));
        listener.onNotificationPosted(posted("com.whatsapp", "chat", "WhatsApp", "Ann: Hi"));
        listener.onNotificationPosted(posted("com.whatsapp", "chat", "Ann", "3 new messages"));
        listener.onNotificationPosted(posted("com.whatsapp", "chat_history_backup", "Backup", "50%"));

        assertTrue(broadcasts("notification_received").isEmpty());
    }

    @Test
    public void removalIsReportedBehindTheSameFilter() {
        StatusBarNotification chat = posted("com.whatsapp", "chat", "Ann", "Hi");
        // A removal is reported under the same key as the posting; the removals for the calendar
        // EVENTS channel and the unlisted package are filtered out.
        listener.onNotificationRemoved(chat);
        listener.onNotificationRemoved(posted("com.google.android.calendar", "EVENTS", "Meeting", "At 10"));
        listener.onNotificationRemoved(posted("com.example.other", "any", "Title", "Text"));

        List<Intent> dismissed = broadcasts("notification_dismissed");
        assertEquals(1, dismissed.size());
        assertEquals(chat.getKey(), dismissed.get(0).getStringExtra("assistantKey"));
    }

    /**
     * Registers the notification as active, sends the delete action with its key to this package,
     * lets the receiver run, and returns how many notifications remain active.
     */
    private int cancelRequested(StatusBarNotification notification) {
        shadowOf(listener).addActiveNotification(notification);
        application.sendBroadcast(new Intent("org.telbenor.wearreminder2.notification_delete_action")
                .setPackage(application.getPackageName()).putExtra("assistantKey", notification.getKey()));
        shadowOf(Looper.getMainLooper()).idle();
        return listener.getActiveNotifications().length;
    }

    @Test
    public void deleteActionCancelsByKeyOnlyWhileConnected() {
        // The try block keeps Wearable mocked while the listener is connected and closes the mock
        // afterwards.
        try (PhoneStandIn phone = new PhoneStandIn()) {
            listener.onListenerConnected();
            // While connected, the key's notification is cancelled, leaving 0. After disconnect,
            // the next one stays, leaving 1.
            assertEquals(0, cancelRequested(posted("com.google.android.gm", "mail", "Mail", "Hello")));
            listener.onListenerDisconnected();
            assertEquals(1, cancelRequested(posted("com.google.android.gm", "mail", "Mail", "Again")));
        }
    }
}
