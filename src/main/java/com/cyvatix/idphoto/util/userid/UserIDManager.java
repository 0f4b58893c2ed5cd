/*
 * Resolves one user ID for the app. A newer ID (the OAID or a server-issued replacement) is
 * preferred over an older one derived from build properties, and a random temporary ID is the
 * fallback. getInstance creates the singleton and runs startUserID0, which sets the temporary ID.
 * requestUserID then fetches a mode flag and runs startUserID1, which draws on SharedPreferences,
 * the build fingerprint, the OAID listener and the modifyID server call. Results pass through
 * mHandler messages, so the caller's UserIDInterface runs on the handler's looper.
 */
package com.cyvatix.idphoto.util.userid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.cyvatix.idphoto.MyApplication;
import com.cyvatix.idphoto.config.IDConfig;
import com.cyvatix.idphoto.util.ReqManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class UserIDManager {
    //提前缓存的uid
    public String mTempUserID = "";
    public int mTempUserIDFlag = 0;//0 未下载uid，1 已下载uid
    //最后提供output的uid
    public int mUserIDType = 0;//uid状态，0 没有uid，1 旧uid，2 新uid
    public String mCurrentUserID = "";

    /**
     * Mode set by requestUserID to 0, 1 or 2, with 1 as the default. In modes 1 and 2 old and new
     * IDs are written to preferences, and only mode 2 makes message 4097 report the current ID.
     */
    public int mModifyIDFlag = 1;
    private OkHttpClient mClient;
    private volatile static UserIDManager instance = null;
    private MiitHelper mHelper;
    private static final String appid = "YOUR_APP_ID";
    private static final String sHost = "https://charge.example/index.php";
    private static final String mUrlGetUId = "/check/getuid";//获取uuid
    private static final String mUrlModifyIdfa = "/check/modifyidfa";//提交idfa解除伪uuid绑定
    private static final String mUrlModifyIdfaFlag = "/check/modifyidfaflag";//获取idfa提交标志

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the manager.
     * Message 4096 exchanges the old ID for a new one on the server, 4097 reports the current ID,
     * and 4098 hands the result to the caller's interface.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4097:
                    // Reporting happens only in mode 2, and its outcome is only logged.
                    if (mModifyIDFlag == 2) {
                        ReqManager.getInstance().reportID(mCurrentUserID, success -> {
                            if (success) {
                                Log.e("xxx", "report id - yes");
                            } else {
                                Log.e("xxx", "report id - no");
                            }
                        });
                    }
                    break;
                case 4098:
                    UserIDInterface result = (UserIDInterface) msg.obj;
                    if (result != null) {
                        // When no ID was resolved, type 0 is paired with the temporary ID;
                        // otherwise the type and the current ID are passed as they are.
                        if (mUserIDType == 0) {
                            result.callBack(0, mTempUserID);
                        } else {
                            result.callBack(mUserIDType, mCurrentUserID);
                        }
                    }
                    break;
                case 4096:
                    HashMap hm = (HashMap) msg.obj;
                    String oaidStr = (String) hm.get("oaidStr");
                    UserIDInterface userIDInterface = (UserIDInterface) hm.get("interface");
                    // The result message is built before the request so that the async callback
                    // can send it whether the exchange succeeds or not. On failure the caller
                    // still gets the unchanged type and ID.
                    Message resultMsg = new Message();
                    resultMsg.what = 4098;
                    resultMsg.obj = userIDInterface;
                    modifyID(mCurrentUserID, oaidStr, new ModifyIDInterface() {
                        @Override
                        public void callback(boolean success, ModifyIDData result) {
                            // On success the server's newdevice value replaces the current ID and
                            // the type becomes 2. It is cached only in modes 1 and 2.
                            if (success) {
                                mUserIDType = 2;
                                mCurrentUserID = result.newdevice;
                                if (mModifyIDFlag == 1 || mModifyIDFlag == 2) {
                                    //缓存新的userID
                                    setNewUserID(result.newdevice);
                                }
                                // The report is queued ahead of the result message, so on this
                                // looper 4097 is handled before the caller is told.
                                mHandler.sendEmptyMessage(4097);
                            }
                            mHandler.sendMessage(resultMsg);
                        }
                    });
                    break;
            }
        }
    };

    /**
     * The first call builds the manager and runs startUserID0 once. Later calls return the same
     * instance without touching the temporary ID.
     */
    public static UserIDManager getInstance() {
        if (instance == null) {
            synchronized (UserIDManager.class) {
                if (instance == null) {
                    instance = new UserIDManager();
                    instance.startUserID0();
                }
            }
        }
        return instance;
    }

    private UserIDManager() {
        mClient = new OkHttpClient();
    }

    //对外接口，增加回调接口返回结果
    public void requestUserID(final UserIDInterface userIDInterface) {
        // Each call fetches the mode flag again. "0", "1" and "2" are taken as sent, while any
        // other flag or a failed request falls back to 1. startUserID1 runs in every case, on the
        // OkHttp callback thread.
        modifyIDFlag(new UserIDFlagInterface() {
            @Override
            public void callback(boolean success, String flag) {
                if (success) {
                    Log.i("UserIDManager", "callBack: modifyIDFlag - " + flag);
                    if (flag.equals("0")) {
                        mModifyIDFlag = 0;
                        startUserID1(userIDInterface);

                    } else if (flag.equals("1")) {
                        mModifyIDFlag = 1;
                        startUserID1(userIDInterface);
                    } else if (flag.equals("2")) {
                        mModifyIDFlag = 2;
                        startUserID1(userIDInterface);
                    } else {
                        mModifyIDFlag = 1;
                        startUserID1(userIDInterface);
                    }
                } else {
                    Log.i("UserIDManager", "callBack: modifyIDFlag - no");
                    mModifyIDFlag = 1;
                    startUserID1(userIDInterface);
                }
            }
        });
    }

    //请求tempuserid与cacheemail
    private void startUserID0() {
        //临时tempid
        String tempUserCacheID = getTempUserCacheID();
        // A cached temp ID is reused. Otherwise a fresh one is generated and cached here.
        if (!tempUserCacheID.equals("")) {
            mTempUserID = tempUserCacheID;
        } else {
            mTempUserID = getTempUserID();
            setTempUserID(mTempUserID);
        }
        String emailCacheInfo = getEmailCacheInfo();
        // A cached email starts an async lookup. Only on success is the temporary ID replaced by
        // the server's uid and mTempUserIDFlag set to 1. The new uid is held in memory only and is
        // not written to preferences.
        if (!emailCacheInfo.equals("")) {
            emailUserID(emailCacheInfo, new EmailUserIDInterface() {
                @Override
                public void callback(boolean success, String result) {
                    if (success) {
                        mTempUserIDFlag = 1;
                        mTempUserID = result;
                    }
                }
            });
        }
    }


    /**
     * Resolves the ID in priority order: a cached new ID, then the OAID (exchanged on the server
     * when an old ID exists), then the old ID, then the temporary ID. Each path sends resultMsg
     * once, provided the OAID listener is called.
     */
    private void startUserID1(final UserIDInterface userIDInterface) {
        //获取缓存 旧userid
        String oldUserCacheID = getOldUserCacheID();
        // The old ID comes from the cache first, then from the build fingerprint, and the
        // fingerprint is cached only in modes 1 and 2. If neither yields an ID, mCurrentUserID
        // keeps whatever it held before.
        if (!oldUserCacheID.equals("")) {
            mUserIDType = 1;
            mCurrentUserID = oldUserCacheID;
        } else {
            String oldUserID = getOldUserID();
            if (!oldUserID.equals("")) {
                mUserIDType = 1;
                mCurrentUserID = oldUserID;
                if (mModifyIDFlag == 1 || mModifyIDFlag == 2) {
                    setOldUserID(oldUserID);
                }
            }
        }

        //准备一个成功结束的msg
        Message resultMsg = new Message();
        resultMsg.what = 4098;
        resultMsg.obj = userIDInterface;

        //有没有缓存的新userid
        String newUserCacheID = getNewUserCacheID();
        // A cached new ID wins outright and skips the OAID lookup and the server exchange.
        if (!newUserCacheID.equals("")) {
            mUserIDType = 2;
            mCurrentUserID = newUserCacheID;
            mHandler.sendEmptyMessage(4097);
            mHandler.sendMessage(resultMsg);
        } else {
            // With an old ID known, a non-empty OAID goes out as message 4096 so the server can
            // replace the old ID. An empty OAID leaves the old ID as the answer.
            if (!mCurrentUserID.equals("")) {//尝试获取oaid
                getNewUserID(new MiitHelper.MiitHelperListener() {
                    @Override
                    public void callback(String oaid) {
                        if (!oaid.equals("")) {
                            // The map carries both the OAID and the caller's interface, because
                            // the 4096 handler has to put the interface into its own 4098 result.
                            HashMap hm = new HashMap();
                            hm.put("oaidStr", oaid);
                            hm.put("interface", userIDInterface);
                            Message msg = new Message();
                            msg.what = 4096;
                            msg.obj = hm;
                            mHandler.sendMessage(msg);
                        } else {
                            mHandler.sendEmptyMessage(4097);
                            mHandler.sendMessage(resultMsg);
                        }
                    }
                });
            } else {//尝试获取oaid
                // With no old ID, a non-empty OAID becomes the new ID directly, with no server
                // call. An empty OAID sets type 0, so 4098 returns the temporary ID.
                getNewUserID(new MiitHelper.MiitHelperListener() {
                    @Override
                    public void callback(String oaid) {
                        if (!oaid.equals("")) {
                            mUserIDType = 2;
                            mCurrentUserID = oaid;
                            if (mModifyIDFlag == 1 || mModifyIDFlag == 2) {
                                setNewUserID(oaid);
                            }
                            mHandler.sendEmptyMessage(4097);
                        } else {
                            mUserIDType = 0;
                        }
                        mHandler.sendMessage(resultMsg);
                    }
                });
            }
        }

    }


    /**
     * Builds "<epoch millis>-r1-r2-r3", where each r is nextInt(899)+100, giving 100 to 998 and
     * always three digits. For example, draws of 0, 450 and 898 give the suffix -100-550-998.
     */
    private String getTempUserID() {
        Random random = new Random();
        String ret = String.valueOf(System.currentTimeMillis());
        int r1 = random.nextInt(899) + 100;
        int r2 = random.nextInt(899) + 100;
        int r3 = random.nextInt(899) + 100;
        ret = ret + "-" + String.valueOf(r1) + "-" + String.valueOf(r2) + "-" + String.valueOf(r3);
        return ret;
    }

    private void setTempUserID(String tempID) {
        // The cache helpers all share the private "UserID" preferences file under separate keys.
        // apply() updates the in-memory copy at once and writes to disk later, so a read right
        // after sees the new value.
        SharedPreferences sp = MyApplication.mContext.getSharedPreferences("UserID",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("tempUserID", tempID);
        editor.apply();
    }

    private String getTempUserCacheID() {
        SharedPreferences sp = MyApplication.mContext.getSharedPreferences("UserID",
                Context.MODE_PRIVATE);
        return sp.getString("tempUserID", "");
    }

    //获取VirtualIDFA
    private String getOldUserID() {
        String uuidID = "";
        try {
            // Builds a 15-character string: "35" plus one digit per build field, that field's
            // length mod 10. For example, a BOARD of length 12 adds 2. Any exception here or
            // below, such as a null field, leaves the result as "".
            String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                    + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
                    + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
                    + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)
                    + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
                    + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
                    + (Build.USER.length() % 10) //13 位
                    ;

            String serial = null;
            serial = Build.class.getField("SERIAL").get(null).toString();
            // The string's hashCode and the serial's hashCode become the UUID's high and low
            // halves, so the same build and serial give the same ID. Each int hash is widened to a
            // sign-extended long.
            uuidID = new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
        }
        return uuidID;
    }

    private void setOldUserID(String uuid) {
        SharedPreferences sp = MyApplication.mContext.getSharedPreferences("UserID",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("oldUserID", uuid);
        editor.apply();
    }

    private String getOldUserCacheID() {
        SharedPreferences sp = MyApplication.mContext.getSharedPreferences("UserID",
                Context.MODE_PRIVATE);
        return sp.getString("oldUserID", "");
    }

    //获取并缓存
    private void getNewUserID(final MiitHelper.MiitHelperListener listener) {
        // Each call builds a fresh MiitHelper and replaces mHelper. The wrapper only forwards the
        // OAID string to the given listener.
        mHelper = new MiitHelper(new MiitHelper.MiitHelperListener() {
            @Override
            public void callback(String oaid) {

                listener.callback(oaid);
            }
        });
        mHelper.getDeviceID(MyApplication.mContext);
    }

    private void setNewUserID(String oaid) {
        SharedPreferences sp = MyApplication.mContext.getSharedPreferences("UserID",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("newUserID", oaid);
        editor.apply();
    }

    private String getNewUserCacheID() {
        SharedPreferences sp = MyApplication.mContext.getSharedPreferences("UserID",
                Context.MODE_PRIVATE);
        return sp.getString("newUserID", "");
    }

    public void setEmailInfo(String uuid) {
        SharedPreferences sp = MyApplication.mContext.getSharedPreferences("UserID",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("emailInfo", uuid);
        editor.apply();
    }

    public String getEmailCacheInfo() {
        SharedPreferences sp = MyApplication.mContext.getSharedPreferences("UserID",
                Context.MODE_PRIVATE);
        return sp.getString("emailInfo", "");
    }

    /**
     * Reads the whole body through a clone of its buffer, then closes it. An IOException from
     * request() is only logged, and whatever was buffered is returned.
     */
    private static String getResponseBody(Response response) {
        Charset UTF8 = StandardCharsets.UTF_8;
        ResponseBody responseBody = response.body();
        BufferedSource source = responseBody.source();
        try {
            source.request(Long.MAX_VALUE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Buffer buffer = source.buffer();
        MediaType mediaType = responseBody.contentType();
        Charset charset = UTF8;
        if (mediaType != null) {
            try {
                // charset(UTF8) returns the Content-Type charset, or UTF-8 when none is declared.
                // An unsupported charset name keeps UTF-8.
                charset = mediaType.charset(UTF8);
            } catch (UnsupportedCharsetException e) {
                e.printStackTrace();
            }
        }
        String bodyString = buffer.clone().readString(charset);
        responseBody.close();
        return bodyString;
    }

    /**
     * The configured app ID from IDConfig, separate from the appid constant. It goes only into the
     * sign input, never into a form field.
     */
    private String signID() {
        return IDConfig.getInstance().mConfigData.appID;
    }

    private void modifyIDFlag(final UserIDFlagInterface listener) {
        // The uid here is a throwaway "<millis>_<n>" with n from 1000 to 9998, not the user's ID.
        // reqSign gets the uid, appid, timestamp and configured app ID in that order.
        Random r = new Random();
        int ran = r.nextInt(8999) + 1000;
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String uuid = timeStamp + "_" + ran;
        String appID = signID();
        ArrayList<String> objects = new ArrayList<>();
        objects.add(uuid);
        objects.add(appid);
        objects.add(timeStamp);
        objects.add(appID);

        String sign = ReqManager.getInstance().reqSign(objects);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("uid", uuid);
        builder.add("appid", appid);
        builder.add("reqTimeStamp", timeStamp);
        builder.add("sign", sign);
        FormBody formBody = builder.build();
        Request.Builder builder2 = new Request.Builder();
        builder2.url(sHost + mUrlModifyIdfaFlag);
        builder2.post(formBody);
        Request request = builder2.build();
        // The listener runs on the OkHttp callback thread. A network error, a body that isn't
        // JSON, an empty body (Gson yields null, so ret.success throws) and success=false all
        // report false with "".
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("UserIDManager", "onFailure - test");
                e.printStackTrace();
                listener.callback(false, "");
            }

            @Override
            public void onResponse(Call call, Response response) {
                String bodyString = getResponseBody(response);
                Log.i("UserIDManager", "onResponse: " + bodyString);
                try {
                    Gson gson = new Gson();
                    ModifyIDFlagData ret = gson.fromJson(bodyString, ModifyIDFlagData.class);
                    if (ret.success) {
                        listener.callback(true, ret.flag);
                    } else {
                        listener.callback(false, "");
                    }
                } catch (Exception e) {
                    listener.callback(false, "");
                }

            }
        });
    }

    /**
     * Sends the old ID as both uid and olddevice and the OAID as device. The sign list holds oldID
     * twice, once for each of those fields, between appid/newID and the timestamp.
     */
    private void modifyID(String oldID, String newID, final ModifyIDInterface listener) {

        String timeStamp = String.valueOf(System.currentTimeMillis());
        String appID = signID();
        ArrayList<String> objects = new ArrayList<>();
        objects.add(oldID);
        objects.add(appid);
        objects.add(newID);
        objects.add(oldID);
        objects.add(timeStamp);
        objects.add(appID);

        String sign = ReqManager.getInstance().reqSign(objects);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("uid", oldID);
        builder.add("appid", appid);
        builder.add("device", newID);
        builder.add("olddevice", oldID);
        builder.add("reqTimeStamp", timeStamp);
        builder.add("sign", sign);
        FormBody formBody = builder.build();
        Request.Builder builder2 = new Request.Builder();
        builder2.url(sHost + mUrlModifyIdfa);
        builder2.post(formBody);
        Request request = builder2.build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("UserIDManager", "onFailure - modifyID");
                e.printStackTrace();
                // Network failures are delivered on the main looper, while parsed replies are
                // delivered on the OkHttp thread. Either way the 4096 handler goes back through
                // mHandler to reach the caller.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.callback(false, null);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                String bodyString = getResponseBody(response);
                Log.i("UserIDManager", "onResponse - modifyID - " + bodyString);
                try {
                    Gson gson = new Gson();
                    ModifyIDData ret = gson.fromJson(bodyString, ModifyIDData.class);
                    // On success the whole reply is passed on so the caller can read newdevice.
                    // Every failure path passes null.
                    if (ret.success) {
                        listener.callback(true, ret);
                    } else {
                        listener.callback(false, null);
                    }
                } catch (Exception e) {
                    listener.callback(false, null);
                }

            }
        });


    }

    /**
     * Looks up a server uid for an email, tagged with a fixed channel string. The sign order is
     * uid, appid, email, channel, timestamp and the configured app ID. As in modifyIDFlag, the uid
     * is a throwaway, and the callback runs on the OkHttp thread with "" on any failure.
     */
    public void emailUserID(String email, final EmailUserIDInterface listener) {
        Random r = new Random();
        int ran = r.nextInt(8999) + 1000;
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String uuid = timeStamp + "_" + ran;
        String channel = "yingyongbao";
        String appID = signID();
        ArrayList<String> objects = new ArrayList<>();
        objects.add(uuid);
        objects.add(appid);
        objects.add(email);
        objects.add(channel);
        objects.add(timeStamp);
        objects.add(appID);

        String sign = ReqManager.getInstance().reqSign(objects);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("uid", uuid);
        builder.add("appid", appid);
        builder.add("email", email);
        builder.add("channel", channel);
        builder.add("reqTimeStamp", timeStamp);
        builder.add("sign", sign);
        FormBody formBody = builder.build();
        Request.Builder builder2 = new Request.Builder();
        builder2.url(sHost + mUrlGetUId);
        builder2.post(formBody);
        Request request = builder2.build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("UserIDManager", "onFailure - test");
                e.printStackTrace();
                listener.callback(false, "");
            }

            @Override
            public void onResponse(Call call, Response response) {
                String bodyString = getResponseBody(response);
                Log.i("UserIDManager", "onResponse: " + bodyString);
                try {
                    Gson gson = new Gson();
                    TempUserIDData ret = gson.fromJson(bodyString, TempUserIDData.class);
                    if (ret.success) {
                        listener.callback(true, ret.uid);
                    } else {
                        listener.callback(false, "");
                    }
                } catch (Exception e) {
                    listener.callback(false, "");
                }

            }
        });

    }


    /**
     * type is 0 with the temporary ID, 1 with the old ID, or 2 with a new ID.
     */
    public interface UserIDInterface {
        void callBack(int type, String id);
    }

    public interface UserIDFlagInterface {
        void callback(boolean success, String flag);
    }

    /**
     * result is null whenever success is false.
     */
    public interface ModifyIDInterface {
        void callback(boolean success, ModifyIDData result);
    }

    public interface EmailUserIDInterface {
        void callback(boolean success, String result);
    }
}
