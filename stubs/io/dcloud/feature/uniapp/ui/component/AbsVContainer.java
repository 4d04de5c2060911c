/*
 * Stand-in for the uni-app runtime (DCloud), the host program that loads this plug-in; it is not
 * served by any registry here. Only what the plug-in calls, written from its callers.
 */
package io.dcloud.feature.uniapp.ui.component;

/** The parent container of a component. */
public class AbsVContainer {
}
