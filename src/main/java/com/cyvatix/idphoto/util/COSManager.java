/*
 * Uploads local files to the idphoto bucket of Tencent COS through a lazily created singleton.
 * initData builds one client configuration for the COS_GZ endpoint and a directory path mImgDir
 * from the app version and the day of creation, so that date stays fixed for the rest of the
 * process. Each uploadImage call builds a fresh COSClient and a PutObjectRequest with a signature
 * the caller supplies; one overload only logs the outcome, the other reports success or failure to
 * a COSUploadCallbackListener.
 */
package com.cyvatix.idphoto.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.tencent.cos.COSClient;
import com.tencent.cos.COSClientConfig;
import com.tencent.cos.common.COSEndPoint;
import com.tencent.cos.model.COSRequest;
import com.tencent.cos.model.COSResult;
import com.tencent.cos.model.PutObjectRequest;
import com.tencent.cos.model.PutObjectResult;
import com.tencent.cos.task.listener.IUploadTaskListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class COSManager {

    private COSClientConfig mConfig;
    private static final String mAppid = "YOUR_COS_APP_ID";
    private static final String mBucket = "idphoto";
    private static final String mPeristenceID = "YOUR_COS_APP_ID";
    /**
     * Shaped "/android/v<version name>/image/<yyyyMMdd>/", set once in initData.
     */
    public String mImgDir;

    private static volatile COSManager instance = null;

    private COSManager() {

    }

    /**
     * The check and initData both run under the class lock, so only one instance is made and its
     * config is set before any caller gets it.
     */
    public static COSManager getInstance() {
        synchronized (COSManager.class) {
            synchronized (COSManager.class) {
                if (instance == null) {
                    instance = new COSManager();
                    instance.initData();
                }
            }
        }
        return instance;
    }

    private void initData() {

        mConfig = new COSClientConfig();
        mConfig.setEndPoint(COSEndPoint.COS_GZ);

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String date = sdf.format(new Date());
        mImgDir = "/android/v" + DTUtils.getAppVersionName() + "/image/" + date + "/";
    }

    /**
     * cosPath is the object path in the bucket as given, since fileName stays empty, and sign must
     * be a valid COS signature for that upload.
     */
    public void uploadImage(final Context context, final String sign, final String cosPath, final String srcPath) {
        String fileName = "";


        final COSClient cosClient = new COSClient(context, mAppid, mConfig, mPeristenceID);

        PutObjectRequest putObjectRequest = new PutObjectRequest();

        putObjectRequest.setBucket(mBucket);
        putObjectRequest.setCosPath(fileName + cosPath);
        putObjectRequest.setSrcPath(srcPath);

        putObjectRequest.setSign(sign);

        putObjectRequest.setListener(new IUploadTaskListener() {
            @Override
            public void onSuccess(COSRequest cosRequest, COSResult cosResult) {
                PutObjectResult result = (PutObjectResult) cosResult;
                if (result != null) {
                    String info = " 上传结果： ret=" + result.code + "; msg ="
                            + result.msg + "\n";
                    // The newline is added only inside the non-null branch, so a null access_url
                    // runs straight into the next field.
                    info +=
                            " access_url= " + (result.access_url == null ? "null" : result.access_url
                                    + "\n");
                    info +=
                            " resource_path= " + (result.resource_path == null ? "null"
                                    : result.resource_path + "\n");
                    info += " url= " + (result.url != null ? result.url : "null");

                    Log.w("TEST", info);
                }
            }

            @Override
            public void onFailed(COSRequest cosRequest, COSResult cosResult) {
                String error = "上传出错： ret =" + cosResult.code + "; msg =" + cosResult.msg;
                Log.w("TEST", error);
            }

            @Override
            public void onCancel(COSRequest cosRequest, COSResult cosResult) {

            }

            @Override
            public void onProgress(COSRequest cosRequest, long currentSize, long totalSize) {
                // Percent of bytes sent, e.g. 512 of 2048 gives 25; with totalSize 0 the division
                // gives NaN or Infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
                float progress = (float) currentSize / totalSize * 100f;
                Log.w("TEST", "进度： " + " " + (int) progress + "%");
            }
        });

        cosClient.putObject(putObjectRequest);

    }

    /**
     * Same upload as above, but the listener gets true on success and false on failure and must
     * not be null; a cancelled upload does not call it, and progress is ignored.
     */
    public void uploadImage(final Context context, final String sign, final String cosPath, final String srcPath, final COSUploadCallbackListener listener) {
        String fileName = "";

        final COSClient cosClient = new COSClient(context, mAppid, mConfig, mPeristenceID);

        PutObjectRequest putObjectRequest = new PutObjectRequest();

        putObjectRequest.setBucket(mBucket);
        putObjectRequest.setCosPath(fileName + cosPath);
        putObjectRequest.setSrcPath(srcPath);

        putObjectRequest.setSign(sign);

        putObjectRequest.setListener(new IUploadTaskListener() {
            @Override
            public void onSuccess(COSRequest cosRequest, COSResult cosResult) {
                listener.callback(true);
            }

            @Override
            public void onFailed(COSRequest cosRequest, COSResult cosResult) {
                listener.callback(false);
            }

            @Override
            public void onCancel(COSRequest cosRequest, COSResult cosResult) {

            }

            @Override
            public void onProgress(COSRequest cosRequest, long currentSize, long totalSize) {
            }
        });

        cosClient.putObject(putObjectRequest);

    }


    public interface COSUploadCallbackListener {
        void callback(boolean success);
    }
}
