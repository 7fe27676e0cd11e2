/*
 * Holds a lo0. Both a() and b() fetch a WeakReference<Context> from it, pass that reference to
 * ii3.b and return it; a() returns it as Object to meet di3.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

import java.lang.ref.WeakReference;

public final class oo0 implements di3 {
    private final lo0 a;

    public oo0(lo0 holder) {
        this.a = holder;
    }

    public final WeakReference<Context> b() {
        WeakReference<Context> reference = a.b();
        ii3.b(reference);
        return reference;
    }

    @Override
    public final Object a() {
        WeakReference<Context> reference = a.b();
        ii3.b(reference);
        return reference;
    }
}
