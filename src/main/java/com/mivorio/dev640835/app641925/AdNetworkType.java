package com.mivorio.dev640835.app641925;

/**
 * Ad networks a helper can serve, as returned by getType().
 */
public final class AdNetworkType {
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdNetworkType() {
    }
}
