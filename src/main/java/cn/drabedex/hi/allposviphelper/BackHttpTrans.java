/*
 * Fetches text from an HTTP server with OkHttp and hands the result to one AllposDoIt listener. A
 * public entry point such as getSoftUpdateInfo stores the request type and the listener in fields.
 * It then calls getUrl or postUrl, which enqueues an asynchronous call with this object as the
 * Callback. onResponse and onFailure run on an OkHttp worker thread and pass through doIt, which
 * logs and posts a Message to the handler, so the listener runs on the thread that created this
 * object. Type, listener and success flag live in shared fields, so starting a new request
 * overwrites them.
 */
package cn.drabedex.hi.allposviphelper;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 后台URL请求服务
 */
public class BackHttpTrans implements Callback {

    //软件升级
    public static final int UPDATE_SOFTWARE   =61577;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    String mUrl="http://update-host.example";
    String mLastUrl="";
    //执行完是否成功
    boolean mIsSuccessed=false;

    AllposDoIt mDoIt=null;
    //需要执行的处理
    int mType=0;

    //后台链接超时时间
    int CONNECT_TIMEOUT  =60;
    //后台读取时间
    int READ_TIMEOUT     =200;
    //后台写入时间
    int WRITE_TIMEOUT    =60;

    //处理消息提示用
    private final Handler handler = new Handler() {
        // Runs on the Looper of the thread that constructed this object. The success flag and type
        // are read from the fields at this moment, not carried in the message.
        public void handleMessage(Message msg) {
            mDoIt.doIt(mType,mIsSuccessed,(String)msg.obj);
        }
    };

    @Override
    public void onFailure(Call call, IOException e) {
        doIt(false,e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A non-2xx status still delivers the response body, decoded as GB2312, with the last
        // requested URL appended.
        if(response.isSuccessful()) {
            doIt(true,new String(response.body().bytes(),"GB2312"));
        } else {
            doIt(false,new String(response.body().bytes(),"GB2312")+"\nlastUrl="+mLastUrl);
        }
    }

    /**
     * 获取软件升级相关信息
     */
    public void getSoftUpdateInfo(AllposDoIt iDoIt) {
        mType=UPDATE_SOFTWARE;
        mDoIt=iDoIt;
        // Passing false makes getUrl use this absolute address as it stands, without the mUrl
        // prefix.
        this.getUrl("http://update-host.example/update/iCloud/helper.txt",false);
    }

    /**
     * 发送post请求到服务器
     */
    private void postUrl(String contentUrl, RequestBody body) {
        try {
            // Only the relative path is kept here, unlike getUrl, which records the full URL.
            mLastUrl=contentUrl;
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .build();
            String url = mUrl+contentUrl;

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                    .build();
            okHttpClient.newCall(request).enqueue(this);
        } catch (Exception ex) {
            doIt(false,"访问服务器失败:"+ex.getMessage());
        }
    }

    /**
     * 发送get请求到服务器
     */
    private void getUrl(String contentUrl) {
        // Defaults to treating the argument as a path under mUrl.
        getUrl(contentUrl,true);
    }

    /**
     * 发送get请求到服务器
     * @param isContentPath 是否是基路径,true为基路径,false为指定URL
     */
    private void getUrl(String contentUrl,boolean isContentPath) {
        try {
            OkHttpClient okHttpClient = new OkHttpClient();
            String url = isContentPath?(mUrl + contentUrl):contentUrl;
            mLastUrl=url;
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                    .build();
            okHttpClient.newCall(request).enqueue(this);
        } catch (Exception ex) {
            doIt(false,"访问服务器失败:"+ex.getMessage());
        }
    }

    /**
     * 响应执行的回调
     * @param isOk  是否成功
     * @param info  回调结果
     */
    private void doIt(boolean isOk,String info) {
        Log.d("状态:"+isOk,info);
        // Without a listener the result is only logged.
        if(mDoIt!=null) {
            mIsSuccessed=isOk;
            Message msg=new Message();
            msg.what=mType;
            msg.obj=info;
            handler.sendMessage(msg);
        }
    }

}
