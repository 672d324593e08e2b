/*
 * Told when OtaManager's service bind connects and when it is lost.
 */
package com.evvotix.ota.sdk;

/**
 * Implemented by the SDK's caller and registered with OtaManager.
 */
public interface IOtaManagerListener {

    void connect(OtaProxy proxy);

    void disconnect();
}
