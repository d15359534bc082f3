package com.google.android.gms.auth.api.signin.a;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zzb;

public class a implements Parcelable.Creator {
    static void a(b value, Parcel parcel, int flags) {
        int start = com.google.android.gms.common.internal.safeparcel.b.a(parcel);
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 1, value.a_4);
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 2, value.a());
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 3, value.b(), false);
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, start);
    }

    public b a(Parcel parcel) {
        int second = 0;
        int end = zzb.b(parcel);
        Bundle bundle = null;
        int first = 0;
        while (parcel.dataPosition() < end) {
            int header = zzb.a(parcel);
            switch (zzb.a(header)) {
                case 1:
                    first = zzb.e(parcel, header);
                    break;
                case 2:
                    second = zzb.e(parcel, header);
                    break;
                case 3:
                    bundle = zzb.l(parcel, header);
                    break;
                default:
                    zzb.b(parcel, header);
                    break;
            }
        }
        if (parcel.dataPosition() == end) {
            return new b(first, second, bundle);
        }
        throw new zzb.zza(new StringBuilder(37).append("Overread allowed size end=").append(end).toString(), parcel);
    }

    public b[] a(int size) {
        return new b[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return a(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return a(size);
    }
}
