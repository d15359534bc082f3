// Stand-in for a Play Services value class, which no served library holds under this name: two ints and a Bundle.
package com.google.android.gms.auth.api.signin.a;

import android.os.Bundle;

public class b {
    public final int a_4;
    private final int second;
    private final Bundle bundle;

    public b(int first, int second, Bundle bundle) {
        this.a_4 = first;
        this.second = second;
        this.bundle = bundle;
    }

    public int a() {
        return second;
    }

    public Bundle b() {
        return bundle;
    }
}
