// Stand-in for Play Games' GamesActivityResultCodes (not served by the registry): the one code used.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
