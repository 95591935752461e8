/*
 * Carries the result of one scan request to a ScanResultListener. When a device is picked, the
 * message holds its address; otherwise the message is status text and the device is null.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Outcome of a scan request: success flag, a message (or the device address) and the
 * chosen device, if any.
 */
public final class ScanOutcome {
  public final boolean success;
  public final String message;
  public final BluetoothDevice device;

  public ScanOutcome(boolean success, String message, BluetoothDevice device) {
    this.success = success;
    this.message = message;
    this.device = device;
  }
}
