/*
 * Holds the app-wide clothes configuration and the selected clothing ID in a lazily created
 * singleton. Each load first parses the bundled asset config synchronously. If a cached server
 * config file exists, it then starts a remote parse and file download that replaces mClothesData
 * only on success, then notifies mLoadRemoteDataInterface. loadRemoteConfig fetches a new config
 * into that cache file and reruns the same load whether or not the fetch worked.
 */
package com.cyvatix.idphoto.util.clothes;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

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

public class ClothesManager {
    private static final String TAG = "ClothesManager";
    private volatile static ClothesManager instance;
    private File mFile;

    /**
     * The first call creates the instance, points mFile at the hidden cache file in the first
     * external files directory, loads the data and resets the selection. MyApplication.mContext
     * must be set before this call.
     */
    public static ClothesManager getInstance() {
        synchronized (ClothesManager.class) {
            synchronized (ClothesManager.class) {
                if (instance == null) {
                    instance = new ClothesManager();

                    File[] dirs = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
                    instance.mFile = new File(dirs[0], ".clothesConfig.json");

                    instance.initData();
                    instance.resetCurrentClothesID();
                }
            }
            return instance;
        }
    }

    // ================================= 当前选中服装 ID
    public String mCurrentClothesID;
    /**
     * Sets the selection to "-1", the value every new instance starts with.
     */
    public void resetCurrentClothesID() {
        mCurrentClothesID = "-1";
    }

    /**
     * Plain string equality on the stored ID, so a null argument returns false.
     */
    public boolean clothesSelectedWithID(String clothesID) {
        return mCurrentClothesID.equals(clothesID);
    }

    // ================================= 默认数据
    public ClothesData mClothesData;

    // 从 Asset 目录中的文件加载默认的服装数据
    private void initProData() {
        // An unreadable asset yields an empty string, so the parse fails and mClothesData keeps
        // its previous value.
        String json = getProJson();
        ClothesData clothesData = new ClothesData();
        if (clothesData.loadLocalData(json)) {
            mClothesData = clothesData;
        }
    }

    // 加载服务器缓存数据
    private void initCacheData() {
        String json = getCacheJson();
        ClothesData clothesData = new ClothesData();
        // The listener runs on whichever background thread ends the download chain, so
        // mClothesData is swapped and callBack runs off the main thread. A false result leaves the
        // asset data in place.
        clothesData.loadRemoteData(json, success -> {
            if (success) {
                mClothesData = clothesData;

                if (mLoadRemoteDataInterface != null) {
                    mLoadRemoteDataInterface.callBack();
                }
            }
        });
    }

    // 读取内置文件目录中的配置文件的数据
    private String getProJson() {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            AssetManager assetManager = MyApplication.mContext.getAssets();
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open("clothesConfig.json")));
            String line;
            while ((line = bf.readLine()) != null) {
                // Lines are joined without newlines, which JSON allows between tokens.
                stringBuilder.append(line);
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    // 读取服务器缓存的配置数据
    private String getCacheJson() {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            // A read error returns whatever was read so far, often an empty string, which
            // loadRemoteData rejects as invalid JSON.
            FileInputStream fis = new FileInputStream(mFile);
            BufferedReader bf = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }


    // ================================= 加载远程配置
    private OkHttpClient mClient = new OkHttpClient();
    public interface ClothesManagerLoadRemoteDataInterface {
        void callBack();
    }
    public ClothesManagerLoadRemoteDataInterface mLoadRemoteDataInterface;

    public void loadRemoteConfig(String configUrl)
    {
        // ============================ 继续加载本地数据
        download(configUrl, success -> {
            if (success) {
                Log.i(TAG, "xxx loadRemoteConfig: yes");
            } else {
                Log.i(TAG, "xxx loadRemoteConfig: no");
            }

            initData();
        });
    }

    // ============================ 本地配置加载策略
    private void initData() {
        initProData();

        // The asset data is loaded first, so a missing or unparsable cache leaves it in use.
        if (mFile.exists()) {
            try {
                initCacheData();
            } catch (Exception e) {
                e.printStackTrace();
                initProData();
            }
        }
    }

    // ============================ 下载
    private interface ClothesManagerDownloadCallback {
        void callback(boolean isSuccess);
    }
    private void download(String configUrl, ClothesManagerDownloadCallback callback) {
        Request request = new Request.Builder().url(configUrl).build();

        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Every outcome is posted to the main looper, so the callback does not run on
                // OkHttp's thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) {
                        callback.callback(false);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (response) {
                    // An error status keeps the cache. Otherwise it is overwritten in place; a
                    // failed write can leave a truncated file, and the next parse of it fails.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    try (BufferedSink sink = Okio.buffer(Okio.sink(mFile))) {
                        if (response.body() != null) {
                            sink.writeAll(response.body().source());
                        }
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
                }
            }
        });
    }
}
