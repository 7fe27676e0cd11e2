/*
 * The single shared instance a casts its argument to q11 and calls p0 with ah2.d(11, null, null).
 */
package com.google.android.gms.internal.ads;

final class l11 implements e61 {
    static final e61 a = new l11();

    @Override
    public final void a(Object obj) {
        ((q11) obj).p0(ah2.d(11, null, null));
    }

    private l11() {
    }
}
