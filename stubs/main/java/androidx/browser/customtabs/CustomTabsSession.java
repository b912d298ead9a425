// Stand-in for androidx.browser (not on Maven Central): a browser session that prewarms URLs.
package androidx.browser.customtabs;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;

public final class CustomTabsSession
{
    private final CustomTabsService mService;
    final ComponentName mComponentName;
    final IBinder mToken = new Binder();

    CustomTabsSession(final CustomTabsService service, final ComponentName componentName)
    {
        mService = service;
        mComponentName = componentName;
    }

    public boolean mayLaunchUrl(final Uri url, final Bundle extras, final List<Bundle> otherLikelyBundles)
    {
        // Calls the service directly in this process; the library makes the call over the
        // browser's binder.
        return mService.mayLaunchUrl(this, url, extras, otherLikelyBundles);
    }
}
