// Stand-in for androidx.browser (not on Maven Central): gives a client over the bound service.
package androidx.browser.customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class CustomTabsServiceConnection implements ServiceConnection
{
    public abstract void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client);

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
        // The cast means only in-process services of this kind can connect; any other binder
        // throws.
        onCustomTabsServiceConnected(name, new CustomTabsClient(((CustomTabsService.ServiceBinder) service).getService(), name));
    }
}
