/*
 * Wear launcher screen. On Android 13 and later it first shows a notification disclaimer and asks
 * once for the notification permission, and only then loads the main layout through start. Once
 * started, it uses the capability API to check whether any phone advertises
 * "verify_remote_phone_app"; if none does, it opens the app's store page on the phone. The
 * capability listener is registered only between onResume and onPause, and its callback repeats
 * the same check on each change. The main list also scrolls with the rotary bezel.
 */
package org.telbenor.wearreminder2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewConfigurationCompat;
import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.Set;

public class MainActivity extends Activity
        implements CapabilityClient.OnCapabilityChangedListener {
    CapabilityClient capabilityClient;
    /**
     * Holds the last node reported with the phone capability. When several nodes report it, this
     * is whichever node the set yields last.
     */
    Node androidPhoneNodeWithApp;
    /**
     * Assigned only inside isNotificationPermissionNeeded, and only on API 33 and later.
     */
    SharedPreferences preferences;
    String CAPABILITY_PHONE_APP = "verify_remote_phone_app";
    String ANDROID_MARKET_APP_URI = "market://details?id=org.telbenor.wearreminder2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        // A true result means the disclaimer is showing, so start waits until
        // onRequestPermissionsResult.
        boolean notificationPermissionShown = isNotificationPermissionNeeded();
        if(!notificationPermissionShown)
            start();
    }

    /**
     * The layout must be set before findViewById, and capabilityClient must be assigned before
     * checkIfPhoneHasApp uses it.
     */
    void start()
    {
        setContentView(R.layout.activity_main);
        capabilityClient = Wearable.getCapabilityClient(this);
        checkIfPhoneHasApp();

        // Make the list scrollable by rotating the bezel
        LinearLayout linearLayout = findViewById(R.id.linearLayout);
        // The layout needs focus to receive rotary generic-motion events.
        linearLayout.requestFocus();
        linearLayout.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent ev) {
                // Only rotary scroll events are consumed; returning false for anything else lets
                // other handlers process it.
                if (ev.getAction() == MotionEvent.ACTION_SCROLL &&
                        ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
                    // Don't forget the negation here
                    float delta = -ev.getAxisValue(MotionEvent.AXIS_SCROLL) *
                            ViewConfigurationCompat.getScaledVerticalScrollFactor(
                                    ViewConfiguration.get(MainActivity.this),
                                    MainActivity.this
                            );
                    // Swap these axes if you want to do horizontal scrolling instead
                    v.scrollBy(0, Math.round(delta));
                    return true;
                }
                return false;
            }
        });
    }

    boolean isNotificationPermissionNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return false;
        // Only show the request once
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is saved before the request is made, so the disclaimer appears at most once,
        // even if the user denies the permission.
        boolean hasRequestNotificationPermissionBeenShown = preferences.getBoolean("hasNotificationRequestBeenShown", false);
        if(hasRequestNotificationPermissionBeenShown)
            return false;

        int permissionState = ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
        // If the permission is not been granted yet, request it (only for the first time)
        if (permissionState != PackageManager.PERMISSION_GRANTED) {   // Not accepted
            setContentView(R.layout.notification_disclaimer);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("hasNotificationRequestBeenShown", true);
            editor.commit();
            // The disclaimer stays up for 3000 ms, then the permission request starts. The 1000 ms
            // ticks do nothing.
            CountDownTimer timer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 99);
                }
            };
            timer.start();
        }
        else
            return false;
        // Reached only in the branch that showed the disclaimer and started the timer.
        return true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        Wearable.getCapabilityClient(this)
                .addListener(this, CAPABILITY_PHONE_APP);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Wearable.getCapabilityClient(this).removeListener(this, CAPABILITY_PHONE_APP);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 99 matches the request made by the timer, and start runs whether the
        // permission was granted or denied.
        if(requestCode == 99)
            start();
    }

    void checkIfPhoneHasApp() {
        try {
            // FILTER_ALL includes nodes that advertise the capability even when they are not
            // currently reachable.
            Task<CapabilityInfo> capabilityInfoTask =
                    capabilityClient.getCapability(
                            CAPABILITY_PHONE_APP, CapabilityClient.FILTER_ALL);

            capabilityInfoTask.addOnCompleteListener(new OnCompleteListener<CapabilityInfo>() {
                @Override
                public void onComplete(Task<CapabilityInfo> task) {
                    if (task.isSuccessful()) {
                        Set<Node> nodes = task.getResult().getNodes();
                        if (nodes.size() > 0) {
                            for (Node node : nodes) {
                                androidPhoneNodeWithApp = node;
                            }
                        } else {
                            // Only a successful result with no nodes opens the store; a failed
                            // task does nothing.
                            openAppInStoreOnPhone();
                        }
                    }
                }
            });

        } catch (Exception e) {
        }
    }

    void openAppInStoreOnPhone() {
        // A browsable view intent for the store URI, started on the phone rather than on the
        // watch.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse(ANDROID_MARKET_APP_URI));

        try {
            RemoteActivityHelper remoteActivityHelper =
                    new RemoteActivityHelper(this, ContextCompat.getMainExecutor(this));
            remoteActivityHelper.startRemoteActivity(intent, null);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        Set<Node> nodes = capabilityInfo.getNodes();

        // Uses the same rule as checkIfPhoneHasApp: keep the last node seen, or open the store
        // page when no node has the app.
        if (nodes.size() > 0) {
            for (Node node : nodes) {
                androidPhoneNodeWithApp = node;
            }
        } else {
            openAppInStoreOnPhone();
        }
    }

}
