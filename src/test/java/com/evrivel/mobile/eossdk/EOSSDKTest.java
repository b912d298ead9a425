/*
 * Tests EOSSDK under Robolectric with StandInBrowser (with or without a custom tabs service),
 * AndroidKeyStoreStandIn for the keychain, and ShadowEOSSDK, which records each string passed to
 * auth. Each test starts from reset static state and a fresh, resumed activity. It installs what
 * it needs, then calls init and idles the main looper, so tasks that init posted there have run
 * before the calls under test.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsIntent;

import com.evrivel.mobile.eossdk.stubs.AndroidKeyStoreStandIn;
import com.evrivel.mobile.eossdk.stubs.ShadowEOSSDK;
import com.evrivel.mobile.eossdk.stubs.StandInBrowser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.security.Security;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EOSSDKTest
{
    private static final String URL = "https://login.example.org/";
    private static final long SUCCESS = LaunchUrlResult.SUCCESS.Value();

    private ActivityController<Activity> mController;
    private Activity mActivity;

    @Before
    public void setUp()
    {
        // EOSSDK's state is static and outlives a test inside one sandbox.
        ReflectionHelpers.setStaticField(EOSSDK.class, "sPackageNameToUse", null);
        EOSSDK.mCustomTabsSession = null;
        EOSSDK.mCustomTabsIntent = null;
        EOSSDK.mLoginState = LoginState.NONE;
        // RECEIVED is static as well, and without this it would carry earlier tests' auth strings
        // into these assertions.
        ShadowEOSSDK.RECEIVED.clear();
        mController = Robolectric.buildActivity(Activity.class).setup();
        mActivity = mController.get();
    }

    /**
     * A non-null package adds a browser activity with no custom tabs service; null leaves the
     * device as the test set it up, with a full StandInBrowser or with nothing.
     */
    private void init(final String browserPackage)
    {
        if (browserPackage != null)
        {
            StandInBrowser.installActivity(mActivity, new ComponentName(browserPackage, "BrowserActivity"));
        }
        EOSSDK.init(mActivity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void plainBrowserLoginCompletesOrCancelsOnce()
    {
        init("org.plain.browser");
        // The plain browser offers no custom tabs service, so nothing is bound and prewarming
        // fails with CUSTOM_TAB_EXCEPTION.
        assertTrue(shadowOf(mActivity.getApplication()).getBoundServiceConnections().isEmpty());
        assertEquals(LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value(), EOSSDK.PrewarmURL(URL));

        assertEquals(SUCCESS, EOSSDK.LaunchURL(URL));
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(URL, started.getDataString());
        // Only these four bits are compared; any other flag on the intent is masked off.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        assertEquals(flags, started.getFlags() & flags);

        // Of two completions after one launch, only the first reaches auth.
        EOSSDK.LoginCompleted("code=1");
        EOSSDK.LoginCompleted("code=2");
        assertEquals(List.of("code=1"), ShadowEOSSDK.RECEIVED);

        // Another launch, then the user comes back from the browser.
        EOSSDK.LaunchURL(URL);
        // Two pause/resume cycles after this launch yield one cancellation, and a completion after
        // that is dropped.
        mController.pause().resume();
        mController.pause().resume();
        EOSSDK.LoginCompleted("code=late");
        assertEquals(List.of("code=1", "auth?error=cancelled"), ShadowEOSSDK.RECEIVED);
    }

    @Test
    public void launchErrorsStartNoLogin()
    {
        init(null);
        // With no browser, http gives INVALID_URL, and https, which nothing can open, gives
        // RESOLVE_ACTIVITY_EXCEPTION.
        assertEquals(LaunchUrlResult.INVALID_URL.Value(), EOSSDK.LaunchURL("http://login.example.org/"));
        assertEquals(LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value(), EOSSDK.LaunchURL(URL));
        // A VIEW handler that resolves to the android package's ForwardIntentToParent still gives
        // ACTIVITY_NOT_FOUND_EXCEPTION.
        StandInBrowser.installActivity(mActivity, new ComponentName("android", "com.android.internal.app.ForwardIntentToParent"));
        assertEquals(LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value(), EOSSDK.LaunchURL(URL));

        // No launch succeeded, so coming back to the activity reports no cancellation.
        mController.pause().resume();
        assertTrue(ShadowEOSSDK.RECEIVED.isEmpty());
    }

    @Test
    public void customTabIsPrewarmedAndLaunched()
    {
        StandInBrowser browser = StandInBrowser.install(mActivity);
        init(null);
        // Prewarming reaches StandInBrowser.mayLaunchUrl, which records the URL.
        assertEquals(SUCCESS, EOSSDK.PrewarmURL(URL));
        assertEquals(List.of(URL), browser.prewarmedUrls);

        assertEquals(SUCCESS, EOSSDK.LaunchURL(URL));
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        // The intent is pinned to the browser's package and carries toolbar colour 0xFF272727; the
        // default 0 would mean the extra is missing.
        assertEquals(StandInBrowser.PACKAGE, started.getPackage());
        assertEquals(URL, started.getDataString());
        assertEquals(0xFF272727, started.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
    }

    @Test
    public void keychainKeepsValuesEncrypted()
    {
        AndroidKeyStoreStandIn.install();
        init(null);
        assertTrue(EOSSDK.Keychain_WriteValue("key1", "value1"));
        assertTrue(EOSSDK.Keychain_WriteValue("key2", "value2"));
        assertEquals("value1", EOSSDK.Keychain_ReadValue("key1"));
        assertEquals("value2", EOSSDK.Keychain_ReadValue("key2"));
        // A key that was never written reads as the empty string, not null.
        assertEquals("", EOSSDK.Keychain_ReadValue("key3"));
        // Read back as plain preferences, the file must show no key name or value in clear text.
        String stored = mActivity.getSharedPreferences(EOSSDK.KEYCHAIN_PREFS_FILENAME, 0).getAll().toString();
        assertFalse(stored, stored.contains("key1") || stored.contains("value1") || stored.contains("key2") || stored.contains("value2"));

        // With no keystore on the device.
        Security.removeProvider(AndroidKeyStoreStandIn.NAME);
        // Without the keystore provider, writes return false, and even key1, written earlier,
        // reads as empty.
        assertFalse(EOSSDK.Keychain_WriteValue("key1", "other"));
        assertEquals("", EOSSDK.Keychain_ReadValue("key1"));
    }
}
