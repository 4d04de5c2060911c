/*
 * Stand-in for the uni-app runtime (DCloud), the host program that loads this plug-in; it is not
 * served by any registry here. Only what the plug-in calls, written from its callers.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method that JS may call; uiThread asks the host to call it on the main thread. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    boolean uiThread() default true;
}
