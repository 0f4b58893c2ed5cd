/*
 * Stand-in for the maker's payment library (com.cyvatix.pymanager, not served). Billing is not
 * rebuilt: it reads the goods catalogue from the payment host and records orders there, which
 * stay unpaid (the stub server has no way to pay one). Callbacks come on the main thread.
 */
package com.cyvatix.pymanager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PYManager {
    private static final String sHost = "http://pay.idphoto.example";

    private static volatile PYManager instance;

    public String mUserID = "";

    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static PYManager getInstance() {
        if (instance == null)
            synchronized (PYManager.class) {
                if (instance == null)
                    instance = new PYManager();
            }

        return instance;
    }

    protected PYManager() {
    }

    public void pyQueryGoods(QueryGoodsInterface listener) {
        request(new Request.Builder().url(sHost + "/goods").build(), PYGoodsData.class,
                data -> listener.callback(data != null && data.data != null, data == null ? null : data.data));
    }

    public void pyPlaceOrder(int payType, String productID, String lang, PlaceOrderInterface listener) {
        place(new String[]{"payType", String.valueOf(payType), "productID", productID, "lang", lang}, listener);
    }

    public void pyPlaceOrder(int payType, String productID, PlaceOrderInterface listener) {
        place(new String[]{"payType", String.valueOf(payType), "productID", productID}, listener);
    }

    public void pyPlaceOrder(int payType, String productID, boolean isBuy, String addressID, String dataJson,
                             PlaceOrderInterface listener) {
        String data = Base64.encodeToString(dataJson.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        place(new String[]{"payType", String.valueOf(payType), "productID", productID, "isBuy", isBuy ? "1" : "0",
                "addressID", addressID, "data", data}, listener);
    }

    public void pyRepay(int payType, String orderID, PlaceOrderInterface listener) {
        post("/repay", new String[]{"payType", String.valueOf(payType), "orderID", orderID}, PYPlaceOrderModel.class,
                model -> listener.callback(model != null && model.orderID != null, model));
    }

    public void pyQueryOrderDetailBuy(String orderID, boolean flag, QueryOrderInterface listener) {
        queryOrder(orderID, listener);
    }

    public void pyQueryOrderDetailCBuy(String orderID, boolean flag, QueryOrderInterface listener) {
        queryOrder(orderID, listener);
    }

    //打开支付页面，结果回到 activity 的 onActivityResult(requestCode)
    public void pyLoadRequest(Activity activity, int requestCode, int payType, String jumpUrl, LoadRequestInterface listener) {
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(jumpUrl)), requestCode);
            listener.callback(true);
        } catch (ActivityNotFoundException | NullPointerException e) {
            listener.callback(false);
        }
    }

    private void place(String[] params, PlaceOrderInterface listener) {
        post("/placeorder", params, PYPlaceOrderModel.class,
                model -> listener.callback(model != null && model.orderID != null, model));
    }

    private void queryOrder(String orderID, QueryOrderInterface listener) {
        post("/orderdetail", new String[]{"orderID", orderID}, PYOrderDetailModel.class,
                model -> listener.callback(model != null && model.orderID != null, model));
    }

    private <T> void post(String path, String[] params, Class<T> type, Answer<T> answer) {
        FormBody.Builder builder = new FormBody.Builder().add("uid", mUserID);
        for (int i = 0; i < params.length; i += 2)
            builder.add(params[i], params[i + 1]);
        request(new Request.Builder().url(sHost + path).post(builder.build()).build(), type, answer);
    }

    private <T> void request(Request request, Class<T> type, Answer<T> answer) {
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.post(() -> answer.callback(null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                T result = null;
                try {
                    result = new Gson().fromJson(response.body().string(), type);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                T finalResult = result;
                mHandler.post(() -> answer.callback(finalResult));
            }
        });
    }

    private interface Answer<T> {
        void callback(T result);
    }

    public interface QueryGoodsInterface {
        void callback(boolean success, ArrayList<PYGoodsItem> goods);
    }

    public interface PlaceOrderInterface {
        void callback(boolean success, PYPlaceOrderModel model);
    }

    public interface QueryOrderInterface {
        void callback(boolean success, PYOrderDetailModel detail);
    }

    public interface LoadRequestInterface {
        void callback(boolean success);
    }
}
