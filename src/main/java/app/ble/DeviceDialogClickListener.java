/*
 * Handles taps in the device dialog. Step 0 stops scanning, closes the dialog and reports the
 * tapped device, with its address as the message. Step 1, the Cancel button, stops scanning and
 * reports a failed outcome. Any other step dismisses the dialog and cancels a JavaScript prompt
 * held as the target. After it reports, the scanner's callback is set to null, so each request
 * gets one outcome.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;

import java.util.ArrayList;

import callbacks.ScanResultListener;
import intrinsics.NullChecks;

/**
 * Click handler: 0 picks a device from the scan dialog, 1 cancels the scan dialog,
 * any other value cancels a {@link JsPromptResult}.
 */
public final class DeviceDialogClickListener implements DialogInterface.OnClickListener {
  public final int action;
  public final Object target;

  public DeviceDialogClickListener(int action, Object target) {
    this.action = action;
    this.target = target;
  }

  @Override // android.content.DialogInterface.OnClickListener
  public final void onClick(DialogInterface dialog, int i) {
    int i2 = this.action;
    Object obj = this.target;
    switch (i2) {
      case 0: {
        BleScanner scanner = (BleScanner) obj;
        scanner.stopScan();
        dialog.dismiss();
        // The tapped position indexes devices.items, not the adapter's own list, so both lists
        // must hold the devices in the same order.
        Object deviceAtIndex = ((ArrayList) scanner.devices.items).get(i);
        NullChecks.checkValue("get(...)", deviceAtIndex);
        BluetoothDevice bluetoothDevice = (BluetoothDevice) deviceAtIndex;
        ScanResultListener scanResultListener = scanner.callback;
        if (scanResultListener != null) {
            scanResultListener.onOutcome(new ScanOutcome(true, bluetoothDevice.getAddress(), bluetoothDevice));
        }
        scanner.callback = null;
        return;
      }
      case 1: {
        BleScanner scanner = (BleScanner) obj;
        scanner.stopScan();
        dialog.cancel();
        ScanResultListener scanResultListener2 = scanner.callback;
        if (scanResultListener2 != null) {
            scanResultListener2.onOutcome(new ScanOutcome(false, "requestDevice cancelled.", null));
        }
        scanner.callback = null;
        return;
      }
      default:
        // In this branch the target has to be a JsPromptResult, or the cast below throws.
        dialog.dismiss();
        ((JsPromptResult) obj).cancel();
        return;
    }
  }
}
