/*
 * Exposes a SmoothDrawingView to uni-app JavaScript as a component; each @UniJSMethod runs on the
 * UI thread and either stores a JS callback on the view or pushes settings and point data into it.
 * The host view comes from initComponentHostView, and every method casts getHostView() to
 * SmoothDrawingView, so they all depend on that factory returning this type. updateRenderData
 * parses a JSON object holding two optional point arrays and enables drawing only after both lists
 * have been set.
 */
package com.qn.plugins.ripple;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RippleComponent extends UniComponent<View> {

    public RippleComponent(UniSDKInstance instance, AbsVContainer parent, int type, AbsComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public RippleComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * Assigns the callback to a field on the view, replacing any callback registered before.
     */
    @UniJSMethod(uiThread = true)
    public void onStateChanged(UniJSCallback uniJSCallback) {
        Log.e("RippleComponent", "onStateChanged uniJSCallback = " + uniJSCallback);
        ((SmoothDrawingView)getHostView()).uniJSonStateChangedCallback = uniJSCallback;
    }

    /**
     * The flag is written straight to the view's field; this method requests no redraw.
     */
    @UniJSMethod(uiThread = true)
    public void updateEditEnable(boolean enable) {
        Log.e("RippleComponent", "enable = " + enable);
        ((SmoothDrawingView)getHostView()).enable = enable;
    }

    @UniJSMethod(uiThread = true)
    public void updateStrokeWidth(int strokeWidth) {
        Log.e("RippleComponent", "width = " + strokeWidth);
        ((SmoothDrawingView)getHostView()).setStrokeWidth(strokeWidth);
    }

    /**
     * Expects input such as {"1":[{"x":10,"y":20}],"2":[]}, which gives one point in the first
     * list and none in the second. A missing key gives an empty list. A null or empty string sets
     * both lists empty and still sets canDraw to true.
     */
    @UniJSMethod(uiThread = true)
    public void updateRenderData(String renderData) {
        Log.e("RippleComponent", "renderData = " + renderData);
        try {
            // Both lists are built fresh on each call, so points from an earlier call are not
            // kept.
            List<SmoothDrawingView.Point> renderPoints1 = new ArrayList<>();
            List<SmoothDrawingView.Point> renderPoints2 = new ArrayList<>();

            if (!TextUtils.isEmpty(renderData)) {
                JSONObject jsonObject = new JSONObject(renderData);

                if (jsonObject.has("1")) {

                    JSONArray jsonArray = jsonObject.getJSONArray("1");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject point = jsonArray.getJSONObject(i);
                        // getInt also takes a value like 10.5, truncated to 10.
                        renderPoints1.add(new SmoothDrawingView.Point(point.getInt("x"), point.getInt("y")));
                    }
                }
                if (jsonObject.has("2")) {

                    JSONArray jsonArray = jsonObject.getJSONArray("2");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject point = jsonArray.getJSONObject(i);
                        renderPoints2.add(new SmoothDrawingView.Point(point.getInt("x"), point.getInt("y")));
                    }
                }
            }
            ((SmoothDrawingView)getHostView()).setPoints(renderPoints1, renderPoints2);
            ((SmoothDrawingView)getHostView()).canDraw = true;
        } catch (Exception e) {
            // On any parse error the view keeps its previous points and canDraw state,
            // since setPoints is never reached.
            e.printStackTrace();
        }
    }
    /**
     * The string is passed on unparsed; setPointsMap alone decides how it is read.
     */
    @UniJSMethod(uiThread = true)
    public void updateRenderPoint(String pointMap) {
        ((SmoothDrawingView)getHostView()).setPointsMap(pointMap);
    }
    /**
     * Works like onStateChanged, but stores the callback used for double taps.
     */
    @UniJSMethod(uiThread = true)
    public void onDoubleTap(UniJSCallback uniJSCallback) {
        Log.e("RippleComponent", "onDoubleTap uniJSCallback = " + uniJSCallback);
        ((SmoothDrawingView)getHostView()).uniJSDoubleCallback = uniJSCallback;
    }
    /**
     * The framework calls this to create the host view, and every cast to SmoothDrawingView in
     * this class relies on it.
     */
    @Override
    protected View initComponentHostView(Context context) {
        return new SmoothDrawingView(context);
    }
}
