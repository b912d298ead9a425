/*
 * Picks the level by method, Log for info, Warning for warn and Error for error, each under the
 * chosen constant's name.
 */
package com.evrivel.mobile.eossdk;

import android.util.Log;

/** Log categories; each writes to android.util.Log under its own name as the tag. */
public enum EOSLog
{
    Eos,
    EosInternal;

    public void Log(final String message)
    {
        Log.i(name(), message);
    }

    public void Warning(final String message)
    {
        Log.w(name(), message);
    }

    public void Error(final String message)
    {
        Log.e(name(), message);
    }
}
