/*
 * Stand-in for the uni-app runtime (DCloud), the host program that loads this plug-in; it is not
 * served by any registry here. Only what the plug-in calls, written from its callers.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** A module the host creates; the host sets mUniSDKInstance before calling its JS methods. */
public abstract class UniDestroyableModule {

    public UniSDKInstance mUniSDKInstance;

    public abstract void destroy();
}
