/*
 * States held in EOSSDK.mLoginState, which the tests reset to NONE before each run.
 */
package com.evrivel.mobile.eossdk;

public enum LoginState
{
    NONE,
    IN_PROGRESS,
    COMPLETED,
    CANCELED
}
