/*
 * Offers an app update and, if the user accepts, downloads the new package on a background thread
 * into the app's internal files directory, then starts the system installer. showUpdateInfo stores
 * the URL and shows the prompt; accepting opens a progress dialog and starts downloadApp. The
 * worker thread shares curProgress and isCancel with the dialog code. It reports progress,
 * completion or failure by posting codes to handler, whose handleMessage moves the bar, calls
 * installApp, or shows an error.
 */
package cn.drabedex.hi.allposviphelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APP更新类
 */
public class UpdateAppManager {

    // 更新提示语
    private String message = "检测到本程序有新版本发布";
    // 下载时显示百分比
    private int curProgress;
    // 下载提示框
    private Dialog dialog;
    // 下载显示条
    private ProgressBar progressBar;
    // 是否取消下载
    private boolean isCancel;
    // Context
    private Context context;
    AllposSalesHelperApp app;
    // 下载地址
    private String spec = null;
    // 将要下载的apk: 本程序的私有目录, 其他程序无法改写
    private final String FILE_PATH;
    private static final String FILE_SEPARATOR = "/";
    // 文件名
    private final String FILE_NAME;
    // 下载apk
    private static final int UPDARE_TOKEN = 0x29;
    /**
     * Together with UPDARE_TOKEN, these are the what codes the download thread posts to handler.
     */
    private static final int INSTALL_TOKEN = 0x31;
    private static final int UPDARE_ERR = 0x32;
    /*
     * 更新进度条
     */
    private final Handler handler = new Handler() {
        // Runs on the thread whose looper the handler was bound to when this object was built,
        // which is where the bar, installer and error box are touched.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDARE_TOKEN:
                    progressBar.setProgress(curProgress);
                    break;
                case INSTALL_TOKEN:
                    installApp();
                    break;
                case UPDARE_ERR:
                    dialog.dismiss();
                    app.MessageBox(context, "更新失败", "请检查网络是否正常!");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Both paths come from the context's internal files directory, so the package is stored in
     * this app's private storage.
     */
    public UpdateAppManager(AllposSalesHelperApp app, Context context) {
        this.context = context;
        this.app=app;
        FILE_PATH = context.getFilesDir() + "/";
        FILE_NAME = FILE_PATH + "autoupdate.apk";
    }

    /**
     * 显示更新程序对话框，供主程序调用
     */
    public void showUpdateInfo(String oldVersion, String newVersion, String url) {
        // The URL is kept in a field for the worker thread to read later.
        this.spec = url;
        new AlertDialog.Builder(context).setTitle("软件版本更新提示")
                .setMessage(message + "\n" + "当前版本:" + oldVersion+"\n"+"最新版本:" + newVersion)
                .setPositiveButton("马上更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showDownloadDialog();
                    }
                })
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
        app.debugInfo("准备下载:"+url);
    }

    /**
     * 显示下载进度对话框
     */
    private void showDownloadDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.progressbar, null);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("软件版本更新");
        builder.setView(v);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only sets the flag; the worker sees it before its next chunk write and stops.
                isCancel = true;
            }
        });
        // Kept in a field so the worker and the error branch of the handler can dismiss it.
        dialog = builder.create();
        dialog.show();
        downloadApp();
    }

    /**
     * 开启新线程下载文件
     */
    private void downloadApp() {
        new Thread(new Runnable() {
            public void run() {
                long fileLength = 0;
                long readedLength = 0;
                byte[] buffer = null;
                URL url = null;
                File filePath = null;
                File appFile = null;
                int len = 0;
                InputStream in = null;
                FileOutputStream out = null;
                HttpURLConnection conn = null;
                try {
                    url = new URL(spec);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // getContentLength yields -1 when the server sends no length, and the checks
                    // below treat that as unknown.
                    fileLength = conn.getContentLength();
                    in = conn.getInputStream();
                    filePath = new File(FILE_PATH);
                    // 目录不存在就创建
                    if (!filePath.exists()) {
                        filePath.mkdir();
                    }
                    // 以文件名作为apk名
                    appFile = new File(FILE_NAME);
                    // Opening the stream replaces any earlier download under the same name.
                    out = new FileOutputStream(appFile);
                    buffer = new byte[1024];
                    // 每次下载1KB
                    while ((len = in.read(buffer)) != -1) {
                        // Checked before each chunk is written, so a cancel leaves a partial file
                        // and never posts an install.
                        if (isCancel) {// 停止下载
                            break;
                        }
                        out.write(buffer, 0, len);
                        readedLength += len;// 累加每次下载的大小
                        // Percentage of bytes read so far; for example, 512 of 2048 gives 25.
                        curProgress = (int) (((float) readedLength / fileLength) * 100);
                        // 更新进度条
                        handler.sendEmptyMessage(UPDARE_TOKEN);
                        // With a known length, install is posted as soon as all bytes are in,
                        // without waiting for end of stream.
                        if (fileLength > 0 && readedLength >= fileLength) {// 下载完成
                            dialog.dismiss();
                            handler.sendEmptyMessage(INSTALL_TOKEN);// 安装程序
                            break;
                        }
                    }
                    // 未给出长度时读到结尾即下载完成
                    if (fileLength <= 0 && !isCancel) {
                        dialog.dismiss();
                        handler.sendEmptyMessage(INSTALL_TOKEN);
                    }
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while connecting, reading or writing posts UPDARE_ERR, which
                    // dismisses the dialog and shows a network message.
                    handler.sendEmptyMessage(UPDARE_ERR);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(UPDARE_ERR);
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(UPDARE_ERR);
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * 安装程序
     */
    private void installApp() {
        File appFile = new File(FILE_NAME);
        // Nothing happens if the download produced no file.
        if (!appFile.exists()) {
            return;
        }
        // 跳转到文件安装
        Intent intent = new Intent(Intent.ACTION_VIEW);
        app.debugInfo("准备了:"+FILE_NAME);
        // From Android 7.0 a file URI can't be handed to another app, so a FileProvider content
        // URI with read permission is used. Its authority must match a provider declared by the
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 7.0+以上版本
            Uri apkUri = FileProvider.getUriForFile(context, "cn.drabedex.hi.fileprovider", appFile);
            //Granting Temporary Permissions to a URI
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            Log.e("请求的URL", apkUri.toString());

        } else {
            appFile.setReadable(true, false); // 安装程序要能读到私有目录中的文件
            intent.setDataAndType(Uri.fromFile(appFile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // NEW_TASK on both branches allows the start from a context that isn't an activity.
        context.startActivity(intent);

    }
}
