/*
 * Pairs a string key with a Handler; the constructor checks the key with NullChecks but does not
 * check the handler.
 */
package app.ble;

import android.os.Handler;

import intrinsics.NullChecks;

/**
 * A {@link Handler} paired with a key.
 */
public final class KeyedHandler {
  public final String key;
  public final Handler handler;

  public KeyedHandler(String key, Handler handler) {
    NullChecks.checkParameter("key", key);
    this.key = key;
    this.handler = handler;
  }
}
