// Stand-in for a browser app (not rebuilt): grants custom tab sessions, records prewarmed URLs.
package com.evrivel.mobile.eossdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers a fake browser with Robolectric's package manager, an http/https activity plus a
 * custom tabs service whose binder answers any bind with the connection action aimed at its
 * package; warmup and sessions always succeed, and prefetched URLs are recorded.
 */
public class StandInBrowser extends CustomTabsService
{
    public static final String PACKAGE = "org.standin.browser";

    public final List<String> prewarmedUrls = new ArrayList<>();

    public static StandInBrowser install(final Activity activity)
    {
        installActivity(activity, new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity"));
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".CustomTabsService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
        StandInBrowser browser = new StandInBrowser();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE), service, browser.onBind(null));
        return browser;
    }

    /** An activity that opens http and https links, with no custom tabs service. */
    public static void installActivity(final Activity activity, final ComponentName component)
    {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Override
    protected boolean warmup(final long flags)
    {
        return true;
    }

    @Override
    protected boolean newSession(final CustomTabsSession session)
    {
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(final CustomTabsSession session, final Uri url, final Bundle extras, final List<Bundle> otherLikelyBundles)
    {
        prewarmedUrls.add(url.toString());
        return true;
    }
}
