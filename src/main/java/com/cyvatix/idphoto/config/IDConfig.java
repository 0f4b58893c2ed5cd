/*
 * Holds the app configuration in a lazily created singleton. The configuration comes from a cached
 * JSON file in external app storage when that file exists and is valid, and otherwise from the
 * id_config.json asset. loadRemoteConfig downloads a new file with OkHttp on a background thread
 * and writes it over the cache. It then reloads on the main thread whether or not the download
 * worked. Callers read the result from the public mConfigData field, which each reload replaces as
 * a whole.
 */
package com.cyvatix.idphoto.config;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.cyvatix.idphoto.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

/**
 * App配置类
 */
public class IDConfig {
    private static final String TAG = "IDConfig";

    /**
     * The volatile field and the lock in getInstance keep the constructor, which reads files and
     * parses JSON, from running more than once.
     */
    private static volatile IDConfig instance;

    /**
     * Each initProData or initCacheData call replaces this object. It can be null if the asset
     * text is empty, because Gson returns null for empty input.
     */
    public IDConfigData mConfigData;

    private OkHttpClient mClient = new OkHttpClient();
    private File mFile;

    public static IDConfig getInstance() {
        synchronized (IDConfig.class) {
            synchronized (IDConfig.class) {
                if (instance == null) {
                    instance = new IDConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Configuration loads synchronously, so the first getInstance call does its file reads on the
     * calling thread. MyApplication.mContext must already be set.
     */
    private IDConfig() {
        File[] externalFilesDirs = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
        // The constructor and download both use this same dot-named file in the first external
        // files directory.
        mFile = new File(externalFilesDirs[0], ".config.json");
        initData();
    }

    public void loadRemoteConfig(String urlString) {
        // initData runs after both outcomes, so mConfigData always reflects whatever file is on
        // disk at that point. The callback runs on the main thread.
        download(urlString, success -> {
            initData();
            if (success) {
                Log.i(TAG, "xxx loadRemoteConfig: yes");
            } else {
                Log.i(TAG, "xxx loadRemoteConfig: no" );
            }
        });
    }

    /**
     * 初始化Data
     */
    private void initData() {
        // A missing cache file goes straight to the asset. Any exception while reading or parsing
        // the cache, such as malformed JSON, also falls back to the asset.
        if (mFile.exists()) {
            try{
                initCacheData();
            } catch (Exception e) {
                e.printStackTrace();
                initProData();
            }
        } else {
            initProData();
        }
    }

    /**
     * 初始化程序自带的Data
     */
    private void initProData() {
        String configJson = getProJson();
        Gson gson = new Gson();
        mConfigData = gson.fromJson(configJson, IDConfigData.class);
    }

    /**
     * 初始化缓存数据
     */
    private void initCacheData() {
        String configJson = getCacheJson();
        Gson gson = new Gson();
        // An empty cache file parses to null, so isValidConfig throws on data.appID. initData
        // catches that exception and loads the asset instead.
        IDConfigData data = gson.fromJson(configJson, IDConfigData.class);
        if (isValidConfig(data)) {
            mConfigData = data;
        } else {
            initProData();
        }
    }

    /**
     * 检验下载的Data设置是否有效
     */
    private boolean isValidConfig(IDConfigData data) {
        // Every field declared in IDConfigData must be non-null. Empty strings and empty lists
        // still pass.
        if (data.appID == null) return false;
        if (data.printTip0 == null) return false;
        if (data.printTip1 == null) return false;
        if (data.printTip2 == null) return false;
        if (data.tipPlaceOrder == null) return false;
        if (data.imgHost == null) return false;
        if (data.privacyUrl == null) return false;
        if (data.privacyUrlTC == null) return false;
        if (data.agreementUrl == null) return false;
        if (data.agreementUrlTC == null) return false;
        if (data.printSizeWidth == null) return false;
        if (data.printSizeHeight == null) return false;
        if (data.printSizeSpacing == null) return false;
        if (data.printWaterHeight == null) return false;
        if (data.goodsBasicID == null) return false;
        if (data.goodsBasicName == null) return false;
        if (data.goodsFreeID == null) return false;
        if (data.goodsFreeName == null) return false;
        if (data.goodsUrgentID == null) return false;
        if (data.goodsUrgentName == null) return false;
        if (data.goodsPayID == null) return false;
        if (data.idFaceUrl == null) return false;
        if (data.idFaceArr == null) return false;
        if (data.isSaveAll == null) return false;
        if (data.isPrintAll == null) return false;
        if (data.hasReportID == null) return false;
        if (data.splashFlag == null) return false;
        if (data.goodTime == null) return false;
        return true;
    }

    /**
     * 获取程序内的id_config.json文件内容
     */
    private String getProJson() {
        StringBuilder result = new StringBuilder();

        try {
            AssetManager assets = MyApplication.mContext.getAssets();
            BufferedReader br;
            // If an IOException occurs, it is logged and the text read so far is returned, which
            // may be empty. Lines are joined without separators; JSON treats newlines only as
            // whitespace, so parsing is unaffected.
            br = new BufferedReader(new InputStreamReader(assets.open("id_config.json")));

            String line;
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
            br.close();
        }catch (IOException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * 获取缓存目录的.config.json文件内容
     */
    private String getCacheJson() {
        StringBuilder builder = new StringBuilder();
        try {
            // On a read error the partial text is returned. A truncated document then fails in
            // Gson, and initData's catch turns that into the asset fallback.
            FileInputStream in = new FileInputStream(mFile);

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    private interface ConfigDownloadCallback {
        void callback(boolean isSuccess);
    }

    /**
     * 下载config.json文件并缓存
     */
    private void download(String urlString, ConfigDownloadCallback callback) {

        Request request = new Request.Builder().url(urlString).build();
        // enqueue runs the request on OkHttp background threads. Every outcome posts the callback
        // back to the main looper.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.callback(false);
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try (response) {
                    // An error status keeps the existing cache. Otherwise Okio.sink truncates it
                    // first, and a null body leaves an empty file. Whether it is used is decided
                    // later by isValidConfig.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    try (BufferedSink sink = Okio.buffer(Okio.sink(mFile))) {
                        if(response.body() != null) sink.writeAll(response.body().source());
                    }
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (callback != null) callback.callback(true);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (callback != null) callback.callback(false);
                    });
                }
            }
        });
    }

}
