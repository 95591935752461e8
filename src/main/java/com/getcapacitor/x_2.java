/*
 * Runnable that, when run, passes its four stored strings in constructor order to method a on
 * field c of the y_2 held in k.
 */
package com.getcapacitor;

public final class x_2 implements Runnable {

    public final y_2 k;
    public final String l;
    public final String m;
    public final String n;
    public final String o;

    public x_2(y_2 k, String l, String m, String n, String o) {
        this.k = k;
        this.l = l;
        this.m = m;
        this.n = n;
        this.o = o;
    }

    @Override
    public final void run() {
        this.k.c.a(this.l, this.m, this.n, this.o);
    }
}
