/*
 * Stand-in for the MSA device-id SDK (com.bun.miitmdid, not served): this host is an unsupported
 * device, so no OAID is ever given.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class MdidSdk {
    public int InitSdk(Context context, IIdentifierListener listener) {
        return MdidSdkHelper.InitSdk(context, true, listener);
    }
}
