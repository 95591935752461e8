/*
 * Coordinates a BLE scan. startScan stores the per-request callback, sink and filter, clears
 * earlier devices, arms an optional timeout and starts the platform scan with ScanResultCallback,
 * which fills the device list. In dialog mode it posts ScanAction 0 to show a picker and leaves
 * the callback for the dialog listeners to answer; otherwise it answers at once. stopScan cancels
 * the timeout, retitles the dialog and stops the platform scan.
 */
package app.ble;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import callbacks.ScanResultListener;
import intrinsics.NullChecks;
import logging.Logger2;
import results.ScanResultSink;
import util.DeviceList;

/**
 * Scans for BLE devices, either reporting results directly or letting the user pick a device
 * from a dialog. An optional timeout stops the scan.
 */
public final class BleScanner {
  /**
   * Set by startScan and cleared by stopScan; calling startScan while this is true stops the scan
   * instead of starting one.
   */
  public boolean scanning;
  /**
   * Receives one outcome per request, and whichever code reports it sets the field back to null.
   */
  public ScanResultListener callback;
  public ScanResultSink resultSink;
  public ArrayAdapter adapter;
  public AlertDialog dialog;
  public Handler uiHandler;
  public Handler timeoutHandler;
  public boolean reportAll;
  public final Context context;
  public final Long timeoutMs;
  public final DialogStrings strings;
  public final boolean showDialog;
  /**
   * Null if the adapter provides no LE scanner, for example when Bluetooth is off; startScan and
   * stopScan then skip the platform calls.
   */
  public final BluetoothLeScanner leScanner;
  public final DeviceList devices;
  /**
   * Backs the dialog's adapter and is separate from devices, which the result callback fills.
   */
  public final ArrayList deviceList;
  public String nameFilter;
  public final ScanResultCallback scanCallback;

  public BleScanner(Context activity, BluetoothAdapter adapter, Long timeoutMs, DialogStrings strings, boolean z) {
    NullChecks.checkParameter("bluetoothAdapter", adapter);
    NullChecks.checkParameter("displayStrings", strings);
    this.context = activity;
    this.timeoutMs = timeoutMs;
    this.strings = strings;
    this.showDialog = z;
    this.leScanner = adapter.getBluetoothLeScanner();
    this.devices = new DeviceList(10);
    this.deviceList = new ArrayList();
    this.nameFilter = "";
    this.scanCallback = new ScanResultCallback(this);
  }

  public final void startScan(List filters, ScanSettings settings, boolean reportAllDevices, String nameFilter, ScanResultListener callback, ScanResultSink resultSink) {
    if (!this.scanning) {
      this.callback = callback;
      this.resultSink = resultSink;
      this.reportAll = reportAllDevices;
      this.nameFilter = nameFilter;
      // Both lists are cleared only for a new scan; a running one keeps the earlier results.
      this.deviceList.clear();
      ((ArrayList) this.devices.items).clear();
      Long l = this.timeoutMs;
      if (l != null) {
        Handler handler = new Handler(Looper.getMainLooper());
        this.timeoutHandler = handler;
        // ScanAction 2 falls into the default branch, so after timeoutMs (say 10000 ms) stopScan
        // runs on the main thread.
        handler.postDelayed(new ScanAction(this, 2), l.longValue());
      }
      Logger2.log("n", "Start scanning.");
      this.scanning = true;
      BluetoothLeScanner leScanner = this.leScanner;
      if (leScanner != null) {
        leScanner.startScan(filters, settings, this.scanCallback);
      }
      if (this.showDialog) {
        Handler handler2 = new Handler(Looper.getMainLooper());
        this.uiHandler = handler2;
        handler2.post(new ScanAction(this, 0));
        return;
      }
      ScanResultListener listener3 = this.callback;
      if (listener3 != null) {
        listener3.onOutcome(new ScanOutcome(true, "Started scanning.", null));
      }
      this.callback = null;
      return;
    }
    // A call made while scanning works as a toggle: it stops the scan and reports failure to this
    // call, while the earlier request keeps its callback for the open picker.
    stopScan();
    ScanResultListener listener2 = callback;
    if (listener2 != null) {
      listener2.onOutcome(new ScanOutcome(false, "Already scanning. Stopping now.", null));
    }
  }

  public final void stopScan() {
    Handler handler = this.timeoutHandler;
    if (handler != null) {
      // Passing null removes every pending post on this handler, including the timeout action.
      handler.removeCallbacksAndMessages(null);
    }
    this.timeoutHandler = null;
    if (this.showDialog) {
      Handler handler2 = this.uiHandler;
      if (handler2 != null) {
        // Posted so that the title change runs on the main looper, whatever thread calls stopScan.
        handler2.post(new ScanAction(this, 1));
      }
    }
    Logger2.log("n", "Stop scanning.");
    this.scanning = false;
    BluetoothLeScanner leScanner = this.leScanner;
    if (leScanner != null) {
        leScanner.stopScan(this.scanCallback);
    }
  }
}
