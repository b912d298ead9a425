/*
 * Runs the SDK end to end once and prints each result instead of asserting; the URL, keychain key
 * and value, and redirect come from system properties, for example -Durl. It installs the browser
 * and keystore classes before init and idles the main looper. It then calls OS version, keychain
 * write and read, prewarm and launch, and feeds a redirect to LoginCompleted. Finally it launches
 * again and resumes the activity to show the cancellation path.
 */
package com.evrivel.mobile.eossdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evrivel.mobile.eossdk.stubs.AndroidKeyStoreStandIn;
import com.evrivel.mobile.eossdk.stubs.ShadowEOSSDK;
import com.evrivel.mobile.eossdk.stubs.StandInBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Plays the host, the game's native code calling EOSSDK, on the stand-in device: see README. */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void run()
    {
        // Sends android.util.Log output, such as the auth lines from ShadowEOSSDK, to standard
        // output.
        ShadowLog.stream = System.out;
        String url = System.getProperty("url", "https://login.example.org/");
        String key = System.getProperty("key", "token");

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        StandInBrowser.install(activity);
        AndroidKeyStoreStandIn.install();
        EOSSDK.init(activity);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("GetOSVersion: " + EOSSDK.GetOSVersion());
        System.out.println("Keychain_WriteValue: " + EOSSDK.Keychain_WriteValue(key, System.getProperty("value", "secret")));
        System.out.println("Keychain_ReadValue: " + EOSSDK.Keychain_ReadValue(key));
        // The long code is mapped back to its enum by ordinal, for example 0 prints SUCCESS; this
        // relies on Value returning the ordinal.
        System.out.println("PrewarmURL: " + LaunchUrlResult.values()[(int) EOSSDK.PrewarmURL(url)]);
        System.out.println("LaunchURL: " + LaunchUrlResult.values()[(int) EOSSDK.LaunchURL(url)]);
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started: " + (started == null ? "nothing" : started.toUri(0)));
        EOSSDK.LoginCompleted(System.getProperty("redirect", "myapp://auth?code=example"));
        System.out.println("auth received: " + ShadowEOSSDK.RECEIVED);

        System.out.println("LaunchURL again: " + LaunchUrlResult.values()[(int) EOSSDK.LaunchURL(url)]);
        controller.pause().resume();
        System.out.println("auth received after resume: " + ShadowEOSSDK.RECEIVED);
    }
}
