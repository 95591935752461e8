/*
 * Runs one step of a BleScanner on the main-thread handler: step 0 builds a cancelable list dialog
 * over the scanner's deviceList and shows it, step 1 retitles that dialog by whether devices.items
 * is empty, and any other step calls stopScan. BleScanner posts step 0 when a dialog scan starts,
 * step 1 from stopScan, and step 2 as the timeout, which lands in the default branch.
 */
package app.ble;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * A step of {@link BleScanner} run on a handler: 0 shows the device dialog, 1 updates the
 * dialog title, any other value stops scanning.
 */
public final class ScanAction implements Runnable {
  public final int action;
  public final BleScanner scanner;

  public ScanAction(BleScanner scanner, int action) {
    this.action = action;
    this.scanner = scanner;
  }

  @Override // java.lang.Runnable
  public final void run() {
    switch (this.action) {
      case 0: {
        BleScanner owner = this.scanner;
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.context);
        DialogStrings dialogStrings = owner.strings;
        builder.setTitle(dialogStrings.title);
        builder.setCancelable(true);
        ArrayList arrayList = owner.deviceList;
        Context context = owner.context;
        // The adapter is stored on the scanner so it is shared with code that holds the scanner,
        // and the dialog lists whatever deviceList holds.
        owner.adapter = new ArrayAdapter<>(context, android.R.layout.simple_selectable_list_item, arrayList);
        ArrayAdapter arrayAdapter = owner.adapter;
        // Listener 0 handles a tap on a row and listener 1 handles the Cancel button; both stop
        // the scan and report to the scanner's callback.
        DeviceDialogClickListener onClick = new DeviceDialogClickListener(0, owner);
        DeviceDialogClickListener deviceDialogClickListener = new DeviceDialogClickListener(1, owner);
        int i = 0;
        builder.setAdapter(arrayAdapter, onClick);
        builder.setNegativeButton(dialogStrings.cancelLabel, deviceDialogClickListener);
        DeviceDialogCancelListener onCancel = new DeviceDialogCancelListener(i, owner);
        builder.setOnCancelListener(onCancel);
        AlertDialog create = builder.create();
        // Kept on the scanner so that step 1 can later change this dialog's title.
        owner.dialog = create;
        if (create != null) {
            create.show();
            return;
        }
        return;
      }
      case 1: {
        BleScanner owner = this.scanner;
        // Title depends on whether any device has been found yet
        if (((ArrayList) owner.devices.items).size() == 0) {
            AlertDialog alertDialog = owner.dialog;
            if (alertDialog != null) {
                alertDialog.setTitle(owner.strings.emptyTitle);
                return;
            }
            return;
        }
        AlertDialog alertDialog2 = owner.dialog;
        if (alertDialog2 != null) {
            alertDialog2.setTitle(owner.strings.foundTitle);
            return;
        }
        return;
      }
      default:
        // Step 2, which startScan posts as the timeout, ends up here.
        this.scanner.stopScan();
        return;
    }
  }
}
