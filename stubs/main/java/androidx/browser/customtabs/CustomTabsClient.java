// Stand-in for androidx.browser (not on Maven Central): binds to a browser's custom tabs service.
package androidx.browser.customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class CustomTabsClient
{
    private final CustomTabsService mService;
    private final ComponentName mServiceComponentName;

    CustomTabsClient(final CustomTabsService service, final ComponentName serviceComponentName)
    {
        mService = service;
        mServiceComponentName = serviceComponentName;
    }

    public static boolean bindCustomTabsService(final Context context, final String packageName, final CustomTabsServiceConnection connection)
    {
        Intent intent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public boolean warmup(final long flags)
    {
        // Calls the service object directly in this process, whereas the library goes through the
        // browser's binder interface.
        return mService.warmup(flags);
    }

    public CustomTabsSession newSession(final Object callback)
    {
        CustomTabsSession session = new CustomTabsSession(mService, mServiceComponentName);
        return mService.newSession(session) ? session : null;
    }
}
