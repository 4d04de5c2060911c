package com.qn.plugins;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

/** The host's side of a JS callback: keeps every answer, in order. */
public class Answers implements UniJSCallback {

    public final List<Object> values = new ArrayList<>();

    @Override
    public void invoke(Object data) {
        values.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        values.add(data);
    }
}
