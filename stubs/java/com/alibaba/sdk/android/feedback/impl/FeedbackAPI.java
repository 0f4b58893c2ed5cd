/*
 * Stand-in for Alibaba's feedback SDK (com.alibaba.sdk.android.feedback, not served). No feedback
 * page is rebuilt: opening it posts the app's extra info (JSON) to the feedback host, which keeps
 * it, and then calls the success Callable, or the failure one when the post does not get through.
 * The Callables run on OkHttp's thread.
 */
package com.alibaba.sdk.android.feedback.impl;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FeedbackAPI {
    private static final String sUrl = "http://feedback.example/feedback";
    private static final MediaType sJson = MediaType.get("application/json; charset=utf-8");

    private static final OkHttpClient mClient = new OkHttpClient();
    private static JSONObject mAppExtInfo = new JSONObject();

    public static void setAppExtInfo(JSONObject info) {
        mAppExtInfo = info == null ? new JSONObject() : info;
    }

    public static void openFeedbackActivity(Callable success, Callable fail) {
        Request request = new Request.Builder().url(sUrl)
                .post(RequestBody.create(sJson, mAppExtInfo.toString())).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                call(fail);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean ok = false;
                try {
                    ok = response.isSuccessful() && new JSONObject(response.body().string()).optBoolean("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    response.close();
                }
                call(ok ? success : fail);
            }
        });
    }

    private static void call(Callable callable) {
        if (callable == null)
            return;
        try {
            callable.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
