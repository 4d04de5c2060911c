/*
 * Stand-in for the uni-app runtime (DCloud), the host program that loads this plug-in; it is not
 * served by any registry here. Only what the plug-in calls, written from its callers.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

/** One page instance of the host, made on the Context that modules and components run in. */
public class UniSDKInstance {

    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
