package com.cyvenor.ads.offerwall;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's shared values.
 */
public class Const {
    /**
     * @return the SDK's preferences in the host app, which keep its settings, tap history and errors.
     */
    protected static SharedPreferences getPreferences() {
        return Factory.context.getSharedPreferences("cyvenor_offerwall", Context.MODE_PRIVATE);
    }
}
