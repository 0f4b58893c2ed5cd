/*
 * Parses a clothes configuration JSON into a map of clothing items keyed by ID, plus two ordered
 * lists of category bars, and fetches the remote clothing files. loadLocalData builds everything
 * synchronously and keeps every listed ID. loadRemoteData parses only the map and empties both bar
 * lists. It then starts a new thread that downloads each non-local item's .png.dat in sequence and
 * makes a _small.png thumbnail for each file present. Finally the bars are rebuilt from the stored
 * root object, keeping remote items only when both files exist, and the stored listener is told
 * the outcome.
 */
package com.cyvatix.idphoto.util.clothes;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.cyvatix.idphoto.MyApplication;
import com.cyvatix.idphoto.util.DMImageUtils;
import com.cyvatix.idphoto.util.DTUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClothesData {
    public String mVersion;
    public String mUrlHost;
    public HashMap<String, ClothingItem> mClothesMap;
    public List<ClothingBarItem> mBarArrMan;
    public List<ClothingBarItem> mBarArrWomen;
    /**
     * Listener stored by loadRemoteData; the download chain calls it later from background
     * threads.
     */
    private LoadRemoteDataInterface mLoadRemoteDataInterface;
    public interface LoadRemoteDataInterface {
        void callBack(boolean isSuccess);
    }

    /**
     * Returns false on malformed JSON or any missing key, but fields assigned before the failure
     * keep their new values: if the "man" array is absent, mVersion, mUrlHost and mClothesMap are
     * already replaced.
     */
    boolean loadLocalData(String clothesConfigJson) {
        try {
            // ================================= json
            JSONObject rootObj = new JSONObject(clothesConfigJson);

            // ================================= version
            mVersion = rootObj.getString("version");
            mUrlHost = rootObj.getString("urlHost");

            // ================================= clothes
            JSONObject clothesConfigObj = rootObj.getJSONObject("clothes");
            Iterator<String> clothesIter = clothesConfigObj.keys();
            HashMap<String, ClothingItem> clothesMap = new HashMap<>();
            for (; clothesIter.hasNext();) {
                String key= clothesIter.next();
                JSONObject temp = clothesConfigObj.getJSONObject(key);
                ClothingItem clothingItem = new ClothingItem();
                clothingItem.mType = 1;
                clothingItem.mClothesID = key;
                // Only the exact string "1" marks an item local; "true" or "01" make it remote.
                clothingItem.mIsLocal = temp.getString("isLocal").equals("1");
                clothingItem.mFileName = temp.getString("fileName");
                clothingItem.mKey = temp.getString("key");
                clothesMap.put(key, clothingItem);
            }
            mClothesMap = clothesMap;

            // ================================= bar
            // ==== man
            JSONArray barManArr = rootObj.getJSONArray("man");
            List<ClothingBarItem> barArrMan = new ArrayList<>();
            for (int i = 0; i < barManArr.length(); i++) {
                JSONObject temp = barManArr.getJSONObject(i);
                ClothingBarItem clothingBarItem = new ClothingBarItem();
                clothingBarItem.mNameSimplified = temp.getString("nameSimplified");
                clothingBarItem.mNameTraditional = temp.getString("nameTraditional");
                clothingBarItem.mClothesArr = new ArrayList<>();
                JSONArray clothesIds = temp.getJSONArray("clothesIDArr");
                for (int j = 0; j < clothesIds.length(); j++) {
                    String key = clothesIds.getString(j);
                    clothingBarItem.mClothesArr.add(clothesMap.get(key));
                }
                // A bar whose clothesIDArr is empty is dropped.
                if (clothingBarItem.mClothesArr.size() > 0) {
                    barArrMan.add(clothingBarItem);
                }
            }
            mBarArrMan = barArrMan;

            // ==== women
            JSONArray barWomanArr = rootObj.getJSONArray("women");
            List<ClothingBarItem> barArrWomen = new ArrayList<>();
            for (int i = 0; i < barWomanArr.length(); i++) {
                JSONObject temp = barWomanArr.getJSONObject(i);
                ClothingBarItem clothingBarItem = new ClothingBarItem();
                clothingBarItem.mNameSimplified = temp.getString("nameSimplified");
                clothingBarItem.mNameTraditional = temp.getString("nameTraditional");
                clothingBarItem.mClothesArr = new ArrayList<>();
                JSONArray clothesIds = temp.getJSONArray("clothesIDArr");
                for (int j = 0; j < clothesIds.length(); j++) {
                    String key = clothesIds.getString(j);
                    clothingBarItem.mClothesArr.add(clothesMap.get(key));
                }
                if (clothingBarItem.mClothesArr.size() > 0) {
                    barArrWomen.add(clothingBarItem);
                }
            }
            mBarArrWomen = barArrWomen;

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only the clothes map is parsed here. The bars stay empty until the downloads finish and
     * loadDownloadClothesFile fills them, so readers of mBarArrMan see an empty list meanwhile. On
     * a parse error the listener gets false at once and no thread starts.
     */
    void loadRemoteData(String clothesConfigJson, LoadRemoteDataInterface loadRemoteDataInterface) {
        mLoadRemoteDataInterface = loadRemoteDataInterface;

        // ================================= json
        JSONObject rootObj = null;
        boolean isSuccess = false;
        try {
            rootObj = new JSONObject(clothesConfigJson);

            // ================================= version
            mVersion = rootObj.getString("version");
            mUrlHost = rootObj.getString("urlHost");

            // ================================= clothes
            JSONObject clothesConfigObj = rootObj.getJSONObject("clothes");
            Iterator<String> clothesIter = clothesConfigObj.keys();
            HashMap<String, ClothingItem> clothesMap = new HashMap<>();
            for (; clothesIter.hasNext();) {
                String key= clothesIter.next();
                JSONObject temp = clothesConfigObj.getJSONObject(key);
                ClothingItem clothingItem = new ClothingItem();
                clothingItem.mType = 1;
                clothingItem.mClothesID = key;
                clothingItem.mIsLocal = temp.getString("isLocal").equals("1");
                clothingItem.mFileName = temp.getString("fileName");
                clothingItem.mKey = temp.getString("key");
                clothesMap.put(key, clothingItem);
            }
            mClothesMap = clothesMap;

            // ================================= bar
            mBarArrMan = new ArrayList<>();
            mBarArrWomen = new ArrayList<>();

            isSuccess = true;
        } catch (JSONException e) {
            e.printStackTrace();
            if (mLoadRemoteDataInterface != null) {
                mLoadRemoteDataInterface.callBack(false);
            }
        }

        if (isSuccess) {
            // Kept so the bar arrays can be parsed after the downloads, on the worker thread.
            mRootObj = rootObj;
            // The download walk leaves the caller's thread. Each fetch is an asynchronous OkHttp
            // call, so later steps continue on OkHttp's callback threads.
            new Thread() {
                @Override
                public void run() {
                    downloadClothesFile();
                }
            }.start();
        }
    }

    /**
     * Rebuilds both bar lists from mRootObj against mClothesMap. It skips IDs missing from the map
     * and remote items whose .png.dat or _small.png is absent, such as an item whose download
     * failed. An exception reports false; otherwise the listener gets true once at the end.
     */
    private void loadDownloadClothesFile() {
        boolean isSuccess = false;
        try {
            // ================================= bar
            // ==== man
            JSONArray barManArr = mRootObj.getJSONArray("man");
            for (int i = 0; i < barManArr.length(); i++) {
                JSONObject temp = barManArr.getJSONObject(i);
                ClothingBarItem clothingBarItem = new ClothingBarItem();
                clothingBarItem.mNameSimplified = temp.getString("nameSimplified");
                clothingBarItem.mNameTraditional = temp.getString("nameTraditional");
                clothingBarItem.mClothesArr = new ArrayList<>();
                JSONArray clothesIds = temp.getJSONArray("clothesIDArr");
                for (int j = 0; j < clothesIds.length(); j++) {
                    String key = clothesIds.getString(j);
                    ClothingItem clothingItem = mClothesMap.get(key);
                    if (clothingItem != null) {
                        if (clothingItem.mIsLocal) {
                            clothingBarItem.mClothesArr.add(clothingItem);
                        } else {
                            // 远程服装
                            File[] dirs = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
                            // Same names that clothesFile and clothesFileCaches produce; both
                            // files must exist for a remote item to be listed.
                            File file = new File(dirs[0], clothingItem.mFileName + ".png.dat");
                            File fileSmall = new File(dirs[0], clothingItem.mFileName + "_small.png");
                            if (file.exists() && fileSmall.exists()) {
                                clothingBarItem.mClothesArr.add(clothingItem);
                            }
                        }
                    }
                }
                if (clothingBarItem.mClothesArr.size() > 0) {
                    mBarArrMan.add(clothingBarItem);
                }
            }

            // ==== women
            JSONArray barWomanArr = mRootObj.getJSONArray("women");
            for (int i = 0; i < barWomanArr.length(); i++) {
                JSONObject temp = barWomanArr.getJSONObject(i);
                ClothingBarItem clothingBarItem = new ClothingBarItem();
                clothingBarItem.mNameSimplified = temp.getString("nameSimplified");
                clothingBarItem.mNameTraditional = temp.getString("nameTraditional");
                clothingBarItem.mClothesArr = new ArrayList<>();
                JSONArray clothesIds = temp.getJSONArray("clothesIDArr");
                for (int j = 0; j < clothesIds.length(); j++) {
                    String key = clothesIds.getString(j);
                    ClothingItem clothingItem = mClothesMap.get(key);
                    if (clothingItem != null) {
                        if (clothingItem.mIsLocal) {
                            clothingBarItem.mClothesArr.add(clothingItem);
                        } else {
                            // 远程服装
                            File[] dirs = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
                            File file = new File(dirs[0], clothingItem.mFileName + ".png.dat");
                            File fileSmall = new File(dirs[0], clothingItem.mFileName + "_small.png");
                            if (file.exists() && fileSmall.exists()) {
                                clothingBarItem.mClothesArr.add(clothingItem);
                            }
                        }
                    }
                }
                if (clothingBarItem.mClothesArr.size() > 0) {
                    mBarArrWomen.add(clothingBarItem);
                }
            }

            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            mLoadRemoteDataInterface.callBack(false);
        }

        if (isSuccess) {
            mLoadRemoteDataInterface.callBack(true);
        }
    }

    /**
     * Root of the last remote config that parsed, written by loadRemoteData and read by
     * loadDownloadClothesFile.
     */
    private JSONObject mRootObj;
    /**
     * Collects the non-local IDs in HashMap iteration order, so download order is unspecified.
     * loadDownloadClothesFile runs only if the chain reports success; otherwise false is reported.
     */
    private void downloadClothesFile() {

        List<String> clothesIDArr = new ArrayList<>();
        for (Map.Entry<String, ClothingItem> item : mClothesMap.entrySet()) {
            if (!item.getValue().mIsLocal) {
                clothesIDArr.add(item.getKey());
            }
        }

        // With no remote items, the index-0 call reports true at once and loadDownloadClothesFile
        // runs on this worker thread.
        downloadClothesFile(clothesIDArr, 0, new DownloadClothesInterface() {
            @Override
            public void callback(boolean isSuccess) {
                if (isSuccess) {
                    loadDownloadClothesFile();
                } else {
                    mLoadRemoteDataInterface.callBack(false);
                }
            }
        });
    }

    /**
     * Handles one ID per call and recurses with index + 1, so items are fetched one after another.
     * A file already on disk only gets its thumbnail made. A failed download is skipped without
     * stopping the chain, and reaching the end of the list reports true. Example: for IDs [a, b]
     * with a already on disk, a is thumbnailed synchronously, b is fetched, and b's response
     * callback makes the index-2 call that reports true.
     */
    private void downloadClothesFile(List<String> array, int index, DownloadClothesInterface downloadClothesInterface) {
        try {
            if (index >= array.size()) {
                downloadClothesInterface.callback(true);
                return;
            }

            String clothesID = array.get(index);
            ClothingItem clothingItem = mClothesMap.get(clothesID);
            if (clothingItem == null) {
                downloadClothesFile(array, index + 1, downloadClothesInterface);
            } else {
                File f = clothesFile(clothingItem);
                // The file's existence alone counts as downloaded; its content is not checked.
                if (f.exists()) {
                    Log.i("downloadFile", "downloadClothesFile: 文件存在 - " + clothingItem.mFileName);
                    clothesFileCaches(clothingItem);
                    downloadClothesFile(array, index + 1, downloadClothesInterface);
                } else {
                    download(clothingItem, new DownloadClothesInterface() {
                        @Override
                        public void callback(boolean isSuccess) {
                            if (isSuccess) {
                                Log.i("downloadFile", "downloadClothesFile: 下载成功 - " + clothingItem.mFileName);
                                clothesFileCaches(clothingItem);
                            }
                            downloadClothesFile(array, index + 1, downloadClothesInterface);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Exceptions raised synchronously in this call end the whole chain with false, for
            // example a non-numeric mKey reaching Integer.parseInt in clothesFileCaches.
            e.printStackTrace();
            downloadClothesInterface.callback(false);
        }
    }

    // ================================= local
    // ============================ 生成小头像图
    private void clothesFileCaches(ClothingItem clothingItem) {
        // The thumbnail is built from the decoded clothing file only when it is missing, so later
        // runs reuse earlier thumbnails. mKey must parse as an int, or NumberFormatException
        // reaches the caller.
        File[] dirs = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
        File fileSmall = new File(dirs[0], clothingItem.mFileName + "_small.png");
        // A file name containing path parts such as "../" resolves outside the directory and is
        // refused without any report.
        if (!isInDir(dirs[0], fileSmall)) {
            return;
        }
        if (!fileSmall.exists()) {
            int key = Integer.parseInt(clothingItem.mKey);
            Bitmap bitmap = DTUtils.readClotheBitmap(clothesFile(clothingItem), key);
            Bitmap bitmapSmall = DMImageUtils.scale(bitmap, 180, 90);
            saveBitmapToFile(bitmapSmall, fileSmall);
        }
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. The appended separator
     * keeps a sibling from matching by prefix: with dir "files", the file "files2/x" fails. An
     * IOException counts as outside.
     */
    private static boolean isInDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes a PNG and replaces any existing file. Errors are only logged, so the caller cannot
     * tell that a save failed.
     */
    private void saveBitmapToFile(Bitmap bitmap, File file) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;

        try (OutputStream oos = new FileOutputStream(file)) {
            bitmap.compress(format, 100, oos);
            oos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ============================ 下载
    private OkHttpClient mClient = new OkHttpClient();

    /**
     * Fetches mUrlHost + mFileName + ".png.dat" and streams the body to a file of the same name in
     * the first external files directory. The host is joined with no separator: host "H/" and name
     * "a" give "H/a.png.dat", so the config value must end with one. The callback reports true
     * after a full write and false on a network error, bad status, refused path or write failure.
     */
    private void download(ClothingItem clothingItem, DownloadClothesInterface downloadClothesInterface) {
        String urlStr = mUrlHost + clothingItem.mFileName + ".png.dat";
        Log.i("downloadFile", "download: urlStr - " + urlStr);
        Request request = new Request.Builder().url(urlStr).build();

        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                downloadClothesInterface.callback(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try (response) closes the response and its body on every path.
                try (response) {
                    String fileName = clothingItem.mFileName + ".png.dat";
                    File[] dirs = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
                    File target = new File(dirs[0], fileName);
                    // Checked before the file is opened, so a name that escapes the directory or
                    // an error status creates nothing.
                    if (!isInDir(dirs[0], target)) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    try (BufferedSink sink = Okio.buffer(Okio.sink(target))) {
                        if (response.body() != null) {
                            sink.writeAll(response.body().source());
                        }
                    } catch (IOException e) {
                        // A partial file would later count as downloaded.
                        target.delete();
                        throw e;
                    }

                    downloadClothesInterface.callback(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    downloadClothesInterface.callback(false);
                }
            }
        });
    }

    /**
     * Reports whether one download step or the whole download chain succeeded.
     */
    public interface DownloadClothesInterface {
        void callback(boolean isSuccess);
    }

    // ============================ file
    private File clothesFile(ClothingItem clothingItem) {
        // Path of the full clothing file; the download target and the existence check in
        // downloadClothesFile use this same name.
        String fileName = clothingItem.mFileName + ".png.dat";
        File[] dirs = MyApplication.mContext.getExternalFilesDirs(Environment.MEDIA_MOUNTED);
        return new File(dirs[0], fileName);
    }
}
