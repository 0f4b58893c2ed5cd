/*
 * Stand-in for the MSA device-id SDK (com.bun.miitmdid, not served): this host is an unsupported
 * device, so no OAID is ever given.
 */
package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
