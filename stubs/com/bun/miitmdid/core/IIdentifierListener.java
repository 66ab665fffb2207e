// Plain stand-in of the MSA device-id (OAID) SDK, which no registry serves.
package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

/**
 * Plain stand-in of the MSA device-id SDK: how the SDK answers a request for the device's ids.
 */
public interface IIdentifierListener {

    void OnSupport(boolean isSupport, IdSupplier supplier);
}
