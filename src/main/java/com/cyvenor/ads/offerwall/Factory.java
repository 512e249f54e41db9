package com.cyvenor.ads.offerwall;

import android.content.Context;

/**
 * Holds what the host app hands to the SDK.
 */
public class Factory {
    /**
     * The host app's context, set by the app before the SDK is used.
     */
    protected static Context context;
}
