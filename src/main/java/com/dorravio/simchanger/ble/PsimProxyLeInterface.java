/*
 * Role-specific BLE link that PsimProxyLeCommon drives: it picks one implementation by isMaster,
 * passes its own event callback to it, and treats a false return as a failed request.
 */
package com.dorravio.simchanger.ble;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * インターフェース 子機 PSim Proxy 親機 PSim Proxy
 */
public interface PsimProxyLeInterface {

    public boolean connect(String address, boolean isReconnect);
    public boolean disconnect(boolean isLocalUser, boolean sendDisconnectCommand);
    public boolean write(UUID uuid, byte wdata[], int length);
    public boolean read(UUID uuid);
    public boolean writeConnectionInterval(int connectionInterval);
    public void release(boolean disableBluetooth);

    public BluetoothDevice getBluetoothDevice();
    public boolean setPincode(String pincode);
}
