// Stand-in for androidx.browser (not on Maven Central): a browser's service, handed over in-process.
package androidx.browser.customtabs;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;

public abstract class CustomTabsService extends Service
{
    public static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    protected abstract boolean warmup(long flags);

    protected abstract boolean newSession(CustomTabsSession session);

    protected abstract boolean mayLaunchUrl(CustomTabsSession session, Uri url, Bundle extras, List<Bundle> otherLikelyBundles);

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Returns a local binder that holds the service object itself, unlike the library, which
        // returns an IPC stub.
        return new ServiceBinder();
    }

    final class ServiceBinder extends Binder
    {
        CustomTabsService getService()
        {
            return CustomTabsService.this;
        }
    }
}
