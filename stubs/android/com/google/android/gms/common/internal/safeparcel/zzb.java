// Stand-in for a Play Services parcel reader, which no registry here serves; reads what b writes.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Bundle;
import android.os.Parcel;

public class zzb {
    public static class zza extends RuntimeException {
        public zza(String message, Parcel parcel) {
            super(message + " (parcel position " + parcel.dataPosition() + " of " + parcel.dataSize() + ")");
        }
    }

    public static int b(Parcel parcel) {
        int length = parcel.readInt();
        int end = parcel.dataPosition() + length;
        if (length < 0 || end > parcel.dataSize()) {
            throw new zza("Size read is invalid start=" + parcel.dataPosition() + " end=" + end, parcel);
        }
        return end;
    }

    public static int a(Parcel parcel) {
        return parcel.readInt();
    }

    public static int a(int header) {
        return header;
    }

    public static int e(Parcel parcel, int header) {
        parcel.readInt();
        return parcel.readInt();
    }

    public static Bundle l(Parcel parcel, int header) {
        int end = b(parcel);
        if (end == parcel.dataPosition()) {
            return null;
        }
        Bundle bundle = parcel.readBundle();
        parcel.setDataPosition(end);
        return bundle;
    }

    public static void b(Parcel parcel, int header) {
        parcel.setDataPosition(b(parcel));
    }
}
