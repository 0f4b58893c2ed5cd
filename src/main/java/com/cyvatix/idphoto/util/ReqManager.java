/*
 * Sends the app's API calls as signed form POSTs to one fixed host through a single OkHttpClient.
 * Each public method lists its parameters as name/value pairs and hands them to post, which adds
 * uid, appid and a timestamp, signs the values and enqueues the call. The reply body, or null when
 * the call fails, comes back on the main looper. There the method parses it with Gson and reports
 * a success flag and data to its listener. A parse error is treated the same as a failed call.
 */
package com.cyvatix.idphoto.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.order.model.OrderPrintData;
import com.cyvatix.idphoto.order.model.OrderPrintModel;
import com.cyvatix.pymanager.PYManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * App接口请求。表单为 uid、appid、各参数、reqTimeStamp、sign；回调都在主线程。
 */
public class ReqManager {
    private static final String TAG = "ReqManager";
    private static final String sHost = "https://api.idphoto.example";

    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile ReqManager instance;

    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static ReqManager getInstance() {
        if (instance == null)
            synchronized (ReqManager.class) {
                if (instance == null)
                    instance = new ReqManager();
            }

        return instance;
    }

    private ReqManager() {
    }

    //签名：按表单顺序拼接各值，最后是appID，取MD5
    public String reqSign(ArrayList<String> values) {
        // Values are joined with no separator and names are left out, so the caller's order
        // decides the signature.
        StringBuilder builder = new StringBuilder();
        for (String value : values)
            builder.append(value);

        return DMEncryptUtils.encryptMD5ToString(builder.toString());
    }

    public String imgHost() {
        return IDConfig.getInstance().mConfigData.imgHost;
    }

    //上报时PYManager还没有uid，用上报的id作uid
    public void reportID(String userID, ResultInterface listener) {
        post("/report", userID, new String[]{"userID", userID}, body -> listener.callback(ok(body)));
    }

    public void getApp(GetAppInterface listener) {
        post("/getapp", new String[0], body -> {
            IDGetAppData data = parse(body, IDGetAppData.class);
            // The server's data string is read as the app code; only a success reply calls back
            // with true.
            if (data != null && data.success)
                listener.callback(true, Integer.parseInt(data.data));
            else
                listener.callback(false, 0);
        });
    }

    public void idUploadSign(String cosPath, UploadSignInterface listener) {
        post("/uploadsign", new String[]{"cosPath", cosPath}, body -> {
            IDUploadSignData data = parse(body, IDUploadSignData.class);
            // On a failed call or parse, data is null here, so the listener must check success
            // before using it.
            listener.callback(data != null && data.success, data);
        });
    }

    public void idOrderList(int type, boolean isBuy, int page, OrderListInterface listener) {
        post("/orderlist", new String[]{"type", String.valueOf(type), "isBuy", isBuy ? "1" : "0",
                "page", String.valueOf(page)}, body -> {
            OrderPrintData data = parse(body, OrderPrintData.class);
            if (data == null || !data.success) {
                listener.callback(false, 0, null);
                return;
            }
            List<OrderPrintModel> list = new ArrayList<>();
            // Only models with non-null otherData are kept, even when parsingData throws; the page
            // count comes from the reply, not from this filtered list.
            for (OrderPrintModel model : data.data) {
                try {
                    model.parsingData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (model.otherData != null)
                    list.add(model);
            }
            listener.callback(true, data.pageCount, list);
        });
    }

    public void lastAddress(LastAddressInterface listener) {
        post("/lastaddress", new String[0], body -> {
            IDAddressData data = parse(body, IDAddressData.class);
            listener.callback(data != null && data.success, data);
        });
    }

    //addressID为"0"时新建地址
    public void editAddress(String addressID, String userName, String province, String city, String district,
                            String address, String phone, ResultInterface listener) {
        post("/editaddress", new String[]{"addressID", addressID, "userName", userName, "province", province,
                "city", city, "district", district, "address", address, "phone", phone}, body -> listener.callback(ok(body)));
    }

    private boolean ok(String body) {
        // Only the success field matters, so IDGetAppData serves as the shape for plain yes/no
        // replies.
        IDGetAppData data = parse(body, IDGetAppData.class);
        return data != null && data.success;
    }

    private <T> T parse(String body, Class<T> type) {
        try {
            // A null body, meaning the call failed, and unparsable JSON both yield null.
            return body == null ? null : new Gson().fromJson(body, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private interface BodyInterface {
        void callback(String body);
    }

    /**
     * params: 依次为名、值。body为null表示请求失败；回调在主线程执行。
     */
    private void post(String path, String[] params, BodyInterface listener) {
        // Reads the uid PYManager holds at call time.
        post(path, PYManager.getInstance().mUserID, params, listener);
    }

    private void post(String path, String uid, String[] params, BodyInterface listener) {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String appID = IDConfig.getInstance().mConfigData.appID;

        ArrayList<String> objects = new ArrayList<>();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("uid", uid);
        objects.add(uid);
        builder.add("appid", appID);
        objects.add(appID);
        // params must have even length, as name then value; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            builder.add(params[i], params[i + 1]);
            objects.add(params[i + 1]);
        }
        builder.add("reqTimeStamp", timeStamp);
        objects.add(timeStamp);
        // appID is signed twice, first and last: uid u1, appid A, params 1, 0, 2 and time T sign
        // the string u1A102TA.
        objects.add(appID);
        builder.add("sign", reqSign(objects));

        Request request = new Request.Builder().url(sHost + path).post(builder.build()).build();
        // enqueue returns at once and runs the callbacks on OkHttp's own thread, hence the hop to
        // mHandler.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "onFailure: " + path);
                mHandler.post(() -> listener.callback(null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // onResponse also fires for error statuses, so a 4xx or 5xx body is passed on as
                // text and left to parse.
                String body = response.body() == null ? null : response.body().string();
                Log.i(TAG, "onResponse: " + path + " - " + body);
                mHandler.post(() -> listener.callback(body));
            }
        });
    }

    public interface ResultInterface {
        void callback(boolean success);
    }

    public interface GetAppInterface {
        void callback(boolean success, int appCode);
    }

    public interface UploadSignInterface {
        void callback(boolean success, IDUploadSignData data);
    }

    /**
     * totalPage is the server's page count; data holds only the models kept by idOrderList.
     */
    public interface OrderListInterface {
        void callback(boolean result, int totalPage, List<OrderPrintModel> data);
    }

    public interface LastAddressInterface {
        void callback(boolean success, IDAddressData address);
    }
}
