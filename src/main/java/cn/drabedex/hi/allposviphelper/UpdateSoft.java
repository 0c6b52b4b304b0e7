/*
 * Asks a remote text file for the newest app version and hands the outcome to the thread that
 * built this object. updateGrade queues an asynchronous OkHttp GET with this object as its
 * callback. onFailure and onResponse both end in doIt, which packs a Message and posts it to
 * handler. handleMessage then either opens the update dialog with the download url or shows a
 * message box. lastVersion is written in onResponse on the callback thread and read later in
 * handleMessage.
 */
package cn.drabedex.hi.allposviphelper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class UpdateSoft implements Callback {

    /**
     * TRANSOK messages carry the download url in msg.obj, and TRANSERR messages carry a text to
     * show the user.
     */
    private static final int TRANSOK = 1;
    private static final int TRANSERR = 0;

    /**
     * The reply must be a JSON object with string fields "version" and "url", which onResponse
     * reads.
     */
    private String upgradeUrl = "http://up1.update.example/update/iCloud/o2o.txt";
    private String lastVersion = "";
    private String nowVersion = "";
    private Context context;
    private AllposSalesHelperApp app = null;

    public UpdateSoft(AllposSalesHelperApp app, Context context, String nowVersion) {
        this.context = context;
        this.nowVersion = nowVersion;
        this.app=app;
    }

    public void updateGrade() {
        try {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(upgradeUrl)
                    .build();
            Call call = okHttpClient.newCall(request);
            // enqueue returns at once and OkHttp runs the callbacks on its own worker thread, so
            // results must go through handler before touching the UI.
            call.enqueue(this);
        } catch (Exception ex) {
            // This catches errors raised while building or queueing the request, such as a
            // malformed url, and reports them as TRANSERR.
            doIt(false, "访问服务器失败:"+ex.getMessage(), null, null);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("接收失败", String.valueOf(e.getMessage()));
        doIt(false, "获取版本失败:"+e.getMessage(), null, null);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is parsed whatever the HTTP status is. A body that is not a JSON object, or
        // lacks either key, ends in the catch below.
        String sData = response.body().string();
        Log.d("返回信息:",sData);
        try {
            JSONObject jsonObject = new JSONObject(sData);
            // The fetched version is kept in the field so handleMessage can pass it to
            // showUpdateInfo.
            lastVersion = jsonObject.getString("version");
            doIt(true, "", lastVersion, jsonObject.getString("url"));
        } catch (Exception ex) {
            Log.e("解析json数据失败!",String.valueOf(ex.getMessage()));
            doIt(false, "解析版本信息失败:"+ex.getMessage(), null, null);
        }
    }

    /** 将版本检查结果交给界面线程处理
     *
     */
    public void doIt(boolean isOk, String info, String version, String url) {
        Message msg = new Message();
        // TRANSERR is the default, so the "already latest" case is also shown through the message
        // box.
        msg.what=TRANSERR;
        if (isOk) {
            // This is a plain string comparison, so "1.2" against "1.2.0" counts as different and
            // offers an update, and so does an older remote version.
            if (version.equals(nowVersion)) {
                msg.obj="当前已是最新版本,不需要升级!";
            } else {
                msg.what=TRANSOK;
                msg.obj=url;
            }
        } else {
            msg.obj=info;
        }
        handler.sendMessage(msg);
    }

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so UpdateSoft must
     * be created on a thread with a Looper, normally the main thread, for the dialog calls to be
     * legal.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TRANSOK:
                    app.waitTips(context, "");
                    UpdateAppManager manager = new UpdateAppManager(app,context);
                    manager.showUpdateInfo(app.getVer(),lastVersion, (String) msg.obj);
                    break;
                case TRANSERR:
                    app.MessageBox(context, "提示", (String)msg.obj);
                    app.waitTips(context, "");
                    break;
             }
            }
    };
}
