/*
 * Drives UniAudioPlugin through its JS-facing methods under Robolectric. Shadows replace the
 * Android services it touches: permission requests, the recorder's read source, the media player's
 * registered media, the Bluetooth adapter and the package manager, plus a local HTTP server. Each
 * test gets a fresh activity and plugin from setUp, calls the plugin, and moves the main looper
 * along so posted work runs. It then compares, in order, the values the callbacks received through
 * Answers. Permission tests go through answerRequest, which plays the system dialog's part for the
 * activity the plugin started.
 */
package com.qn.plugins.media;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.qn.plugins.Answers;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class UniAudioPluginTest {

    /**
     * Media path registered with ShadowMediaPlayer in play; a path with no registered media makes
     * the player fail.
     */
    private static final String SONG = "/sdcard/song.mp3";

    private FragmentActivity activity;
    private UniAudioPlugin plugin;
    /**
     * Shared by every call within one test, so assertions check the whole ordered list of answers.
     */
    private final Answers answers = new Answers();
    /**
     * Only the update tests create it; tearDown stops it with no delay so the next test starts
     * without it.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(FragmentActivity.class);
        plugin = new UniAudioPlugin();
        // The plugin reaches the activity through this instance, so its start requests, dialogs
        // and settings intents all show up on this activity's shadow.
        plugin.mUniSDKInstance = new UniSDKInstance(activity);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the activity that the plugin started and answers its request. */
    private <T extends Activity> T answerRequest(Class<T> type, int result, String... granted) {
        // The plugin starts the requester as an ordinary activity; building it with that same
        // intent and running setup calls its onCreate, which is where it asks for permissions.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T requester = Robolectric.buildActivity(type, intent).setup().get();
        String[] requested = shadowOf(requester).getLastRequestedPermission().requestedPermissions;
        // Granting on the application makes later checks see these permissions as held, so a
        // second plugin call can answer without a new request.
        shadowOf(activity.getApplication()).grantPermissions(granted);
        // Each requested permission gets GRANTED if it is listed in granted and result otherwise;
        // for example, requested {RECORD_AUDIO}, no granted names and result DENIED give {DENIED}.
        int[] results = new int[requested.length];
        for (int i = 0; i < requested.length; i++) {
            results[i] = Arrays.asList(granted).contains(requested[i]) ? PackageManager.PERMISSION_GRANTED : result;
        }
        // The request code is read from the shadow rather than written out, so one helper serves
        // both requester classes.
        requester.onRequestPermissionsResult(shadowOf(requester).getLastRequestedPermission().requestCode, requested, results);
        assertTrue(requester.isFinishing());
        // Clearing the queue lets callers assert that nothing else was started afterwards.
        shadowOf(activity).clearNextStartedActivities();
        return requester;
    }

    @Test
    public void requestAudioPermissionAsksOnceThenAnswersAtOnce() {
        plugin.requestAudioPermission(answers);
        answerRequest(PermissionActivity.class, PackageManager.PERMISSION_GRANTED, Manifest.permission.RECORD_AUDIO);
        // RECORD_AUDIO is now held, so this call answers true at once and starts no activity, as
        // the null below checks.
        plugin.requestAudioPermission(answers);

        assertEquals(Arrays.asList(true, true), answers.values);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void requestAudioPermissionAnswersFalseOnceAfterADenial() {
        plugin.requestAudioPermission(answers);
        PermissionActivity requester = answerRequest(PermissionActivity.class, PackageManager.PERMISSION_DENIED);
        // A second result for the same request code adds nothing, because PermissionActivity
        // clears its static hook after the first answer; only one false is recorded.
        requester.onRequestPermissionsResult(998, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(Collections.singletonList(false), answers.values);
    }

    @Test
    public void requestBluetoothPermissionRequestsTheSdkSetAndAnswersItsCode() {
        plugin.requestBluetoothPermission(answers);
        // The full set the plugin is expected to request, in this order; granting all of them lets
        // the second call answer without asking again.
        String[] all = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
        Activity requester = answerRequest(PermissionBluetoothActivity.class, PackageManager.PERMISSION_GRANTED, all);
        assertArrayEquals(all, shadowOf(requester).getLastRequestedPermission().requestedPermissions);
        plugin.requestBluetoothPermission(answers);

        // The requester answers 1 for a full grant, while the later direct check answers true.
        assertEquals(Arrays.asList(1, true), answers.values);
    }

    @Test
    public void requestBluetoothPermissionTellsADenialThatMayBeAskedAgainFromAFinalOne() {
        // Only the two location permissions report that a rationale may be shown.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        plugin.requestBluetoothPermission(answers);
        // In this round advertise, connect and scan, which have no rationale flag, are denied
        // along with location; in the next round only the location permissions stay denied.
        answerRequest(PermissionBluetoothActivity.class, PackageManager.PERMISSION_DENIED,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        plugin.requestBluetoothPermission(answers);
        answerRequest(PermissionBluetoothActivity.class, PackageManager.PERMISSION_DENIED,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);

        // The requester's code tells the two rounds apart: -1 for the first and 0 for the second.
        assertEquals(Arrays.asList(-1, 0), answers.values);
    }

    @Test
    public void startAudioDecibelStreamsTheLevelOfEachBufferUntilStopped() throws Exception {
        // Each read fills the buffer with one constant, so the mean square is that constant
        // squared: 100 gives 10·log10(10000) = 40 dB and 1000 gives 10·log10(1000000) = 60 dB.
        final short[] levels = {100, 1000};
        final AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                int n = reads.getAndIncrement();
                // After the two levels every read returns 0, which the recorder loop skips without
                // posting a level.
                if (n >= levels.length) {
                    return 0;
                }
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, levels[n]);
                return sizeInShorts;
            }
        });
        plugin.startAudioDecibel(answers);
        // Waiting for a third read means both levels were already computed and posted, since each
        // post happens before the next read starts.
        while (reads.get() <= levels.length) {
            Thread.sleep(5);
        }
        // The posts are delivered before stopping because each posted level is dropped once
        // recording has stopped.
        shadowOf(getMainLooper()).idle();
        plugin.stopAudioDecibel();
        shadowOf(getMainLooper()).idle();

        assertEquals(2, answers.values.size());
        // Answers arrive as boxed doubles, compared with a tolerance because they come from a
        // logarithm.
        assertEquals(40.0, (double) answers.values.get(0), 1e-9);
        assertEquals(60.0, (double) answers.values.get(1), 1e-9);
    }

    private void play(Answers done) {
        // The media info gives a 1000 ms duration and no preparation delay, so idling the looper
        // prepares the player and starts playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Map<String, Object> data = new HashMap<>();
        data.put("path", SONG);
        plugin.startPlayMusic(data, done);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void musicPlaysPausesResumesAndAnswersAtItsEnd() {
        Answers done = new Answers();
        play(done);
        plugin.duration(answers);
        // Shadow playback follows the looper clock: 300 ms play, then the paused 500 ms adds
        // nothing, so the position read below is 300.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        plugin.pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        plugin.playingProcess(answers);
        plugin.isPlaying(answers);
        plugin.resume();
        plugin.isPlaying(answers);
        // 800 ms covers the remaining 700 ms of the 1000 ms track, so the completion callback
        // answers true.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(800));

        // Duration, position, playing after pause, playing after resume.
        assertEquals(Arrays.asList(1000, 300, false, true), answers.values);
        assertEquals(Collections.singletonList(true), done.values);
    }

    @Test
    public void stopReleasesThePlayerAndAnUnplayableFileAnswersFalse() {
        play(new Answers());
        // Stopping releases the player, so isPlaying and duration fall back to false and 0.
        plugin.stop();
        plugin.isPlaying(answers);
        plugin.duration(answers);
        Map<String, Object> data = new HashMap<>();
        data.put("path", "/sdcard/missing.mp3");
        // This path has no registered media, so starting it fails and the same callback answers
        // false.
        plugin.startPlayMusic(data, answers);
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList(false, 0, false), answers.values);
    }

    @Test
    public void destroyStopsDecibelRecording() throws Exception {
        final AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Only the number of reads matters here; the buffer contents are left alone.
                reads.incrementAndGet();
                return sizeInShorts;
            }
        });
        plugin.startAudioDecibel(answers);
        // A second read can only begin after the first level was posted, so at least one post is
        // queued before destroy.
        while (reads.get() < 2) {
            Thread.sleep(5);
        }
        plugin.destroy();
        // The queued posts run only now, after destroy; the empty list shows each was dropped
        // because recording had stopped.
        shadowOf(getMainLooper()).idle();

        assertEquals(Collections.emptyList(), answers.values);
    }

    @Test
    public void bluetoothEnableAnswersTheAdapterState() {
        // The answer follows the adapter's state at each call, so flipping it between calls
        // changes what is answered.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        plugin.bluetoothEnable(answers);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        plugin.bluetoothEnable(answers);

        assertEquals(Arrays.asList(false, true), answers.values);
    }

    @Test
    public void settingsOpenTheBluetoothAndAppDetailsScreens() {
        plugin.openBluetoothSettings();
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        plugin.openAppSettings();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        // The package URI carries the app's own package name.
        assertEquals("package:uni.UNIBA71862", details.getDataString());
    }

    /** Serves an APK, confirms the update dialog and runs the download. */
    private File update(Signature archiveSigner) throws Exception {
        // The served body is compared byte for byte with the saved file; the signer comes from the
        // archive info registered below, not from these bytes.
        final byte[] apk = "signed apk".getBytes();
        // Port 0 lets the system pick a free loopback port, which is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dl/app-2.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        // The plugin is expected to save the download under this name in the app's external
        // downloads directory.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-2.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[]{archiveSigner};
        // The archive at that path reports the given signer and the installed app has signature
        // 0a0b; the two tests differ only in whether these match.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), archive);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b")};

        plugin.startUpdateVersion("http://127.0.0.1:" + server.getAddress().getPort() + "/dl/app-2.apk");
        // Set after the call but before the click, so the download task that confirming starts
        // runs inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming starts the download; idling then runs whatever the task posted back to the
        // main thread.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        return file;
    }

    @Test
    public void startUpdateVersionDownloadsAndOpensTheInstaller() throws Exception {
        // Same signer as the installed app, so the installer is opened.
        update(new Signature("0a0b"));

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is handed over as a content URI through the app's file provider.
        assertEquals("content://uni.UNIBA71862.fileprovider/download/app-2.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void startUpdateVersionRefusesAnApkOfAnotherSigner() throws Exception {
        // With a different signer the file is still downloaded, as update asserts, but no
        // installer is started.
        update(new Signature("0c0d"));

        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
