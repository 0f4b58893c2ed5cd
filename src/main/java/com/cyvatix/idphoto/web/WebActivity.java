/*
 * Displays a user agreement or privacy page, picked by the intent's "type" extra and by whether
 * the device uses traditional Chinese. A previously downloaded copy in the app's external files
 * directory is shown if present; otherwise the bundled asset with the same file name is shown. A
 * fresh copy is then downloaded in the background, and the page reloads from it on success.
 * initData sets mFile, which loadUrl and download both read afterward.
 */
package com.cyvatix.idphoto.web;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageButton;

import com.cyvatix.idphoto.BaseActivity;
import com.cyvatix.idphoto.MyApplication;
import com.cyvatix.idphoto.R;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.util.DTUtils;

import im.delight.android.webview.AdvancedWebView;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class WebActivity extends BaseActivity {

    private ImageButton mBtnBack;
    private AdvancedWebView mWebView;

    /**
     * A single client serves every download made by this screen.
     */
    private OkHttpClient mClient = new OkHttpClient();

    /**
     * This field is set in initData before anything reads it. loadUrl, the download and the rename
     * all use this one path.
     */
    private File   mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // initUI must run first, because initData loads pages into mWebView.
        initUI();
        initData();
        initEvent();
    }

    private void initUI() {
        mBtnBack = findViewById(R.id.web_back);
        mWebView = findViewById(R.id.web_view);
        mWebView.getSettings().setAllowFileAccess(true);
    }

    private void initData() {
        File[] files = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
        String url = "";
        String type = getIntent().getStringExtra("type");
        // Any other type, including a missing extra, falls through to the privacy page. For
        // example, a null type on a simplified-Chinese device gives privacy_cn.html with
        // privacyUrl.
        if (type != null && type.equals("agreement")) {
            if (DTUtils.isTraditionalChineseCharacters()){
                mFile = new File(files[0], "user_agreement_tc.html");
                url = IDConfig.getInstance().mConfigData.agreementUrlTC;
            }
            else{
                mFile = new File(files[0], "user_agreement_cn.html");
                url = IDConfig.getInstance().mConfigData.agreementUrl;
            }
        }
        else{
            if (DTUtils.isTraditionalChineseCharacters()) {
                mFile = new File(files[0], "privacy_tc.html");
                url = IDConfig.getInstance().mConfigData.privacyUrlTC;
            } else {
                mFile = new File(files[0], "privacy_cn.html");
                url = IDConfig.getInstance().mConfigData.privacyUrl;
            }
        }

        // 尝试读取私有权限文件
        if (mFile.exists()) {
            // A copy saved by an earlier download takes precedence over the bundled asset.
            loadUrl();
        } else {
            // 加载预设文件
            mWebView.loadUrl("file:///android_asset/" + mFile.getName());
        }
        Log.i("TAG", "initData: " + "file:///android_asset/" + mFile.getName());
        // 尝试通过下载更新Html内容
        download(url, success -> {
            if (success) {
                loadUrl();
            }
        });
    }

    private void initEvent() {
        mBtnBack.setOnClickListener(view -> finish());
    }

    private void loadUrl() {
        String url = "file://" + mFile.getAbsolutePath();
        mWebView.loadUrl(url);
    }

    private void download(String url, HtmlDownloadCallback callback) {
        final Request request = new Request.Builder()
                .url(url)
                .build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // OkHttp runs its callbacks off the main thread, so the result is posted to the
                // main looper before the callback can touch the WebView.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) {
                        callback.callback(false);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx status or a missing body is thrown into the catch below, so the
                    // callback reports false.
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("Unexpected response: " + response.code());
                    }
                    // The body is written beside the file that initData checks and replaces it
                    // only once complete, so a broken read keeps the stored copy, and the next
                    // visit shows this copy even without a network.
                    File part = new File(mFile.getPath() + ".part");
                    BufferedSink sink = Okio.buffer(Okio.sink(part));
                    try {
                        sink.writeAll(response.body().source());
                    } finally {
                        // Closing the sink flushes any buffered bytes into the part file before it
                        // is renamed.
                        sink.close();
                    }
                    // A false return from renameTo becomes an exception, so success is reported
                    // only when mFile really holds the new content.
                    if (!part.renameTo(mFile)) {
                        throw new IOException("Cannot replace " + mFile);
                    }
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (callback != null) {
                            callback.callback(true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (callback != null) {
                            callback.callback(false);
                        }
                    });
                } finally {
                    // This runs on every path, including thrown ones, so the response is always
                    // released.
                    response.close();
                }
            }
        });
    }

    /**
     * For each download, the callback is called exactly once, on the main thread. It receives true
     * only after mFile has been replaced.
     */
    private interface HtmlDownloadCallback {
        void callback(boolean success);
    }
}
