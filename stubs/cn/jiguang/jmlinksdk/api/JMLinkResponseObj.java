/*
 * Small working replacement for the JMLink SDK (JiGuang), which no registry here serves. Only what
 * NewJmlinkActivity calls, written from its callers.
 */
package cn.jiguang.jmlinksdk.api;

import android.net.Uri;

import java.util.Map;

/** The data of a routed link: its query parameters and the link itself. */
public class JMLinkResponseObj {
    public Map<String, String> paramMap;
    public Uri uri;
    /** Not filled by this replacement. */
    public String source;
    /** Not filled by this replacement. */
    public String type;
}
