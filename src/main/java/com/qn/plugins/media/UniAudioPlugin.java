/*
 * Exposes JavaScript-callable methods to a uni-app page for permissions, decibel metering, music
 * playback, Bluetooth state, system settings, a launch-link map and app updates. Permission
 * requests store an IPermission in the static field of a helper activity and then start it; the
 * activity delivers the result back to the JS callback. Metering and playback are delegated to
 * AudioRecorderNewUtil and MusicPlayUtil, and destroy stops the recorder. An update shows a
 * confirm dialog, downloads the APK on a background task, checks its package name and signer set
 * against the installed app and only then opens the system installer.
 */
package com.qn.plugins.media;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class UniAudioPlugin extends UniDestroyableModule {

    /**
     * Static, so one map is shared by every module instance and outlives any of them; in this
     * class it is only read by getMagicLinkLaunchInfo and emptied by clearMagicLinkInfo.
     */
    public static Map<String, Object> mLinkMap = new HashMap<>();
    private String TAG = "UniAudioPlugin";
    /**
     * Each module instance owns its own recorder, and destroy stops it.
     */
    private final AudioRecorderNewUtil audioRecorderNewUtil = new AudioRecorderNewUtil();
    private final MusicPlayUtil musicPlayUtil = new MusicPlayUtil();
    /**
     * Static file name that each DownloadTask constructor overwrites with the last path segment of
     * its URL. doInBackground and installApk both read it to build the same file path, and
     * "app.apk" is kept only until a URL parses.
     */
    private static String APK_NAME = "app.apk";
    {
        Log.e(TAG, "UniAudioPlugin super");
    }

    @UniJSMethod(uiThread = true)
    public void requestAudioPermission(UniJSCallback callback) {
        Log.e(TAG, "requestAudioPermission start");
        // Without an Activity context the method returns and the JS callback is never invoked.
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        if (callback == null) {
            return;
        }

        try {
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                    Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                // Already granted, so the callback gets true at once and no activity is started.
                callback.invoke(true);
            }else {
                // The hand-off must be assigned before startActivity so PermissionActivity finds
                // it when the result arrives; JS receives true only when the activity reports code
                // 0.
                PermissionActivity.permission = new IPermission() {
                    @Override
                    public void permissionCallback(int code) {
                        callback.invoke(code == 0);
                    }
                };
                Intent intent =new Intent(mUniSDKInstance.getContext(), PermissionActivity.class);
                mUniSDKInstance.getContext().startActivity(intent);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @UniJSMethod(uiThread = true)
    public void requestBluetoothPermission(UniJSCallback callback) {
        Log.e(TAG, "requestAudioPermission start");
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        if (callback == null) {
            return;
        }

        try {
                // The S-and-above branch checks the same seven permissions
                // PermissionBluetoothActivity requests there, and the other branch checks the four
                // it requests below S.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    // The whole conjunction is negated, so a single missing permission starts the
                    // request activity; && stops at the first permission found missing.
                    if (!(ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                            Manifest.permission.BLUETOOTH)
                            == PackageManager.PERMISSION_GRANTED
                            &&

                            ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                                    Manifest.permission.BLUETOOTH_ADMIN)
                                    == PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                                    Manifest.permission.BLUETOOTH_CONNECT)
                                    == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                            Manifest.permission.BLUETOOTH_ADVERTISE)
                            == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                            Manifest.permission.BLUETOOTH_SCAN)
                            == PackageManager.PERMISSION_GRANTED
                            &&

                            ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                                    Manifest.permission.ACCESS_COARSE_LOCATION)
                                            == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)) {
                        //没有权限，则申请权限
                        PermissionBluetoothActivity.permission = new IPermission() {
                            @Override
                            public void permissionCallback(int code) {
                                // The raw integer 1, 0 or -1 from the activity is forwarded, while
                                // the already-granted branches invoke the boolean true, so the JS
                                // side gets either a number or a boolean.
                                callback.invoke(code);
                            }
                        };
                        // Started only after the static callback above is set, because the
                        // activity reads that field when its result comes in.
                        Intent intent = new Intent(mUniSDKInstance.getContext(), PermissionBluetoothActivity.class);
                        mUniSDKInstance.getContext().startActivity(intent);

                    } else {
                        callback.invoke(true);
                    }
                }else {


                    // Below S only the legacy Bluetooth pair and the two location permissions are
                    // checked, matching what the activity requests on those versions.
                    if (!(ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                            Manifest.permission.BLUETOOTH)
                            == PackageManager.PERMISSION_GRANTED
                            &&

                            ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                                    Manifest.permission.BLUETOOTH_ADMIN)
                                    == PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                                    Manifest.permission.ACCESS_COARSE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)) {
                        //没有权限，则申请权限
                        PermissionBluetoothActivity.permission = new IPermission() {
                            @Override
                            public void permissionCallback(int code) {
                                callback.invoke(code);
                            }
                        };
                        Intent intent = new Intent(mUniSDKInstance.getContext(), PermissionBluetoothActivity.class);
                        mUniSDKInstance.getContext().startActivity(intent);

                    } else {
                        callback.invoke(true);
                    }

                }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @UniJSMethod(uiThread = true)
    public void startAudioDecibel(UniJSCallback callback) {
        Log.e(TAG, "startAudioDecibel start");
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        // Each decibel value is sent with invokeAndKeepAlive, which keeps the JS callback
        // registered so it can fire for every reading until recording stops.
        audioRecorderNewUtil.startRecording(new AudioRecorderNewUtil.AudioCallback() {
            @Override
            public void onDbResult(double db) {
                callback.invokeAndKeepAlive(db);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void stopAudioDecibel() {
        Log.e(TAG, "stopAudioDecibel invoke , mUniSDKInstance.getContext() ");
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        // destroy makes the same call, so the microphone is released even if the page never calls
        // this method.
        audioRecorderNewUtil.stopRecord();
    }

    @UniJSMethod(uiThread = true)
    public void startPlayMusic(Map data, UniJSCallback callback) {
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        // The "path" entry is cast to String; a value of another type throws ClassCastException,
        // which this method does not catch.
        String path = (String) data.get("path");
        musicPlayUtil.startPlayMusic(mUniSDKInstance.getContext(), path, callback);
    }


    @UniJSMethod(uiThread = true)
    public void pause() {
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        musicPlayUtil.pause();
    }

    @UniJSMethod(uiThread = true)
    public void resume() {
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        musicPlayUtil.resume();
    }

    @UniJSMethod(uiThread = true)
    public void duration(UniJSCallback callback) {
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        musicPlayUtil.duration(callback);
    }

    @UniJSMethod(uiThread = true)
    public void isPlaying(UniJSCallback callback) {
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        musicPlayUtil.isPlaying(callback);
    }

    @UniJSMethod(uiThread = true)
    public void playingProcess(UniJSCallback callback) {
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        musicPlayUtil.playingProcess(callback);
    }

    @UniJSMethod(uiThread = true)
    public void stop() {
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        musicPlayUtil.stop();
    }

    @UniJSMethod(uiThread = true)
    public void bluetoothEnable(UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        // getDefaultAdapter returns null on a device without Bluetooth, and that case reports
        // false just like a disabled adapter.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            callback.invoke(false);
        }else {
            callback.invoke(true);
        }
    }

    @UniJSMethod(uiThread = true)
    public void getMagicLinkLaunchInfo(UniJSCallback callback) {

        if (callback == null) {
            return;
        }

        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        Log.e(TAG, "mLinkMap size = " + mLinkMap);
        // When the map is empty the callback is never invoked, so the JS side gets no reply rather
        // than an empty object.
        if (mLinkMap.size() > 0) {
            Log.e(TAG, "callback.invoke getMagicLinkLaunchInfo , map = " + mLinkMap);
            callback.invoke(mLinkMap);
        }


    }

    @UniJSMethod(uiThread = true)
    public void clearMagicLinkInfo() {
        // No Activity check here; the static map is emptied for every module instance.
        mLinkMap.clear();
    }


    @UniJSMethod(uiThread = true)
    public void openBluetoothSettings() {

        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        // 启动系统蓝牙设置界面
        Intent intent = new Intent();
        // Started from the Activity context checked above, so no new-task flag is set.
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        mUniSDKInstance.getContext().startActivity(intent);
    }

    @UniJSMethod(uiThread = true)
    public void openAppSettings() {
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        Intent intent = new Intent();
        // With FLAG_ACTIVITY_NEW_TASK the intent would start even from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI with this app's package name opens the details page of this app.
        Uri uri = Uri.fromParts("package", mUniSDKInstance.getContext().getPackageName(), null);
        intent.setData(uri);
        mUniSDKInstance.getContext().startActivity(intent);
    }

    @UniJSMethod(uiThread = true)
    public void startUpdateVersion(String url) {
        if (! (mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        Log.e("DownloadTask", "startUpdateVersion native = " + url);
        // Nothing is downloaded until the user confirms the dialog.
        showUpdateDialog(mUniSDKInstance.getContext(), url);

    }

    private void showUpdateDialog(Context mContext, String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("版本更新");
        builder.setMessage("您需要更新版本吗?");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(mContext, "开始后台下载中...", Toast.LENGTH_SHORT).show();
                        // A fresh task is built on each confirmation, because an AsyncTask
                        // instance may be executed only once.
                        new DownloadTask(mContext, url).execute();
            }
        });
        // A null listener means the negative button just dismisses the dialog.
        builder.setNegativeButton("取消", null);
        builder.show();
    }


    /**
     * Downloads an update APK on a worker thread and, on success, installs it from the main thread
     * in onPostExecute. The constructor fixes the file name in APK_NAME, and both the download and
     * the install use that shared name to locate the same file.
     */
    public static class DownloadTask extends AsyncTask<Void, Void, Boolean> {

        private final Context mContext;
        private String mUrl = "";

        public DownloadTask(Context context, String url) {
            mContext = context;
            mUrl = url;
            Log.e("DownloadTask", "mUrl = " + mUrl);
            try {
                URL aUrl = new URL(mUrl);
                // Example: a URL whose path is "/dir/new.apk" splits into "", "dir" and "new.apk",
                // so APK_NAME becomes "new.apk". A malformed URL throws, the exception is caught
                // and APK_NAME keeps its previous value.
                String[] paths = aUrl.getPath().split("/");
                APK_NAME = paths[paths.length - 1];
                Log.e("DownloadTask", "APK_NAME = " + APK_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs off the main thread. The file goes into the app-specific external downloads
         * directory under APK_NAME, which is the same path installApk rebuilds.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // 下载新版本APK
            return downloadFile(mUrl, mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + APK_NAME);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // downloadFile returns a primitive boolean, so the boxed result is never null here;
            // the install step runs only after a complete download.
            if (result) {
                // 下载成功后安装APK
                installApk();
            }
        }

        private static boolean downloadFile(String fileUrl, String destinationPath) {
            Log.e("DownloadTask", "fileUrl = " + fileUrl);
            Log.e("DownloadTask", "destinationPath = " + destinationPath);
            try {
                //创建下载连接
                URL url = new URL(fileUrl);
                // The cast holds for http and https URLs; another scheme makes the cast throw,
                // which the catch below turns into false.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                //设置超时时间
                conn.setConnectTimeout(5 * 1000);
                // Both the connect and read timeouts are 5000 ms; a stall longer than that throws
                // SocketTimeoutException, caught below, so the result is false.
                conn.setReadTimeout(5 * 1000);
                //访问网络
                conn.connect();
                //判断http的状态码
                int code = conn.getResponseCode();
                // Only status 200 counts as success; any other code, such as 404, disconnects and
                // returns false without creating the file.
                if (code == HttpURLConnection.HTTP_OK) {
                    Log.e("DownloadTask", "HttpURLConnection HTTP_OK");
                    // Both streams are closed on leaving this block, also when a read or write fails.
                    try (InputStream is = conn.getInputStream();
                         //文件输出流
                         FileOutputStream fos = new FileOutputStream(destinationPath)) {
                        // The last read may fill only part of the 1024-byte buffer, so just len
                        // bytes are written. Example: a 2500-byte body is read as 1024, 1024 and
                        // 452 bytes.
                        byte[] bytes = new byte[1024];
                        int len = -1;
                        //当读取到网络流没有数据后len=-1
                        while ((len = is.read(bytes)) != -1) {
                            //将数据写入到本地文件
                            fos.write(bytes, 0, len);
                        }
                    }
                    // Reached only after read returns -1, meaning the whole body has been written.
                    return true; // 下载成功
                } else {
                    Log.e("DownloadTask", "response fail");
                    conn.disconnect();
                    return false;
                }
            } catch (Exception e) {
                // Any exception, such as a bad URL, a timeout or an I/O error, ends in false. A
                // partly written file may remain, but installApk is not reached.
                e.printStackTrace();
            }
            return false; // 下载失败
        }

        private void installApk() {
            Log.e("DownloadTask", "installApk");
            // Rebuilds the path doInBackground wrote to from the same directory and APK_NAME, so
            // both must still agree when the task finishes.
            File apkFile = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME);
            if (apkFile.exists()) {
                // The installer is opened only when the APK's package name equals this app's and
                // its signer set equals the installed one; otherwise the method logs and stops.
                if (!matchesInstalledSigner(apkFile)) {
                    Log.e("ApkInstaller", "APK package or signature does not match the installed app.");
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri apkUri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Android 7.0 及以上版本使用 FileProvider 获取 APK 文件的 URI
                    apkUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile);
                    // The read grant lets the installer open the content URI, which it could not
                    // read otherwise.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    // Android 7.0 以下版本直接使用文件的 URI
                    apkUri = Uri.fromFile(apkFile);
                }
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // Added for both branches; on the N-and-above path the flag is already set, and
                // setting it again has no effect.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                Log.e("ApkInstaller", "APK file not found.");
            }
        }

        /**
         * Signatures are compared as sets, so order and duplicates do not matter. Example: an
         * archive signed by {A} against an installed {A} passes, while an archive signed by {A, B}
         * against {A} fails.
         */
        private boolean matchesInstalledSigner(File apkFile) {
            try {
                PackageManager pm = mContext.getPackageManager();
                PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                PackageInfo selfInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
                // getPackageArchiveInfo returns null when the file cannot be parsed as a package,
                // and a missing or empty signature array on either side also counts as a mismatch.
                if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                        || selfInfo.signatures == null || selfInfo.signatures.length == 0) {
                    return false;
                }
                return mContext.getPackageName().equals(archiveInfo.packageName)
                        && new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                        .equals(new HashSet<Signature>(Arrays.asList(selfInfo.signatures)));
            } catch (Exception e) {
                // Any failure, such as NameNotFoundException, returns false, which blocks the
                // install.
                e.printStackTrace();
                return false;
            }
        }
    }



    /**
     * Stops decibel recording, so the microphone is not held once the module is gone. Playback
     * stops only through stop.
     */
    @Override
    public void destroy() {
        Log.e(TAG, "destroy invoke");
        audioRecorderNewUtil.stopRecord();
    }
}
