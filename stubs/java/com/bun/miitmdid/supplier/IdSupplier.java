/*
 * Stand-in for the MSA device-id SDK (com.bun.miitmdid, not served): this host is an unsupported
 * device, so no OAID is ever given.
 */
package com.bun.miitmdid.supplier;

import com.bun.miitmdid.utils.SupplierListener;

public interface IdSupplier {
    void a(SupplierListener supplierListener);

    boolean b();

    String getAAID();

    String getOAID();

    String getUDID();

    String getVAID();

    boolean isSupported();

    void shutDown();
}
