/*
 * Small working replacement for the JMLink SDK (JiGuang), which no registry here serves. Only what
 * NewJmlinkActivity calls, written from its callers.
 */
package cn.jiguang.jmlinksdk.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;

/** Routes an incoming link to the registered response, on the main thread. */
public class JMLinkAPI {

    private static final String TAG = "JMLinkAPI";
    private static final JMLinkAPI INSTANCE = new JMLinkAPI();

    private boolean mDebug;
    private Handler mHandler;
    private JMLinkResponse mResponse;

    public static JMLinkAPI getInstance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean debug) {
        mDebug = debug;
    }

    public void init(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    public void register(JMLinkResponse response) {
        mResponse = response;
    }

    /** Puts each query parameter of the link into paramMap and hands the result on. */
    public void routerV2(Uri uri) {
        if (uri == null || mResponse == null || mHandler == null) {
            return;
        }
        final JMLinkResponseObj obj = new JMLinkResponseObj();
        obj.uri = uri;
        obj.paramMap = new HashMap<>();
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                obj.paramMap.put(name, uri.getQueryParameter(name));
            }
        }
        if (mDebug) {
            Log.d(TAG, "routerV2 " + uri + " -> " + obj.paramMap);
        }
        final JMLinkResponse response = mResponse;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                response.response(obj);
            }
        });
    }
}
