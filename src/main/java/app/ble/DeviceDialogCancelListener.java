/*
 * Handles the dialog being cancelled. Step 0 stops the scan, cancels the dialog, reports a failed
 * outcome to the scanner's callback and then clears it. Any other step dismisses the dialog and
 * cancels the JsPromptResult target.
 */
package app.ble;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

import callbacks.ScanResultListener;

/**
 * Cancel handler: 0 cancels the scan dialog, any other value cancels a {@link JsPromptResult}.
 */
public final class DeviceDialogCancelListener implements DialogInterface.OnCancelListener {
  public final int action;
  public final Object target;

  public DeviceDialogCancelListener(int action, Object target) {
    this.action = action;
    this.target = target;
  }

  @Override // android.content.DialogInterface.OnCancelListener
  public final void onCancel(DialogInterface dialogInterface) {
    Object obj = this.target;
    switch (this.action) {
      case 0: {
        BleScanner scanner = (BleScanner) obj;
        scanner.stopScan();
        dialogInterface.cancel();
        ScanResultListener scanResultListener = scanner.callback;
        if (scanResultListener != null) {
            scanResultListener.onOutcome(new ScanOutcome(false, "requestDevice cancelled.", null));
        }
        // Once the callback is null, a later click or cancel finds it null and reports nothing
        // more.
        scanner.callback = null;
        return;
      }
      default:
        dialogInterface.dismiss();
        ((JsPromptResult) obj).cancel();
        return;
    }
  }
}
