/*
 * Launches the watch app's launcher activity through the manifest and checks three things: the
 * first-run notice and notification-permission flow, rotary scrolling of the main list, and the
 * check for the companion app on the phone. setUp marks the device as a watch and gives
 * PhoneStandIn one phone node, so by default the companion capability is found. Tests clear
 * phoneNodes to make it absent, and storeRequests() then reads the remote store intents the
 * activity broadcasts. Tests that grant POST_NOTIFICATIONS before launching expect the main
 * screen; without it, the first launch shows the notice.
 */
package org.telbenor.wearreminder2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.google.android.gms.wearable.Node;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private PhoneStandIn phone;

    @Before
    public void setUp() {
        // The device reports itself as a watch, and each test starts with one phone node, so the
        // companion app counts as installed.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        phone = new PhoneStandIn();
        phone.phoneNodes.add(mock(Node.class));
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /** Starts the launcher activity that the manifest names, as Android does. */
    @SuppressWarnings("unchecked")
    private ActivityController<Activity> launch() throws ClassNotFoundException {
        // Resolving ACTION_MAIN with CATEGORY_LAUNCHER within this package ties the test to the
        // manifest's launcher entry rather than to a class name; a manifest without one fails at
        // assertNotNull.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        ResolveInfo launcher = application.getPackageManager().resolveActivity(intent, 0);
        assertNotNull(launcher);
        Class<Activity> activity = (Class<Activity>) Class.forName(launcher.activityInfo.name);
        // setup() runs create, start, resume and makes the activity visible; idling afterwards
        // runs whatever the activity posted to the main looper.
        ActivityController<Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void startShowsMainScreenAfterSplash() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity activity = launch().get();

        // getThemeResId is read by reflection; the activity must end up on Theme_App once setup
        // and idling are done.
        assertEquals(R.style.Theme_App, (int) ReflectionHelpers.callInstanceMethod(activity, "getThemeResId"));
        View list = activity.findViewById(R.id.linearLayout);
        // A rotary-encoder scroll with AXIS_SCROLL at -1 must be consumed and move the list down,
        // leaving scrollY above 0.
        MotionEvent.PointerCoords bezel = new MotionEvent.PointerCoords();
        bezel.setAxisValue(MotionEvent.AXIS_SCROLL, -1f);
        MotionEvent rotation = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[] {bezel}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0);
        assertTrue(activity.dispatchGenericMotionEvent(rotation));
        assertTrue(list.getScrollY() > 0);
    }

    @Test
    public void firstStartShowsNoticeThenAsksForPermissionOnce() throws Exception {
        Activity activity = launch().get();
        int notice = activity.getResources().getIdentifier("notification_disclaimer", "string", activity.getPackageName());
        assertTrue(shadowOf((View) activity.findViewById(android.R.id.content)).innerText().contains(activity.getString(notice)));
        assertNull(activity.findViewById(R.id.linearLayout));

        // The permission request comes 3000 ms after launch: there is none at 2900 ms and one
        // after 100 ms more, with request code 99.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(99, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        // Even a denial replaces the notice with the main screen.
        activity.onRequestPermissionsResult(99, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNotNull(activity.findViewById(R.id.linearLayout));

        // A second launch shows the main screen at once and asks nothing within 5 s, so the first
        // answer is remembered across launches.
        Activity second = launch().get();
        assertNotNull(second.findViewById(R.id.linearLayout));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    /**
     * Collects the target intents of remote-intent broadcasts, and each one must be addressed to
     * the package named in the assertion. Broadcasts accumulate, so later calls include the
     * earlier ones.
     */
    private List<Intent> storeRequests() {
        List<Intent> requests = new ArrayList<>();
        for (Intent broadcast : shadowOf(application).getBroadcastIntents()) {
            if (RemoteActivityHelper.ACTION_REMOTE_INTENT.equals(broadcast.getAction())) {
                assertEquals("com.google.android.wearable.app", broadcast.getPackage());
                requests.add(RemoteActivityHelper.getTargetIntent(broadcast));
            }
        }
        return requests;
    }

    @Test
    public void phoneWithoutCompanionAppGetsStorePage() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With no phone nodes the capability reports none, and the activity sends one view intent
        // for this app's store page.
        phone.phoneNodes.clear();
        launch();

        List<Intent> requests = storeRequests();
        assertEquals(1, requests.size());
        assertEquals(Intent.ACTION_VIEW, requests.get(0).getAction());
        assertEquals("market://details?id=org.telbenor.wearreminder2", requests.get(0).getDataString());
    }

    @Test
    public void phoneWithCompanionAppGetsNothing() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        assertTrue(storeRequests().isEmpty());
    }

    @Test
    public void capabilityChangesAreWatchedWhileResumed() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<Activity> controller = launch();
        MainActivity activity = (MainActivity) controller.get();
        // Resuming registers the activity as the listener for this capability name.
        verify(phone.capabilityClient).addListener(activity, "verify_remote_phone_app");

        // While a node is present, a change sends nothing. Once the nodes are empty, one store
        // request follows, counted over all broadcasts so far.
        activity.onCapabilityChanged(phone.capability());
        assertTrue(storeRequests().isEmpty());
        phone.phoneNodes.clear();
        activity.onCapabilityChanged(phone.capability());
        assertEquals(1, storeRequests().size());

        // Pausing unregisters the same listener under the same name.
        controller.pause();
        verify(phone.capabilityClient).removeListener(activity, "verify_remote_phone_app");
    }
}
