/*
 * Bridges native authentication code and Android by opening login pages in a Custom Tab or a
 * browser, tracking whether a login is pending, and reporting the outcome through the native auth
 * method. init must run first, because it stores the activity and application context that every
 * other method reads. It also starts binding to the Custom Tabs service of the first capable
 * browser and registers lifecycle callbacks. Once the service connects, PrewarmURL builds the
 * Custom Tabs intent that LaunchURL uses; without that intent LaunchURL falls back to a plain view
 * intent. String values are also stored in encrypted shared preferences.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EOSSDK
{
    /**
     * Names the single preferences file used by both Keychain methods; changing it leaves earlier
     * values unreadable through them.
     */
    static final String KEYCHAIN_PREFS_FILENAME = "EOS_KeychainPreferences";
    /**
     * LocalWebViewClient hides and destroys this field, not the view it is passed.
     */
    static WebView loginWebView = null;
    static Activity mActivity = null;
    static Context mContext = null;
    /**
     * LaunchURL moves this to IN_PROGRESS; after that only the first of LoginCompleted or
     * LoginCanceled reaches auth, and later calls find another state and do nothing.
     */
    static LoginState mLoginState = LoginState.NONE;

    //Native Methods:
    public static native void auth(String url);

    /**
     * The client and session are set when the service connects and cleared on disconnect;
     * PrewarmURL builds mCustomTabsIntent from the session, so LaunchURL uses a Custom Tab only
     * after both have happened.
     */
    static CustomTabsClient mCustomTabsClient = null;
    static CustomTabsSession mCustomTabsSession = null;
    static CustomTabsIntent mCustomTabsIntent = null;

    static final   CustomTabsServiceConnection mConnection = new CustomTabsServiceConnection()
    {
        @Override
        public void onCustomTabsServiceConnected(final ComponentName name, final CustomTabsClient client)
        {
            mCustomTabsClient = client;
            // A failed warmup is only logged; the session is still requested.
            boolean isSuccess = mCustomTabsClient.warmup(0L /*no flags*/);
            if (!isSuccess) {
                EOSLog.Eos.Warning("Custom Tab Client warmup failed");
            }
            else
            {
                EOSLog.EosInternal.Log("Custom Tab Client warmup successful");
            }

            // A null session stays stored as null, so PrewarmURL will return CUSTOM_TAB_EXCEPTION.
            mCustomTabsSession = mCustomTabsClient.newSession(null /*custom tab session callback*/);
            if (mCustomTabsSession == null) {
                EOSLog.Eos.Error("Custom Tab Session failed");
                return;
            }

            EOSLog.EosInternal.Log("Custom Tab Session successful");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            EOSLog.EosInternal.Log("Custom Tab service disconnected");
            // Clearing the intent as well makes LaunchURL use the plain browser intent until
            // PrewarmURL runs again on a new session.
            mCustomTabsClient = null;
            mCustomTabsSession = null;
            mCustomTabsIntent = null;
        }
    };

    static final Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks()
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityResumed(Activity activity)
        {
            // Any activity of the application resuming, such as the app returning to the
            // foreground after the browser, counts as a cancel while the login is still
            // IN_PROGRESS; if LoginCompleted ran first the state is COMPLETED and this does
            // nothing.
            LoginCanceled();
        }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }
    };

    /**
     * Must run before any other method here, since they dereference mActivity or mContext. Binding
     * is asynchronous, so the session appears later in mConnection and a PrewarmURL call right
     * after init may still find none.
     */
    public static void init(final Activity applicationActivity)
    {
        mActivity = applicationActivity;
        mContext  = applicationActivity.getApplicationContext();
        initCustomTabClient();

        Application application = mActivity.getApplication();
        if (application != null)
        {
            application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
    }

    public static void LoginCompleted(final String data)
    {
        if (mLoginState == LoginState.IN_PROGRESS)
        {
            mLoginState = LoginState.COMPLETED;
            // The state changes before auth runs, so a resume arriving afterwards cannot also
            // report a cancel for the same login.
            auth(data);
        }
    }

    public static void LoginCanceled()
    {
        if (mLoginState == LoginState.IN_PROGRESS)
        {
            mLoginState = LoginState.CANCELED;
            // A cancel travels through the same native call as a result, as a relative auth path
            // carrying an error query parameter.
            auth("auth?error=" + "cancelled");
        }
    }

    public static String GetOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static Activity GetActivity()
    {
        return mActivity;
    }
    public static Context GetApplicationContext()
    {
        return mContext;
    }

    // Keychain functions
    public static String Keychain_ReadValue(final String keyName)
    {
        try
        {
            // The encrypted file is opened on every call, creating the master key in the Android
            // keystore if absent; names use deterministic AES256-SIV so lookups by key work, and
            // values use AES256-GCM.
            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    KEYCHAIN_PREFS_FILENAME,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    mActivity,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

            // A missing key and any failure both yield an empty string, so callers cannot tell an
            // absent value from a stored empty one or an error.
            return sharedPreferences.getString(keyName, "");
        }
        catch (Exception e)
        {
            EOSLog.EosInternal.Error("Keychain ReadValue failed. " + e.getMessage());
            return "";
        }
    }

    public static boolean Keychain_WriteValue(final String keyName, final String keyValue)
    {
        try
        {
            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    KEYCHAIN_PREFS_FILENAME,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    mActivity,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

            // commit writes synchronously and returns whether it succeeded; exceptions while
            // opening the file or key become false.
            return sharedPreferences.edit().putString(keyName, keyValue).commit();
        }
        catch (Exception e)
        {
            EOSLog.EosInternal.Error("Keychain WriteValue failed. " + e.getMessage());
            return false;
        }
    }

    /**
     * Watches WebView navigations; when a URL contains the authorization-code marker it hands the
     * whole URL to auth and tears down loginWebView.
     */
    private static class LocalWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            String url = request.getUrl().toString();

            if (url.contains("epic/auth?code="))
            {
                loginWebView.setVisibility(View.INVISIBLE);
                auth(url);
                loginWebView.removeAllViews();
                loginWebView.destroy();
            }

            // Returning false lets the WebView load every URL itself, including the one that
            // carried the code.
            return false;
        }
    }

    static void initCustomTabClient()
    {
        // Null means no installed browser exposes the Custom Tabs service; then nothing is bound
        // and LaunchURL uses the plain intent.
        String packageName = getPackageNameToUse();
        if (packageName == null)
        {
            EOSLog.EosInternal.Log("No package found for binding custom tab service");
            return;
        }

        // True only means binding has started; the client arrives later in
        // onCustomTabsServiceConnected.
        boolean isBind = CustomTabsClient.bindCustomTabsService(mContext, packageName, mConnection);
        if (isBind) {
            EOSLog.EosInternal.Log("Custom tab bind successful");
        }
        else
        {
            EOSLog.EosInternal.Log("Custom tab bind fail");
        }
    }

    @SuppressWarnings("deprecation")
    static List<ResolveInfo> getResolveInfoListDeprecated(Intent serviceIntent, int flags)
    {
        PackageManager pm = mActivity.getPackageManager();
        return pm.queryIntentActivities(serviceIntent, flags);
    }

    /**
     * On API 33 and later the ResolveInfoFlags overload is used; older versions use the int
     * overload, kept in its own method so the deprecation suppression stays narrow.
     */
    static List<ResolveInfo> getResolveInfoList(Intent serviceIntent, int flags)
    {
        PackageManager pm = mActivity.getPackageManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return pm.queryIntentActivities(serviceIntent, PackageManager.ResolveInfoFlags.of(flags));
        }
        else
        {
            return getResolveInfoListDeprecated(serviceIntent, flags);
        }
    }

    @SuppressWarnings("deprecation")
    static boolean resolveServiceDeprecated(Intent serviceIntent)
    {
        PackageManager pm = mActivity.getPackageManager();

        return pm.resolveService(serviceIntent, 0) != null;
    }

    /**
     * True when some service in the intent's package handles its action; used to test each browser
     * for Custom Tabs support.
     */
    static boolean resolveService(Intent serviceIntent)
    {
        PackageManager pm = mActivity.getPackageManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return pm.resolveService(serviceIntent, PackageManager.ResolveInfoFlags.of(0)) != null;
        }
        else
        {
            return resolveServiceDeprecated(serviceIntent);
        }
    }

    private static String sPackageNameToUse;

    static String getPackageNameToUse()
    {
        // Only a non-null result is cached, so when no package was found the full query runs again
        // on the next call.
        if (sPackageNameToUse != null) return sPackageNameToUse;

        // A browsable http URI with an empty host, which general browsers match.
        Intent activityIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));


        // MATCH_DEFAULT_ONLY keeps only activities in the DEFAULT category; if that yields nothing
        // the query is retried with no flags.
        List<ResolveInfo> resolvedActivityList = getResolveInfoList(activityIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolvedActivityList.isEmpty())
        {
            resolvedActivityList = getResolveInfoList(activityIntent,0);
        }

        List<String> packagesSupportingCustomTabs = new ArrayList<>();

        for (ResolveInfo info: resolvedActivityList)
        {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            // A browser qualifies only if its own package also answers the Custom Tabs service
            // action.
            if (resolveService(serviceIntent))
            {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }

        if (packagesSupportingCustomTabs.isEmpty())
        {
            sPackageNameToUse = null;
        }
        else
        {
            // The first qualifying package in resolver order is taken, with no further preference
            // applied.
            sPackageNameToUse = packagesSupportingCustomTabs.get(0);

        }

        return sPackageNameToUse;
    }

    @SuppressWarnings("unchecked")
    private static boolean isOculus()
    {
        boolean result = false;
        try
        {
            // Reads the manufacturer system property through reflection on the hidden
            // SystemProperties class; get is static, so the receiver passed to invoke is ignored.
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            String manufacturer = (String) get.invoke(systemProperties, "ro.product.manufacturer");
            if (manufacturer != null)
            {
                // The comparison is exact and case-sensitive; a null property or any reflection
                // failure gives false.
                result = manufacturer.equals("Oculus");
            }
        }
        catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
        {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public static long PrewarmURL(final String url)
    {
        // Without a session no intent is built, so a later LaunchURL uses the browser fallback.
        if (mCustomTabsSession == null) {
            EOSLog.Eos.Error("No Custom Tab Session available");
            return LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value();
        }

        if (mCustomTabsSession != null) {
            // mayLaunchUrl is only a hint; its result is logged and does not change the return
            // value.
            boolean  isPrewarm = mCustomTabsSession.mayLaunchUrl(Uri.parse(url), null, null);
            if (isPrewarm) {
                EOSLog.Eos.Log("Prewarming URL successful");
            } else {
                EOSLog.Eos.Log("Failed to prewarm URL");
            }
        }

        CustomTabColorSchemeParams defaultColors = new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(Color.parseColor("#272727"))
                .build();

        CustomTabsIntent.Builder intentBuilder =
                new CustomTabsIntent.Builder(mCustomTabsSession)
                        .setDefaultColorSchemeParams(defaultColors)
                        .setShowTitle(true);
        mCustomTabsIntent = intentBuilder.build();
        // CLEAR_TOP with SINGLE_TOP lets a repeated launch reuse an existing instance of the
        // target activity instead of stacking a new one.
        mCustomTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Identifies this app to the browser as the referrer, using the android-app scheme
        // followed by the app's package name.
        mCustomTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + mActivity.getPackageName()));

        // SUCCESS is returned even when the prewarm hint was refused.
        return LaunchUrlResult.SUCCESS.Value();
    }

    public static long LaunchURL(final String url)
    {
        // The check is case-sensitive and allows https only. url must be non-null, because this
        // runs outside the try.
        if (!url.startsWith("https://"))
        {
            EOSLog.Eos.Error("Invalid URL format");
            return LaunchUrlResult.INVALID_URL.Value();
        }

        try
        {
            isOculus();

            if (mCustomTabsIntent != null)
            {
                // The state is set before launching so a later resume can report a cancel, and so
                // LoginCompleted, which requires IN_PROGRESS, will accept the result.
                mLoginState = LoginState.IN_PROGRESS;
                mCustomTabsIntent.launchUrl(mActivity, Uri.parse(url));
            }
            else
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NO_HISTORY drops the browser activity from the back stack once the user leaves
                // it; NEW_TASK with MULTIPLE_TASK starts it in a separate task.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                browserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                PackageManager pm = mActivity.getPackageManager();

                // Sanity check that there's a browser application.
                ComponentName target = browserIntent.resolveActivity(pm);
                // resolveActivity returns null when no activity handles a view intent for this
                // https URL.
                if (target == null)
                {
                    EOSLog.Eos.Error("No browser found for intent");
                    return LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value();
                }

                // Sanity check that BrowserForwarder isn't in the receiving end
                if (target.getClassName().endsWith("ForwardIntentToParent"))
                {
                    // Most likely no cross-profile support
                    int userId = android.os.Process.myUid() / 100000;
                    // A target ending in ForwardIntentToParent is the system forwarder to the
                    // parent profile, not a browser. The user ID is the uid divided by the
                    // per-user range of 100000, so uid 1010123 logs user 10.
                    EOSLog.Eos.Error("No browser found in current profile " + userId);
                    return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
                }

                mLoginState = LoginState.IN_PROGRESS;
                mActivity.startActivity(browserIntent);
            }
        }
        catch(ActivityNotFoundException e)
        {
            // Covers launch failures on either path; any other exception maps to
            // GENERIC_EXCEPTION.
            EOSLog.Eos.Error("Activity not found. " + e.getMessage());
            return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
        }
        catch(Exception e)
        {
            EOSLog.Eos.Error("Error launching URL. " + e.getMessage());
            return LaunchUrlResult.GENERIC_EXCEPTION.Value();
        }

        // Success means an activity was started, not that login finished; the outcome arrives
        // later through LoginCompleted or LoginCanceled.
        return LaunchUrlResult.SUCCESS.Value();
    }
}
