// Stand-in for the SDK's native core (a host, not rebuilt): records each string handed to auth.
package com.evrivel.mobile.eossdk.stubs;

import android.util.Log;

import com.evrivel.mobile.eossdk.EOSSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(EOSSDK.class)
public class ShadowEOSSDK
{
    public static final List<String> RECEIVED = new ArrayList<>();

    @Implementation
    protected static void auth(final String url)
    {
        RECEIVED.add(url);
        Log.i("NativeStandIn", "auth(" + url + ")");
    }
}
