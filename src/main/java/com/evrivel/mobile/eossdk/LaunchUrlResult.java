/*
 * Numbers the outcomes of launching or prewarming a URL by ordinal, so inserting a constant shifts
 * every later code; GENERIC_EXCEPTION is 5.
 */
package com.evrivel.mobile.eossdk;

/** Result codes handed back to the native side; each value is its place in this order. */
public enum LaunchUrlResult
{
    SUCCESS,
    INVALID_URL,
    CUSTOM_TAB_EXCEPTION,
    RESOLVE_ACTIVITY_EXCEPTION,
    ACTIVITY_NOT_FOUND_EXCEPTION,
    GENERIC_EXCEPTION;

    public long Value()
    {
        return ordinal();
    }
}
