/*
 * Checks a parcel round trip through a and b. The values 7, 9 and a bundle written with a.a must
 * come back from createFromParcel, and a hand-built parcel with an extra field id 4 must still
 * yield 7 and 9.
 */
package com.google.android.gms.auth.api.signin.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeParcelTest {

    @Test
    public void writesAndReadsBack() {
        Bundle bundle = new Bundle();
        bundle.putString("scope", "email");
        Parcel parcel = Parcel.obtain();
        a.a(new b(7, 9, bundle), parcel, 0);
        // Rewinds so that reading starts at the header that was just written.
        parcel.setDataPosition(0);

        b read = (b) new a().createFromParcel(parcel);

        assertEquals(7, read.a_4);
        assertEquals(9, read.a());
        assertEquals("email", read.b().getString("scope"));
        // Confirms that reading consumed the whole parcel.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    @Test
    public void skipsAFieldItDoesNotKnow() {
        Parcel parcel = Parcel.obtain();
        // Builds the object by hand with field ids 1 and 2 around an id 4 the reader must skip. No
        // bundle field is written, so b() is expected to be null.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 7);
        SafeParcelWriter.writeInt(parcel, 4, 1234);
        SafeParcelWriter.writeInt(parcel, 2, 9);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);

        b read = (b) new a().createFromParcel(parcel);

        assertEquals(7, read.a_4);
        assertEquals(9, read.a());
        assertNull(read.b());
    }
}
