/*
 * Checks that GsonHelper's Gson turns "/Date(ms±hhmm)/" strings into Dates from the millisecond
 * count alone. A zone suffix with either sign leaves getTime unchanged.
 */
package com.obratra;

import static org.junit.Assert.assertEquals;

import com.obratra.src.SurveyDetailObject;

import org.junit.Test;

public class GsonHelperTest {

    @Test
    public void readsDotNetDatesWithEitherZoneSign() {
        SurveyDetailObject details = new GsonHelper().getGson().fromJson(
                "{\"SurveyID\":3,\"StartDate\":\"/Date(1700000000000+0300)/\",\"EndDate\":\"/Date(1700000500000-0500)/\"}",
                SurveyDetailObject.class);
        assertEquals(3, details.SurveyID);
        assertEquals(1700000000000L, details.StartDate.getTime());
        assertEquals(1700000500000L, details.EndDate.getTime());

        // before 1970, with and without a zone
        details = new GsonHelper().getGson().fromJson(
                "{\"StartDate\":\"/Date(-86400000)/\",\"EndDate\":\"/Date(-86400000-0500)/\"}", SurveyDetailObject.class);
        // -86400000 is one day before the epoch. The leading minus must not be read as a zone
        // sign, with or without a zone after it.
        assertEquals(-86400000L, details.StartDate.getTime());
        assertEquals(-86400000L, details.EndDate.getTime());
    }
}
