/*
 * Drives DataLayerListenerService the way Google Play services would: item() builds mocked changed
 * data items from real PutDataMapRequest bytes, and deliver() hands the queued items to a freshly
 * set-up service in one buffer, then runs the main looper. The tests then read what Robolectric's
 * shadows recorded in the notification manager, default shared preferences, vibrator and job
 * scheduler. Items on /wearreminder2a describe notifications and withdrawals, and items on
 * /wearreminder2b carry settings. A dismissal goes back on /wearreminder2c through the data client
 * that PhoneStandIn records. As the assertions on preferences show, the service keeps each posted
 * item's key mapped to its notification id in those preferences.
 */
package org.telbenor.wearreminder2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Jobs 3 to 9: what the phone's data items turn into on the watch. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerListenerServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
    /**
     * Shadow of the real manager, so size() and getNotification(id) report what the service
     * posted, and a cancelled id reads back as null.
     */
    private final ShadowNotificationManager notifications =
            shadowOf(application.getSystemService(NotificationManager.class));
    /**
     * Items queued by item() until the next deliver(); deliver() empties it, so each delivery
     * carries only what was added since the last one.
     */
    private final List<DataEvent> events = new ArrayList<>();
    /**
     * Created in setUp and closed in tearDown; closing releases Wearable's static mock, which
     * Mockito would otherwise refuse to register again in the next test.
     */
    private PhoneStandIn phone;

    @Before
    public void setUp() {
        phone = new PhoneStandIn();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /** Adds a changed data item for path, its DataMap given as key, value pairs. */
    private void item(String path, Object... pairs) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        DataMap map = request.getDataMap();
        // A fresh nanoTime value makes each item's map differ from every earlier one, even when
        // all the other pairs repeat.
        map.putLong("longTime", System.nanoTime());
        // Pairs are read two at a time. An odd count makes pairs[i + 1] run past the end, and any
        // value that is neither Boolean nor Integer is cast to String, so other types throw
        // ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            if (pairs[i + 1] instanceof Boolean)
                map.putBoolean(key, (Boolean) pairs[i + 1]);
            else if (pairs[i + 1] instanceof Integer)
                map.putInt(key, (Integer) pairs[i + 1]);
            else
                map.putString(key, (String) pairs[i + 1]);
        }
        // The real request serializes the map, so the mock returns the same URI and bytes the
        // service would get from the data layer. Assets are empty, and freeze returns the same
        // mock, so code that freezes the item still reads these answers.
        PutDataRequest put = request.asPutDataRequest();
        DataItem dataItem = mock(DataItem.class);
        when(dataItem.getUri()).thenReturn(put.getUri());
        when(dataItem.getData()).thenReturn(put.getData());
        when(dataItem.getAssets()).thenReturn(Collections.emptyMap());
        when(dataItem.freeze()).thenReturn(dataItem);
        DataEvent event = mock(DataEvent.class);
        // Every queued event reports TYPE_CHANGED; withdrawals are modelled as changed items with
        // isReceived false, not as deletions.
        when(event.getType()).thenReturn(DataEvent.TYPE_CHANGED);
        when(event.getDataItem()).thenReturn(dataItem);
        events.add(event);
    }

    /** Delivers the items added so far in one buffer, as Google Play services does. */
    private void deliver() {
        // Copying before clearing lets the buffer's iterator keep the delivered items while events
        // is free for the next delivery.
        List<DataEvent> delivered = new ArrayList<>(events);
        events.clear();
        // A new service instance is set up for each delivery, so its instance fields do not carry
        // over from one delivery to the next.
        Robolectric.setupService(DataLayerListenerService.class).onDataChanged(
                new DataEventBuffer(DataHolder.empty(0)) {
                    @Override
                    public Iterator<DataEvent> iterator() {
                        return delivered.iterator();
                    }
                });
        // Runs the work the service posted to the main looper, so its results are visible before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void notification(String key, String flag, String title) {
        // The flag is set true and the text is the title plus " text", which is the form
        // assertPosted expects.
        item("/wearreminder2a", "assistantKey", key, flag, true, "title", title, "text", title + " text");
    }

    /**
     * Checks the channel, the legacy priority, the title, the text and a sort key built as "wr"
     * plus the id.
     */
    private void assertPosted(int id, String channel, int priority, String title) {
        Notification posted = notifications.getNotification(id);
        assertEquals(channel, posted.getChannelId());
        assertEquals(priority, posted.priority);
        assertEquals(title, posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(title + " text", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("wr" + id, posted.getSortKey());
    }

    @Test
    public void forwardedItemsArePostedAsNotifications() {
        // Six items but five keys: the second "reminder" item reuses id 1 and replaces its
        // content. Ids therefore go from 1 to 5 in the order each key first appears.
        notification("reminder", "isReminder", "Reminder");
        item("/wearreminder2a", "assistantKey", "mail", "isGmail", true, "title", "Mail",
                "text", "Mail text", "bigText", "The whole mail");
        notification("chat", "isWhatsApp", "Chat");
        item("/wearreminder2a", "assistantKey", "event", "isReminder", true, "isCalendar", true,
                "title", "Event", "text", "Event text");
        notification("other", "isOther", "Other");
        notification("reminder", "isReminder", "Reminder updated");
        deliver();

        NotificationManager manager = application.getSystemService(NotificationManager.class);
        // Channels 102 and 103 get no notification here, yet they must exist, so the service
        // creates all four channels.
        for (String channel : new String[] {"101", "102", "103", "104"})
            assertNotNull(manager.getNotificationChannel(channel));
        assertEquals(5, notifications.size());
        // With no stored settings, reminders and calendar events go to channel 104 at high
        // priority, while mail, chat and other items go to 101 at minimum priority.
        assertPosted(1, "104", NotificationCompat.PRIORITY_HIGH, "Reminder updated");
        assertPosted(2, "101", NotificationCompat.PRIORITY_MIN, "Mail");
        assertPosted(3, "101", NotificationCompat.PRIORITY_MIN, "Chat");
        assertPosted(4, "104", NotificationCompat.PRIORITY_HIGH, "Event");
        assertPosted(5, "101", NotificationCompat.PRIORITY_MIN, "Other");
        // bigText is used as the expanded text when it is sent; without it, as for Other, the
        // plain text fills that role.
        assertEquals("The whole mail", notifications.getNotification(2).extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals("Other text", notifications.getNotification(5).extras.getString(Notification.EXTRA_BIG_TEXT));

        // A calendar reminder times out after 5000 ms, has no delete intent and is not stored
        // under its key. Every other notification has no timeout and does have a delete intent.
        Notification calendar = notifications.getNotification(4);
        assertEquals(5000, calendar.getTimeoutAfter());
        assertNull(calendar.deleteIntent);
        assertFalse(preferences.contains("event"));
        for (int id : new int[] {1, 2, 3, 5}) {
            assertEquals(0, notifications.getNotification(id).getTimeoutAfter());
            assertNotNull(notifications.getNotification(id).deleteIntent);
        }
    }

    @Test
    public void withdrawnItemCancelsItsNotificationOnly() {
        notification("first", "isReminder", "First");
        notification("second", "isReminder", "Second");
        deliver();
        // Withdrawal is an item with isReceived false for a key, and only that key's notification
        // and stored id are removed. An unknown key changes nothing and does not make the delivery
        // fail.
        item("/wearreminder2a", "assistantKey", "first", "isReceived", false);
        item("/wearreminder2a", "assistantKey", "unknown", "isReceived", false);
        deliver();

        assertNull(notifications.getNotification(1));
        assertNotNull(notifications.getNotification(2));
        assertFalse(preferences.contains("first"));
        // The remaining notification keeps id 2 in preferences.
        assertEquals(2, preferences.getInt("second", 0));
    }

    @Test
    public void settingsFromPhoneAreStoredAndUsedByLaterItems() {
        // A /wearreminder2b item stores each setting in default preferences. It comes first in the
        // same buffer, so the notification items after it already use the new values.
        item("/wearreminder2b", "remindersImportance", 4, "gmailImportance", 3, "whatsAppImportance", 2,
                "otherContentImportance", 1, "speakReminders", true, "useLongVibration", true,
                "vibrationLengthInHalfSeconds", 8, "keepAwakeDuration", 30);
        notification("chat", "isWhatsApp", "Chat");
        notification("mail", "isGmail", "Mail");
        deliver();

        assertEquals(3, preferences.getInt("gmailImportance", 0));
        assertEquals(2, preferences.getInt("whatsAppImportance", 0));
        assertTrue(preferences.getBoolean("speakReminders", false));
        assertTrue(preferences.getBoolean("useLongVibration", false));
        assertEquals(8, preferences.getInt("vibrationLengthInHalfSeconds", 0));
        assertEquals(30, preferences.getInt("keepAwakeDuration", 0));
        // Importance 2 maps to channel 102 at low priority and importance 3 to channel 103 at
        // default priority, in line with the 101/min and 104/high pairs seen without settings.
        assertPosted(1, "102", NotificationCompat.PRIORITY_LOW, "Chat");
        assertPosted(2, "103", NotificationCompat.PRIORITY_DEFAULT, "Mail");
    }

    @Test
    public void importanceZeroSkipsThatItemAlone() {
        // Importance 0 for reminders and other content drops those items. Mail keeps its default,
        // is posted and takes id 1, so skipped items use up no id and store no key.
        item("/wearreminder2b", "remindersImportance", 0, "otherContentImportance", 0);
        notification("reminder", "isReminder", "Reminder");
        notification("other", "isOther", "Other");
        notification("mail", "isGmail", "Mail");
        deliver();

        assertEquals(1, notifications.size());
        assertPosted(1, "101", NotificationCompat.PRIORITY_MIN, "Mail");
        assertFalse(preferences.contains("reminder"));
    }

    @Test
    public void longVibrationRunsBeforeSpeech() {
        // Settings are written straight to preferences here, without a settings item.
        preferences.edit().putBoolean("useLongVibration", true).putBoolean("speakReminders", true).commit();
        notification("reminder", "isReminder", "Reminder");
        deliver();

        // With no vibrationLengthInHalfSeconds stored, the long vibration lasts 3000 ms. The
        // speech job's minimum latency of 3500 ms is that plus the 500 ms seen without long
        // vibration, so the job cannot start before the vibration ends.
        assertEquals(3000, shadowOf(application.getSystemService(Vibrator.class)).getMilliseconds());
        JobInfo job = shadowOf(application.getSystemService(JobScheduler.class)).getPendingJob(0);
        assertEquals(3500, job.getMinLatencyMillis());
    }

    @Test
    public void remindersAreSpokenByTheScheduledJob() {
        preferences.edit().putBoolean("speakReminders", true).commit();
        // The chat item comes first in the buffer, yet the job at id 0 speaks the reminder's
        // title, so only reminders are spoken.
        notification("chat", "isWhatsApp", "Chat");
        notification("reminder", "isReminder", "Take the pills");
        deliver();

        JobInfo job = shadowOf(application.getSystemService(JobScheduler.class)).getPendingJob(0);
        assertEquals(500, job.getMinLatencyMillis());
        assertEquals(JobScheduleServiceTextToSpeech.class.getName(), job.getService().getClassName());
        // The job's own extras are passed through a mocked JobParameters, which is how the speech
        // service learns what to say.
        JobParameters parameters = mock(JobParameters.class);
        when(parameters.getExtras()).thenReturn(job.getExtras());
        JobScheduleServiceTextToSpeech speaker = Robolectric.setupService(JobScheduleServiceTextToSpeech.class);
        // true means the job keeps running after onStartJob returns, because speaking waits for
        // the engine's onInit.
        assertTrue(speaker.onStartJob(parameters));
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speaking starts only once init reports SUCCESS. The job stays unfinished until the
        // utterance listener reports done, which also shuts the engine down.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Take the pills", speech.getLastSpokenText());
        assertFalse(shadowOf(speaker).getIsJobFinished());
        speech.getUtteranceProgressListener().onDone("Take the pills");
        assertTrue(speech.isShutdown());
        assertTrue(shadowOf(speaker).getIsJobFinished());
    }

    /** Opens the notification's full text as a tap does, and returns the content view. */
    private LinearLayout tap(int id, String expectedText) throws Exception {
        notifications.getNotification(id).contentIntent.send();
        Intent started = shadowOf(application).getNextStartedActivity();
        // The class comes from the started intent's component, so the test follows whatever
        // activity the content intent names, provided it is an Activity subclass.
        Class<?> activity = Class.forName(started.getComponent().getClassName());
        LinearLayout content = Robolectric.buildActivity(activity.asSubclass(android.app.Activity.class), started)
                .setup().get().findViewById(R.id.layout_content);
        assertEquals(expectedText, ((TextView) content.getChildAt(0)).getText().toString());
        return content;
    }

    @Test
    @Config(qualifiers = "round")
    public void tappedMailOrChatShowsFullTextInsetOnRoundScreen() throws Exception {
        item("/wearreminder2a", "assistantKey", "mail", "isGmail", true, "title", "Mail",
                "text", "Short", "bigText", "The whole mail");
        notification("chat", "isWhatsApp", "Chat");
        deliver();

        // The expected inset is the display width times this factor, truncated to int, and the
        // round qualifier makes it nonzero. Mail shows its bigText, and chat, which has no
        // bigText, shows its plain text; both views carry the same inset, checked on the left and
        // top padding.
        int inset = (int) (application.getResources().getDisplayMetrics().widthPixels * 0.146467f);
        assertTrue(inset > 0);
        assertEquals(inset, tap(1, "The whole mail").getPaddingLeft());
        assertEquals(inset, tap(2, "Chat text").getPaddingTop());
    }

    @Test
    public void squareScreenShowsFullTextWithoutInset() throws Exception {
        notification("mail", "isGmail", "Mail");
        deliver();
        // Without the round qualifier the padding is zero.
        assertEquals(0, tap(1, "Mail text").getPaddingLeft());
    }

    @Test
    public void dismissalIsReportedToThePhone() throws Exception {
        notification("reminder", "isReminder", "Reminder");
        deliver();
        // Sending the delete intent is what a swipe-away does; idling lets the resulting work
        // reach the data client.
        notifications.getNotification(1).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // PhoneStandIn records exactly one put: an urgent item on /wearreminder2c whose map
        // carries the key and a positive longTime. The key's stored id is also removed.
        assertEquals(1, phone.putRequests.size());
        PutDataRequest request = phone.putRequests.get(0);
        assertEquals("/wearreminder2c", request.getUri().getPath());
        assertTrue(request.isUrgent());
        DataMap report = DataMap.fromByteArray(request.getData());
        assertEquals("reminder", report.getString("assistantKey"));
        assertTrue(report.getLong("longTime") > 0);
        assertFalse(preferences.contains("reminder"));
    }
}
