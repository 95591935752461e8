/*
 * Runnable that, when run, evaluates the JavaScript string l in WebView k and passes no result
 * callback.
 */
package com.getcapacitor;

import android.webkit.WebView;

public final class w_2 implements Runnable {

    public final WebView k;
    public final String l;

    public w_2(WebView k, String l) {
        this.k = k;
        this.l = l;
    }

    @Override
    public final void run() {
        this.k.evaluateJavascript(this.l, null);
    }
}
