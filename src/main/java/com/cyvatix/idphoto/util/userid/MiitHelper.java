/*
 * Obtains the device's OAID through the mdid SDK and hands it to one listener as a string.
 * getDeviceID starts the SDK with this object as its identifier listener and only logs the
 * returned init code. The ID itself arrives later through OnSupport, which passes the OAID or,
 * when none is available, an empty string.
 */
package com.cyvatix.idphoto.util.userid;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.MdidSdk;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;

public class MiitHelper implements IIdentifierListener {
    private MiitHelperListener mListener;

    public MiitHelper(MiitHelperListener listener) {
        mListener = listener;
    }

    /**
     * Five known init codes map to a log message, and any other code leaves the message empty. The
     * code is only logged, so callers get the ID only through the listener.
     */
    public void getDeviceID(Context context) {
        int ret = CallFromReflect(context);
        // SDK init result codes
        String message = "";
        if (ret == 1008612) {
            message = "不支持的设备";
        } else if (ret == 1008613) {
            message = "加载配置文件出错";
        } else if (ret == 1008611) {
            message = "不支持的设备厂商";
        } else if (ret == 1008614) {
            message = "获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程";
        } else if (ret == 1008615) {
            message = "反射调用出错";
        }
        Log.e(this.getClass().getSimpleName(), "return value: " + ret + " - " + message);
    }

    private int CallFromReflect(Context context) {
        return MdidSdkHelper.InitSdk(context, true, this);
    }

    private int DirectCall(Context context) {
        return new MdidSdk().InitSdk(context, this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier _supplier) {
        // With no supplier the listener gets "", as for an unsupported device.
        if (_supplier == null) {
            if (mListener != null) mListener.callback("");
            return;
        }
        if (mListener == null) {
            return;
        }
        // The supplier is shut down after its OAID is read and before the listener runs. A null
        // OAID becomes "", so listeners can call equals on the value without a null check.
        if (isSupport) {
            String oaid = _supplier.getOAID();
            _supplier.shutDown();
            if (oaid != null) {
                mListener.callback(oaid);
            } else {
                mListener.callback("");
            }
        } else {
            mListener.callback("");
        }
    }

    public interface MiitHelperListener {
        void callback(String oaid);
    }
}
