/*
 * Receives each BLE scan result and drops it when a name filter is set and the device name is
 * missing or does not match. It adds each new device to the scanner's devices list. It then either
 * posts new devices to the main thread for the dialog or passes results to the result sink.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

import java.util.ArrayList;

import intrinsics.NullChecks;
import results.ScanResultSink;
import tasks.MainThreadTask;
import text.StringMatch;
import util.DeviceList;

/** Filters scan results by name and forwards new devices to the dialog or the result sink. */
public final class ScanResultCallback extends ScanCallback {
  public final BleScanner scanner;

  public ScanResultCallback(BleScanner bleScanner) {
    this.scanner = bleScanner;
  }

  @Override
  public final void onScanResult(int i, ScanResult result) {
    NullChecks.checkParameter("result", result);
    super.onScanResult(i, result);
    BleScanner bleScanner = this.scanner;
    // An empty filter, which is what the constructor sets, accepts every device, including devices
    // with no name.
    if (bleScanner.nameFilter.length() > 0) {
        if (result.getDevice().getName() == null) return;
        String name = result.getDevice().getName();
        NullChecks.checkValue("getName(...)", name);
        if (!StringMatch.contains(name, bleScanner.nameFilter)) return;
    }
    BluetoothDevice device = result.getDevice();
    NullChecks.checkValue("getDevice(...)", device);
    DeviceList deviceList = bleScanner.devices;
    deviceList.getClass();
    ArrayList arrayList = (ArrayList) deviceList.items;
    boolean z = false;
    // z marks a first sighting, and the contains check keeps each device in the list only once.
    if (!arrayList.contains(device)) {
        z = true;
        arrayList.add(device);
    }
    if (bleScanner.showDialog) {
        // In dialog mode, repeat sightings of a device are ignored.
        if (!z) return;
        Handler handler = bleScanner.uiHandler;
        if (handler != null) {
        handler.post(new MainThreadTask(bleScanner, 6, result));
        }
    } else {
        // With reportAll false, a device seen three times reaches the sink once; with reportAll
        // true, all three results are passed on.
        if (bleScanner.reportAll || z) {
            ScanResultSink scanResultSink = bleScanner.resultSink;
            if (scanResultSink != null) {
            scanResultSink.onResult(result);
            }
        }
    }
  }
}
