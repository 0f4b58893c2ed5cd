/*
 * Stand-in for the MSA device-id SDK (com.bun.miitmdid, not served): this host is an unsupported
 * device, so no OAID is ever given.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.supplier.device.DeviceIdSupplier;

public class MdidSdkHelper {
    /** Result code of an unsupported device. */
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        listener.OnSupport(false, new DeviceIdSupplier(context));
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
