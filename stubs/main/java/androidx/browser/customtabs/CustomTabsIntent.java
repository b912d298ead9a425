// Stand-in for androidx.browser (not on Maven Central): a VIEW intent for the session's browser.
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class CustomTabsIntent
{
    public static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    public static final String EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";
    public static final String EXTRA_TITLE_VISIBILITY_STATE = "android.support.customtabs.extra.TITLE_VISIBILITY";
    public static final int NO_TITLE = 0;
    public static final int SHOW_PAGE_TITLE = 1;

    public final Intent intent;

    CustomTabsIntent(final Intent intent)
    {
        this.intent = intent;
    }

    public void launchUrl(final Context context, final Uri url)
    {
        intent.setData(url);
        context.startActivity(intent);
    }

    public static final class Builder
    {
        private final Intent mIntent = new Intent(Intent.ACTION_VIEW);

        public Builder(final CustomTabsSession session)
        {
            // With no session this adds no session extra, so the intent is a plain VIEW; the
            // library's build always puts the session extra, as null when there is no session.
            if (session != null)
            {
                mIntent.setPackage(session.mComponentName.getPackageName());
                Bundle extras = new Bundle();
                extras.putBinder(EXTRA_SESSION, session.mToken);
                mIntent.putExtras(extras);
            }
        }

        public Builder setDefaultColorSchemeParams(final CustomTabColorSchemeParams params)
        {
            if (params.toolbarColor != null)
            {
                mIntent.putExtra(EXTRA_TOOLBAR_COLOR, params.toolbarColor.intValue());
            }
            return this;
        }

        public Builder setShowTitle(final boolean showTitle)
        {
            mIntent.putExtra(EXTRA_TITLE_VISIBILITY_STATE, showTitle ? SHOW_PAGE_TITLE : NO_TITLE);
            return this;
        }

        public CustomTabsIntent build()
        {
            return new CustomTabsIntent(mIntent);
        }
    }
}
