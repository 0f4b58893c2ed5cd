/*
 * Small replacement for the Tencent COS v4 SDK (not served): putObject sends the file with an
 * HTTP PUT to http://<bucket>.cos.<region>.example<cosPath>, the request's sign in the
 * Authorization header, and reports the answer to the request's listener on a worker thread.
 */
package com.tencent.cos;

import android.content.Context;

import com.google.gson.Gson;
import com.tencent.cos.model.COSResult;
import com.tencent.cos.model.PutObjectRequest;
import com.tencent.cos.model.PutObjectResult;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class COSClient {
    private final COSClientConfig mConfig;
    private final OkHttpClient mClient = new OkHttpClient();

    /**
     * This stub keeps only the config and ignores context, appid and persistenceId, while the real
     * SDK uses the appid for its requests.
     */
    public COSClient(Context context, String appid, COSClientConfig config, String persistenceId) {
        mConfig = config;
    }

    public void putObject(PutObjectRequest request) {
        File file = new File(request.getSrcPath());
        if (!file.isFile()) {
            COSResult result = new COSResult();
            result.msg = "no such file: " + file;
            request.getListener().onFailed(request, result);
            return;
        }

        String url = "http://" + request.getBucket() + ".cos." + mConfig.getEndPoint().region + ".example"
                + request.getCosPath();
        Request put = new Request.Builder().url(url)
                .header("Authorization", request.getSign())
                .put(RequestBody.create(MediaType.get("application/octet-stream"), file))
                .build();
        mClient.newCall(put).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                COSResult result = new COSResult();
                result.msg = String.valueOf(e);
                request.getListener().onFailed(request, result);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                PutObjectResult result = new Gson().fromJson(response.body().string(), PutObjectResult.class);
                if (result != null && result.code == 0) {
                    // This stub reports progress just once, with the full size, after the service
                    // answers code 0, while the real SDK reports progress as the upload runs.
                    request.getListener().onProgress(request, file.length(), file.length());
                    request.getListener().onSuccess(request, result);
                } else {
                    request.getListener().onFailed(request, result == null ? new COSResult() : result);
                }
            }
        });
    }
}
