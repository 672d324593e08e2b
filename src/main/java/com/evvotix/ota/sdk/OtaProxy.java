/*
 * Holds the IOtaService passed to its constructor in a final field.
 */
package com.evvotix.ota.sdk;

/**
 * Wraps the bound OTA service; OtaManager hands it to its listeners.
 */
public class OtaProxy {

    private final IOtaService mService;

    public OtaProxy(IOtaService service) {
        mService = service;
    }
}
