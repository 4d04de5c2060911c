/*
 * Follows a deep link from arrival to the JS side. The link must resolve to NewJmlinkActivity
 * through the manifest, and that activity must hand over to the app's entry activity and finish. A
 * plugin built afterwards on another activity must answer the stored link until it is cleared.
 */
package com.qn.plugins.mlink;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.qn.plugins.Answers;
import com.qn.plugins.media.UniAudioPlugin;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewJmlinkActivityTest {

    @Test
    public void aLinkIsStoredAndAnsweredUntilCleared() {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("uniba71862://open?mw_mk=%2Fpages%2Fdetail&id=42&from=share"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks the manifest's intent filter, including the
        // browsable category added above.
        assertEquals(NewJmlinkActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);

        Activity activity = Robolectric.buildActivity(NewJmlinkActivity.class, link).setup().get();
        shadowOf(getMainLooper()).idle();

        Intent entry = shadowOf(activity).getNextStartedActivity();
        // SINGLE_TOP with CLEAR_TOP brings an existing entry activity forward instead of stacking
        // a new one.
        assertEquals("uni.UNIBA71862/io.dcloud.PandoraEntry", entry.getComponent().flattenToString());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, entry.getFlags());
        assertTrue(activity.isFinishing());

        UniAudioPlugin plugin = new UniAudioPlugin();
        // A new plugin on a different activity still gets the link, so it is held outside both
        // that activity and the plugin instance.
        plugin.mUniSDKInstance = new UniSDKInstance(Robolectric.setupActivity(Activity.class));
        Answers answers = new Answers();
        plugin.getMagicLinkLaunchInfo(answers);
        Map<String, Object> expected = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        params.put("id", "42");
        params.put("from", "share");
        // The mw_mk parameter is decoded into url, %2F becoming /, and each other query parameter
        // goes into params as a string.
        expected.put("url", "/pages/detail");
        expected.put("params", params);
        assertEquals(expected, answers.values.get(0));

        plugin.clearMagicLinkInfo();
        plugin.getMagicLinkLaunchInfo(answers);
        // After clearing, the call adds no answer, so the list keeps its one entry.
        assertEquals(1, answers.values.size());
    }
}
