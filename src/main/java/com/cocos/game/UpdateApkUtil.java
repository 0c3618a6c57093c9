/*
 * Downloads a new APK from a URL given by script, shows progress in a dialog and launches the
 * system installer. updateApk parses remoteApkUrl and forceUpdate, then posts DOWNLOAD_START to
 * mHandler, which builds the dialog and starts downloadApkThread. That thread streams the file
 * into the app's files directory, posting DOWNLOAD after each read and DOWNLOAD_FINISH at end of
 * stream, which runs installApk. These steps share state only through static fields such as
 * remoteApkUrl, progress, mSavePath and cancelUpdate. Failures go to script through
 * JsbBridgeMethod.sendError under updateApk.
 */
package com.cocos.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.qw.pyqp.R;
import com.wqgame.androidcommon.JsbBridgeMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateApkUtil {
    private final static int DOWNLOAD_START = 0;
    private final static int DOWNLOAD = 1;
    private final static int DOWNLOAD_FINISH = 2;
    private static ProgressBar mProgress;
    private static TextView mProgressText;
    private static String saveName = "tcphz.apk";//apk 存储名
    private static String remoteApkUrl;//apk 远程地址
    /**
     * When true, the dialog has no cancel button and cannot be dismissed with the back key.
     */
    private static boolean forceUpdate = true;//是否强制更新

    private static String TAG = "UpdateApkUtil";
    private static Dialog mDownloadDialog;//下载进度框
    private static String mSavePath;// 保存路径
    /**
     * Set by the cancel button and read by the download loop after each chunk; updateApk resets it
     * for every new run.
     */
    private static boolean cancelUpdate = false;// 是否取消更新
    private Context mContext;
    private static int progress;// 当前下载进度
    /**
     * Handler() with no looper binds to the thread that first loads this class, so the dialog and
     * progress views are touched on that thread and never on the download thread.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_START://开始下载
                    startDownload();
                    break;
                case DOWNLOAD:
                    // 设置进度条
                    mProgress.setProgress(progress);
                    // progress is a static written by the download thread, and the handler only
                    // reads its latest value, so several DOWNLOAD messages may show the same
                    // number.
                    mProgressText.setText(progress + "%");
                    break;
                case DOWNLOAD_FINISH:
                    // 安装文件
                    installApk();
                    break;
                default:
                    break;
            }
        }
    };
    public static void startDownload() {
        showDownloadDialog();
    }

    public static UpdateApkUtil shared() { return UpdateApkInstance.mInstance; }
    private static class UpdateApkInstance { private static final UpdateApkUtil mInstance = new UpdateApkUtil(); }
    private UpdateApkUtil () {
    }

    //更新apk
    public static void updateApk(String msg) {
        try {
            // Cleared before each run so that a cancel from an earlier download does not stop this
            // one at once.
            cancelUpdate = false;
            JSONObject jsonObject = new JSONObject(msg);
            remoteApkUrl = jsonObject.getString("remoteApkUrl");
            forceUpdate = jsonObject.getBoolean("forceUpdate");
            // The dialog is built in the handler rather than here, so it is created on the
            // handler's thread whichever thread script calls from.
            mHandler.sendEmptyMessage(DOWNLOAD_START);
        } catch (JSONException e) {
            e.printStackTrace();
            JsbBridgeMethod.sendError("updateApk", "更新异常，请稍后再试");
        }


    }
    /**
     * 显示软件下载对话框
     */
    private static void showDownloadDialog() {
        // 构造软件下载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.getDefault());
        builder.setTitle(R.string.update_progress);
        // 给下载对话框增加进度条
        final LayoutInflater inflater = LayoutInflater.from(AppActivity.getDefault());
        View v = inflater.inflate(R.layout.update_dialog, null);
        mProgress = v.findViewById(R.id.update_progress);
        mProgressText = v.findViewById(R.id.update_progress_text);
        TextView message = v.findViewById(R.id.update_progress_content);
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
        builder.setView(v);
        // 取消更新
        if (!forceUpdate) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 设置取消状态
                    cancelUpdate = true;
                    JsbBridgeMethod.sendError("updateApk", "玩家取消更新");
                }
            });
        }
        mDownloadDialog = builder.create();
        // The back key cancels only when the update is optional; touching outside the dialog never
        // does.
        mDownloadDialog.setCancelable(!forceUpdate);
        mDownloadDialog.setCanceledOnTouchOutside(false);
        mDownloadDialog.show();
        // 下载文件
        downloadApk();
    }

    /**
     * 下载apk,不能在主线程进行
     */
    private static void downloadApk() {
        // 启动新线程下载软件
        new downloadApkThread().start();
    }
    /**
     * 下载文件线程
     */
    private static class downloadApkThread extends Thread {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                    // 应用内部存储路径
                    String filesPath = AppActivity.getDefault().getFilesDir().getAbsolutePath() + "/";
                    // The APK goes into the subdirectory apkdownxxx of the internal files
                    // directory; installApk rebuilds the same path from mSavePath and saveName.
                    mSavePath = filesPath + "apkdownxxx";
                    URL url = new URL(remoteApkUrl);
                    // 创建连接
                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // 获取文件大小
                    int length = conn.getContentLength();
                    // 创建输入流
                    is = conn.getInputStream();
                    File file = new File(mSavePath);
                    // 判断文件目录是否存在
                    if (!file.exists()) {
                        // mkdir creates only this one level, which is enough because getFilesDir
                        // has already created the parent directory.
                        file.mkdir();
                    }
                    File apkFile = new File(mSavePath, saveName);
                    fos = new FileOutputStream(apkFile);
                    int count = 0;
                    // 缓存
                    byte buf[] = new byte[1024];
                    // 写入到文件中
                    do {
                        int numRead = is.read(buf);
                        count += numRead;
                        // 计算进度条位置
                        progress = (int) (((float) count / length) * 100);
                        // 更新进度
                        mHandler.sendEmptyMessage(DOWNLOAD);
                        // A read of -1 marks end of stream; DOWNLOAD_FINISH then makes the handler
                        // run installApk.
                        if (numRead <= 0) {
                            // 下载完成
                            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        // 写入文件
                        fos.write(buf, 0, numRead);
                    } while (!cancelUpdate);// 点击取消就停止下载.
                    // Reached either at end of stream or after a cancel; a cancelled download
                    // leaves a partial file behind and never posts DOWNLOAD_FINISH, so no install
                    // happens.
                    fos.close();
                    is.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                JsbBridgeMethod.sendError("updateApk", "未知异常,请稍后再试");
            } catch (IOException e) {
                e.printStackTrace();
                JsbBridgeMethod.sendError("updateApk", "未知异常,请稍后再试");
            } finally {
                // The streams are closed again here so that an exception in mid-download still
                // releases them.
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) conn.disconnect();
            }
            // 取消下载对话框显示
            mDownloadDialog.dismiss();
        }
    }
    /**
     * 安装APK文件
     */
    private static void installApk() {
        // Rebuilds the path the download thread wrote to; a missing file means the download never
        // created it.
        File apkfile = new File(mSavePath, saveName);
        if (!apkfile.exists()) {
            JsbBridgeMethod.sendError("updateApk", "apk下载异常，请稍后再试");
            return;
        }
        // 通过Intent安装APK文件
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 24 a file URI cannot be handed to another app. The file is instead exposed
        // through FileProvider, with the authority set to the package name plus .fileprovider, and
        // read access is granted to the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(AppActivity.getDefault(), AppActivity.getDefault().getPackageName() + ".fileprovider", apkfile);
            i.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        }
        AppActivity.getDefault().startActivity(i);

        // Kills the app two seconds after the installer is launched, leaving the installer running
        // on its own.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 2000);

    }
}
