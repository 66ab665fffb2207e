// Plain stand-in of the MSA device-id (OAID) SDK, which no registry serves.
package com.bun.miitmdid.supplier;

/**
 * Plain stand-in of the MSA device-id SDK: the ids that the SDK hands to its listener.
 */
public interface IdSupplier {

    /**
     * Only the OAID is offered; the SDK's supplier also gives the VAID, the AAID and whether ids
     * are supported.
     */
    String getOAID();

    void shutDown();
}
