/*
 * Writes and rebuilds b instances in the SafeParcel format, acting as their Parcelable.Creator.
 * The static writer stores value.a_4, value.a() and value.b() under field ids 1, 2 and 3. The
 * reader loops over field headers up to the object's end offset, fills the matching local for each
 * id, and passes the three values to the b constructor in that order. Ids must match on both
 * sides.
 */
package com.google.android.gms.auth.api.signin.a;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class a implements Parcelable.Creator {
    static void a(b value, Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, value.a_4);
        SafeParcelWriter.writeInt(parcel, 2, value.a());
        SafeParcelWriter.writeBundle(parcel, 3, value.b(), false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    public b a(Parcel parcel) {
        int second = 0;
        // Returns the absolute position where this object's data ends; the loop below reads field
        // headers until it reaches it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        Bundle bundle = null;
        int first = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    first = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    second = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    bundle = SafeParcelReader.createBundle(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped by their stored length, so data with extra fields
                    // still parses. Fields that are absent keep their 0 or null defaults.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Ending past end means a field claimed more bytes than the object holds, which raises
        // ParseException instead of returning a partly filled object.
        if (parcel.dataPosition() == end) {
            return new b(first, second, bundle);
        }
        throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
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
