package com.qn.plugins;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.qn.plugins.media.UniAudioPlugin;
import com.qn.plugins.ripple.RippleComponent;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start. The uni-app runtime that loads this plug-in can't be had here, so this does the
 * host's part under Robolectric: it makes a page instance on an Activity, creates the module and
 * the component, calls a few of their JS methods and prints what their callbacks receive.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static UniJSCallback print(final String method) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(method + " -> " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(method + " -> " + data);
            }
        };
    }

    @Test
    public void run() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        UniSDKInstance instance = new UniSDKInstance(activity);

        UniAudioPlugin module = new UniAudioPlugin();
        module.mUniSDKInstance = instance;
        module.bluetoothEnable(print("bluetoothEnable"));
        module.isPlaying(print("isPlaying"));
        module.duration(print("duration"));

        RippleComponent component = new RippleComponent(instance, null, null);
        View view = component.getHostView();
        activity.setContentView(view);
        component.onStateChanged(print("onStateChanged"));
        component.updateStrokeWidth(8);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 40, 60, 0));
        module.destroy();
    }
}
