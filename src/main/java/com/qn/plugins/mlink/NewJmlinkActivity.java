/*
 * Receives a deep-link intent, hands its URI to the JMLink SDK for routing, and stores the link
 * parameters the SDK reports in the static map on UniAudioPlugin. It then launches the
 * io.dcloud.PandoraEntry activity and closes itself. onCreate must run initmlink before init so
 * that the response listener is registered before routerV2 is given the URI. A five-second
 * main-thread timer finishes the activity whether or not a response has arrived.
 */
package com.qn.plugins.mlink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jiguang.jmlinksdk.api.JMLinkAPI;
import cn.jiguang.jmlinksdk.api.JMLinkResponse;
import cn.jiguang.jmlinksdk.api.JMLinkResponseObj;

import com.qn.plugins.media.UniAudioPlugin;

public class NewJmlinkActivity extends Activity {

    private final static String TAG = "NewJmlinkActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "NewJmlinkActivity onCreate");
        super.onCreate(savedInstanceState);

        initmlink();
        init();


    }
    private void initmlink() {
        JMLinkAPI.getInstance().setDebugMode(true);
        JMLinkAPI.getInstance().init(getApplicationContext());
        JMLinkAPI.getInstance().register(new JMLinkResponse() {

            @Override
            public void response(JMLinkResponseObj resp) {
                Log.e(TAG, "replay = " + resp.paramMap + " " + resp.uri + " " + resp.source + " " + resp.type);
                // The mw_mk entry is moved out of the parameters into the "url" key, so "params"
                // holds only the remaining entries; a "url" stored by an earlier link stays in the
                // static map when the new link lacks mw_mk.
                if (resp.paramMap.containsKey("mw_mk")){
                    UniAudioPlugin.mLinkMap.put("url",resp.paramMap.get("mw_mk"));
                    resp.paramMap.remove("mw_mk");
                }
                UniAudioPlugin.mLinkMap.put("params",resp.paramMap);
                Log.d(TAG, "mLinkMap is : " + UniAudioPlugin.mLinkMap);

                Intent intent = new Intent();
                // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the entry
                // activity forward and clears activities above it, rather than stacking a new
                // instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClassName("uni.UNIBA71862", "io.dcloud.PandoraEntry");
                startActivity(intent);
                finish();

            }
        });
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 5000);
    }

    private void init(){

        // Data is null when the activity is started without a URI, and it is passed to routerV2
        // unchanged.
        Uri data = getIntent().getData();
        Log.e(TAG, "data = " + data);
        JMLinkAPI.getInstance().routerV2(data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "WelcomeActivity onDestroy");
    }


}
