/*
 * Implements IdSupplier by declaring every overridden method native, so their results come from
 * native code; the Java code only stores the Context passed to the constructor and four ID strings
 * that start empty.
 */
package com.bun.miitmdid.supplier.device;

import android.content.Context;

import com.bun.miitmdid.supplier.IdSupplier;
import com.bun.miitmdid.utils.SupplierListener;

public class DeviceIdSupplier implements IdSupplier {
    /**
     * Each of the four ID fields starts as an empty string rather than null, and no Java code here
     * reassigns them.
     */
    private String xAaid = "";
    private String xOaid = "";
    private String xVaid = "";
    private String xUdid = "";
    private Context context;

    public DeviceIdSupplier(Context context) {
        // The Context is stored as given, with no null check.
        this.context = context;
    }

    // Accessors implemented in native code.
    static native Context access$3300(DeviceIdSupplier p0);

    static native String access$3400(DeviceIdSupplier p0, String p1);

    static native String access$3500(DeviceIdSupplier p0);

    @Override
    public native void a(SupplierListener supplierListener);

    @Override
    public native boolean b();

    @Override
    public native String getAAID();

    @Override
    public native String getOAID();

    @Override
    public native String getUDID();

    @Override
    public native String getVAID();

    @Override
    public native boolean isSupported();

    @Override
    public native void shutDown();
}
