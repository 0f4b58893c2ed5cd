/*
 * Stand-in for the MSA device-id SDK (com.bun.miitmdid, not served): this host is an unsupported
 * device, so no OAID is ever given.
 */
package com.bun.miitmdid.utils;

public interface SupplierListener {
}
