/*
 * Stand-in for the uni-app runtime (DCloud), the host program that loads this plug-in; it is not
 * served by any registry here. Only what the plug-in calls, written from its callers.
 */
package io.dcloud.feature.uniapp.bridge;

/** A JS callback, implemented by the host: invoke answers once, invokeAndKeepAlive again and again. */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
